// Stand-in for the XML library's document factory.
package com.novell.xml.dom;

import org.w3c.dom.Document;

public class DocumentFactory
{
    public static Document newDocument()
    {
        return new DocumentImpl();
    }
}
