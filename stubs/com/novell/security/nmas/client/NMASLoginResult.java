// Stand-in for the result of a challenge-response login: the return code (0 on success) and the open connection.
package com.novell.security.nmas.client;

import com.novell.ldap.LDAPConnection;

public class NMASLoginResult
{
    private final int nmasRetCode;
    private final LDAPConnection ldapConnection;

    public NMASLoginResult(int nmasRetCode, LDAPConnection ldapConnection)
    {
        this.nmasRetCode = nmasRetCode;
        this.ldapConnection = ldapConnection;
    }

    public int getNmasRetCode()
    {
        return nmasRetCode;
    }

    public LDAPConnection getLdapConnection()
    {
        return ldapConnection;
    }
}
