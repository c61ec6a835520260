// Stand-in for the portal's PortalDirectoryException (the portal host is not in this repo).
package com.novell.nps.authentication;

public class PortalDirectoryException extends Exception
{
    public PortalDirectoryException(String message)
    {
        super(message);
    }
}
