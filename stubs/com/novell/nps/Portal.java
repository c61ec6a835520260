// Stand-in for the portal host (not in this repo): starts the directory and SMTP stand-ins, registers the
// services (their own onPortalInit), and serves the gadgets through an embedded Jetty servlet.
package com.novell.nps;

import com.novell.crsetup.CRSetup;
import com.novell.forgotpassword.AdvancedChangePassword;
import com.novell.hintsetup.HintSetupGadget;
import com.novell.nps.configManager.ConfigManager;
import com.novell.nps.configManager.GadgetAssignment;
import com.novell.nps.configManager.GadgetConfig;
import com.novell.security.sso.SecretStore;
import com.novell.security.sso.SharedSecret;

import java.util.Hashtable;
import java.util.List;

import javax.naming.directory.DirContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class Portal
{
    private final MailServer mail;
    private final Server http;

    public Portal() throws Exception
    {
        String address = ConfigManager.getPortalDirectory();
        new Directory(ConfigManager.getPortalSetting("Portal.Ldif"), address.substring(0, address.indexOf(':')),
                Integer.parseInt(address.substring(address.indexOf(':') + 1)),
                Integer.parseInt(ConfigManager.getPortalSetting("LDAPSSLPort")));

        String smtpPort = ConfigManager.getPortalSetting("Portal.SmtpPort");
        System.setProperty("mail.smtp.port", smtpPort);
        mail = new MailServer(Integer.parseInt(smtpPort));
        addMailUser();
        Thread printer = new Thread(this::printMail, "mail printer");
        printer.setDaemon(true);
        printer.start();

        register("ForgotPassword", "com.novell.forgotpassword.ForgotPassword");
        register("NMASLoginGadget", NMASLoginGadget.class.getName());
        new AdvancedChangePassword().onPortalInit(new GadgetConfig());
        new CRSetup().onPortalInit(new GadgetConfig());
        new HintSetupGadget().onPortalInit(new GadgetConfig());

        http = new Server(Integer.parseInt(ConfigManager.getPortalSetting("Portal.HttpPort")));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new PortalServlet()), "/*");
        http.setHandler(context);
        http.start();
        System.out.println("Portal at http://localhost:" + ConfigManager.getPortalSetting("Portal.HttpPort") + "/");
    }

    public static void main(String[] args) throws Exception
    {
        new Portal().http.join();
    }

    public MailServer getMail()
    {
        return mail;
    }

    private static void register(String serviceName, String className)
    {
        GadgetAssignment ga = new GadgetAssignment();
        ga.setServiceName(serviceName);
        ga.setGadgetInstanceClass(className);
        ConfigManager.registerPublicService(ga);
    }

    /** The SMTP account is the notification collection's user name with its secret, read from the directory. */
    private void addMailUser() throws Exception
    {
        String collection = "cn=Default Notification Collection,cn=Security";
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(javax.naming.Context.PROVIDER_URL, "ldap://" + ConfigManager.getPortalDirectory());
        env.put(javax.naming.Context.SECURITY_PRINCIPAL, ConfigManager.getPortalSetting("Portal.PublicUserDN"));
        env.put(javax.naming.Context.SECURITY_CREDENTIALS, ConfigManager.getPortalSetting("Portal.PublicUserPassword"));
        DirContext ctx = (DirContext)new javax.naming.ldap.InitialLdapContext(env, null).lookup(collection);
        javax.naming.directory.Attribute user = ctx.getAttributes("").get("notfSMTPEmailUserName");
        Hashtable<String, Object> senv = new Hashtable<>();
        senv.put("com.novell.sso.handle", ctx);
        String secret = new SharedSecret(SecretStore.getInstance(senv), "SS_CredSet", "notfconfigSecret", false)
                .getEntry("Password").getValue();
        if (user != null && secret != null)
            mail.addUser(user.get().toString(), secret);
    }

    private void printMail()
    {
        int printed = 0;
        try
        {
            while (mail.isRunning())
            {
                List<String> messages = mail.getMessages();
                for (; printed < messages.size(); printed++)
                    System.out.println("=== Mail received ===\n" + messages.get(printed) + "\n=== end of mail ===");
                Thread.sleep(300);
            }
        }
        catch (Exception e)
        {
            System.out.println("Mail printer stopped: " + e);
        }
    }
}
