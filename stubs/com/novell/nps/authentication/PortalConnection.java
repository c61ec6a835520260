// Stand-in for the portal's directory connection: a plain LDAP bind (JNDI) to the portal's directory as one user.
package com.novell.nps.authentication;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class PortalConnection
{
    private final String directory;
    private final String userDN;
    private String password;
    private LdapContext ctx = null;

    public PortalConnection(String directory, String userDN, String password)
    {
        this.directory = directory;
        this.userDN = userDN;
        this.password = password;
    }

    /** Binds now; a wrong DN or password throws. */
    public synchronized void connect() throws NamingException
    {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + directory);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, userDN);
        env.put(Context.SECURITY_CREDENTIALS, password);
        ctx = new InitialLdapContext(env, null);
    }

    private synchronized LdapContext context() throws PortalDirectoryException
    {
        try
        {
            if (ctx == null)
                connect();
            return ctx;
        }
        catch (NamingException e)
        {
            throw new PortalDirectoryException(e.toString());
        }
    }

    /** Username (bind DN), Password and Directory (host:port) of this connection. */
    public Properties getProperties()
    {
        Properties p = new Properties();
        p.setProperty("Username", userDN);
        p.setProperty("Password", password);
        p.setProperty("Directory", directory);
        return p;
    }

    public Attributes readAttributes(String dn) throws PortalDirectoryException
    {
        try
        {
            return context().getAttributes(dn);
        }
        catch (NamingException e)
        {
            throw new PortalDirectoryException(e.toString());
        }
    }

    /** First value of the attribute, or null when the entry has none. */
    public byte[] readByteArrayAttribute(String dn, String attr) throws PortalDirectoryException
    {
        try
        {
            Attribute a = readAttributes(dn).get(attr);
            if (a == null || a.size() == 0)
                return null;
            Object value = a.get();
            return value instanceof byte[] ? (byte[])value : value.toString().getBytes(StandardCharsets.UTF_8);
        }
        catch (NamingException e)
        {
            throw new PortalDirectoryException(e.toString());
        }
    }

    public String readStringAttribute(String dn, String attr) throws PortalDirectoryException
    {
        byte[] value = readByteArrayAttribute(dn, attr);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    public void writeStringAttribute(String dn, String attr, String value) throws PortalDirectoryException
    {
        modify(dn, new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(attr, value)));
    }

    /** The directory refuses the change unless the old password is the stored one. */
    public void setPassword(String dn, String oldPassword, String newPassword) throws PortalDirectoryException
    {
        modify(dn, new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("userPassword", oldPassword)),
                new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("userPassword", newPassword)));
        if (dn.equalsIgnoreCase(userDN))
            setConnectionPassword(newPassword);
    }

    public synchronized void setConnectionPassword(String newPassword)
    {
        password = newPassword;
        ctx = null;
    }

    /** The bound user's remaining grace logins, or null when not set. */
    public String getGraceRemaining() throws PortalDirectoryException
    {
        return readStringAttribute(userDN, "loginGraceRemaining");
    }

    /** DNs of the entries below base whose cn matches the name. */
    List<String> searchByName(String base, String name, boolean allowWildcard) throws PortalDirectoryException
    {
        StringBuilder filter = new StringBuilder("(cn=");
        for (char c : name.toCharArray())
        {
            if (c == '(' || c == ')' || c == '\\' || c == 0 || (c == '*' && !allowWildcard))
                filter.append(String.format("\\%02x", (int)c));
            else
                filter.append(c);
        }
        filter.append(')');
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        sc.setReturningAttributes(new String[0]);
        List<String> dns = new ArrayList<>();
        try
        {
            NamingEnumeration<SearchResult> results = context().search(base, filter.toString(), sc);
            while (results.hasMore())
                dns.add(results.next().getNameInNamespace());
        }
        catch (NamingException e)
        {
            throw new PortalDirectoryException(e.toString());
        }
        return dns;
    }

    private void modify(String dn, ModificationItem... mods) throws PortalDirectoryException
    {
        try
        {
            context().modifyAttributes(dn, mods);
        }
        catch (NamingException e)
        {
            throw new PortalDirectoryException(e.toString());
        }
    }
}
