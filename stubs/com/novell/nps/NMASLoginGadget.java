// Stand-in for the challenge-response login gadget (a sign-in service, part of the portal stand-in). Delegated to
// with the request attributes NMAS_USER_DN, NMAS_SERVER_ADDRESS and NMAS_SERVER_PORT, it asks the questions
// stored for the user, compares the answers with the stored responses, and returns an NMASLoginResult (0 on a
// match, -1642 otherwise) whose connection is open over SSL to the server.
package com.novell.nps;

import com.novell.crsetup.NMASChallengeResponse;
import com.novell.ldap.LDAPConnection;
import com.novell.nps.configManager.ConfigManager;
import com.novell.nps.gadgetManager.BaseGadgetInstance;
import com.novell.nps.gadgetManager.GadgetInstanceException;
import com.novell.security.nmas.client.NMASLoginResult;
import com.novell.security.nmas.mgmt.LoginDataLdapTransport;
import com.novell.security.nmas.mgmt.NMASLoginDataException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class NMASLoginGadget extends BaseGadgetInstance
{
    private String userDN;
    private String server;
    private List<String> questions = new ArrayList<>();
    private LdapContext ctx;

    public void processRequest(HttpServletRequest req) throws GadgetInstanceException
    {
        try
        {
            if (req.getAttribute("System.Delegating") != null)
            {
                userDN = (String)req.getAttribute("NMAS_USER_DN");
                server = req.getAttribute("NMAS_SERVER_ADDRESS") + ":" + req.getAttribute("NMAS_SERVER_PORT");
                ctx = connect();
                questions = storedQuestions();
                return;
            }
            int code = questions.isEmpty() ? -1642 : 0;
            boolean ignoreCase = Boolean.parseBoolean(ConfigManager.getPortalSetting("ChallengeIgnoreCase", "false"));
            LoginDataLdapTransport transport = new LoginDataLdapTransport(ctx);
            for (int i = 0; i < questions.size(); i++)
            {
                String answer = req.getParameter("response" + i);
                if (answer != null && ignoreCase)
                    answer = answer.toLowerCase(getLocale());
                try
                {
                    if (!new String(transport.getLoginSecret("", userDN, NMASChallengeResponse.METHOD_ID,
                            questions.get(i)), StandardCharsets.UTF_8).equals(answer))
                        code = -1642;
                }
                catch (NMASLoginDataException e)
                {
                    code = -1642;
                }
            }
            returnToPrimary(req, new NMASLoginResult(code, new LDAPConnection(ctx)));
        }
        catch (Exception e)
        {
            throw new GadgetInstanceException(e.toString());
        }
    }

    /** The question page, as HTML; it posts a nextState. */
    public void getData(HttpServletRequest req, BufferedWriter out, Document domDocument) throws GadgetInstanceException
    {
        try
        {
            out.write("<form method=\"post\" action=\"" + req.getRequestURI() + "\"><h2>Challenge response</h2>\n");
            out.write("<p>Answer the questions stored for " + PortalServlet.escape(userDN) + ".</p>\n");
            for (int i = 0; i < questions.size(); i++)
                out.write("<p>" + PortalServlet.escape(questions.get(i)) + " <input type=\"password\" name=\"response"
                        + i + "\"/></p>\n");
            out.write("<input type=\"hidden\" name=\"nextState\" value=\"ChallengeResponse\"/>"
                    + "<input type=\"submit\" value=\"Continue\"/></form>");
        }
        catch (IOException e)
        {
            throw new GadgetInstanceException(e.getMessage());
        }
    }

    private LdapContext connect() throws NamingException
    {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + server);
        env.put(Context.SECURITY_PROTOCOL, "ssl");
        env.put(Context.SECURITY_PRINCIPAL, ConfigManager.getPortalSetting("Portal.PublicUserDN"));
        env.put(Context.SECURITY_CREDENTIALS, ConfigManager.getPortalSetting("Portal.PublicUserPassword"));
        return new InitialLdapContext(env, null);
    }

    /** The texts of the user's stored questions, none when the user has not set any up. */
    private List<String> storedQuestions() throws Exception
    {
        List<String> list = new ArrayList<>();
        byte[] blob;
        try
        {
            blob = new LoginDataLdapTransport(ctx).getLoginConfig("", userDN, NMASChallengeResponse.METHOD_ID,
                    NMASChallengeResponse.CHALLENGE_RESPONSE_QUESTIONS_TAG);
        }
        catch (NMASLoginDataException e)
        {
            return list;
        }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(new String(blob, StandardCharsets.UTF_8))));
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.ELEMENT_NODE)
                list.add(n.getTextContent());
        }
        return list;
    }
}
