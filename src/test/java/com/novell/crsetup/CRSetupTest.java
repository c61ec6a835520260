/*
 * Drives the challenge-response setup page through Browser sessions and calls
 * NMASChallengeResponseMgr directly against the sample directory. save builds both XML form fields
 * the page expects, and other test classes reuse it with GUID and SCHOOL. The tests cover a save
 * showing on the next visit, a question holding the password being refused, return to the
 * post-login chain, a policy GUID change clearing stored questions, missing policy or challenge
 * set, and the manager's return codes for bad or missing data.
 */
package com.novell.crsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.novell.PortalTestBase;

import org.junit.Test;

public class CRSetupTest extends PortalTestBase
{
    /**
     * PostAuthenticationTest treats stored questions with this GUID as current for the sample
     * policy, so it must match the challenge set GUID there.
     */
    public static final String GUID = "6f1c2a90-cs-0001";
    public static final String SCHOOL = "What is the name of your first school?";

    /** Posts the form as the CR view's script builds it: the admin question and one user question. */
    public static String save(Browser b, String page, String userQuestion, String schoolAnswer, String userAnswer)
            throws Exception
    {
        // The first challenge is the admin question SCHOOL; the second is the user's own question,
        // each followed by its answer.
        String cr = "<ChallengeResponseSet><Challenge><ChallengeText Define=\"Admin\">" + SCHOOL
                + "</ChallengeText><ResponseText>" + schoolAnswer + "</ResponseText></Challenge>"
                + "<Challenge><ChallengeText Define=\"User\">" + userQuestion + "</ChallengeText><ResponseText>"
                + userAnswer + "</ResponseText></Challenge></ChallengeResponseSet>";
        // The question set itself, without answers, tagged with GUID and asking for two random
        // questions.
        String challenges = "<Challenges GUID=\"" + GUID + "\" RandomQuestions=\"2\">"
                + "<Challenge Define=\"Admin\" Type=\"Required\" MinLength=\"2\" MaxLength=\"40\">" + SCHOOL + "</Challenge>"
                + "<Challenge Define=\"User\" Type=\"Required\" MinLength=\"2\" MaxLength=\"40\">" + userQuestion
                + "</Challenge></Challenges>";
        // page decides where the save goes: "/CRSetup" on its own, "/Home" when setup was reached
        // through the login chain.
        return b.post(page, "nextState", "Save", "ChallengeResponseSetXML", cr, "ChallengesXML", challenges);
    }

    @Test
    public void formFromTheChallengeSetIsSavedAndShownNextTime() throws Exception
    {
        Browser b = new Browser();
        b.login("carol", "carolpass");
        String page = b.get("/CRSetup");
        assertTrue(page.contains(SCHOOL));
        assertTrue(page.contains("In which city were you born?"));
        assertTrue(page.contains("What was your first car?"));
        // Counted before the saves; three saves in a row must not leave more LDAPS connections
        // open than this.
        int open = ldapsConnections();
        for (int i = 0; i < 3; i++)
            page = save(b, "/CRSetup", "Favourite food?", "Oak Hill", "Pizza");
        assertTrue(page.contains("Your challenge questions and responses have been saved."));
        assertTrue("each save leaves a directory connection open", ldapsConnections() <= open);
        Browser next = new Browser();
        next.login("carol", "carolpass");
        page = next.get("/CRSetup");
        assertTrue(page.contains("value=\"Favourite food?\""));
        // Once a set is stored, the user question the policy offered is no longer shown.
        assertFalse(page.contains("What was your first car?"));
    }

    @Test
    public void userQuestionHoldingThePasswordIsRefused() throws Exception
    {
        Browser b = new Browser();
        b.login("carol", "carolpass");
        b.get("/CRSetup");
        assertTrue(save(b, "/CRSetup", "Is it CarolPass?", "Oak Hill", "yes")
                .contains("A question may not contain your password."));
        // A refused save stores nothing, so carol still has no questions.
        assertNull(new NMASChallengeResponseMgr(jndi()).getChallengeQuestions("cn=carol,ou=users,o=example"));
    }

