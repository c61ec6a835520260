// Stand-in for the XML library's node type: a DOM node whose base URI can be set (see DocumentImpl).
package com.novell.xml.dom;

import org.w3c.dom.Node;

public interface NodeImpl extends Node
{
    void setBaseURI(String baseURI);
}
