/*
 * Builds one MIME message from the constructor arguments and sends it over SMTP before the
 * constructor returns, so creating the object performs the send.
 */
package com.novell.forgotpassword;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailSend
{
 public MailSend(String sGateway, String sFrom, String sTo, String sSubject, String sMessage, String sUserID, String sPassword, boolean bHtml) throws Exception
 {
  try
  {
   // Get the Session object.
   Properties prop = System.getProperties();
   // Setup mail server
   prop.put("mail.smtp.host", sGateway);
   // The host goes into the JVM-wide system properties, so the setting outlives this call.
   Session session = Session.getInstance(prop, null);
   // Define message
   MimeMessage msg = new MimeMessage(session);
   msg.setFrom(new InternetAddress(sFrom));
   msg.addRecipient(Message.RecipientType.TO, new InternetAddress(sTo));
   msg.setSubject(sSubject);
   if (bHtml)
    msg.setContent(sMessage, "text/html");
   else
    msg.setContent(sMessage, "text/plain");

   // Send the message.
   Transport trans = session.getTransport("smtp");
   if (sUserID != null && sPassword != null)
    trans.connect(sGateway, sUserID, sPassword);
   else
    trans.connect();
   trans.sendMessage(msg, msg.getAllRecipients());
   trans.close();
  }
  catch (Exception e)
  {
   // Callers get a plain Exception carrying only the message of whatever failed.
   throw new Exception(e.getMessage());
  }
 }
}
