/*
 * Changes a password on the advanced change page, once under a policy with rules and once under a
 * policy without them. change posts the current and new password as the form's changePassword
 * step.
 */
package com.novell.forgotpassword;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.novell.PortalTestBase;

import org.junit.Test;

public class AdvancedChangePasswordTest extends PortalTestBase
{
    private static final String PAGE = "/AdvancedChangePassword";

    private static String change(Browser b, String oldPassword, String newPassword) throws Exception
    {
        // Only password1 is sent, with no field for the second entry.
        return b.post(PAGE, "nextState", "changePassword", "oldpassword", oldPassword, "password1", newPassword);
    }

    @Test
    public void pageListsTheRulesAndChangesThePassword() throws Exception
    {
        Browser b = new Browser();
        b.login("alice", "alicepass");
        String page = b.get(PAGE);
        assertTrue(page.contains("Minimum number of characters: 6"));
        assertTrue(page.contains("Maximum number of characters: 16"));
        assertTrue(change(b, "wrong", "alicenew1").contains("The current password is not correct."));
        assertTrue(change(b, "alicepass", "alicenew1-far-too-long").contains("The password is too long."));
        assertTrue(change(b, "alicepass", "alicenew1").contains("Your password has been changed."));
        // A password change leaves alice's stored hint as it was.
        assertTrue(b.get("/HintSetup").contains("The name of your first cat"));
        assertTrue(new Browser().login("alice", "alicenew1").contains("Welcome cn=alice"));
    }

    @Test
    public void policyWithoutRulesChangesThroughThePortalConnection() throws Exception
    {
        Browser b = new Browser();
        b.login("grace", "gracepass");
        String page = b.get(PAGE);
        assertTrue(page.contains("Enter your current password and your new password twice."));
        assertFalse(page.contains("Minimum number of characters"));
        // Without rules a wrong current password gets only the general message, and a one-letter
        // password is accepted.
        assertTrue(change(b, "wrong", "g").contains("The password could not be changed. Try again."));
        page = change(b, "gracepass", "g");
        assertTrue(page.contains("Your password has been changed."));
        assertTrue(page.contains("Enter your current password and your new password twice."));
        assertTrue(new Browser().login("grace", "g").contains("Welcome cn=grace"));
    }
}
