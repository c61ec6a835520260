// Stand-in for the XSLT library's utilities: the XSLT string value of a node.
package com.novell.xsl.util;

import com.novell.xml.xpath.XPathUtil;

import org.w3c.dom.Node;

public class Util
{
    public static String getXSLStringValue(Node node)
    {
        return XPathUtil.getNodeValue(node);
    }
}
