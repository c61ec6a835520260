// Stand-in for the login-data client over LDAP: each blob is a value "<method ids>:<base64 tag>:<base64 data>" of
// the user's attribute nmasLoginConfig (configuration) or nmasLoginSecret (secrets). Absent data throws -603.
package com.novell.security.nmas.mgmt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;

public class LoginDataLdapTransport implements LoginDataTransport
{
    private static final String CONFIG_ATTR = "nmasLoginConfig";
    private static final String SECRET_ATTR = "nmasLoginSecret";
    private final LdapContext ctx;

    public LoginDataLdapTransport(LdapContext ctx)
    {
        this.ctx = ctx;
    }

    public void putLoginConfig(String treeName, String userDN, int[] methodID, String tag, byte[] data)
            throws NMASLoginDataException
    {
        put(CONFIG_ATTR, userDN, methodID, tag, data);
    }

    public byte[] getLoginConfig(String treeName, String userDN, int[] methodID, String tag)
            throws NMASLoginDataException
    {
        return decode(find(CONFIG_ATTR, userDN, methodID, tag));
    }

    public void deleteLoginConfig(String treeName, String userDN, int[] methodID, String tag)
            throws NMASLoginDataException
    {
        remove(CONFIG_ATTR, userDN, find(CONFIG_ATTR, userDN, methodID, tag));
    }

    public void putLoginSecret(String treeName, String userDN, int[] methodID, String tag, byte[] data)
            throws NMASLoginDataException
    {
        put(SECRET_ATTR, userDN, methodID, tag, data);
    }

    /** Read by the challenge-response login stand-in, which checks the answers. */
    public byte[] getLoginSecret(String treeName, String userDN, int[] methodID, String tag)
            throws NMASLoginDataException
    {
        return decode(find(SECRET_ATTR, userDN, methodID, tag));
    }

    public void deleteLoginSecret(String treeName, String userDN, int[] methodID, String tag)
            throws NMASLoginDataException
    {
        remove(SECRET_ATTR, userDN, find(SECRET_ATTR, userDN, methodID, tag));
    }

    private static String prefix(int[] methodID, String tag)
    {
        return Arrays.toString(methodID).replace(" ", "") + ":"
                + Base64.getEncoder().encodeToString(tag.getBytes(StandardCharsets.UTF_8)) + ":";
    }

    private void put(String attr, String userDN, int[] methodID, String tag, byte[] data) throws NMASLoginDataException
    {
        try
        {
            remove(attr, userDN, find(attr, userDN, methodID, tag));
        }
        catch (NMASLoginDataException e)
        {
            // Only -603, meaning no blob yet for these method ids and tag, is treated as nothing
            // to replace; any other failure stops the put.
            if (e.getNmasRetCode() != -603)
                throw e;
        }
        modify(userDN, DirContext.ADD_ATTRIBUTE, attr,
                prefix(methodID, tag) + Base64.getEncoder().encodeToString(data));
    }

    private String find(String attr, String userDN, int[] methodID, String tag) throws NMASLoginDataException
    {
        String prefix = prefix(methodID, tag);
        try
        {
            Attribute values = ctx.getAttributes(userDN, new String[] {attr}).get(attr);
            if (values != null)
            {
                NamingEnumeration<?> e = values.getAll();
                while (e.hasMore())
                {
                    String value = e.next().toString();
                    if (value.startsWith(prefix))
                        return value;
                }
            }
        }
        catch (NamingException e)
        {
            throw failure(e);
        }
        throw new NMASLoginDataException("No login data " + tag + " for " + userDN, -603);
    }

    private static byte[] decode(String value)
    {
        return Base64.getDecoder().decode(value.substring(value.lastIndexOf(':') + 1));
    }

    private void remove(String attr, String userDN, String value) throws NMASLoginDataException
    {
        modify(userDN, DirContext.REMOVE_ATTRIBUTE, attr, value);
    }

    private void modify(String userDN, int op, String attr, String value) throws NMASLoginDataException
    {
        try
        {
            ctx.modifyAttributes(userDN, new ModificationItem[] {new ModificationItem(op, new BasicAttribute(attr, value))});
        }
        catch (NamingException e)
        {
            throw failure(e);
        }
    }

    private static NMASLoginDataException failure(NamingException e)
    {
        return new NMASLoginDataException(e.toString(), e instanceof NameNotFoundException ? -601 : -1);
    }
}
