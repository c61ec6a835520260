// Stand-in for the SMTP server: GreenMail on localhost, loaded in a class loader of its own so that its JavaMail
// default session stays apart from the one the product's mail code makes, as in a separate server.
package com.novell.nps;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MailServer
{
    private final Object greenMail;

    public MailServer(int port) throws Exception
    {
        ClassLoader loader = new URLClassLoader(new URL[] {jarOf(com.icegreen.greenmail.util.GreenMail.class),
            jarOf(javax.mail.Session.class), jarOf(javax.activation.DataHandler.class),
            jarOf(org.slf4j.LoggerFactory.class)}, ClassLoader.getPlatformClassLoader());
        Class<?> setupClass = loader.loadClass("com.icegreen.greenmail.util.ServerSetup");
        Object setup = setupClass.getConstructor(int.class, String.class, String.class)
                .newInstance(port, "localhost", "smtp");
        greenMail = loader.loadClass("com.icegreen.greenmail.util.GreenMail").getConstructor(setupClass).newInstance(setup);
        greenMail.getClass().getMethod("start").invoke(greenMail);
    }

    private static URL jarOf(Class<?> c)
    {
        return c.getProtectionDomain().getCodeSource().getLocation();
    }

    /** An account that SMTP AUTH accepts. */
    public void addUser(String login, String password) throws Exception
    {
        greenMail.getClass().getMethod("setUser", String.class, String.class, String.class)
                .invoke(greenMail, login, login, password);
    }

    /** Every mail received so far, as its MIME text. */
    public List<String> getMessages() throws Exception
    {
        List<String> list = new ArrayList<>();
        for (Object message : (Object[])greenMail.getClass().getMethod("getReceivedMessages").invoke(greenMail))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            message.getClass().getMethod("writeTo", OutputStream.class).invoke(message, out);
            list.add(out.toString(StandardCharsets.UTF_8));
        }
        return list;
    }

    public boolean isRunning() throws Exception
    {
        return (Boolean)greenMail.getClass().getMethod("isRunning").invoke(greenMail);
    }
}
