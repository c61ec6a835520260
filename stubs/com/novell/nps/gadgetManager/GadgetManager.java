// Stand-in for the portal's gadget manager: per-session instances of the registered services, and delegation.
package com.novell.nps.gadgetManager;

import com.novell.nps.configManager.ConfigManager;
import com.novell.nps.configManager.GadgetAssignment;
import com.novell.nps.sessionManager.PortalSession;

import javax.servlet.http.HttpServletRequest;

public class GadgetManager
{
    /** The session's instance of a registered service, made and initialised on first use; null if not registered. */
    public static synchronized GadgetInstance getExactGadgetInstance(String serviceName, PortalSession session)
    {
        GadgetInstance gadget = session.gadgets.get(serviceName);
        if (gadget == null)
        {
            gadget = newInstance(serviceName, session);
            if (gadget != null)
                session.gadgets.put(serviceName, gadget);
        }
        return gadget;
    }

    /**
     * A fresh instance of the service answers the primary's page from now on; it gets this request
     * with the attribute System.Delegating set.
     */
    public static void delegateToGadget(GadgetInstance primary, PortalSession session, HttpServletRequest req,
            String serviceName, int priority) throws GadgetInstanceException
    {
        BaseGadgetInstance secondary = newInstance(serviceName, session);
        if (secondary == null)
            throw new GadgetInstanceException("Service not registered: " + serviceName);
        secondary.setPrimary(primary);
        synchronized (session.delegations)
        {
            session.delegations.put(primary, secondary);
        }
        req.setAttribute("System.Delegating", "true");
        try
        {
            secondary.processRequest(req);
        }
        finally
        {
            req.removeAttribute("System.Delegating");
        }
    }

    /** The gadget that answers the page of the given one, following delegations. */
    public static GadgetInstance getAnsweringGadget(GadgetInstance page, PortalSession session)
    {
        synchronized (session.delegations)
        {
            GadgetInstance next;
            while ((next = session.delegations.get(page)) != null)
                page = next;
        }
        return page;
    }

    static void returnToPrimary(BaseGadgetInstance secondary, HttpServletRequest req, Object results)
    {
        GadgetInstance primary = secondary.getPrimary();
        if (primary == null)
            return;
        synchronized (secondary.getSession().delegations)
        {
            secondary.getSession().delegations.remove(primary);
        }
        secondary.setPrimary(null);
        primary.processSecondaryGadgetResults(req, secondary, "Returned", results);
    }

    private static BaseGadgetInstance newInstance(String serviceName, PortalSession session)
    {
        GadgetAssignment ga = ConfigManager.getService(serviceName);
        if (ga == null)
            return null;
        try
        {
            BaseGadgetInstance gadget = (BaseGadgetInstance)Class.forName(ga.getGadgetInstanceClass())
                    .getDeclaredConstructor().newInstance();
            gadget.setSession(session);
            gadget.init(new String[0]);
            return gadget;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot create " + ga.getGadgetInstanceClass(), e);
        }
    }
}
