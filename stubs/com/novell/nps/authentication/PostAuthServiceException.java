// Stand-in for the portal's PostAuthServiceException (the portal host is not in this repo).
package com.novell.nps.authentication;

public class PostAuthServiceException extends Exception
{
    public PostAuthServiceException(String message)
    {
        super(message);
    }
}
