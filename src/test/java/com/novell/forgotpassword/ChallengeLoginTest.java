/*
 * Runs the forgotten password flow by challenge questions: forgetAfterSetup stores answers through
 * the post-login chain in one session, then opens the flow in another with no login. The tests
 * check that the right answers reach the new password step, that wrong answers end it, that the
 * ChallengeIgnoreCase setting makes matching case sensitive, and that dave's policy mails the
 * current password instead.
 */
package com.novell.forgotpassword;

import static org.junit.Assert.assertTrue;

import com.novell.PortalTestBase;
import com.novell.crsetup.CRSetupTest;

import org.junit.Test;

public class ChallengeLoginTest extends PortalTestBase
{
    private static final String PAGE = "/ForgotPassword";

    /** The user sets up answers as the post-login chain asks, then forgets the password. */
    private static Browser forgetAfterSetup(String user, String password) throws Exception
    {
        Browser setup = new Browser();
        setup.login(user, password);
        // The save goes to /Home because login sends a user without stored answers into the setup
        // chain.
        CRSetupTest.save(setup, "/Home", "Favourite food?", "Oak Hill", "Pizza");
        Browser b = new Browser();
        // A fresh Browser, so no logged-in session is carried into the flow.
        String page = b.post(PAGE, "nextState", "verifyCN", "userid", user);
        assertTrue(page.contains(CRSetupTest.SCHOOL));
        assertTrue(page.contains("Favourite food?"));
        return b;
    }

    @Test
    public void rightAnswersLeadToANewPassword() throws Exception
    {
        Browser b = forgetAfterSetup("carol", "carolpass");
        // "OAK HILL" and "pizza" differ in case from the saved answers and still match by default.
        String page = b.post(PAGE, "nextState", "ChallengeResponse", "response0", "OAK HILL", "response1", "pizza");
        assertTrue(page.contains("Enter your new password twice."));
        assertTrue(page.contains("Minimum number of characters: 6"));
        assertTrue(page.contains("Choose a password you have not used here before."));
        assertTrue(b.post(PAGE, "nextState", "setPassword", "password1", "abc").contains("The password is too short."));
        assertTrue(b.post(PAGE, "nextState", "setPassword", "password1", "carolnew1")
                .contains("Your password has been changed."));
        assertTrue(new Browser().login("carol", "carolnew1").contains("Welcome cn=carol"));
    }

    @Test
    public void wrongAnswersEndTheFlow() throws Exception
    {
        Browser b = forgetAfterSetup("carol", "carolpass");
        String page = b.post(PAGE, "nextState", "ChallengeResponse", "response0", "Oak Hill", "response1", "Burger");
        assertTrue(page.contains("Your answers did not match the stored responses."));
        // After failed answers the session is not cleared for setPassword.
        assertTrue(b.post(PAGE, "nextState", "setPassword", "password1", "carolnew1")
                .contains("You must answer your challenge questions"));
    }

    @Test
    public void answersAreCaseSensitiveWhenTheSettingSaysSo() throws Exception
    {
        // Set only for this test and cleared in finally, so every other test keeps the default.
        System.setProperty("ChallengeIgnoreCase", "false");
        try
        {
            Browser b = forgetAfterSetup("carol", "carolpass");
            assertTrue(b.post(PAGE, "nextState", "ChallengeResponse", "response0", "oak hill", "response1", "Pizza")
                    .contains("did not match"));
        }
        finally
        {
            System.clearProperty("ChallengeIgnoreCase");
        }
    }

    @Test
    public void passwordIsMailedAfterTheAnswers() throws Exception
    {
        // For dave the right answers lead to a mail holding his current password, not to a new
        // password form.
        Browser b = forgetAfterSetup("dave", "davepass");
        assertTrue(b.post(PAGE, "nextState", "ChallengeResponse", "response0", "oak hill", "response1", "pizza")
                .contains("Your password has been e-mailed to you."));
        String mail = lastMailTo("dave@example.com");
        assertTrue(mail.contains("Subject: Your password"));
        assertTrue(mail.contains("your current password is: davepass"));
    }
}
