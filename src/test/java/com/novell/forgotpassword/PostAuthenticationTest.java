/*
 * Checks which post-login services the portal lists for a user and that a login walks through them
 * in order. delegates logs in through AuthenticationManager without HTTP and returns the service
 * names PostAuthentication lists; set replaces one attribute of an entry. The tests vary the hint
 * setting, the policy's forgotten action, grace logins and stored challenge questions.
 */
package com.novell.forgotpassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.novell.PortalTestBase;
import com.novell.crsetup.CRSetupTest;
import com.novell.crsetup.NMASChallengeResponseMgr;
import com.novell.nps.authentication.AuthenticationManager;
import com.novell.nps.authentication.PortalConnection;
import com.novell.nps.authentication.PostAuthServiceDelegateInfo;
import com.novell.nps.sessionManager.PortalSession;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PostAuthenticationTest extends PortalTestBase
{
    /** The services PostAuthentication lists for the user, as after a login. */
    private static List<String> delegates(String user, String password) throws Exception
    {
        // A new PortalSession each call, so no state carries over between users.
        PortalSession session = new PortalSession();
        PortalConnection pc = AuthenticationManager.login(session, user, password);
        List<String> names = new ArrayList<>();
        // The list holds plain Objects; each is cast to PostAuthServiceDelegateInfo for its
        // service name.
        for (Object info : new PostAuthentication().getPostAuthServiceDelegates(session, pc))
            names.add(((PostAuthServiceDelegateInfo)info).getServiceName());
        return names;
    }

    private static void set(String dn, String attr, String value) throws Exception
    {
        try (LDAPConnection ldap = ldap())
        {
            ldap.modify(dn, new Modification(ModificationType.REPLACE, attr, value));
        }
    }

    @Test
    public void loginLeadsThroughEachListedServiceInTurn() throws Exception
    {
        Browser b = new Browser();
        // "ivan" is too short under his policy, so login opens password change first, then hint
        // setup, then the welcome page.
        String page = b.login("ivan", "ivan");
        assertTrue(page.contains("Change password"));
        assertTrue(page.contains("The password is too short."));
        page = b.post("/Home", "nextState", "changePassword", "oldpassword", "ivan", "password1", "ivanlong1");
        assertTrue(page.contains("Hint for"));
        page = b.post("/Home", "nextState", "HintSetup.Save", "HintTextField", "Rhymes with time");
        assertTrue(page.contains("Welcome cn=ivan"));
        assertTrue(page.contains("href=\"/CRSetup\""));
        assertTrue(new Browser().login("ivan", "ivanlong1").contains("Welcome cn=ivan"));
    }

    @Test
    public void wrongPasswordDoesNotLogIn() throws Exception
    {
        assertTrue(new Browser().login("alice", "wrong").contains("Login failed"));
    }

    @Test
    public void listDependsOnGraceLoginsPolicyRulesAndHint() throws Exception
    {
        // Counted before the four logins; each login must not leave another LDAPS connection open.
        int open = ldapsConnections();
        // ivan gets change password and hint setup, erin and alice get nothing, and henry, who has
        // no hint, gets hint setup only.
        assertEquals(List.of("AdvancedChangePassword", "HintSetup"), delegates("ivan", "ivan"));
        assertEquals(List.of(), delegates("erin", "erinpass"));
        assertEquals(List.of(), delegates("alice", "alicepass"));
        assertEquals(List.of("HintSetup"), delegates("henry", "henrypass"));
        assertTrue("each login leaves a directory connection open", ldapsConnections() <= open);
        // HintDisabled removes hint setup from henry's list.
        System.setProperty("HintDisabled", "true");
        try
        {
            assertEquals(List.of(), delegates("henry", "henrypass"));
        }
        finally
        {
            System.clearProperty("HintDisabled");
        }
        try (LDAPConnection ldap = ldap())
        {
            // Without nsimForgottenAction on ivan's policy, hint setup drops out and only password
            // change is left.
            ldap.modify("cn=Rules Policy,cn=Password Policies,cn=Security",
                    new Modification(ModificationType.DELETE, "nsimForgottenAction"));
        }
        assertEquals(List.of("AdvancedChangePassword"), delegates("ivan", "ivan"));
        set("cn=ivan,ou=users,o=example", "loginGraceRemaining", "2");
        assertEquals(List.of(), delegates("ivan", "ivan"));
    }

    @Test
    public void challengeSetupIsListedUntilQuestionsOfThePolicyAreStored() throws Exception
    {
        String dn = "cn=carol,ou=users,o=example";
        NMASChallengeResponseMgr mgr = new NMASChallengeResponseMgr(jndi());
        assertEquals(List.of("CRSetup"), delegates("carol", "carolpass"));
        // Stored questions with a GUID other than the policy's still leave setup listed.
        mgr.setChallengeQuestions(dn, "<Challenges GUID=\"old-guid\" RandomQuestions=\"2\"/>");
        assertEquals(List.of("CRSetup"), delegates("carol", "carolpass"));
        // A matching GUID takes setup off the list, even with RandomQuestions set to 1.
        mgr.setChallengeQuestions(dn, "<Challenges GUID=\"" + CRSetupTest.GUID + "\" RandomQuestions=\"1\"/>");
        assertEquals(List.of(), delegates("carol", "carolpass"));
        // After the login in the line above, the stored set reads RandomQuestions="2", not the 1
        // just stored.
        assertTrue(mgr.getChallengeQuestions(dn).contains("RandomQuestions=\"2\""));
    }
}
