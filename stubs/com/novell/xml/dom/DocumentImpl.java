// Stand-in for the XML library's document: a Xerces DOM document with a settable base URI, whose
// elements print as XML from toString().
package com.novell.xml.dom;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementImpl;
import org.w3c.dom.Element;

public class DocumentImpl extends org.apache.xerces.dom.DocumentImpl implements NodeImpl
{
    public void setBaseURI(String baseURI)
    {
        setDocumentURI(baseURI);
    }

    public Element createElement(String tagName)
    {
        return new PrintableElement(this, tagName);
    }

    private static class PrintableElement extends ElementImpl
    {
        PrintableElement(CoreDocumentImpl owner, String name)
        {
            super(owner, name);
        }

        public String toString()
        {
            StringWriter out = new StringWriter();
            try
            {
                DOMUtil.printFragment(out, this);
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
            return out.toString();
        }
    }
}
