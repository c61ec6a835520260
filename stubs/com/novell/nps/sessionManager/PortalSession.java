// Stand-in for the portal's user session: attributes, locale, the gadget instances and delegations of one HTTP session.
package com.novell.nps.sessionManager;

import com.novell.nps.gadgetManager.GadgetInstance;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PortalSession
{
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    /** Gadget instance of each service name for this session. */
    public final Map<String, GadgetInstance> gadgets = new HashMap<>();
    /** Primary gadget to the secondary that answers its page. */
    public final Map<GadgetInstance, GadgetInstance> delegations = new HashMap<>();
    public Locale locale = Locale.ENGLISH;

    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value)
    {
        attributes.put(name, value);
    }

    public void removeAttribute(String name)
    {
        attributes.remove(name);
    }
}
