// Stand-in for the XML library's XPath utilities: the XPath string value of a node.
package com.novell.xml.xpath;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XPathUtil
{
    public static String getNodeValue(Node node)
    {
        if (node instanceof Document)
            node = ((Document)node).getDocumentElement();
        return node == null ? null : node.getTextContent();
    }
}
