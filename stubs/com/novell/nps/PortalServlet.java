// Stand-in for the portal's page server: one PortalSession and one instance per gadget for each HTTP session.
// A request to /<ServiceName> that is a POST or carries nextState goes through processRequest of the gadget
// that answers the page, then every request through getData; the written XML is rendered with the first sheet
// of the gadget's stylesheet set (or its module stylesheet), below portal/modules of the web application.
package com.novell.nps;

import com.novell.emframe.dev.TaskContext;
import com.novell.forgotpassword.PostAuthentication;
import com.novell.hintsetup.HintSetup;
import com.novell.nps.authentication.AuthenticationManager;
import com.novell.nps.authentication.PortalConnection;
import com.novell.nps.authentication.PostAuthServiceDelegateInfo;
import com.novell.nps.configManager.ConfigManager;
import com.novell.nps.gadgetManager.BaseGadgetInstance;
import com.novell.nps.gadgetManager.GadgetInstance;
import com.novell.nps.gadgetManager.GadgetManager;
import com.novell.nps.gadgetManager.ResourceSetMap;
import com.novell.nps.gadgetManager.StylesheetSet;
import com.novell.nps.gadgetManager.StylesheetSetMap;
import com.novell.nps.sessionManager.PortalSession;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class PortalServlet extends HttpServlet
{
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        req.setCharacterEncoding("UTF-8");
        String path = req.getRequestURI();
        if (path.equals("/logout"))
        {
            req.getSession().invalidate();
            resp.sendRedirect("/");
            return;
        }
        PortalSession ps = portalSession(req);
        String body;
        synchronized (ps)
        {
            try
            {
                if (path.equals("/login") && req.getMethod().equals("POST"))
                {
                    String error = login(req, ps);
                    if (error == null)
                    {
                        resp.sendRedirect("/Home");
                        return;
                    }
                    body = "<p class=\"error\">" + escape(error) + "</p>" + loginPage(req, ps);
                }
                else if (path.equals("/") || path.equals("/login"))
                    body = loginPage(req, ps);
                else if (AuthenticationManager.getCurrentCredentials(ps) == null && !path.equals("/ForgotPassword"))
                {
                    resp.sendRedirect("/");
                    return;
                }
                else if (path.equals("/Home"))
                    body = home(req, ps);
                else if (path.equals("/console/HintSetup"))
                    body = consoleTask(req, ps);
                else
                {
                    GadgetInstance gadget = GadgetManager.getExactGadgetInstance(path.substring(1), ps);
                    if (gadget == null)
                    {
                        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                        return;
                    }
                    body = runGadget(req, ps, gadget, req.getMethod().equals("POST") || req.getParameter("nextState") != null);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                body = "<p class=\"error\">" + escape(String.valueOf(e.getMessage())) + "</p>";
            }
        }
        resp.setContentType("text/html; charset=UTF-8");
        resp.getWriter().write("<html><head><title>Portal</title></head><body>\n<p><a href=\"/\">Login page</a>"
                + " | <a href=\"/Home\">Home</a> | <a href=\"/logout\">Log out</a></p>\n" + body + "\n</body></html>\n");
    }

    private static PortalSession portalSession(HttpServletRequest req)
    {
        HttpSession http = req.getSession();
        PortalSession ps = (PortalSession)http.getAttribute("PortalSession");
        if (ps == null)
        {
            ps = new PortalSession();
            ps.locale = req.getLocale();
            http.setAttribute("PortalSession", ps);
        }
        return ps;
    }

    /** The login form, with the forgotten-password gadget of the public page below it. */
    private String loginPage(HttpServletRequest req, PortalSession ps) throws Exception
    {
        return "<form method=\"post\" action=\"/login\"><p>User name <input name=\"username\"/> Password "
                + "<input type=\"password\" name=\"password\"/> <input type=\"submit\" value=\"Log in\"/></p></form>\n"
                + runGadget(req, ps, GadgetManager.getExactGadgetInstance("ForgotPassword", ps), false);
    }

    /** Binds the user, then delegates the Home page to each service the post-login service lists; null on success. */
    private String login(HttpServletRequest req, PortalSession ps) throws Exception
    {
        PortalConnection pc;
        try
        {
            pc = AuthenticationManager.login(ps, req.getParameter("username"), req.getParameter("password"));
        }
        catch (Exception e)
        {
            return "Login failed: " + e.getMessage();
        }
        List<String> services = new ArrayList<>();
        for (Object info : new PostAuthentication().getPostAuthServiceDelegates(ps, pc))
            services.add(((PostAuthServiceDelegateInfo)info).getServiceName());
        LoginChain chain = new LoginChain(services);
        chain.setSession(ps);
        ps.gadgets.put("Home", chain);
        chain.next(req);
        return null;
    }

    private String home(HttpServletRequest req, PortalSession ps) throws Exception
    {
        GadgetInstance chain = ps.gadgets.get("Home");
        if (chain != null && GadgetManager.getAnsweringGadget(chain, ps) != chain)
            return runGadget(req, ps, chain, req.getMethod().equals("POST") || req.getParameter("nextState") != null);
        StringBuilder sb = new StringBuilder("<h1>Welcome " + escape(AuthenticationManager.getCurrentCredentials(ps)
                .getFullLdapUserName()) + "</h1>\n<ul>\n");
        for (String service : ConfigManager.getServiceNames())
        {
            if (!service.equals("ForgotPassword") && !service.equals("NMASLoginGadget"))
                sb.append("<li><a href=\"/").append(service).append("\">").append(service).append("</a></li>\n");
        }
        return sb.append("<li><a href=\"/console/HintSetup\">Console: HintSetup</a></li>\n</ul>").toString();
    }

    /** The admin-console task: execute, then its document with its module stylesheet and message. */
    private String consoleTask(HttpServletRequest req, PortalSession ps) throws Exception
    {
        HintSetup task = (HintSetup)ps.gadgets.get("console.HintSetup");
        if (task == null)
        {
            task = new HintSetup();
            task.setSession(ps);
            ps.gadgets.put("console.HintSetup", task);
        }
        task.execute(req);
        TaskContext ctx = (TaskContext)req.getAttribute("eMFrame.TaskContext");
        String message = ctx == null || ctx.getMessage() == null ? "" : ctx.getMessage();
        if (task.getDocument() == null || task.getModuleStylesheet() == null)
            return "<p>" + escape(message) + "</p>";
        return transform(req, task.getModuleStylesheet(), task.getDocument().getDocumentElement().toString(), message);
    }

    private String runGadget(HttpServletRequest req, PortalSession ps, GadgetInstance page, boolean process)
            throws Exception
    {
        GadgetInstance target = GadgetManager.getAnsweringGadget(page, ps);
        if (process)
            target.processRequest(req);
        target = GadgetManager.getAnsweringGadget(page, ps);
        if (target instanceof LoginChain)
            return home(req, ps);
        StringWriter data = new StringWriter();
        BufferedWriter out = new BufferedWriter(data);
        target.getData(req, out, null);
        out.flush();
        String sheet = ((BaseGadgetInstance)target).getModuleStylesheet();
        if (sheet == null)
        {
            StylesheetSetMap sets = new StylesheetSetMap();
            target.getStylesheetAndResourceSets(req, sets, new ResourceSetMap());
            StylesheetSet set = sets.first();
            sheet = set == null ? null : set.getMainSheet();
        }
        return sheet == null ? data.toString() : transform(req, sheet, data.toString(), "");
    }

    private static String transform(HttpServletRequest req, String sheet, String xml, String message) throws Exception
    {
        File xsl = new File(ConfigManager.getPortalSetting("Portal.WebappDir"), "portal/modules/" + sheet);
        Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl));
        t.setParameter("action", req.getRequestURI());
        t.setParameter("message", message);
        StringWriter html = new StringWriter();
        t.transform(new StreamSource(new StringReader(xml)), new StreamResult(html));
        return html.toString();
    }

    static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