    @Test
    public void delegatedFromTheLoginItReturnsToTheChain() throws Exception
    {
        Browser b = new Browser();
        // With no answers stored, login lands on the setup page, and saving to /Home carries on to
        // the welcome page.
        assertTrue(b.login("carol", "carolpass").contains(SCHOOL));
        assertTrue(save(b, "/Home", "Favourite food?", "Oak Hill", "Pizza").contains("Welcome cn=carol"));
    }

    @Test
    public void changedPolicyGuidResetsTheStoredQuestions() throws Exception
    {
        Browser b = new Browser();
        b.login("carol", "carolpass");
        b.get("/CRSetup");
        save(b, "/CRSetup", "Favourite food?", "Oak Hill", "Pizza");
        try (com.unboundid.ldap.sdk.LDAPConnection ldap = ldap())
        {
            // Changing the policy's GUID makes carol's stored set stale: the next visit shows the
            // policy's questions again and her stored ones are gone.
            ldap.modify("cn=Change Password Policy,cn=Password Policies,cn=Security",
                    new com.unboundid.ldap.sdk.Modification(com.unboundid.ldap.sdk.ModificationType.REPLACE,
                            "nsimChallengeSetGUID", "new-guid"));
        }
        Browser next = new Browser();
        next.login("carol", "carolpass");
        String page = next.get("/CRSetup");
        assertTrue(page.contains("What was your first car?"));
        assertFalse(page.contains("Favourite food?"));
        assertNull(new NMASChallengeResponseMgr(jndi()).getChallengeQuestions("cn=carol,ou=users,o=example"));
    }

    @Test
    public void missingPolicyOrChallengeSetIsSaid() throws Exception
    {
        Browser b = new Browser();
        b.login("erin", "erinpass");
        // erin has no password policy; alice has a policy with no challenge set.
        assertTrue(b.get("/CRSetup").contains("No password policy applies to you."));
        b = new Browser();
        b.login("alice", "alicepass");
        assertTrue(b.get("/CRSetup").contains("Your password policy has no challenge set."));
    }

    @Test
    public void managerRefusesBadArgumentsAndTreatsMissingDataAsNone() throws Exception
    {
        NMASChallengeResponseMgr mgr = new NMASChallengeResponseMgr(jndi());
        String dn = "cn=henry,ou=users,o=example";
        // Code -1643 covers a null DN, an empty XML string, question and answer arrays of
        // different lengths, and an empty list to delete.
        assertCode(-1643, () -> mgr.setChallengeQuestions(null, "<x/>"));
        assertCode(-1643, () -> mgr.setChallengeQuestions(dn, ""));
        assertCode(-1643, () -> mgr.setChallengeResponses(dn, new String[] {"a", "b"}, new String[] {"x"}));
        assertCode(-1643, () -> mgr.deleteChallengeResponses(dn, new String[0]));
        // henry has nothing stored: getting returns null, and deleting questions that are not
        // there raises nothing.
        assertNull(mgr.getChallengeQuestions(dn));
        mgr.deleteChallengeQuestions(dn);
        mgr.setChallengeResponses(dn, new String[] {"stored"}, new String[] {"answer"});
        // A name that was never stored is passed over while "stored" is still deleted.
        mgr.deleteChallengeResponses(dn, new String[] {"never stored", "stored"});
        try (com.unboundid.ldap.sdk.LDAPConnection ldap = ldap())
        {
            // Deleting the only stored response leaves no nmasLoginSecret attribute on the entry.
            assertFalse(ldap.getEntry(dn).hasAttribute("nmasLoginSecret"));
        }
        // Code -601 comes back for an entry that does not exist.
        assertCode(-601, () -> mgr.setChallengeQuestions("cn=nobody,o=example", "<x/>"));
        mgr.setChallengeQuestions(dn, "<Challenges GUID=\"g\" RandomQuestions=\"0\"/>");
        assertEquals("<Challenges GUID=\"g\" RandomQuestions=\"0\"/>", mgr.getChallengeQuestions(dn));
    }

    private interface Call
    {
        void run() throws Exception;
    }

    /**
     * fail throws an AssertionError, which the catch does not take, so a call that returns
     * normally fails the test; any other exception type also goes out to the test.
     */
    private static void assertCode(int code, Call call) throws Exception
    {
        try
        {
            call.run();
            fail("no exception");
        }
        catch (NMASChallengeResponseException e)
        {
            assertEquals(code, e.getNmasRetCode());
        }
    }
}
