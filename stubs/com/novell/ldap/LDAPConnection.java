// Stand-in for the maker's LDAP connection class: here a holder for an open JNDI LDAP context.
package com.novell.ldap;

import javax.naming.ldap.LdapContext;

public class LDAPConnection
{
    private final LdapContext context;

    public LDAPConnection(LdapContext context)
    {
        this.context = context;
    }

    public LdapContext getContext()
    {
        return context;
    }
}
