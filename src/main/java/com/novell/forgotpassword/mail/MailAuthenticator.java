package com.novell.forgotpassword.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Used if the SMTP server requires a username and password.
 */
class MailAuthenticator extends Authenticator 
{
    private PasswordAuthentication pwAuth;

    /**
     * The same fixed credentials are given for every request that the mail session makes.
     */
    MailAuthenticator(String userName, String password) 
    {
        pwAuth = new PasswordAuthentication(userName, password);
    }

    protected PasswordAuthentication getPasswordAuthentication()
    {
        return pwAuth;
    }

}
