package com.novell.crsetup;

import com.novell.emframe.dev.TaskContext;
import com.novell.forgotpassword.ForgotConstants;
import com.novell.forgotpassword.XMLRulesUtil;
import com.novell.nps.authentication.AuthenticationManager;
import com.novell.nps.authentication.LDAPCredentials;
import com.novell.nps.authentication.PortalConnection;
import com.novell.nps.configManager.ConfigManager;
import com.novell.nps.configManager.GadgetAssignment;
import com.novell.nps.configManager.GadgetConfig;
import com.novell.nps.gadgetManager.BaseGadgetInstance;
import com.novell.nps.gadgetManager.GadgetInstanceException;
import com.novell.nps.gadgetManager.ResourceSetMap;
import com.novell.nps.gadgetManager.StylesheetSet;
import com.novell.nps.gadgetManager.StylesheetSetMap;
import com.novell.security.nmas.mgmt.NMASPwdException;
import com.novell.security.nmas.mgmt.NMASPwdMgr;

import java.io.BufferedWriter;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.servlet.http.HttpServletRequest;

import org.jdom.input.SAXBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CRSetup extends BaseGadgetInstance implements ForgotConstants
{
	private final String REQUIRED_QUESTIONS = "RequiredQuestions";
	private final String RANDOM_QUESTIONS = "RandomQuestions";
	private final String USER_DEFINED = "UserDefined";
	private final String ADMIN_DEFINED = "AdminDefined";
	private final String REQUIRED = "Required";
	private final String RANDOM = "Random";
	private final String ADMIN_TAG = "Admin";
	private final String USER_TAG = "User";
	private final String DEFINE_TAG = "Define";
	private final String TYPE_TAG = "Type";
	private final String CHALLENGE_TAG = "Challenge";
	private final String CHALLENGE_TEXT_TAG = "ChallengeText";
	private final String RESPONSE_TEXT_TAG = "ResponseText";
	private final String CRSET_ROOT_NAME = "ChallengeResponseSet";
	private final String CR_GUID = "GUID";
	private final String MAXIMUM_LENGTH = "MaxLength";
	private final String MINIMUM_LENGTH = "MinLength";
    private final String DELEGATION_MODE = "DelegationMode";
	private final int DEFINE_TYPE_COUNT = 2;
	private final String NMAS_NOT_REACHABLE = "CRSetup.NMasNotReachable";
	private final String NAMESPACE_NOT_REACHABLE = "CRSetup.NamespaceNotReachable";
	private final String MALFORMED_DOCUMENT = "CRSetup.MalformedDocument";
	private final String CRSETUP_TITLE = "CRSetup.Title";
	private final String ERROR_ON_SAVE = "CRSetup.ErrorOnSave";
	private final String SUCCESSFUL_SAVE = "CRSetup.SuccessfulSave";
	private final String NO_GUID_AVAILABLE = "CRSetup.NoGUIDAVailable";
	private final String NO_CHALLENGE_AVAILABLE = "CRSetup.NoChallengeAvailable";
	private final String NO_POLICY_AVAILABLE = "CRSetup.NoPolicyAvailable";
	private final String PASSWORD_IN_CHALLENGE = "CRSetup.PasswordInChallenge";
	private final String STATUS_TAG = "ErrorStatus";
	private final String NO_CHALLENGE_TAG = "NoChallengeAvailable";
	private final String RANDOM_QUESTIONS_NUMBER_ATTR = "nsimNumberRandomQuestions";
	private final String MAXIMUM_LENGTH_ATTR = "nsimMaxResponseLength";
	private final String MINIMUM_LENGTH_ATTR = "nsimMinResponseLength";
	public static String CR_GUID_ATTR = "nsimChallengeSetGUID";
	public static String CHALLENGE_SET_DN_ATTR = "nsimChallengeSetDN";
	private final String ORIGINAL_CHALLENGES_TABLE = "hOriginalChallenges";

	private NMASPwdMgr m_NMASPwdMgr = null;
	private NMASChallengeResponseMgr m_CRManager = null;
	private LdapContext m_ldContext = null;
	private PortalConnection m_pc = null;
	private String m_sChallengeSetDN = null;
    private BufferedWriter m_out = null;
	private String m_sUserDN = null;
	private String m_sCRGUID = null;
	ResourceBundle m_res = null;
	TaskContext m_taskContext = null;
	private String m_sStatusMessage = null;
    private boolean m_bDelegationMode = false;
	private boolean m_bChallengeSetNotAvailable = false;

	/**
	 * Renders the gadget's XML. It binds NMAS on first use and writes an error document if that
	 * fails. With no nextState, or "initialState", it loads the user's challenge/response data;
	 * any other state writes the current document unchanged.
	 */
	public void getData (HttpServletRequest req, BufferedWriter out, Document domDocument) throws GadgetInstanceException
	{
    	m_out = out;
		try
		{
			// The bundle is loaded once for the first locale seen; later calls reuse it.
			if (m_res == null)
				m_res = ResourceBundle.getBundle("com.novell.crsetup.crsetupresources",    getLocale()    );
			// Check to see if NMAS is available.
			if ((m_CRManager == null) || (m_NMASPwdMgr == null))
			{
				if (!initNMAS())
				{
					createErrorDocument(m_sStatusMessage);
					writeData();
					// Clearing the managers here makes the next request retry the NMAS binding
					// from scratch.
					cleanup();
					return;
				}
			}

			String sNextState = null;
			if (req != null)
				sNextState = req.getParameter("nextState");

			// This branch writes its own output through getChallengeResponseData, so it returns
			// before the writeData below.
			if (sNextState == null || sNextState.equals("initialState"))
			{
				getChallengeResponseData();
				return;
			}
			writeData();
		}
		catch (Exception ex)
		{
            createErrorDocument(ex.getMessage());
			writeData();
		}
	}
	
	/**
	 * Handles form posts. "Save" stores the responses, then the questions; any other state except
	 * "initialState" is rejected with an error document.
	 */
	public void processRequest(HttpServletRequest req) throws GadgetInstanceException
	{
		try
		{
			// Check to see if NMAS is available.
			if ((m_CRManager == null) || (m_NMASPwdMgr == null))
			{
				if (!initNMAS())
				{
					createErrorDocument(m_sStatusMessage);
					writeData();
					cleanup();
					return;
				}
			}

			String sNextState = null;
			if (req != null)
				sNextState = req.getParameter("nextState");

            // We check to see if we are being delegated over.  If we are
            // we should ignore the action in this case, and just go with the
            // default case.
            boolean bSkipAction = false;
            // While being delegated over, the posted action is ignored and the initial data is
            // shown instead.
            if (req.getAttribute("System.Delegating") != null)
                bSkipAction = true;

			if (sNextState == null || sNextState.equals("initialState") || bSkipAction == true)
			{
				getChallengeResponseData();
				return;
			}			
			else if (sNextState.equals("Save"))
			{
				String sCRData = req.getParameter("ChallengeResponseSetXML");
				String sChallenges = req.getParameter("ChallengesXML");
				try
				{
					validateChallengeResponseData(sCRData, sChallenges);
				}
				catch (PasswordInChallengeException ex)
				{
					createErrorDocument(m_res.getString(PASSWORD_IN_CHALLENGE));
					return;
				}
				catch (Exception ex)
				{
					createErrorDocument(m_res.getString(ERROR_ON_SAVE));
					return;
				}
				// The managers are dropped after a save, so the next request binds NMAS again with
				// current credentials.
				cleanup();
                    
                // In delegation mode the result goes back to the primary as Result=true, and no
                // document is built here.
                if (m_bDelegationMode)
                {
                    // Send a true result.
                    Properties p = new Properties();
                    p.setProperty("Result", "true");
                    
                    returnToPrimary(req, p);
                    return;
                }

				// This rebuilds the form from the questions just saved, with the success message
				// as a Status element.
				createCRSetFromChallengesDocument(sChallenges, m_res.getString(SUCCESSFUL_SAVE));
				return;
			}
			
			throw new RuntimeException("Task received invalid nextState:" + sNextState);
		}
		catch (Exception ex)
		{
			createErrorDocument(ex.getMessage());
		}
	}
	
	/**
	 * Resets per-request NMAS state so the next getData or processRequest call reruns initNMAS.
	 * The managers' LDAP context is closed, since initNMAS opens a new one.
	 */
	private void cleanup()
	{
		if (m_ldContext != null)
		{
			try
			{
				m_ldContext.close();
			}
			catch (NamingException e) {}
			m_ldContext = null;
		}
		m_CRManager = null;
		m_NMASPwdMgr = null;
		m_bChallengeSetNotAvailable = false;
		m_sStatusMessage = null;
	}
	
	/**
	 * This replaces the whole current document with a root holding only one status element. When
	 * the policy or challenge set is missing, the tag is NoChallengeAvailable; otherwise it is
	 * ErrorStatus.
	 */
	private void createErrorDocument(String sMessage)
	{
		createDocument(CRSET_ROOT_NAME);
		Document doc = getDocument();
		Element elCRSetRoot = doc.getDocumentElement();
		if (m_bChallengeSetNotAvailable)
		{
			Element elStatus = doc.createElement(NO_CHALLENGE_TAG);
			Node tnStatus = doc.createTextNode(sMessage);
			elStatus.appendChild(tnStatus);
			elCRSetRoot.appendChild(elStatus);
		}
		else
		{
			Element elStatus = doc.createElement(STATUS_TAG);
			Node tnStatus = doc.createTextNode(sMessage);
			elStatus.appendChild(tnStatus);
			elCRSetRoot.appendChild(elStatus);
		}
	}
	
	private void validateChallengeResponseData(String sCRData, String sChallenges) throws Exception
	{
		// Save the responses first, then the challenge questions.
		setCRKeyPairs(sCRData);
		// This runs only if setCRKeyPairs succeeded, so a failed response save never stores the
		// questions.
		setCRChallenges(sChallenges);
		cleanup();
	}
	
	private void getChallengeResponseData() throws Exception
	{
		String sChallenges = null;
		try
		{
			// Any failure here is treated the same as "no stored questions", and the form is built
			// from the policy instead.
			sChallenges = m_CRManager.getChallengeQuestions("", m_sUserDN);
		}
		catch (Exception ex) {} // We don't throw this exception up. If there are no challenges for the user, then
								// we will get generic challenges from the policy itself.

		if (sChallenges == null)
			// No challenges have been set for the user yet.
			createCRSetFromChallengeSet();
		else
			// sChallenges will hold the challenges that the user has already defined.
			createCRSetFromChallengesDocument(sChallenges, null);
		writeData();
	}
	
	/**
	 * Binds NMAS as the acting user and resolves the policy's challenge set GUID and DN. On false,
	 * m_sStatusMessage holds the reason. m_bChallengeSetNotAvailable is set only when the policy
	 * or challenge set is missing, not when NMAS is unreachable.
	 */
	private boolean initNMAS() throws Exception
	{
		try
		{
            // We need to determine if we need to configure using the primary or not.
            if (getPrimary() != null)
                m_bDelegationMode = true;
        
			m_pc = AuthenticationManager.getConnection(getSession());
            String sPassword = null;
            String sFullIP = null;
            // When delegated, the credentials come from the user who is logging in, not from the
            // session user who launched the reset.
            if (m_bDelegationMode)
            {
                // Get the context as the logging in user, not as the user that launched this
                // reset.  (The user that launched this reset could be different).
                Properties p = getAuthenticatingProperties();
                m_sUserDN = p.getProperty("Username");
                sPassword = p.getProperty("Password");
                sFullIP = p.getProperty("Directory");
            }
            else
            {
                LDAPCredentials user = AuthenticationManager.getCurrentCredentials(getSession());
                sPassword = user.getPassword();
                m_sUserDN = user.getFullLdapUserName();        
                sFullIP = ConfigManager.getPortalDirectory();
            }
			m_ldContext = XMLRulesUtil.getSecureLdapContext(sFullIP, m_sUserDN, sPassword);
			// The managers are created only when null; cleanup nulls them and closes the context,
			// so each bound session uses one LDAP context.
			if (m_CRManager == null)
				m_CRManager = new NMASChallengeResponseMgr(m_ldContext);
			if (m_NMASPwdMgr == null)
				m_NMASPwdMgr = new NMASPwdMgr(m_ldContext);
			String sPolicyDN = null;
			try
			{
				sPolicyDN = m_NMASPwdMgr.getPwdPolicyDN("", m_sUserDN);
			}
			catch (NMASPwdException e)
			{
				m_sStatusMessage = m_res.getString(NO_POLICY_AVAILABLE);
				m_bChallengeSetNotAvailable = true;
				return false;
			}

			// A policy without a challenge set GUID means no challenges can be offered.
			m_sCRGUID = m_pc.readStringAttribute(sPolicyDN, CR_GUID_ATTR);
			if (m_sCRGUID == null)
			{
				m_sStatusMessage = m_res.getString(NO_CHALLENGE_AVAILABLE);
				m_bChallengeSetNotAvailable = true;
				return false;
			}
			try
			{
				m_sChallengeSetDN = m_pc.readStringAttribute(sPolicyDN, CHALLENGE_SET_DN_ATTR);
			}
			catch (Exception e)
			{
				m_sStatusMessage = m_res.getString(NO_CHALLENGE_AVAILABLE);
				m_bChallengeSetNotAvailable = true;
				return false;
			}

			if (m_sChallengeSetDN == null)
			{
				m_sStatusMessage = m_res.getString(NO_CHALLENGE_AVAILABLE);
				m_bChallengeSetNotAvailable = true;
				return false;
			}				
		}
		catch (Exception ex)
		{
			m_sStatusMessage = m_res.getString(NMAS_NOT_REACHABLE);
			return false;
		}
		
		return true;
	}
		
	/**
	 * Builds the form from questions the user already stored. If the stored GUID no longer matches
	 * the policy, it deletes the old data and falls back to the policy's challenge set. It also
	 * saves the original question texts in the session so that a later save can drop responses to
	 * removed questions.
	 */
	private void createCRSetFromChallengesDocument(String sChallenges, String sMessage) throws Exception
	{
		// The user has already defined challenges. This function will convert the document
		// representing those challenges into an in-memory DOM document reflecting the same.
		Hashtable hChallenges = new Hashtable();
		try
		{
			org.jdom.Element elChallengesRoot = getDocumentRoot(sChallenges);
			

			// The first chore in getting a challenge set from the challenges document is ensure
			// that the challenge set and GUID are still the same.  If the GUID is different, then
			// we must reset the challenges and ask for new challenges.
			String sStoredGUID = elChallengesRoot.getAttribute(CR_GUID).getValue();
			// m_sCRGUID comes from the current policy; the stored GUID is the one recorded when
			// the questions were saved.
			if (!m_sCRGUID.equals(sStoredGUID))
			{
				// The policy has changed, and we must ask for new challenges. The previous
				// ones will be deleted.
				resetCRData(sChallenges);
				createCRSetFromChallengeSet();
				return;
			}
			
			// Create the in-memory dom document.
			createDocument(CRSET_ROOT_NAME);
			Document doc = getDocument();
			Element elCRSetRoot = doc.getDocumentElement();
			
			// The new document should have the same GUID as the challenges document.
			elCRSetRoot.setAttribute(CR_GUID, sStoredGUID);
            if (m_bDelegationMode)
                elCRSetRoot.setAttribute(DELEGATION_MODE, "true");
			elCRSetRoot.setAttribute(RANDOM_QUESTIONS, elChallengesRoot.getAttribute(RANDOM_QUESTIONS).getValue());
			
			// Copy each stored challenge with its define, type and min/max lengths.
			List lChildren = null;
			try
			{
				lChildren = elChallengesRoot.getChildren();
			}
			catch (Exception ex)
			{
				throw new Exception(m_res.getString(MALFORMED_DOCUMENT));
			}

			// The status element goes before the challenges, so it is the root's first child.
			if (sMessage != null)
			{
				Element elStatus = doc.createElement("Status");
				Node tnStatus = doc.createTextNode(sMessage);
				elStatus.appendChild(tnStatus);
				doc.getDocumentElement().appendChild(elStatus);
			}

			for (int i = 0; i < lChildren.size(); i++)
			{
				org.jdom.Element el = (org.jdom.Element)lChildren.get(i);
				// Only the keys matter; the value is a fixed marker used by setCRKeyPairs to test
				// membership.
				hChallenges.put(el.getText(), "LiveYourTruth");
				Element elChallenge = doc.createElement(CHALLENGE_TAG);
				elChallenge.setAttribute(DEFINE_TAG, el.getAttributeValue(DEFINE_TAG));
				elChallenge.setAttribute(TYPE_TAG, el.getAttributeValue(TYPE_TAG));
				elChallenge.setAttribute(MINIMUM_LENGTH, el.getAttributeValue(MINIMUM_LENGTH));
				elChallenge.setAttribute(MAXIMUM_LENGTH, el.getAttributeValue(MAXIMUM_LENGTH));
				Element elChallengeText = doc.createElement(CHALLENGE_TEXT_TAG);
				Node tnChallenge = doc.createTextNode(el.getText());
				elChallengeText.appendChild(tnChallenge);
				elChallenge.appendChild(elChallengeText);
				Element elResponse = doc.createElement(RESPONSE_TEXT_TAG);
				elChallenge.appendChild(elResponse);
				doc.getDocumentElement().appendChild(elChallenge);
			}
			
			// Set the session up with a table of the original challenges.
			getSession().setAttribute(ORIGINAL_CHALLENGES_TABLE, hChallenges);
		}
		catch (Exception e)
		{
			// Any failure in this block, including the malformed-document exception above,
			// surfaces as the NMAS-not-reachable message.
			throw new Exception(m_res.getString(NMAS_NOT_REACHABLE));
		}
	}
	
	/**
	 * The responses are deleted first, using the question texts from the stored document, and then
	 * the stored questions.
	 */
	private void resetCRData(String sChallenges) throws Exception
	{
		// This function will reset all CR data for the user.
		try
		{
			List lChallenges = getRootChildren(sChallenges);
			Vector vChallenges = new Vector();
			String[] arChallenges = new String[lChallenges.size()];
			for (int i = 0; i < lChallenges.size(); i++)
			{
				org.jdom.Element el = (org.jdom.Element)lChallenges.get(i);
				vChallenges.addElement(el.getText());
			}
			vChallenges.copyInto(arChallenges);
			
			m_CRManager.deleteChallengeResponses("", m_sUserDN, arChallenges);
			m_CRManager.deleteChallengeQuestions("", m_sUserDN);
		}
		catch (Exception ex)
		{
			throw new Exception(m_res.getString(NMAS_NOT_REACHABLE));
		}
	}
	
	/**
	 * Builds the form from the policy's challenge set. Admin-defined questions come with their
	 * text; user-defined ones come with empty ChallengeText for the user to fill in.
	 */
	private void createCRSetFromChallengeSet() throws Exception
	{
		// In this function, the user wishes to create a challenge/response set.
		// The user does not have challenges already defined, so this challenge document
		// will have to be built up from scratch.
		String sRandomQuestionsNum = null;
		try
		{
			sRandomQuestionsNum = m_pc.readStringAttribute(m_sChallengeSetDN, RANDOM_QUESTIONS_NUMBER_ATTR);
		}
		catch (Exception e)
		{
			// If the random-question count is missing or unreadable, it is treated as 0.
			sRandomQuestionsNum = "0";
		}
		
		if (sRandomQuestionsNum == null) sRandomQuestionsNum = "0";
		String sUserDefined = "";
			
		// There are no challenges yet for the current user, so the document is built from the policy.
		createDocument(CRSET_ROOT_NAME);
		Document doc = getDocument();
		doc.getDocumentElement().setAttribute(RANDOM_QUESTIONS, sRandomQuestionsNum);
		doc.getDocumentElement().setAttribute(CR_GUID, m_sCRGUID);
        if (m_bDelegationMode)
            doc.getDocumentElement().setAttribute(DELEGATION_MODE, "true");
		
		// The policy holds required and random questions.
		String sDefineTag = null;
		// Pass 0 reads the required questions and pass 1 reads the random ones, so
		// DEFINE_TYPE_COUNT must match the cases in the switch.
		for (int i = 0; i < DEFINE_TYPE_COUNT; i++)
		{
			switch (i)
			{
				case 0:
					sDefineTag = REQUIRED_QUESTIONS;
					break;
				case 1:
					sDefineTag = RANDOM_QUESTIONS;
					break;
			}
			
			// This reads attributes "nsimRequiredQuestions" and "nsimRandomQuestions" from the
			// challenge set entry.
			String sQuestions = m_pc.readStringAttribute(m_sChallengeSetDN, "nsim" + sDefineTag);
			
			// The challenges are still only represented in an XML document at this point.
			// Before we can use these, we need to parse it out to find what the questions
			// are.
			if (sQuestions != null)
			{
					org.jdom.Element eRoot = getDocumentRoot(sQuestions);
					List lUserQuestions = eRoot.getChildren(USER_DEFINED);
						org.jdom.Element eDefined = eRoot.getChild(ADMIN_DEFINED);
						List lQuestions = eDefined.getChildren();
							
					// Define admin defined questions first.
					for (int j = 0; j < lQuestions.size(); j++)
					{
						org.jdom.Element el = (org.jdom.Element)lQuestions.get(j);
						Element elChallenge = doc.createElement(CHALLENGE_TAG);
						elChallenge.setAttribute(DEFINE_TAG, ADMIN_TAG);
						// Cutting at the first 'Q' turns "RequiredQuestions" into "Required" and
						// "RandomQuestions" into "Random", matching the REQUIRED and RANDOM
						// values.
						elChallenge.setAttribute(TYPE_TAG, sDefineTag.substring(0, sDefineTag.indexOf('Q')));
						elChallenge.setAttribute(MINIMUM_LENGTH, el.getAttribute(MINIMUM_LENGTH).getValue());
						elChallenge.setAttribute(MAXIMUM_LENGTH, el.getAttribute(MAXIMUM_LENGTH).getValue());
						Element elChallengeText = doc.createElement(CHALLENGE_TEXT_TAG);
						Node tnChallenge = doc.createTextNode(el.getText());
						elChallengeText.appendChild(tnChallenge);
						elChallenge.appendChild(elChallengeText);
						Element elResponse = doc.createElement(RESPONSE_TEXT_TAG);
						elChallenge.appendChild(elResponse);
						doc.getDocumentElement().appendChild(elChallenge);
					}

					// Now define user defined questions.
					for (int j = 0; j < lUserQuestions.size(); j++)
					{
						org.jdom.Element el = (org.jdom.Element)lUserQuestions.get(j);
						Element elChallenge = doc.createElement(CHALLENGE_TAG);
						elChallenge.setAttribute(DEFINE_TAG, USER_TAG);
						elChallenge.setAttribute(TYPE_TAG, sDefineTag.substring(0, sDefineTag.indexOf('Q')));
						elChallenge.setAttribute(MINIMUM_LENGTH, el.getAttribute(MINIMUM_LENGTH).getValue());
						elChallenge.setAttribute(MAXIMUM_LENGTH, el.getAttribute(MAXIMUM_LENGTH).getValue());
						Element elChallengeText = doc.createElement(CHALLENGE_TEXT_TAG);
						elChallenge.appendChild(elChallengeText);
						Element elResponse = doc.createElement(RESPONSE_TEXT_TAG);
						elChallenge.appendChild(elResponse);
						doc.getDocumentElement().appendChild(elChallenge);
					}
			}			
		}
	}
	
	/**
	 * Stores the posted challenge/response pairs. A user-defined question containing the user's
	 * password aborts the save before anything is written. Originally stored questions that are no
	 * longer posted have their responses deleted.
	 */
	private void setCRKeyPairs(String sCRData) throws Exception
	{
		// Walk the input looking for the challenges/responses.
		Hashtable hKeepTable = new Hashtable();
		// This table is set only by createCRSetFromChallengesDocument; it is null when the user
		// had no stored questions.
		Hashtable hOriginalTable = (Hashtable)getSession().getAttribute(ORIGINAL_CHALLENGES_TABLE);
		Vector vChallenges = new Vector();
		Vector vResponses = new Vector();
		Vector vDeleteChallenges = new Vector();
		String sChallenge = null;
		
		List lRootChildren = null;
		try
		{
			lRootChildren = getRootChildren(sCRData);
		}
		catch (Exception ex)
		{
			throw new Exception(m_res.getString(MALFORMED_DOCUMENT));
		}
		
		boolean bIgnoreCase = false;
		try
		{
			// A missing or unreadable ChallengeIgnoreCase setting means responses are kept exactly
			// as typed.
			bIgnoreCase = Boolean.valueOf(ConfigManager.getPortalSetting(CHALLENGE_IGNORE_CASE, "false")).booleanValue();
		}
		catch (Exception ignore)
		{
			ignore.printStackTrace();
			bIgnoreCase = false;
		}

		for (int i = 0; i < lRootChildren.size(); i++)
		{
			org.jdom.Element el = (org.jdom.Element)lRootChildren.get(i);
			org.jdom.Element elChallenge = el.getChild(CHALLENGE_TEXT_TAG);
			String sDefine = elChallenge.getAttribute(DEFINE_TAG).getValue();
			sChallenge = elChallenge.getText();
			// The test is a case-insensitive substring match, using the request locale for both
			// strings.
			if (sDefine.equals(USER_TAG))
			{
				// User defined challenges must not contain the password.
				if (sChallenge.toLowerCase(getLocale()).indexOf(getPassword().toLowerCase(getLocale())) != -1)
					throw new PasswordInChallengeException();
			}
			
			// Put the challenge in the hashtable so that we discard the old questions
			// that are no longer necessary.
			if (hOriginalTable != null && hOriginalTable.containsKey(sChallenge))
				hKeepTable.put(sChallenge, "LiveYourTruth");
			org.jdom.Element elResponse = el.getChild(RESPONSE_TEXT_TAG);
			vChallenges.addElement(sChallenge);
			// Responses are lowercased only when ChallengeIgnoreCase is on.
			if (bIgnoreCase)
				vResponses.addElement(elResponse.getText().toLowerCase(getLocale())); //Add text to lowercase
			else
				vResponses.addElement(elResponse.getText());
		}
		// Originals not posted again are collected for deletion. A failed delete is ignored and
		// does not stop the save.
		if (hOriginalTable != null)
		{
			Enumeration enumeration = hOriginalTable.keys();
			while (enumeration.hasMoreElements())
			{
				sChallenge = (String)enumeration.nextElement();
				if (!hKeepTable.containsKey(sChallenge)) vDeleteChallenges.addElement(sChallenge);
			}
	
			// The session table is removed only when something was deleted; otherwise it stays for
			// later saves.
			if (vDeleteChallenges.size() > 0)
			{
				String[] arDeleteChallenges = new String[vDeleteChallenges.size()];
				vDeleteChallenges.copyInto(arDeleteChallenges);
				try
				{
					m_CRManager.deleteChallengeResponses("", m_sUserDN, arDeleteChallenges);
				}
				catch (Exception ex) {} // Errors while deleting the old responses are ignored.
				// The original challenges are no longer needed in the session.
				getSession().removeAttribute(ORIGINAL_CHALLENGES_TABLE);
			}
		}
		
		String[] arChallenges = new String[vChallenges.size()];
		String[] arResponses = new String[vResponses.size()];
		
		vChallenges.copyInto(arChallenges);
		vResponses.copyInto(arResponses);
		
		try
		{
			// The challenges and responses arrays are parallel: index i of one pairs with index i
			// of the other.
			m_CRManager.setChallengeResponses("", m_sUserDN, arChallenges, arResponses);
		}
		catch (Exception ex)
		{
			throw new Exception(m_res.getString(NMAS_NOT_REACHABLE));
		}
	}
	
	private void setCRChallenges(String sChallenges) throws Exception
	{
		m_CRManager.setChallengeQuestions("", m_sUserDN, sChallenges);		
	}
	
	private List getRootChildren(String sDocumentXML) throws Exception
	{
		return getDocumentRoot(sDocumentXML).getChildren();
	}
	
	private org.jdom.Element getDocumentRoot(String sDocumentXML) throws Exception
	{
		// A non-validating builder is used, with external entity resolution switched off below.
		SAXBuilder sax = new SAXBuilder(false);
		// Do not resolve external entities in request supplied XML.
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		org.jdom.Document workingDoc = sax.build(new StringReader(sDocumentXML)); 
		return workingDoc.getRootElement();
	}
	
	/**
	 * Returns null when the bind fails; the error is printed rather than thrown.
	 */
	private LdapContext getLdapContext(String ldapHost, String loginDN, String pwd, boolean ssl)
	{
		LdapContext ldapCtx = null;
		try
		{
			Hashtable env = new Hashtable(5, 0.75f);
			int ldapPort;
			
			if (ssl)
			{
				// 636 is the standard LDAPS port and 389 the standard plain LDAP port.
				ldapPort = 636;
				env.put(Context.SECURITY_PROTOCOL,"ssl");
			}
			else
			{
				ldapPort = 389;
			}

			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL,"ldap://" + ldapHost + ":" + ldapPort);
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, loginDN);
			env.put(Context.SECURITY_CREDENTIALS, pwd);
			ldapCtx = new InitialLdapContext(env,null);
		}
		catch (NamingException e)
		{
			System.err.println("Error getting LdapCtx:  ");
			e.printStackTrace();
		}
		return ldapCtx;
	}

	/**
	 * Registers CRSetup once at portal start as a frameless public service in the Body location.
	 */
	public void onPortalInit(GadgetConfig cd)
	{
		// Init this service as a public service.
		GadgetAssignment ga = new GadgetAssignment();
		ga.setGadgetDN("");
		ga.setAssignmentName(CHALLENGE_RESPONSE_SETUP);
		ga.setServiceName(CHALLENGE_RESPONSE_SETUP);
		ga.setColumn("Column 1");
		ga.setGadgetAssignmentID(ConfigManager.getGUIDAsInt());
		ga.setGadgetInstanceClass("com.novell.crsetup.CRSetup");
		ga.setHasFrame(false);						// By default these service should have no "frame"
		ga.setLocation("Body");
		ga.setColumn("Column 1");
		ga.setPriority("1");
		ga.setIsServiceAssignment(true);		// This "object" implements a Public Service - not a "GUI" display
		ga.setSupportsFullFrame(false);
		ga.setSupportsTableData(true);
		ConfigManager.registerPublicService(ga);
	}

	public void getStylesheetAndResourceSets(HttpServletRequest req, StylesheetSetMap ssMap, ResourceSetMap rsMap)
	{
		StylesheetSet gadgetSet = new StylesheetSet("ForgottenPassword");
		gadgetSet.add("CRSetup.xsl");
		gadgetSet.add("CRMain_lang.xsl");
		ssMap.put(gadgetSet);
	}
	private void writeData()
	{
		try
		{
            // This writes the serialized root element of whatever document is current.
            m_out.write(getDocument().getDocumentElement().toString());
        }
        catch (Exception ex)
        {
        }
	}
    
    private Properties getAuthenticatingProperties()
    {
    	// Delegation credentials are read from this session attribute; in delegation mode the code
    	// expects it to hold Username, Password and Directory.
    	return (Properties)session.getAttribute("AuthenticationManager.AuthenticatingProperties");
    }
    
    /**
     * Returns the password of the same user whose credentials initNMAS bound with.
     */
    private String getPassword()
    {
        if (m_bDelegationMode)
        {
    		Properties p = getAuthenticatingProperties();
    		return p.getProperty("Password");
        }
        
        LDAPCredentials user = AuthenticationManager.getCurrentCredentials(getSession());
    	return user.getPassword();
    }
    
    /**
     * Thrown when a user-defined question contains the password; processRequest maps it to its own
     * message.
     */
    private static class PasswordInChallengeException extends Exception
    {
    }
}
