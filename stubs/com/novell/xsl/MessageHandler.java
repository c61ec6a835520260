// Stand-in for the XSLT library's handler of xsl:message output.
package com.novell.xsl;

import org.w3c.dom.Node;

public interface MessageHandler
{
    void message(Node message);
}
