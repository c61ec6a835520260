// Stand-in for the XSLT library's stylesheet: compiled by JAXP from a DOM, run with parameters (a DOM node is a
// node-set), serializer options from its xsl:output, and JAXP errors handed to the error handler.
package com.novell.xsl;

import com.novell.xsl.result.SerializerOptions;

import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Stylesheet
{
    private Templates templates = null;
    private URL baseURI = null;
    private ErrorHandler errorHandler = null;
    /**
     * This stub stores the message handler but never calls it, so xsl:message output does not
     * reach the handler, unlike the library, whose handler exists to receive those messages.
     */
    private MessageHandler messageHandler = null;
    private SerializerOptions options = null;
    private OutputStream stream = null;
    private final Map<String, Object> parameters = new HashMap<>();

    public Stylesheet(ClassLoader loader)
    {
    }

    public void setBaseURI(String uri)
    {
        try
        {
            baseURI = uri == null ? null : new URL(uri);
        }
        catch (MalformedURLException e)
        {
            baseURI = null;
        }
    }

    public URL getBaseURI()
    {
        return baseURI;
    }

    public void load(Document source) throws XSLException
    {
        try
        {
            TransformerFactory factory = TransformerFactory.newInstance();
            factory.setErrorListener(listener());
            templates = factory.newTemplates(new DOMSource(source, baseURI == null ? null : baseURI.toString()));
        }
        catch (TransformerException e)
        {
            throw new XSLException(e.getMessageAndLocation());
        }
    }

    /** Encoding and media type of the stylesheet's xsl:output. */
    public SerializerOptions getSerializerOptions()
    {
        Properties p = templates.getOutputProperties();
        return new SerializerOptions(p.getProperty(OutputKeys.ENCODING), p.getProperty(OutputKeys.MEDIA_TYPE));
    }

    /**
     * This stub ignores the level argument and, later in process, the media type; only the
     * encoding of the options is applied to the output.
     */
    public void setSerializerOptions(SerializerOptions options, int level)
    {
        this.options = options;
    }

    public void setSerializerStream(OutputStream stream)
    {
        this.stream = stream;
    }

    public ErrorHandler getErrorHandler()
    {
        return errorHandler;
    }

    public void setErrorHandler(ErrorHandler handler)
    {
        errorHandler = handler;
    }

    public MessageHandler getMessageHandler()
    {
        return messageHandler;
    }

    public void setMessageHandler(MessageHandler handler)
    {
        messageHandler = handler;
    }

    public void setParameter(String name, Object value)
    {
        parameters.put(name, value);
    }

    public void clearParameters()
    {
        parameters.clear();
    }

    /** Transforms the source to the given stream, or to the serializer stream when it is null. */
    public void process(Node source, OutputStream out) throws XSLException
    {
        try
        {
            Transformer t = templates.newTransformer();
            t.setErrorListener(listener());
            for (Map.Entry<String, Object> p : parameters.entrySet())
            {
                if (p.getValue() != null)
                    t.setParameter(p.getKey(), p.getValue());
            }
            if (options != null && options.getEncoding() != null)
                t.setOutputProperty(OutputKeys.ENCODING, options.getEncoding());
            t.transform(new DOMSource(source), new StreamResult(out != null ? out : stream));
        }
        catch (TransformerException e)
        {
            if (e.getCause() instanceof XSLException)
                throw (XSLException)e.getCause();
            throw new XSLException(e.getMessageAndLocation());
        }
    }

    private ErrorListener listener()
    {
        return new ErrorListener()
        {
            public void warning(TransformerException e)
            {
                if (errorHandler != null)
                    errorHandler.warning(e.getMessageAndLocation());
            }

            public void error(TransformerException e) throws TransformerException
            {
                fatalError(e);
            }

            public void fatalError(TransformerException e) throws TransformerException
            {
                if (errorHandler == null)
                    throw e;
                try
                {
                    errorHandler.error(e.getMessageAndLocation());
                }
                catch (XSLException x)
                {
                    throw new TransformerException(x);
                }
            }
        };
    }
}
