// Stand-in for the password manager client: the password is the entry's userPassword, read and written over the
// given LDAP context; the policy is the nspmPasswordPolicyDN of the user or of its nearest container, and the
// checks apply the policy's length rules (PasswordMinimumLength, nspmMaximumLength).
package com.novell.security.nmas.mgmt;

import java.nio.charset.StandardCharsets;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

public class NMASPwdMgr
{
    public static final int PASSWORD_TOO_SHORT = -216;
    public static final int PASSWORD_TOO_LONG = -16000;
    public static final int OLD_PASSWORD_WRONG = -669;
    public static final int NO_PASSWORD = -16019;
    public static final int NO_POLICY = -16049;
    private final LdapContext ctx;

    public NMASPwdMgr(LdapContext ctx)
    {
        this.ctx = ctx;
    }

    public NMASPwdMgr(PwdJLdapTransport transport)
    {
        this(transport.getConnection().getContext());
    }

    public String getPwdPolicyDN(String treeName, String userDN) throws NMASPwdException
    {
        try
        {
            LdapName name = new LdapName(userDN);
            for (; name.size() > 0; name = (LdapName)name.getPrefix(name.size() - 1))
            {
                String policy = read(name.toString(), "nspmPasswordPolicyDN");
                if (policy != null)
                    return policy;
            }
        }
        catch (InvalidNameException e)
        {
            throw new NMASPwdException(e.toString(), NO_POLICY);
        }
        throw new NMASPwdException("No password policy for " + userDN, NO_POLICY);
    }

    /** Checks a password, or the current one when null, against the policy's rules. */
    public void pwdPolicyCheck(String treeName, String userDN, String password) throws NMASPwdException
    {
        if (password == null)
            password = getPwd(treeName, userDN);
        String policy;
        try
        {
            policy = getPwdPolicyDN(treeName, userDN);
        }
        catch (NMASPwdException e)
        {
            // When no policy is found for the user or any container, this stub accepts any
            // password.
            return;
        }
        // This stub checks only the two length rules of the policy, while the library checks the
        // password against the whole policy, such as its character rules.
        String min = read(policy, "PasswordMinimumLength");
        String max = read(policy, "nspmMaximumLength");
        if (min != null && password.length() < Integer.parseInt(min.trim()))
            throw new NMASPwdException("Password too short", PASSWORD_TOO_SHORT);
        if (max != null && password.length() > Integer.parseInt(max.trim()))
            throw new NMASPwdException("Password too long", PASSWORD_TOO_LONG);
    }

    public void setPwd(String treeName, String userDN, String password) throws NMASPwdException
    {
        pwdPolicyCheck(treeName, userDN, password);
        try
        {
            ctx.modifyAttributes(userDN, new ModificationItem[] {
                new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userPassword", password))});
        }
        catch (NamingException e)
        {
            throw new NMASPwdException(e.toString(), -1);
        }
    }

    public void changePwd(String treeName, String userDN, String oldPassword, String newPassword)
            throws NMASPwdException
    {
        if (!getPwd(treeName, userDN).equals(oldPassword))
            throw new NMASPwdException("Old password is not correct", OLD_PASSWORD_WRONG);
        setPwd(treeName, userDN, newPassword);
    }

    public String getPwd(String treeName, String userDN) throws NMASPwdException
    {
        String password = read(userDN, "userPassword");
        if (password == null)
            throw new NMASPwdException("No password stored for " + userDN, NO_PASSWORD);
        return password;
    }

    private String read(String dn, String attr) throws NMASPwdException
    {
        try
        {
            Attribute a = ctx.getAttributes(dn, new String[] {attr}).get(attr);
            if (a == null || a.size() == 0)
                return null;
            Object value = a.get();
            return value instanceof byte[] ? new String((byte[])value, StandardCharsets.UTF_8) : value.toString();
        }
        catch (NamingException e)
        {
            throw new NMASPwdException(e.toString(), -1);
        }
    }
}
