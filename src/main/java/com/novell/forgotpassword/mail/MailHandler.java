package com.novell.forgotpassword.mail;

import com.novell.nps.authentication.PortalConnection;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

import org.w3c.dom.Element;

public class MailHandler 
{
    //
    // Outbound message mail session
    //
	private StylesheetSource m_StyleSheetSource = null;
	private Session 		 m_session;
	private int 			 m_iPort = 80;
	private String 			 m_sFrom = null;
	private PortalConnection m_pc = null;
	private String 			 m_sObjectDN = null;
	private String 			 m_sAttr = null;
	
	
	public MailHandler(    String sTemplateDir,
                           String sHost,
                           int  iPort,
                           String sFrom,
                           String sMailUser,
                           String sMailPassword,
                           PortalConnection pc,
                           String sObjectDN,
                           String sAttr ) throws Exception
	{
		// The Stylesheet source is the template directory.
		// Templates are stored in portal objects and passed by reference,
		// e.g. vnd.nds.stream:<object DN>#<attribute>
		m_StyleSheetSource = new StylesheetSource( null, new File(sTemplateDir ));
		m_pc = pc;
		m_sObjectDN = sObjectDN;
		m_sAttr = sAttr;
		// Set up mail properties
		Properties props = System.getProperties();
		// These go into the JVM-wide system properties, not a copy, so they stay set after this
		// constructor. getDefaultInstance returns the session made on its first call in this JVM,
		// so later host or credential values need not take effect.
		props.put( "mail.smtp.host", sHost );
		props.put( "mail.smtp.port", String.valueOf( iPort ) );
		m_sFrom = sFrom;
        // Authentication is used only when both the user and the password are non-null.
        if (( sMailUser != null ) &&
            ( sMailPassword != null ))
        {
            // Mail server requires authentication
            props.put( "mail.smtp.auth", "true" );			
            m_session = Session.
                getDefaultInstance( props, new MailAuthenticator(sMailUser,sMailPassword));
        }
        else
        {
			// No authentication
            m_session = Session.getDefaultInstance( props, null );
        }
		m_iPort = iPort;
    }
    
    /**
     * Get element handled by this handler.
     */
    public String getElementHandled() 
    { return (MailConstants.TAG_MAIL ); }
    
    
    /**
     * Handle the specified element.
     */
    public void handle(Element mail) 
    throws HandlerException, IOException
    {
        try
        {
            // Transport failures reach the caller as IOException and other messaging failures as
            // HandlerException, so the caller can tell them apart.
            MailMessage msg = new MailMessage(
            			m_sFrom, m_session, mail, m_StyleSheetSource, m_pc, m_sObjectDN, m_sAttr);
            
			msg.setHeader("X-Mailer", "Novell DirXML Manual Task Driver");
			msg.setSentDate(new Date());
			Transport.send(msg);
        }
        catch (MessagingException e)
        {
            interpretMessagingException(e);
        }
    }
    
    
    // If the messaging exception has a nested IOException, then
    // re-throw the IOException, so the caller can tell transport
    // failures from other failures. Nested chains of MessagingExceptions
    // are expanded to find the nested IOException.
    private static void interpretMessagingException(MessagingException e) 
    throws HandlerException, IOException
    {
        // Example: a MessagingException wrapping a MessagingException that wraps an IOException
        // rethrows that IOException. A chain that ends in null or in any other type throws
        // HandlerException with e's text.
        Exception ne = e.getNextException();
        while (ne != null)
        {
            if (ne instanceof IOException)
                throw (IOException)ne;
            else if (ne instanceof MessagingException)
                ne = ((MessagingException)ne).getNextException();
            else
                ne = null;
        }
        throw new HandlerException(e.toString());
    }
}
