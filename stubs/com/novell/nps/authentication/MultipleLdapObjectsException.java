// Stand-in for the portal's MultipleLdapObjectsException (the portal host is not in this repo).
package com.novell.nps.authentication;

public class MultipleLdapObjectsException extends Exception
{
    public MultipleLdapObjectsException(String message)
    {
        super(message);
    }
}
