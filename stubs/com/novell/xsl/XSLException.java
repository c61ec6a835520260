// Stand-in for the XSLT library's exception.
package com.novell.xsl;

public class XSLException extends Exception
{
    public XSLException(String message)
    {
        super(message);
    }

    /** The message of a kind (such as e1 for an error, e2 for a warning) with its arguments. */
    public static String constructMessage(String key, String[] args)
    {
        return key + ": " + String.join(" ", args);
    }
}
