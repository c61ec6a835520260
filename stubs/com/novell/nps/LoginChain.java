// Stand-in for the portal's post-login step: the primary gadget of the Home page, which delegates to each
// service that the post-login service listed, in turn, and then leaves the page to the portal's home.
package com.novell.nps;

import com.novell.nps.gadgetManager.BaseGadgetInstance;
import com.novell.nps.gadgetManager.GadgetInstance;
import com.novell.nps.gadgetManager.GadgetInstanceException;
import com.novell.nps.gadgetManager.GadgetManager;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class LoginChain extends BaseGadgetInstance
{
    private final LinkedList<String> services;

    public LoginChain(List<String> services)
    {
        this.services = new LinkedList<>(services);
    }

    /** Delegates the Home page to the next listed service, if any is left. */
    public void next(HttpServletRequest req) throws GadgetInstanceException
    {
        if (!services.isEmpty())
            GadgetManager.delegateToGadget(this, getSession(), req, services.removeFirst(), 1);
    }

    public void processSecondaryGadgetResults(HttpServletRequest req, GadgetInstance secondary, String status,
            Object results)
    {
        try
        {
            next(req);
        }
        catch (GadgetInstanceException e)
        {
            e.printStackTrace();
        }
    }
}
