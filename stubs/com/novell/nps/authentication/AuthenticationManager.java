// Stand-in for the portal's authentication manager: login, the session's connections and credentials.
package com.novell.nps.authentication;

import com.novell.nps.configManager.ConfigManager;
import com.novell.nps.sessionManager.PortalSession;

import java.util.List;
import java.util.Properties;

import javax.naming.NamingException;

public class AuthenticationManager
{
    private static final String PROPERTIES = "AuthenticationManager.AuthenticatingProperties";
    private static final String CONNECTION = "AuthenticationManager.AuthenticatingPortalConnection";
    private static final String CREDENTIALS = "AuthenticationManager.CurrentCredentials";
    private static final String PUBLIC_CONNECTION = "AuthenticationManager.PublicConnection";

    /** The logged-in user's connection, or one bound as the configured public user. */
    public static PortalConnection getConnection(PortalSession session)
    {
        PortalConnection pc = (PortalConnection)session.getAttribute(CONNECTION);
        if (pc != null)
            return pc;
        pc = (PortalConnection)session.getAttribute(PUBLIC_CONNECTION);
        if (pc == null)
        {
            pc = new PortalConnection(ConfigManager.getPortalDirectory(),
                    ConfigManager.getPortalSetting("Portal.PublicUserDN"),
                    ConfigManager.getPortalSetting("Portal.PublicUserPassword"));
            session.setAttribute(PUBLIC_CONNECTION, pc);
        }
        return pc;
    }

    /**
     * The DN of the one user below the user search base whose cn is the name; the name itself when none
     * is found. Several matches are put in the session under CTX_LOGIN_USER_DNS and throw.
     */
    public static String getFullLdapDN(String name, PortalSession session) throws MultipleLdapObjectsException
    {
        List<String> dns;
        try
        {
            boolean wildcard = Boolean.parseBoolean(ConfigManager.getPortalSetting("Authentication.AllowWildcard", "false"));
            dns = getConnection(session).searchByName(ConfigManager.getPortalSetting("Portal.UserSearchBase"), name, wildcard);
        }
        catch (PortalDirectoryException e)
        {
            return name;
        }
        if (dns.size() > 1)
        {
            session.setAttribute("CTX_LOGIN_USER_DNS", dns);
            throw new MultipleLdapObjectsException(name);
        }
        return dns.isEmpty() ? name : dns.get(0);
    }

    /** Binds as the user (a name or a full DN) and fills the session; throws when the bind fails. */
    public static PortalConnection login(PortalSession session, String name, String password)
            throws MultipleLdapObjectsException, NamingException
    {
        String dn = name.toLowerCase().contains("cn=") ? name : getFullLdapDN(name, session);
        PortalConnection pc = new PortalConnection(ConfigManager.getPortalDirectory(), dn, password);
        pc.connect();
        session.setAttribute(PROPERTIES, pc.getProperties());
        session.setAttribute(CONNECTION, pc);
        session.setAttribute(CREDENTIALS, new LDAPCredentials(dn, password));
        return pc;
    }

    public static LDAPCredentials getCurrentCredentials(PortalSession session)
    {
        return (LDAPCredentials)session.getAttribute(CREDENTIALS);
    }

    /**
     * Re-locks the user's secrets with the new password: the session's credentials take it, and the authenticating
     * connection is made anew.
     */
    public static void unlockSS(String oldPassword, String newPassword, PortalSession session)
    {
        Properties p = (Properties)session.getAttribute(PROPERTIES);
        session.setAttribute(CREDENTIALS, new LDAPCredentials(p.getProperty("Username"), newPassword));
        session.setAttribute(CONNECTION, new PortalConnection(p.getProperty("Directory"), p.getProperty("Username"),
                newPassword));
    }

    /** After a password change: the session's credentials, properties and connection take the new password. */
    public static void portalChangePassword(PortalSession session, String oldPassword, String newPassword,
            boolean notify)
    {
        LDAPCredentials user = getCurrentCredentials(session);
        session.setAttribute(CREDENTIALS, new LDAPCredentials(user.getFullLdapUserName(), newPassword));
        Properties p = (Properties)session.getAttribute(PROPERTIES);
        if (p != null)
            p.setProperty("Password", newPassword);
        PortalConnection pc = (PortalConnection)session.getAttribute(CONNECTION);
        if (pc != null)
            pc.setConnectionPassword(newPassword);
    }
}
