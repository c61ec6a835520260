/*
 * Parses XML documents read through FileSource and caches each parsed Document, so later requests
 * return the same instance. One overload looks documents up by name and the other by directory
 * object DN and attribute through a PortalConnection. Both share one map, keyed by the name or the
 * DN. Both methods are synchronized, so the cache check, parse and insert happen as one step per
 * instance.
 */
package com.novell.forgotpassword.mail;

import com.novell.nps.authentication.PortalConnection;
import com.novell.xml.dom.NodeImpl;
import com.novell.xml.parser.XMLParser;
import com.novell.xml.parser.XMLParserFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;

/**
 * Cache of XML documents related to the driver.
 */
public class XmlDocumentSource extends FileSource
{
    /**
     * Create a new instance with the naming context where connected driver resides
     */
    public XmlDocumentSource(String sDN, File pathBase)
    {
        super(sDN, pathBase);
    }

    public synchronized Document getXmlDocument(String name) throws IOException
    {
        // A cached document is returned as the same shared instance, so a caller that modifies it
        // changes what later callers see.
        Document document = (Document) this.documents.get(name);
        if (document != null)
        {
            return document;
        }
        // The one-element array lets getFile report the base URI back; it is used in error text
        // and set on the parsed document.
        String[] baseURI = new String[1];
        InputStream source = getFile(name, baseURI);
        XMLParser parser = XMLParserFactory.newParser();
        try
        {
            document = parser.parse(source);
        }
        finally
        {
            // The stream is closed even when parse throws.
            source.close();
        }
        // A document with parse errors is not cached, so the next call reads and parses it again.
        if (parser.anyErrors())
        {
            throw new IOException("Error parsing XML document " + baseURI[0] + ":\n" + parser.getErrorMsgString());
        }
        ((NodeImpl) document).setBaseURI(baseURI[0]);
        this.documents.put(name, document);
        return document;
    }

    public synchronized Document getXmlDocument(PortalConnection pc, String sObjectDN, String sAttr)
            throws IOException
    {
        // The cache key is the DN alone, so a second call for the same DN with a different sAttr
        // returns the first document.
        Document document = (Document) this.documents.get(sObjectDN);

        if (document != null)
        {
            return document;
        }

        String[] baseURI = new String[1];

        InputStream source = getFile(baseURI, pc, sObjectDN, sAttr);

        XMLParser parser = XMLParserFactory.newParser();

        try
        {
            document = parser.parse(source);
        }
        finally
        {
            source.close();
        }

        if (parser.anyErrors())
        {
            throw new IOException("Error parsing XML document " + baseURI[0] + ":\n" + parser.getErrorMsgString());
        }

        ((NodeImpl) document).setBaseURI(baseURI[0]);

        this.documents.put(sObjectDN, document);

        return document;
    }

    /**
     * Map of document names and their documents.
     */
    private Map documents = new TreeMap();
}
