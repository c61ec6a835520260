// Stand-in for the XSLT library's error handler type.
package com.novell.xsl;

public interface ErrorHandler
{
    void error(String message) throws XSLException;

    void warning(String message);
}
