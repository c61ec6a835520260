package com.novell.forgotpassword;

import com.novell.crsetup.CRSetup;
import com.novell.crsetup.NMASChallengeResponseMgr;
import com.novell.hintsetup.HintSetupGadget;
import com.novell.nps.authentication.PortalConnection;
import com.novell.nps.authentication.PostAuthService;
import com.novell.nps.authentication.PostAuthServiceDelegateInfo;
import com.novell.nps.authentication.PostAuthServiceException;
import com.novell.nps.configManager.ConfigManager;
import com.novell.nps.gadgetManager.GadgetInstanceException;
import com.novell.nps.gadgetManager.GadgetManager;
import com.novell.nps.sessionManager.PortalSession;
import com.novell.security.nmas.mgmt.NMASPwdException;
import com.novell.security.nmas.mgmt.NMASPwdMgr;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Decides which setup gadgets to show after login: password change when the policy rules fail,
 * challenge-response setup, and hint setup. The fields are overwritten on every call.
 */
public class PostAuthentication extends PostAuthService implements
        ForgotConstants {
    private PortalConnection m_pc = null;

    //Auto-configuration
    private String FORGOTTEN_AUTOCONFIG_ATTR = "nsimForgottenLoginConfig";

    //Password rules
    private String PASSWORD_RULE_ENFORCEMENT_ATTR = "nsimPwdRuleEnforcement";

    //Number of random questions
    private String RANDOM_QUESTIONS = "RandomQuestions";
    private String RANDOM_QUESTIONS_NUMBER_ATTR = "nsimNumberRandomQuestions";

    public String CHALLENGE_SET_DN_ATTR = "nsimChallengeSetDN";

    private NMASChallengeResponseMgr m_CRManager = null;
    private String m_sUserDN = null;
    private String m_sPolicyDN = null;
    private PortalSession m_session = null;
    private boolean m_bPasswordWillBeChanged;

    public List getPostAuthServiceDelegates(PortalSession session,
            PortalConnection pc) throws PostAuthServiceException {

        /*
         * The return object is a List of the PostAuthServiceDelegateInfo class
         * This List contains the list of services that can be delegated to and
         * associated information from the services to determine the order that
         * the portlets should be displayed/Delegated.
         * 
         * You should return a list even if you return no delegates.
         * 
         */

        ArrayList list = new ArrayList(); // Default empty constructor creates
                                          // capacity for 10, if you add more
                                          // the capacity expands
        m_session = session;
        // Reset on every call because evaluateHint reads it; a stale true would force hint setup.
        m_bPasswordWillBeChanged = false;
        LdapContext ldContext = null;

        try {
            m_pc = pc;
            String sRemaining = m_pc.getGraceRemaining();

            try {
                // A value that is not a number, including null, skips the grace check and
                // continues.
                int iRemaining = Integer.parseInt(sRemaining);
                if (iRemaining <= 2) // Need at least 3 grace logins to do this...
                {
                    return list;
                }
            } catch (NumberFormatException nfe) {
            }

            Properties p = (Properties) session
                    .getAttribute("AuthenticationManager.AuthenticatingProperties");
            String sFullIP = p.getProperty("Directory");

            m_sUserDN = p.getProperty("Username"); // We know the DN is there
            String sPassword = p.getProperty("Password");

            ldContext = XMLRulesUtil.getSecureLdapContext(sFullIP,
                    m_sUserDN, sPassword);
            m_CRManager = new NMASChallengeResponseMgr(ldContext);

            NMASPwdMgr pwdMgr = new NMASPwdMgr(ldContext);

            try {
                m_sPolicyDN = pwdMgr.getPwdPolicyDN("", m_sUserDN);
            } catch (Exception e) {
                // Any failure is treated as no policy
                m_sPolicyDN = null;
            }

            // No policy, or any failure reading it, yields an empty list.
            if (m_sPolicyDN == null) {
                // User doesn't have a policy associated so get out of here
                m_CRManager = null;
                pwdMgr = null;
                return list;
            }

            // Read whether the password rules are enforced by the policy

            String sRulesEnforced = m_pc.readStringAttribute(m_sPolicyDN,
                    PASSWORD_RULE_ENFORCEMENT_ATTR);

            if (sRulesEnforced == null)
                sRulesEnforced = "false";

            // Only the text "true", in any case, enforces the rules; null counts as false.
            if (sRulesEnforced.equalsIgnoreCase("true")) {
                try {
                    pwdMgr.pwdPolicyCheck("", m_sUserDN, null);
                } catch (NMASPwdException e) {
                    // Password didn't validate, so user must change

                    // Only offer the password change portlet if it exists in the system and the rules are enforced
                    if (isGadgetThere(ADVANCED_CHANGE_PASSWORD)) {
                        list.add(new PostAuthServiceDelegateInfo(
                                ADVANCED_CHANGE_PASSWORD, 1));
                        // Must be set before evaluateHint runs, so that a forced password change
                        // also forces a new hint.
                        m_bPasswordWillBeChanged = true;
                    }
                }
            }

            pwdMgr = null;

            // Now we check to see if the Hint or CR set up stuff is there...
            // We should grab the action for setting up CR or Hint too. If CR disabled, don't prompt for CRs, etc.
            String sAction = m_pc.readStringAttribute(m_sPolicyDN,
                    FORGOTTEN_ACTION_ATTR);

            // A policy without an action has the feature disabled; the list so far stands.
            if (sAction == null) {
                m_CRManager = null;
                return list;
            }

            // A malformed action document throws here and is rethrown as PostAuthServiceException.
            Element el = getDocumentRoot(sAction);
            String sEnabled = el.getChildTextTrim(FORGOTTEN_ENABLED);
            if (sEnabled == null)
                sEnabled = "false";

            if (sEnabled.equalsIgnoreCase("true")) {
                // Read the autoconfig setting and act accordingly
                String sAutoConfig = m_pc.readStringAttribute(m_sPolicyDN,
                        FORGOTTEN_AUTOCONFIG_ATTR);

                if (sAutoConfig == null)
                    sAutoConfig = "false";
                if (sAutoConfig.equalsIgnoreCase("true")) {
                    // Parse the saved action
                    Element elSequence = el.getChild(SEQUENCE);
                    String sAuth = elSequence.getChildTextTrim(AUTHENTICATION);
                    String sPostAction = elSequence.getChildTextTrim(ACTION);

                    // Read the challenge response GUID of the policy
                    String sCRGUID = m_pc.readStringAttribute(m_sPolicyDN,
                            CRSetup.CR_GUID_ATTR);

                    // Challenge-response is checked before the hint, so when both are added,
                    // CRSetup precedes HintSetup in the list.
                    if ((sAuth.length() != 0) && isGadgetThere(CHALLENGE_RESPONSE_SETUP)) {
                        evaluateChallengeResponse(sCRGUID, list);
                    }

                    if (isGadgetThere(HINT_SETUP)) {
                        // Has hint set up been disabled in the portal system?
                        boolean bHintDisabled = Boolean
                                .valueOf(ConfigManager.getPortalSetting(
                                        HINT_DISABLED, "false"))
                                .booleanValue();
                        if (!bHintDisabled)
                            evaluateHint(sPostAction, list);
                    }
                }
            }

        } catch (Exception e) {
            // Only the message survives; the cause is dropped.
            throw new PostAuthServiceException(e.getMessage());
        } finally {
            // The context is opened for this call alone, so it is closed on every way out.
            if (ldContext != null) {
                try {
                    ldContext.close();
                } catch (NamingException e) {
                }
            }
        }

        // Cleared so the manager and its LDAP context are not held between calls.
        m_CRManager = null;
        return list;
    }

    /**
     * Adds HintSetup only when the post action mentions "hint". An unreadable hint attribute
     * counts as no hint.
     */
    private void evaluateHint(String sPostAction, ArrayList list) {
        // We don't really care what was returned, just whether a hint exists
        String sHintText = null;
        if ((sPostAction != null) && (sPostAction.length() > 0)
                && (sPostAction.toLowerCase().indexOf("hint") != -1)) {
            try {
                sHintText = m_pc.readStringAttribute(m_sUserDN,
                        HintSetupGadget.HINT_ATTR);
            } catch (Exception e) {
                // Any exception assumes that there was no text there
            }

            if ((sHintText == null) || (sHintText.length() == 0)
                    || m_bPasswordWillBeChanged) // If they are changing their password we'll make them reset the hint too
            {
                list.add(new PostAuthServiceDelegateInfo(HINT_SETUP, 1));
            }
        }
    }

    /**
     * Adds CRSetup when the user has no stored challenges or when their GUID differs from the
     * policy's. Otherwise it keeps the stored random-question count in line with the challenge
     * set, writing the document back only when the two differ.
     */
    private void evaluateChallengeResponse(String sCRGUID, List list)
            throws GadgetInstanceException {
        String sChallenges = null;
        try {
            sChallenges = m_CRManager.getChallengeQuestions(m_sUserDN);

            // If they haven't set up challenge response, we have a problem...
            if (sChallenges == null) {
                list.add(new PostAuthServiceDelegateInfo(CHALLENGE_RESPONSE_SETUP, 1));
                return;
            }
            // Now we need to get the sequential question info and the random question info, and the number

            Element eRoot = getDocumentRoot(sChallenges);

            // Check the GUID
            if (!eRoot.getAttribute("GUID").getValue().equals(sCRGUID)) {
                list.add(new PostAuthServiceDelegateInfo(CHALLENGE_RESPONSE_SETUP, 1));
                return;
            }

            // Save out the random question info, and check if it matches the challenge set value
            String sRandomStored = eRoot.getAttribute(RANDOM_QUESTIONS)
                    .getValue();

            String sRandomQuestions = null;
            String sChallengeSetDN = null;
            // A missing challenge set ends the check silently, with nothing added.
            try {
                sChallengeSetDN = m_pc.readStringAttribute(m_sPolicyDN, CHALLENGE_SET_DN_ATTR);
                sRandomQuestions = m_pc.readStringAttribute(sChallengeSetDN,
                    RANDOM_QUESTIONS_NUMBER_ATTR);
            } catch (Exception e) {
                // No password policy or challenge set in the password policy has been assigned
                // Just return and go on.
                return;
            }

            // A missing count is stored as "0". The comparison is plain string equality, so "03"
            // and "3" count as different.
            if (sRandomQuestions == null)
                sRandomQuestions = "0";
            if (!sRandomStored.equals(sRandomQuestions)) {
                eRoot.removeAttribute(RANDOM_QUESTIONS);
                eRoot.setAttribute(RANDOM_QUESTIONS, sRandomQuestions);
                m_CRManager.setChallengeQuestions(m_sUserDN, new XMLOutputter().outputString(eRoot));
            }
        } catch (Exception e) {
            // Only the message survives; the cause is dropped.
            throw new GadgetInstanceException(e.getMessage());
        }
    }

    private Element getDocumentRoot(String sDocumentXML) throws Exception {
        // Non-validating parse, with external entities switched off so the stored XML cannot pull
        // in outside content.
        SAXBuilder sax = new SAXBuilder(false);
        // Don't resolve external entities
        sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document workingDoc = sax.build(new StringReader(sDocumentXML));

        return workingDoc.getRootElement();
    }

    /**
     * True only when an instance of the named gadget exists for this session.
     */
    private boolean isGadgetThere(String sServiceName) {
        // Check that the service is available.
        if (GadgetManager.getExactGadgetInstance(sServiceName, m_session) == null)
            return false;
        else
            return true;
    }
}
