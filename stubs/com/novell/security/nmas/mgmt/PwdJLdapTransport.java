// Stand-in for the password client's transport over an LDAP connection.
package com.novell.security.nmas.mgmt;

import com.novell.ldap.LDAPConnection;

public class PwdJLdapTransport
{
    private final LDAPConnection connection;

    public PwdJLdapTransport(LDAPConnection connection)
    {
        this.connection = connection;
    }

    LDAPConnection getConnection()
    {
        return connection;
    }
}
