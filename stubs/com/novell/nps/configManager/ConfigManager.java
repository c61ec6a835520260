// Stand-in for the portal's configuration manager: settings from stubs/portal.properties (or the file named by the
// system property portal.settings), each overridable by a system property, and the registry of public services.
package com.novell.nps.configManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ConfigManager
{
    private static Properties settings = null;
    private static final Map<String, GadgetAssignment> services = new TreeMap<>();
    private static final AtomicInteger guid = new AtomicInteger(1000);

    private static synchronized Properties settings()
    {
        if (settings == null)
        {
            settings = new Properties();
            try (InputStream in = new FileInputStream(System.getProperty("portal.settings", "stubs/portal.properties")))
            {
                settings.load(in);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("Cannot read the portal settings", e);
            }
        }
        return settings;
    }

    public static String getPortalSetting(String name)
    {
        return System.getProperty(name, settings().getProperty(name));
    }

    public static String getPortalSetting(String name, String defaultValue)
    {
        String value = getPortalSetting(name);
        return value == null ? defaultValue : value;
    }

    public static String getSingleSetting(String name, String defaultValue)
    {
        return getPortalSetting(name, defaultValue);
    }

    /** host:port of the directory. */
    public static String getPortalDirectory()
    {
        return getPortalSetting("System.DirectoryAddress");
    }

    public static int getGUIDAsInt()
    {
        return guid.incrementAndGet();
    }

    public static synchronized void registerPublicService(GadgetAssignment ga)
    {
        services.put(ga.getServiceName(), ga);
    }

    public static synchronized GadgetAssignment getService(String serviceName)
    {
        return services.get(serviceName);
    }

    public static synchronized Iterable<String> getServiceNames()
    {
        return new java.util.ArrayList<>(services.keySet());
    }
}
