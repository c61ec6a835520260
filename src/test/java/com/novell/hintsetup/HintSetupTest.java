/*
 * Tests the hint setup gadget and console task through the portal's HTTP front end. Each test logs
 * a Browser in, reads or posts a HintSetup page, and confirms a saved hint by reading it back,
 * either on the same page or on the ForgotPassword page seen by a fresh, anonymous browser.
 */
package com.novell.hintsetup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.novell.PortalTestBase;

import org.junit.Test;

public class HintSetupTest extends PortalTestBase
{
    /**
     * The page differs by caller: the gadget, the Home page when the login chain delegated to the
     * gadget, or the console task.
     */
    private static String saveHint(Browser b, String page, String hint) throws Exception
    {
        return b.post(page, "nextState", "HintSetup.Save", "HintTextField", hint);
    }

    @Test
    public void gadgetShowsAndSavesTheHint() throws Exception
    {
        Browser b = new Browser();
        b.login("alice", "alicepass");
        String page = b.get("/HintSetup");
        assertTrue(page.contains("The name of your first cat"));
        assertTrue(page.contains(">alice<"));
        assertTrue(saveHint(b, "/HintSetup", "Blue door").contains("Your password hint has been saved."));
        assertTrue(new Browser().post("/ForgotPassword", "nextState", "verifyCN", "userid", "alice").contains("Blue door"));
    }

    @Test
    public void hintHoldingThePasswordIsRefused() throws Exception
    {
        Browser b = new Browser();
        b.login("alice", "alicepass");
        // "ALICEPASS" against the password "alicepass" is still refused, so the check ignores
        // case; the page after refusal still shows the old hint.
        String page = saveHint(b, "/HintSetup", "it is ALICEPASS");
        assertTrue(page.contains("The hint may not contain your password."));
        assertTrue(b.get("/HintSetup").contains("The name of your first cat"));
    }

    @Test
    public void disabledHintsShowNoForm() throws Exception
    {
        Browser b = new Browser();
        b.login("alice", "alicepass");
        // A JVM-wide setting, cleared in finally so other tests see hints enabled.
        System.setProperty("HintDisabled", "true");
        try
        {
            String page = b.get("/HintSetup");
            assertTrue(page.contains("Password hints are disabled."));
            assertFalse(page.contains("HintTextField"));
        }
        finally
        {
            System.clearProperty("HintDisabled");
        }
    }

    @Test
    public void delegatedFromTheLoginItReturnsToTheChain() throws Exception
    {
        Browser b = new Browser();
        // Henry's login lands on the hint form instead of home, and saving it through /Home
        // continues to the welcome page.
        assertTrue(b.login("henry", "henrypass").contains("Hint for"));
        assertTrue(saveHint(b, "/Home", "Green gate").contains("Welcome cn=henry"));
        assertTrue(b.get("/HintSetup").contains("Green gate"));
    }

    @Test
    public void consoleTaskShowsAndSavesTheHint() throws Exception
    {
        Browser b = new Browser();
        b.login("cn=jsmith,ou=sales,ou=users,o=example", "salespass");
        String page = b.get("/console/HintSetup");
        assertTrue(page.contains(">jsmith<"));
        assertTrue(page.contains("Sales hint"));
        // The console page shows the task's message as "title (type): message".
        assertTrue(saveHint(b, "/console/HintSetup", "Quarterly numbers")
                .contains("Password hint (success): Your password hint has been saved."));
        assertTrue(b.get("/HintSetup").contains("Quarterly numbers"));
    }
}
