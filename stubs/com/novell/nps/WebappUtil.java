// Stand-in for the portal's web application utilities.
package com.novell.nps;

import com.novell.nps.configManager.ConfigManager;

import java.io.File;

public class WebappUtil
{
    /** The portal's entry page, where users log in. */
    public static String getContext()
    {
        return "/";
    }

    /** Absolute path of a path inside the web application folder. */
    public static String getRealPath(String path)
    {
        return new File(ConfigManager.getPortalSetting("Portal.WebappDir"), path).getAbsolutePath();
    }
}
