// Stand-in for the XML library's parser: the Xerces DOM parser, building com.novell.xml.dom.DocumentImpl
// documents and collecting its errors instead of throwing them.
package com.novell.xml.parser;

import java.io.IOException;
import java.io.InputStream;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLParser
{
    private final StringBuilder errors = new StringBuilder();

    public Document parse(InputStream in) throws IOException
    {
        DOMParser parser = new DOMParser();
        try
        {
            parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                    "com.novell.xml.dom.DocumentImpl");
            parser.setErrorHandler(new ErrorHandler()
            {
                // This stub drops warnings, so they never count toward anyErrors.
                public void warning(SAXParseException e)
                {
                }

                public void error(SAXParseException e)
                {
                    record(e);
                }

                public void fatalError(SAXParseException e)
                {
                    record(e);
                }
            });
            parser.parse(new InputSource(in));
        }
        catch (SAXException e)
        {
            if (errors.length() == 0)
                errors.append(e.getMessage());
        }
        return parser.getDocument();
    }

    private void record(SAXParseException e)
    {
        errors.append("line ").append(e.getLineNumber()).append(": ").append(e.getMessage()).append('\n');
    }

    public boolean anyErrors()
    {
        return errors.length() > 0;
    }

    public String getErrorMsgString()
    {
        return errors.toString();
    }
}
