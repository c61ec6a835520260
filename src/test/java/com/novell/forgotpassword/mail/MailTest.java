/*
 * Tests the forgotten-password mail path end to end and its parts alone. The portal tests post a
 * verifyCN request for a user and read the mail the test server received through lastMailTo. The
 * other tests build MailMessage objects straight from XML, send with MailSend, resolve files
 * through FileSource, and drive MailHandler against a port where nothing listens. Two tests change
 * JVM-wide system properties (mail.smtp.auth, mail.smtp.port) and put them back in finally blocks,
 * because later tests send through the same JavaMail setup.
 */
package com.novell.forgotpassword.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.novell.PortalTestBase;
import com.novell.forgotpassword.MailSend;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class MailTest extends PortalTestBase
{
    /**
     * Resolved against the JVM's working directory when the class loads, so the tests must run
     * from the project root.
     */
    private static final File RESOURCES =
            new File("src/main/webapp/portal/modules/ForgottenPassword/mailresources").getAbsoluteFile();
    /**
     * Parent entry of the "cn=Forgot Hint" template entry; it holds the notfSMTPEmailFrom sender
     * setting.
     */
    private static final String COLLECTION = "cn=Default Notification Collection,cn=Security";

    /**
     * Parses the XML as UTF-8 and returns its root element, the form that MailMessage and
     * MailHandler.handle take.
     */
    private static Element mail(String xml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /**
     * The session has no server settings, which is enough because these messages are only built
     * and inspected, never sent. Parsing happens in the constructor, so a refused mail throws from
     * here, and assertRefused relies on that.
     */
    private static MailMessage message(String xml) throws Exception
    {
        return new MailMessage("portal@example.com", Session.getInstance(new Properties()), mail(xml),
                new StylesheetSource(null, RESOURCES), null, null, null);
    }

    /**
     * A DELETE modification with no values removes the whole attribute from the entry.
     */
    private static void remove(String dn, String attr) throws Exception
    {
        try (LDAPConnection ldap = ldap())
        {
            ldap.modify(dn, new Modification(ModificationType.DELETE, attr));
        }
    }

    @Test
    public void hintIsMailedAsHtmlWithTheStyleSheet() throws Exception
    {
        // Posting verifyCN for bob makes the portal mail bob's hint. The checks cover the subject,
        // the HTML body with the hint in bold, and the stylesheet carried as a part with
        // Content-ID css-1.
        assertTrue(new Browser().post("/ForgotPassword", "nextState", "verifyCN", "userid", "bob")
                .contains("Your password hint has been e-mailed to you."));
        String mail = lastMailTo("bob@example.com");
        assertNotNull(mail);
        assertTrue(mail.contains("Subject: Your password hint"));
        assertTrue(mail.contains("Content-Type: text/html; charset=UTF-8"));
        assertTrue(mail.contains("<b>Your favourite band</b>"));
        assertTrue(mail.contains("Dear bob (bob)"));
        assertTrue(mail.contains("Content-ID: css-1"));
    }

    @Test
    public void missingMailSettingsAreSaid() throws Exception
    {
        // The removals add up, so each later request runs with the earlier settings still missing.
        // Each new message still appears, which shows the order of the checks: the user's address
        // is checked first, then the sender, then the subject.
        remove("cn=Forgot Hint," + COLLECTION, "notfMergeTemplateSubject");
        assertTrue(new Browser().post("/ForgotPassword", "nextState", "verifyCN", "userid", "bob")
                .contains("The mail template has no subject."));
        remove(COLLECTION, "notfSMTPEmailFrom");
        assertTrue(new Browser().post("/ForgotPassword", "nextState", "verifyCN", "userid", "bob")
                .contains("No sender address is configured for mail."));
        remove("cn=bob,ou=users,o=example", "mail");
        assertTrue(new Browser().post("/ForgotPassword", "nextState", "verifyCN", "userid", "bob")
                .contains("No e-mail address is defined for this user."));
    }

    @Test
    public void mailSendSendsPlainAndHtmlMail() throws Exception
    {
        // the product's mail code leaves mail.smtp.auth set JVM-wide; a send without login needs it unset
        String auth = (String)System.getProperties().remove("mail.smtp.auth");
        try
        {
            // Last argument false with no login gives a text/plain mail.
            new MailSend("localhost", "portal@example.com", "plain@example.com", "Plain", "Hello there", null, null, false);
        }
        finally
        {
            if (auth != null)
                System.setProperty("mail.smtp.auth", auth);
        }
        // Last argument true gives text/html. The login portalmail/mailsecret must be an account
        // the test mail server accepts.
        new MailSend("localhost", "portal@example.com", "html@example.com", "Html", "<p>Hello</p>", "portalmail",
                "mailsecret", true);
        String plain = lastMailTo("plain@example.com");
        assertTrue(plain.contains("Content-Type: text/plain"));
        assertTrue(plain.contains("Hello there"));
        String html = lastMailTo("html@example.com");
        assertTrue(html.contains("Content-Type: text/html"));
        assertTrue(html.contains("<p>Hello</p>"));
    }

    @Test
    public void messageHasItsRecipientsAlternativesAndAttachments() throws Exception
    {
        // Holds each recipient kind, two alternatives whose replacement item x is "one" and "two",
        // one attachment, and an unknown element odd. The unknown element becomes a warning rather
        // than a refusal.
        MailMessage m = message("<mail><to>a@example.com</to><cc>b@example.com</cc><bcc>c@example.com</bcc>"
                + "<subject>S</subject><message mime-type=\"text/plain\"><replacement-data><item name=\"x\">one</item>"
                + "</replacement-data></message><message mime-type=\"text/html\"><replacement-data><item name=\"x\">two"
                + "</item></replacement-data></message><attachment>MailTemplate.css</attachment><odd/></mail>");
        assertEquals("a@example.com", m.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("b@example.com", m.getRecipients(Message.RecipientType.CC)[0].toString());
        assertEquals("c@example.com", m.getRecipients(Message.RecipientType.BCC)[0].toString());
        assertEquals("portal@example.com", m.getFrom()[0].toString());
        assertEquals("Unrecognized element: odd", m.getWarningMessages());
        m.saveChanges();
        // Expected shape: a mixed multipart whose first part is an alternative (plain, then HTML,
        // in document order) and whose second part is the attachment, named after its file.
        MimeMultipart mixed = (MimeMultipart)m.getContent();
        assertEquals(2, mixed.getCount());
        MimeMultipart alternative = (MimeMultipart)((MimeBodyPart)mixed.getBodyPart(0)).getContent();
        assertEquals(2, alternative.getCount());
        assertTrue(alternative.getBodyPart(0).getContentType().startsWith("text/plain"));
        // Trimmed because the rendered body may carry surrounding whitespace; "one" shows the
        // plain alternative took the first message's data.
        assertEquals("one", alternative.getBodyPart(0).getContent().toString().trim());
        assertTrue(alternative.getBodyPart(1).getContentType().startsWith("text/html"));
        assertEquals("MailTemplate.css", mixed.getBodyPart(1).getFileName());
    }

    @Test
    public void messageWithoutRecipientOrBodyIsRefused() throws Exception
    {
        // Three refusals: a body with no recipient, a recipient with no message, and a resource
        // inside a message without a cid attribute.
        assertRefused("<mail><message mime-type=\"text/plain\"><replacement-data/></message></mail>", "Missing recipient");
        assertRefused("<mail><to>a@example.com</to></mail>", "Missing message");
        assertRefused("<mail><to>a@example.com</to><message><resource>x.png</resource></message></mail>",
                "Missing \"cid\"");
    }

    /**
     * Passes only if building fails with a HandlerException whose text contains the reason. Any
     * other exception propagates and fails the test. The message is also the assertion text, so a
     * mismatch shows it.
     */
    private static void assertRefused(String xml, String reason) throws Exception
    {
        try
        {
            message(xml);
            fail("accepted: " + xml);
        }
        catch (HandlerException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }

    @Test
    public void filesOutsideTheBaseFolderAreRefused() throws Exception
    {
        // A leading slash resolves inside the base folder, not at the filesystem root.
        FileSource source = new FileSource(null, RESOURCES);
        assertTrue(new File(source.resolveFilename("/MailTemplate.css")).isFile());
        // the second is a sibling folder whose name begins with the base folder's
        for (String outside : new String[] {"../changepassword.xsl", "../mailresources2/MailTemplate.css"})
        {
            try
            {
                source.resolveFilename(outside);
                fail("resolved outside the base folder: " + outside);
            }
            catch (FileNotFoundException e)
            {
                // expected
            }
        }
    }

    @Test
    public void handlerTellsTransportFailuresFromOthers() throws Exception
    {
        // Saved and put back in finally, since handling may change mail.smtp.port for the whole
        // JVM and later tests send through the test server.
        String port = System.getProperty("mail.smtp.port");
        // the handler sends to its own port (1: nothing listens), not to the one JavaMail was set up with
        MailHandler handler = new MailHandler(RESOURCES.getPath(), "localhost", 1, "portal@example.com", "portalmail",
                "mailsecret", null, null, null);
        Element mail = mail("<mail><to>a@example.com</to><message mime-type=\"text/plain\"><replacement-data/></message></mail>");
        try
        {
            // Connecting to port 1 fails, and the handler reports that as an IOException.
            handler.handle(mail);
            fail("sent without a server");
        }
        catch (IOException e)
        {
            // the transport failed
        }
        finally
        {
            System.setProperty("mail.smtp.port", port);
        }
        try
        {
            // An unparsable address and no message give a HandlerException, not an IOException,
            // which is how callers tell a bad mail from a transport failure.
            handler.handle(mail("<mail><to>not an address</to></mail>"));
            fail("sent a mail without a body");
        }
        catch (HandlerException e)
        {
            // not a transport failure
        }
    }
}
