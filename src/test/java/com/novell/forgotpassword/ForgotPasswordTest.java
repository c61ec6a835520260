/*
 * Walks the forgotten password pages by nextState from first look-up to hint or refusal, each step
 * a form post to /ForgotPassword. Users are found by plain name, by full DN or, when the name is
 * shared, by choosing a DN from a list. Settings set as system properties turn wildcard names and
 * the whole feature on or off for one test, each cleared in finally. The policy branches for
 * henry, erin and frank end with their own status text.
 */
package com.novell.forgotpassword;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.novell.PortalTestBase;

import org.junit.Test;

public class ForgotPasswordTest extends PortalTestBase
{
    private static final String PAGE = "/ForgotPassword";

    @Test
    public void loginPageShowsTheLinkThatAsksWhoYouAre() throws Exception
    {
        Browser b = new Browser();
        // The login page links straight to the getUserID step.
        assertTrue(b.get("/").contains("<a href=\"ForgotPassword?nextState=getUserID\">Forgot your password?</a>"));
        String page = b.get(PAGE + "?nextState=getUserID");
        assertTrue(page.contains("Enter your user name"));
        assertTrue(page.contains("name=\"userid\""));
    }

    @Test
    public void userByNameSeesTheHint() throws Exception
    {
        String page = new Browser().post(PAGE, "nextState", "verifyCN", "userid", "alice");
        assertTrue(page.contains("The name of your first cat"));
    }

    @Test
    public void userByFullDNOrUnknown() throws Exception
    {
        Browser b = new Browser();
        // A full DN is looked up as given; an unknown DN or plain name both end with the same
        // message.
        assertTrue(b.post(PAGE, "nextState", "verifyCN", "userid", "cn=alice,ou=users,o=example")
                .contains("The name of your first cat"));
        assertTrue(b.post(PAGE, "nextState", "verifyCN", "userid", "cn=nobody,ou=users,o=example")
                .contains("No user with that name was found."));
        assertTrue(b.post(PAGE, "nextState", "verifyCN", "userid", "nobody").contains("No user with that name was found."));
    }

    @Test
    public void severalUsersOfOneNameAreChosenFrom() throws Exception
    {
        Browser b = new Browser();
        // jsmith is under both sales and eng, so the page lists both DNs to choose from.
        String page = b.post(PAGE, "nextState", "verifyCN", "userid", "jsmith");
        assertTrue(page.contains("More than one user has that name."));
        assertTrue(page.contains("cn=jsmith,ou=sales,ou=users,o=example"));
        assertTrue(page.contains("cn=jsmith,ou=eng,ou=users,o=example"));
        // verifyDN takes the chosen DN and goes on to that user's hint.
        page = b.post(PAGE, "nextState", "verifyDN", "SelectedDN", "cn=jsmith,ou=eng,ou=users,o=example");
        assertTrue(page.contains("Engineering hint"));
    }

    @Test
    public void wildcardIsRefusedUnlessAllowed() throws Exception
    {
        Browser b = new Browser();
        // "ali*" is refused by default; with Authentication.AllowWildcard true it finds alice.
        assertTrue(b.post(PAGE, "nextState", "verifyCN", "userid", "ali*").contains("may not contain the wildcard"));
        System.setProperty("Authentication.AllowWildcard", "true");
        try
        {
            assertTrue(b.post(PAGE, "nextState", "verifyCN", "userid", "ali*").contains("The name of your first cat"));
        }
        finally
        {
            System.clearProperty("Authentication.AllowWildcard");
        }
    }

    @Test
    public void featureTurnedOffAtThePortalStopsEveryStep() throws Exception
    {
        // With ShowForgotLink false the link is gone and both the getUserID and the verifyCN steps
        // stop with the same message.
        System.setProperty("ShowForgotLink", "false");
        try
        {
            Browser b = new Browser();
            assertFalse(b.get("/").contains("Forgot your password?"));
            String page = b.get(PAGE + "?nextState=getUserID");
            assertTrue(page.contains("The forgotten password feature is not enabled."));
            assertFalse(page.contains("name=\"userid\""));
            page = b.post(PAGE, "nextState", "verifyCN", "userid", "alice");
            assertTrue(page.contains("The forgotten password feature is not enabled."));
            assertFalse(page.contains("The name of your first cat"));
        }
        finally
        {
            System.clearProperty("ShowForgotLink");
        }
    }

    @Test
    public void policyBranchesEndWithTheirStatus() throws Exception
    {
        Browser b = new Browser();
        // henry has no hint, erin has no forgotten password policy, and frank's policy has the
        // feature turned off.
        assertTrue(b.post(PAGE, "nextState", "verifyCN", "userid", "henry")
                .contains("No password hint has been defined for this user."));
        assertTrue(b.post(PAGE, "nextState", "verifyCN", "userid", "erin")
                .contains("No forgotten password policy applies to this user."));
        assertTrue(b.post(PAGE, "nextState", "verifyCN", "userid", "frank")
                .contains("The forgotten password feature is not enabled."));
        // An unknown step name gets an error page, not the user name form.
        String page = b.post(PAGE, "nextState", "somethingElse");
        assertTrue(page.contains("The requested action is not valid."));
        assertFalse(page.contains("name=\"userid\""));
    }

    @Test
    public void changingWithoutChallengeResponseIsRefused() throws Exception
    {
        Browser b = new Browser();
        // Finding the user alone does not allow setPassword; the challenge step must have
        // succeeded first.
        b.post(PAGE, "nextState", "verifyCN", "userid", "alice");
        assertTrue(b.post(PAGE, "nextState", "setPassword", "password1", "newpassword")
                .contains("You must answer your challenge questions before you can change your password."));
    }
}
