/*
 * Builds a sendable MIME message from a mail element of an XML document, whose children give
 * recipients, sender, reply-to addresses, subject, message bodies and attachments. The constructor
 * runs parse and then construct, in that order: parse gathers the children into fields and builds
 * a MailMessagePart for each message or attachment element, and construct copies those fields into
 * headers and assembles the multipart content. Parts report problems through addWarning on this
 * parent. Failures reach the caller as a HandlerException.
 */
package com.novell.forgotpassword.mail;

import com.novell.nps.authentication.PortalConnection;
import com.novell.xml.xpath.XPathUtil;

import java.io.FileNotFoundException;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public
class MailMessage extends MimeMessage
   {
   /**
    * Recipients in document order, each pairing a parsed address with its TO, CC or BCC type.
    */
   protected Vector recipientList = new Vector();
   protected Vector messagePartList = new Vector();
   /**
    * Stays null until the first attachment element is seen, as replyTo does for reply-to elements,
    * so construct checks for null first.
    */
   protected Vector attachmentList = null;
   protected Vector replyTo = null;
   protected Address from = null;
   String subject = null;
   String defaultFrom = null;
   String encoding = null;
   String warningMessages = null;
   StringBuffer warnings = null;

   XSLTHandler xsltHandler;

   private PortalConnection m_pc = null;
   private String m_sObjectDN = null; 
   private String m_sAttr = null;

   // Creates a MailMessage from the information in the XML DOM
   public MailMessage(String defaultFrom, Session session, Element mail,
          StylesheetSource stylesheets, PortalConnection pc, String sObjectDN, String sAttr) throws HandlerException
      {
      super(session);
      this.defaultFrom  = defaultFrom;
      m_pc = pc;
      m_sObjectDN = sObjectDN;
      m_sAttr = sAttr;
      // Created before parse because each MailMessagePart built while parsing fetches it through
      // getXSLTHandler to collect stylesheet messages.
      xsltHandler = new XSLTHandler();
      try
         {
         parse(mail, stylesheets);
         construct();
         }
      catch (FileNotFoundException e)
      {
      	throw new HandlerException(e.toString());
      }
      }

   public
   XSLTHandler getXSLTHandler()
      {
      return xsltHandler;
      }

   public
   String getWarningMessages()
      {
      // Null unless a warning was added during parse; several warnings are separated by newlines.
      return warningMessages;
      }

   protected
   void parse(Element mail,
          StylesheetSource stylesheets)
      throws HandlerException, FileNotFoundException
      {
      boolean haveTo = false;
      try
	      {
	      // Read without a namespace; DOM returns an empty string for a missing attribute, so only
	      // a non-empty value becomes the subject charset.
	      String tempEncoding = mail.getAttributeNS(null, MailConstants.ATTR_CHARSET);
	      if ((tempEncoding != null) && (tempEncoding.length() > 0))
	      {
		      encoding = tempEncoding;
	      }
	      for (Node node = mail.getFirstChild(); node != null; node = node.getNextSibling()) {
	          String nodeName;
		      if (node.getNodeType() == Node.ELEMENT_NODE)
		    	  {
		    	  nodeName = node.getNodeName();
			      if (nodeName.equals(MailConstants.TAG_TO))
			    	  {
			          haveTo = true;
			          // The address string is parsed here, so a malformed address fails parse
			          // rather than construct.
			          recipientList.add(new MessageRecipient(XPathUtil.getNodeValue(node), Message.RecipientType.TO));
			          }
			      else if (nodeName.equals(MailConstants.TAG_CC))
			    	  {
			          recipientList.add(new MessageRecipient(XPathUtil.getNodeValue(node), Message.RecipientType.CC));
			          }
			      else if (nodeName.equals(MailConstants.TAG_BCC))
			    	  {
			          recipientList.add(new MessageRecipient(XPathUtil.getNodeValue(node), Message.RecipientType.BCC));
			          }
			      else if (nodeName.equals(MailConstants.TAG_FROM))
			    	  {
			          from = new InternetAddress(XPathUtil.getNodeValue(node));
			          }
			      else if (nodeName.equals(MailConstants.TAG_REPLY_TO))
			    	  {
			          if (replyTo == null)
			        	  {
			              replyTo = new Vector();
			              }
			          replyTo.add(new InternetAddress(XPathUtil.getNodeValue(node)));
			          }
			      else if (nodeName.equals(MailConstants.TAG_SUBJECT))
			    	  {
			          subject = XPathUtil.getNodeValue(node);
			          }
 			      else if (nodeName.equals(MailConstants.TAG_MESSAGE))
			    	  {
			          messagePartList.add(new MailMessagePart((Element)node, stylesheets, this, m_pc, m_sObjectDN, m_sAttr));
			          }
			      else if (nodeName.equals(MailConstants.TAG_ATTACHMENT))
			    	  {
			          if (attachmentList == null)
			        	  {
			              attachmentList = new Vector();
			              }
			          attachmentList.add(new MailMessagePart((Element)node, stylesheets, this, m_pc, m_sObjectDN, m_sAttr));
			          }
			      else if (nodeName.equals(WorkflowConstants.ASSOCIATION))
			    	  {
			          // Known element, not processed here
			          }
			      else
			    	  {
			          // Unknown elements do not stop parsing; they only add a line such as
			          // "Unrecognized element: priority".
			          this.addWarning("Unrecognized element: " + nodeName);
			          }
			      }
	          }
		  } 
	      catch (Exception e)
		  {
		  throw new HandlerException(e.toString());
		  }
      // At least one to element is required, while cc and bcc are optional; a message element is
      // required too, because construct reads element zero of messagePartList.
      if (!haveTo)
         {
         throw new HandlerException("<mail>: Missing recipient");
         }
      if (messagePartList.isEmpty())
         {
         throw new HandlerException("<mail>: Missing message");
         }
      if (warnings != null)
         {
         this.warningMessages = this.warnings.toString();
         this.warnings = null;
         }
      }

   // Constructs a MailMessage according to the headers and
   // message parts parsed from the XML
   protected
   void construct() throws HandlerException
   {
       int i;
       try
         {
         // Set the From field, with the following order of precedence:
         // 1. Value in XML input document
         // 2. Default value from configuration
         // 3. Otherwise fail
         if (this.from != null)
            this.setFrom(from);
         else
         {
            if (defaultFrom != null)
               this.setFrom(new InternetAddress(defaultFrom));
            else
               throw new HandlerException("<mail>: No \"from\" address specified");
         }

         // Reply-To is set only when at least one reply-to element was given.
         if (replyTo != null && replyTo.size() > 0)
         {
        	 Address[] replyAddresses = new Address[replyTo.size()];
        	 
        	 for (i = 0; i < replyTo.size(); i++)
        		 replyAddresses[i] = (Address)replyTo.get(i);
        	 
        	 this.setReplyTo(replyAddresses);
         }
         
         // Set the TO, CC, and BCC fields
         for (i = 0; i < recipientList.size(); i++)
         {
		     MessageRecipient recipient = (MessageRecipient)recipientList.get(i);
		     // Recipients are added one at a time so each keeps its own type and the headers keep
		     // document order.
		     this.addRecipients(recipient.type, new Address[] {recipient.address} );
         }

         if (subject != null)
         {
            if (encoding == null)
               this.setSubject(subject);
            else
               this.setSubject(subject, encoding);
         }

         MimeBodyPart bodyPart;
         // For example, an HTML and a plain-text message element become a multipart/alternative
         // holding both, wrapped in one MimeBodyPart so it can sit inside the outer multipart.
         if (messagePartList.size() > 1)
         {
        	// Multiple message parts become alternatives of one another
            MimeMultipart multiPart = new MimeMultipart("alternative");
            for (i = 0; i < messagePartList.size(); i++)
               multiPart.addBodyPart((MailMessagePart)messagePartList.get(i));
            bodyPart = new MimeBodyPart();
            bodyPart.setContent(multiPart);
          }
          else
          {
        	// We only have one MIME part, so use that part
            bodyPart = (MailMessagePart)messagePartList.get(0);
          }
            
          // The top level is always multipart/mixed, even without attachments: body first, then
          // each attachment in document order, so two messages plus one attachment give
          // mixed[alternative[html, text], attachment].
          MimeMultipart multiPart = new MimeMultipart("mixed");
          multiPart.addBodyPart(bodyPart);
          if (attachmentList != null && attachmentList.size() > 0)
          {
              for (i = 0; i < attachmentList.size(); i++)
                 multiPart.addBodyPart((MailMessagePart)attachmentList.get(i));
          }
          this.setContent(multiPart);
          }
      catch (Exception e)
         {
         throw new HandlerException(e.toString());
         }
      }

    public
	void addWarning(String msg)
      {
      // Created lazily, so warnings and warningMessages stay null when nothing was reported.
      if (warnings == null)
    	  {
          warnings = new StringBuffer();
          }

      // A newline goes between entries but not before the first, so adding "a" then "b" yields
      // "a", newline, "b".
      if (warnings.length() > 0)
    	  {
          warnings.append('\n');
          }
      warnings.append(msg);
      }

    private
    static class MessageRecipient
       {
      Address address;
       Message.RecipientType type;

      public MessageRecipient(String addressString, Message.RecipientType type)
       throws AddressException
          {
           // InternetAddress throws AddressException for a string it cannot parse, and parse turns
           // that into a HandlerException.
           address = new InternetAddress(addressString);
         this.type = type;
         }
      }
   }
