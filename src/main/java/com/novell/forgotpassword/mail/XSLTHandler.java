/*
 * Collects diagnostics from the XSL transformer. Errors are counted and rethrown as XSLException,
 * which stops the transform. Warnings are counted and kept as formatted messages, and xsl:message
 * output is printed to standard output. The counters and warning list belong to the instance and
 * keep accumulating across transforms until resetCounts clears them.
 */
package com.novell.forgotpassword.mail;

import com.novell.xml.dom.DOMUtil;
import com.novell.xsl.ErrorHandler;
import com.novell.xsl.MessageHandler;
import com.novell.xsl.XSLException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Handle errors thrown by the transformer.
 */
public class XSLTHandler implements ErrorHandler, MessageHandler
{
    public int getErrorCount()
    {
        return this.errorCount;
    }

    public int getWarningCount()
    {
        return this.warningCount;
    }

    public void resetCounts()
    {
        this.errorCount = 0;
        this.warningCount = 0;
        this.warnings.removeAllElements();
    }

    /**
     * The error is counted before the throw, so getErrorCount still reflects it after the caller
     * catches the exception.
     */
    public void error(String message) throws XSLException
    {
        this.errorCount++;
        message = XSLException.constructMessage("e1", new String[]
        {
            message
        });
        throw new XSLException(message);
    }

    public void warning(String message)
    {
        this.warningCount++;
        message = XSLException.constructMessage("e2", new String[]
        {
            message
        });
        this.warnings.addElement(message);
    }

    /**
     * warningCount and the vector grow together and are cleared together, so the count always
     * equals the vector size; null rather than an empty array means no warnings.
     */
    public String[] getWarnings()
    {
        if (this.warningCount > 0)
        {
            String[] array = new String[this.warningCount];

            for (int ii = 0; ii < warningCount; ii++)
            {
                array[ii] = (String) this.warnings.elementAt(ii);
            }

            return array;
        }
        else
        {
            return null;
        }
    }

    public void message(Node message)
    {
        try
        {
            StringWriter output = new StringWriter();

            output.write("xsl:message: ");

            int type = message.getNodeType();

            if ((type == Node.DOCUMENT_FRAGMENT_NODE || type == Node.DOCUMENT_NODE) == false)
            {
                //Print the node
                output.write("\n");
                DOMUtil.printFragment(output, message);
            }
            else
            //It's a document or fragment
            {
                //Print the first child of the fragment provided;
                Node child = message.getFirstChild();

                // A lone text child is printed inline after an arrow, e.g. "xsl:message:  ->
                // done"; any other content is printed as markup on the next line.
                if (child != null && child.getNextSibling() == null && child.getNodeType() == Node.TEXT_NODE)
                {
                    //There is a message; it will do nicely.
                    output.write(" -> ");
                    output.write(child.getNodeValue());
                }
                else
                {
                    output.write("\n");
                    DOMUtil.printFragment(output, message);
                }
            }

            System.out.println(output.toString());
        }
        catch (IOException ioe)
        {
        }
    }

    /** * Number of errors seen */
    private int errorCount = 0;
    /** * Number of warnings seen */
    private int warningCount = 0;
    /** * Array of warning messages */
    private Vector warnings = new Vector();
}
