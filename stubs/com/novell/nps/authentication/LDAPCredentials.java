// Stand-in for the portal's credentials of the logged-in user.
package com.novell.nps.authentication;

public class LDAPCredentials
{
    private final String fullLdapUserName;
    private final String password;

    public LDAPCredentials(String fullLdapUserName, String password)
    {
        this.fullLdapUserName = fullLdapUserName;
        this.password = password;
    }

    public String getFullLdapUserName()
    {
        return fullLdapUserName;
    }

    public String getPassword()
    {
        return password;
    }
}
