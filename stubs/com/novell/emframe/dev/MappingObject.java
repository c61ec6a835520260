// Stand-in for the admin console's name mapping: an LDAP DN in the directory's own (typed, upper-case) form.
package com.novell.emframe.dev;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class MappingObject
{
    /**
     * "cn=alice,ou=users,o=example" gives "CN=alice,OU=users,O=example"; typeless drops the types, dotted
     * joins the parts with dots instead of commas.
     */
    public String LDAPNameToNDSName(String ldapName, boolean typeless, boolean dotted) throws InvalidNameException
    {
        StringBuilder sb = new StringBuilder();
        java.util.List<Rdn> rdns = new LdapName(ldapName).getRdns();
        for (int i = rdns.size() - 1; i >= 0; i--)
        {
            if (sb.length() > 0)
                sb.append(dotted ? '.' : ',');
            if (!typeless)
                sb.append(rdns.get(i).getType().toUpperCase()).append('=');
            sb.append(rdns.get(i).getValue());
        }
        return sb.toString();
    }
}
