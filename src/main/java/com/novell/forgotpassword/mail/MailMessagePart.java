/*
 * Turns one message, attachment or resource element of an XML mail description into a MIME body
 * part for the owning MailMessage. The constructor runs parse, which reads attributes and children
 * into fields and picks a default stylesheet, and then construct, which either attaches a file as
 * is or runs an XSLT stylesheet and stores its output as the part's content. Stylesheets are
 * borrowed from a shared StylesheetSource and handed back in a finally block, and the parent's
 * XSLTHandler is swapped in for each run so stylesheet warnings join the parent's warnings.
 * Resource elements become inline parts placed with the generated content in a multipart/related.
 */
package com.novell.forgotpassword.mail;

import com.novell.nps.authentication.PortalConnection;
import com.novell.xml.dom.DocumentFactory;
import com.novell.xml.xpath.XPathUtil;
import com.novell.xsl.ErrorHandler;
import com.novell.xsl.MessageHandler;
import com.novell.xsl.Stylesheet;
import com.novell.xsl.result.SerializerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.FileTypeMap;
import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public
class MailMessagePart extends MimeBodyPart
   {
   protected String mimeType = null;
   protected String language = null;
   protected String stylesheetName = null;
   protected String templateName = null;
   /**
    * A standalone copy of the replacement-data element, used as the stylesheet input or as a
    * parameter in construct.
    */
   protected Document replacementData = null;

   protected Vector resourceList = null;
   protected String filename = null;
   
   protected PortalConnection m_pc = null;
   /**
    * Directory object and attribute from which the template document is read when a template
    * element is present.
    */
   protected String m_sMailTemplateDN = null; 
   protected String m_sTemplateAttr = null;

   MailMessage parent;
   
   // Creates a MailMessagePart object from the DOM tree.
   public
   MailMessagePart(Element message,
                   StylesheetSource stylesheets,
                   MailMessage parent,
                   PortalConnection pc,
                   String sObjectDN, 
                   String sAttr)
      throws HandlerException, FileNotFoundException
      {
      this.parent = parent;
      m_pc = pc;
      m_sMailTemplateDN = sObjectDN;
      m_sTemplateAttr = sAttr;
      parse(message, stylesheets);
      construct(stylesheets);
      }

   protected
   void parse(Element message,
              StylesheetSource stylesheets)
      throws HandlerException, FileNotFoundException
      {
      String temp = message.getAttribute(MailConstants.ATTR_MIME_TYPE);
      // DOM getAttribute returns an empty string for a missing attribute, so empty is treated as
      // unset.
      if (temp.length() != 0)
         {
         mimeType = temp;
         }

      temp = message.getAttribute(MailConstants.ATTR_LANGUAGE);
      if (temp.length() != 0)
         {
         language = temp;
         }

      // Special-case the case where the entire content of
      // this message is simply the name of the file to be included as this
      // message part.
      Node node = message.getFirstChild();
      // A message whose only child is a text node is taken as a file name; returning here leaves
      // stylesheetName null, which is what makes construct attach the file as is instead of
      // transforming anything.
      if (node != null && node == message.getLastChild() && node.getNodeType() == Node.TEXT_NODE)
      {
         filename = XPathUtil.getNodeValue(node);
         return;
         }

      for ( ; node != null; node = node.getNextSibling())
         {
		 if (node.getNodeType() == Node.ELEMENT_NODE)
		 {
			String nodeName = node.getNodeName();
		    if (nodeName.equals(MailConstants.TAG_STYLESHEET))
		    {
		       stylesheetName = XPathUtil.getNodeValue(node);
		    }
		    else if (nodeName.equals(MailConstants.TAG_TEMPLATE))
		    {
		       templateName = XPathUtil.getNodeValue(node);
		     }
		    else if (nodeName.equals(MailConstants.TAG_RESOURCE))
		    {
		       if (resourceList == null)
	           {
			       resourceList = new Vector();
			     }
	           // Each resource file is resolved and wrapped as its own body part right away.
	           resourceList.add(new Resource((Element)node, stylesheets));
	         }
	       else if (nodeName.equals(MailConstants.TAG_FILENAME))
	       {
	          // Unlike the text-only form, a filename element still goes through a stylesheet
	          // below; the name only labels the generated part.
	          filename = XPathUtil.getNodeValue(node);
	          }
	       else if (nodeName.equals(WorkflowConstants.TAG_REPLACEMENT_DATA))
	       {
	          // Each replacement-data element replaces any earlier one with a fresh document whose
	          // root is a copy of that element.
	          replacementData = DocumentFactory.newDocument();
	          replacementData.appendChild(WorkflowUtil.cloneSubtree(replacementData, node));
	        }
	       else
	       {
	          parent.addWarning("Unrecognized element: " + nodeName);
	          }
	      }
          }

      // Reached only when parse did not return early, so every transformed part has a stylesheet:
      // text/plain parts get the text default, and any other or missing type gets the general
      // default.
      if (stylesheetName == null)
         {
         if (mimeType != null && mimeType.equals("text/plain"))
            {
            stylesheetName = WorkflowConstants.DEFAULT_TEXT_STYLESHEET;
            }
         else
            {
            stylesheetName = WorkflowConstants.DEFAULT_STYLESHEET;
            }
         }
      }

   protected void construct(StylesheetSource stylesheets)
      throws HandlerException
      {
	  String contentType;
      try
         {
         if (language != null)
            {
            String [] languages = new String [1];
            languages[0] = language;
            this.setContentLanguage(languages);
            }

         if (filename != null)
            {
            this.setFileName(filename);
            if (stylesheetName == null)
               {
               // The path is resolved through the stylesheet source, and a given mime type is
               // forced through SpecifiedMimeTypeMap so the type is not guessed from the file
               // extension.
               FileDataSource ds = new FileDataSource(stylesheets.resolveFilename(filename));
               if (mimeType != null && mimeType.length() > 0)
                  ds.setFileTypeMap(new SpecifiedMimeTypeMap(mimeType));

               this.setDataHandler(new DataHandler(ds));
               return;
               }
            }

         // The stylesheet is checked out for this thread; the outer finally below releases it on
         // every path once this call has succeeded.
         Stylesheet stylesheet = stylesheets.getStylesheet(stylesheetName);
      	 ByteArrayOutputStream stream = new ByteArrayOutputStream();
   		 
      	 SerializerOptions serializerOptions;

	       try
	          {
	          Document template = null;
	          // templateName only decides whether a template is loaded; the document itself comes
	          // from the object and attribute passed to the constructor, not from that name.
	          if (templateName != null)
	         	 {
	        	 // The template is read from the configured directory object attribute
	        	 template = stylesheets.getXmlDocument(m_pc, m_sMailTemplateDN, m_sTemplateAttr);
	            }
	
	          // Use the stylesheet's serializer options, defaulting the encoding to UTF-8
	          serializerOptions = stylesheet.getSerializerOptions();
	
	          if (serializerOptions == null)
	             {
         	    serializerOptions = new SerializerOptions();
	        	 }
	
	          // UTF-8 is filled in here because the same encoding is later written into the
	          // charset parameter of the content type.
	          if (serializerOptions.getEncoding() == null)
	             {
         	    serializerOptions.setEncoding("UTF-8");
	        	 }

	          // Content type precedence: the mime-type attribute, then the stylesheet's output
	          // media type, then text/plain.
	          if (mimeType == null)
	             {
	             String stylesheetType = serializerOptions.getMediaType();
	             if (stylesheetType == null)
	                {
	                contentType = "text/plain";
	               }
	             else
	                {
	                contentType = stylesheetType;
	            	 }
	        	 }
	          else
	             {
        	    contentType = mimeType;
	        	 }

	          stylesheet.setSerializerOptions(serializerOptions, 1);

	          stylesheet.setSerializerStream(stream);

	          // The stylesheet's own handlers are saved and put back in the inner finally, since
	          // this instance goes back to the pool for other callers.
	          ErrorHandler oldErrorHandler =
   	    	    stylesheet.getErrorHandler();
   	    	     MessageHandler oldMessageHandler =
   	    		 stylesheet.getMessageHandler();
       	    	 // Reset the shared XSLT handler's counts for this transformation.
       	    	 parent.getXSLTHandler().resetCounts();
   			
		   	     // Capture stylesheet errors and messages in the parent's XSLT handler.
		   	     stylesheet.setErrorHandler(parent.getXSLTHandler());
		   	     stylesheet.setMessageHandler(parent.getXSLTHandler());

		   	     try
		   	    	 {
		             // With a template, the template document is transformed and the replacement
		             // data is passed in as a stylesheet parameter; without one, the replacement
		             // data itself is the input.
		             if (template != null)
		            	 {
	        	    	 stylesheet.setParameter(WorkflowConstants.PARM_REPLACEMENT_DATA, replacementData);
		            	  stylesheet.process(template, null);
	        	    	 }
		             else
		            	 {
	        	    	  stylesheet.process(replacementData, null);
	        	    	 }
		             }
		   	     finally
		    	  {
		    	  // Unset the parameter so we start with a clean slate in
		          // all cases including if an XSLError was thrown.
		          stylesheet.clearParameters();
		         stylesheet.setErrorHandler(oldErrorHandler);
		          stylesheet.setMessageHandler(oldMessageHandler);
		          }
	        }
	      	finally
	        {
	    	// Return the stylesheet to the source for reuse.
	        stylesheets.releaseStylesheet(stylesheet);
	       }
	
          // Report any warnings that may have occurred while running the XSLT stylesheet.
          reportXSLTWarnings(parent.getXSLTHandler(), stylesheet.getBaseURI());

          byte [] b = stream.toByteArray();
          // The serializer encoding becomes the charset, quoted by MimeUtility only if it contains
          // one of the listed special characters, so text/html with UTF-8 gives text/html;
          // charset=UTF-8.
          contentType = contentType + "; charset="
          +MimeUtility.quote(serializerOptions.getEncoding(),"()<>@,;:\\\"\t []/?=");

          DataHandler dh = new DataHandler(new ByteArrayDataSource(b, contentType));

          // With resources, the content becomes multipart/related: the generated content first,
          // then each resource in document order, each carrying the Content-ID it is referenced
          // by.
          if (resourceList != null && resourceList.size() != 0)
             {
             // When there are resources, we need a multipart/related part at the top-level
             MimeMultipart relatedPart = new MimeMultipart("related");

             // The generated content is the first part, followed by the resources.
             MimeBodyPart bodyPart = new MimeBodyPart();
             bodyPart.setDataHandler(dh);
             relatedPart.addBodyPart(bodyPart);

             for (int i = 0; i < resourceList.size(); i++)
                 {
                 relatedPart.addBodyPart((Resource)resourceList.get(i));
            	 }
             this.setContent(relatedPart);
             }
          else
             {
             this.setDataHandler(dh);
        	 }
          }
       catch (Exception e)
          {
          throw new HandlerException("Error constructing message:\n" + e.toString());
          }
      }

   /**
    * Overrides the JavaMail method so every caller, construct included, stores only the last path
    * segment; both slash kinds are first mapped to the platform separator, so images/logo.png and
    * C:\dir\a.txt become logo.png and a.txt.
    */
   public
   void setFileName(String filename)
      throws MessagingException
      {
      // Make sure we have just the "leaf" part of the filename, without
      // any parent directories being part of the name.
      filename = filename.replace('/', File.separatorChar);
      filename = filename.replace('\\', File.separatorChar);

      int index = filename.lastIndexOf(File.separatorChar);
      if (index != -1)
      {
        filename = filename.substring(index + 1);
      }

      super.setFileName(filename);
      }
   
   /**
    * Adds a single combined warning to the parent, and only when the handler counted warnings
    * since its last reset: a header naming the stylesheet URI when known, then each warning on its
    * own line.
    */
   void 
   reportXSLTWarnings(XSLTHandler handler, URL stylesheetURI)
      {
      if (handler.getWarningCount() > 0)
         {
         StringBuffer sb = new StringBuffer(256);
         String warnings[] = handler.getWarnings();
         sb.append("Warnings for stylesheet ");
         if (stylesheetURI != null)
            {
            sb.append(stylesheetURI.toString());
            sb.append('\n');
            }
         for (int i = 0; i < warnings.length; i++)
            {
            sb.append(warnings[i]);
            sb.append('\n');
            }

         parent.addWarning(sb.toString());
        }
      }

   /**
    * An inline body part read from a resource element: its text is a file path, its cid attribute
    * becomes the Content-ID header, and the mime-type and language attributes are optional.
    */
   static
   class Resource extends MimeBodyPart
      {
      String cid = null;
      String mimeType = null;
      String filename = null;
      String language = null;

      Resource(Element resourceElement, StylesheetSource stylesheets)
         throws HandlerException, FileNotFoundException
         {
         parse(resourceElement);
         construct(stylesheets);
         }

      protected
      void parse(Element resourceElement)
         throws HandlerException
         {
         cid = resourceElement.getAttribute(MailConstants.ATTR_CID);
         mimeType = resourceElement.getAttribute(MailConstants.ATTR_MIME_TYPE);
         language = resourceElement.getAttribute(MailConstants.ATTR_LANGUAGE);
         filename = XPathUtil.getNodeValue(resourceElement);

         // A missing cid reads as an empty string, so the length check covers absence; the
         // filename comes from the element text and must be non-empty.
         if (cid.length() == 0)
            {
            throw new HandlerException("<resource>: Missing \"cid\" attribute");
            }

         if (filename == null || filename.length() == 0)
            {
            throw new HandlerException("<resource>: Missing filename");
            }
         }

      protected
      void construct(StylesheetSource stylesheets)
         throws HandlerException, FileNotFoundException
         {
         try
            {
            FileDataSource ds = new FileDataSource(stylesheets.resolveFilename(filename));

            // Empty means the attribute was absent, and the content type is then left to the data
            // source's default file type map.
            if (mimeType.length() > 0)
               ds.setFileTypeMap(new SpecifiedMimeTypeMap(mimeType));

            this.setDataHandler(new DataHandler(ds));
            this.setHeader("Content-ID", cid);
            if (language.length() > 0)
               {
               String[] languages = new String[1];
               languages[0] = language;
               this.setContentLanguage(languages);
               }
            }
         catch (MimeTypeParseException e)
            {
            throw new HandlerException(e.toString());
            }
         catch (MessagingException e)
            {
            throw new HandlerException(e.toString());
            }
         }
      }
   
   // A class that can be instantiated with a MIME type and never
   // returns anything other than that type
   public
   static
   class SpecifiedMimeTypeMap extends FileTypeMap
     {
   	 /**
   	  * Parsed once in the constructor, so a malformed string throws MimeTypeParseException there
   	  * rather than on lookup.
   	  */
   	 MimeType type;
   	
     public
	 SpecifiedMimeTypeMap(String mimeType)
        throws MimeTypeParseException
        {
   	    this.type = new MimeType(mimeType);
      	}

     public
	 String getContentType(File file)
        {
        // The argument is ignored; every file or name gets the same parsed type in its string
        // form.
        return type.toString();
      	}

     public
	 String getContentType(String filename)
        {
        return type.toString();
        }
     }
}
