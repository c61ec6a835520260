// Stand-in for the admin console's factory (the console is not in this repo): the task context of the
// portal's logged-in user, kept on the request as eMFrame.TaskContext for the console page.
package com.novell.emframe.dev;

import com.novell.nps.authentication.AuthenticationManager;
import com.novell.nps.authentication.LDAPCredentials;
import com.novell.nps.configManager.ConfigManager;
import com.novell.nps.gadgetManager.BaseGadgetInstance;

import javax.servlet.http.HttpServletRequest;

public class eMFrameFactory
{
    public static TaskContext createTaskContext(HttpServletRequest req, BaseGadgetInstance task)
    {
        LDAPCredentials user = AuthenticationManager.getCurrentCredentials(task.getSession());
        TaskContext ctx = new TaskContext(task.getLocale(), new AuthenticationBroker(
                ConfigManager.getPortalDirectory(), user.getFullLdapUserName(), user.getPassword()));
        req.setAttribute("eMFrame.TaskContext", ctx);
        return ctx;
    }
}
