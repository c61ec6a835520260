package com.novell.forgotpassword;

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
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.jdom.input.SAXBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/********************************************************************************
 * This class deals with the NMAS related process for the ChangePassword Gadget
 ********************************************************************************/

public class AdvancedChangePassword extends BaseGadgetInstance implements ForgotConstants
{
	/**
	 * Stays null until initNMAS runs. Its non-null value is the "already ran" marker, so setup
	 * runs once per instance even when it fails; m_bInitialized records the outcome.
	 */
	ResourceBundle			m_res							=	null;
	private String			m_sStatusMessage				=	null;

	private PortalConnection m_pc							=	null;
	private String			m_sUserDN						=	null;
	private String			m_sPolicyDN						=	null;
	private NMASPwdMgr		m_NMASPwdMgr					=	null;
	private boolean			m_bInitialized					=	false;
	private String			m_sRulesXML						=	null;
	private boolean			m_bDelegationMode				=	false;
	private HttpServletRequest m_req						=	null;
	/**
	 * Values kept in m_iErrorCode. openChangePasswordDocument maps them to the StatusCode
	 * attribute values Success, Error, Delegation and NoRules.
	 */
	private final int SUCCESS			=	0;
	private final int ERROR				=	-1;	
	private final int DELEGATION		=	1;	
	private final int NO_RULES			=	2;
	
	/**
	 * Starts as SUCCESS (0).
	 */
	private int m_iErrorCode				=	SUCCESS;
	private String m_sInitError				=	null;
	
	public AdvancedChangePassword() 
	{
		super();
	}
	
	public void init(String[] initArgs) 
	{
	}
	
	/********************************************************************************
	 * Writes out the XML information for the ChangePassword.  This information is consumed
	 * by a stylesheet to produce customized HTML for the end-user
	 * 
     * @param   req HttpServletRequest			HTTP request
     * @param   out BufferedWriter				response output stream
     * @param   domDocument						DOM Document
     * @return  -
	 *******************************************************************************/

	public void getData(HttpServletRequest req, BufferedWriter out, 
			Document domDocument) throws GadgetInstanceException
	{
		// Kept so that changePassword can later pass the request to returnToPrimary.
		m_req = req;		

		initNMAS();
		
		// initiate the building of the Change Password doc if:
		// 1) called initially (not coming from a request state)
		if ((req.getParameter("nextState") == null) && (m_doc == null))
		{
			buildChangePasswordXML();
		}
		
		try
		{
			// The document is written first and its StatusMessage removed afterwards, so a status
			// appears in one render only. The removal happens only when exactly one such element
			// exists.
			out.write(m_doc.getDocumentElement().toString());
			NodeList nl = m_doc.getDocumentElement().getElementsByTagName("StatusMessage");
			if ((nl != null) && (nl.getLength() == 1))
				m_doc.getDocumentElement().removeChild(nl.item(0));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new GadgetInstanceException(e.getMessage());
		}
	}
	
	public void processRequest(HttpServletRequest req) throws GadgetInstanceException
	{		
		m_req = req;
		// requested next state
		String sState = null;
		
		// Must be set before initNMAS, which reads credentials from the authenticating properties
		// instead of the current user when in delegation mode.
		if (getPrimary() != null)
			m_bDelegationMode = true;

		// one-time setup; does nothing if already initialized
		initNMAS();
		
		// ignores changepassword action, when it comes back from delegating
		boolean bIgnoreAction = false;
		if (req.getAttribute("System.Delegating") != null)
			bIgnoreAction = true;
		
		// Uninitialised instances go to the else branch, whose rebuild shows the init error
		// instead of attempting a change.
		if (((sState = req.getParameter("nextState")) != null) && (m_bInitialized) && (!bIgnoreAction))
		{
			// Any other nextState value leaves the current document unchanged.
			if (sState.equalsIgnoreCase("changePassword"))
			{
				String sPassword = req.getParameter("oldpassword");
				String sNewPassword = req.getParameter("password1");
				try
				{
					changePassword(sPassword, sNewPassword);
				}
				catch (Exception ex)
				{
					// Reached only by exceptions that changePassword does not handle itself, such
					// as a GadgetInstanceException from its rebuild.
					setStatusMessage(ERROR, m_res.getString(PASSWORD_TRY_AGAIN));
					buildChangePasswordXML();
				}
				
			}
		}
		else
		{
			// if no next states or requests, initiate the building of the Change Password doc 
			buildChangePasswordXML();
		}						
	
	}
 
	/********************************************************************************
	 * prior initialiation to doing anything
	 * 
     * @param   -		 -
     * @return  -
	 *******************************************************************************/
	
	private void initNMAS()
	{
		// m_res is assigned before anything that can fail, so a failed setup is not retried on
		// later requests.
		if (m_res != null)
			return;
		
		// initializing session based variables, when request is ready
		
		m_res = ResourceBundle.getBundle("com.novell.forgotpassword.forgottenresources", getLocale());
		m_pc = AuthenticationManager.getConnection(getSession());
		String sPassword 	=	null;
		String sFullIP 		=	null;
		
		if (m_bDelegationMode)
		{
			// In delegation mode the DN, password and directory come from the session's
			// authenticating properties, not from the logged-in portal user.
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
				
		try
		{
			// If the secure context cannot be opened, m_bInitialized stays false and the UI later
			// shows the NmasNotAvailable message.
			m_NMASPwdMgr = new NMASPwdMgr(XMLRulesUtil.getSecureLdapContext(sFullIP, m_sUserDN, sPassword));
		}
		catch (Exception e)
		{
			e.printStackTrace();				
			m_bInitialized = false;
			// by default, no status messages
			return;				
		}
		
		try
		{
			// need to retrieve the pwd policy DN
			m_sPolicyDN = m_NMASPwdMgr.getPwdPolicyDN("", m_sUserDN);
			// check to see if the policy supports UP rules
			String sConfigOptions = m_pc.readStringAttribute(m_sPolicyDN, "nspmConfigurationOptions");
			// Both bits must be set. 0x300 (768) passes, while 0x100 (256) alone throws. A failed
			// policy lookup, a failed read or a non-numeric value lands in the same catch and
			// selects no-rules mode rather than an init failure.
			int iConfigOptions = Integer.parseInt(sConfigOptions);
			if (((iConfigOptions & 0x100) != 256) || ((iConfigOptions & 0x200) != 512))
				throw new Exception("UNIVERSALPASSWORD_UNAVAILABLE");
		}
		catch (Exception e)
		{
			// No-rules mode leaves m_sRulesXML null, and changePassword then uses the portal
			// connection instead of NMAS.
			m_sStatusMessage = "NORULESMODE";
			m_iErrorCode = NO_RULES;
			m_bInitialized = true;
			// no rules are set, so save it and continue on
			return;
		}
		
		try
		{
			m_sRulesXML = XMLRulesUtil.getUserRulesXMLFromPolicyDN(m_sPolicyDN, m_pc, m_res);
		}
		catch (Exception e)
		{
			e.printStackTrace();				
			// Unlike a policy problem, a failure to read the rules marks the instance as not
			// initialised.
			m_bInitialized = false;
			// by default, no status messages
			return;				
		}
		m_bInitialized = true;
		
	
	}	

	
	/********************************************************************************
	 * builds XML for the UI for the ChangePassword
	 * 
     * @param   -		 -
     * @return  -
	 *******************************************************************************/
	
	private void buildChangePasswordXML() throws GadgetInstanceException
	{
		try
		{
			// add the instructions to the document
			
			if (!m_bInitialized)
			{
				// The status must be set before openChangePasswordDocument, which reads
				// m_sStatusMessage, writes it and then clears it.
				if (m_sInitError == null)
					setStatusMessage(ERROR, m_res.getString(NMAS_NOT_REACHABLE));					
				else
					setStatusMessage(ERROR, m_sInitError);					
			}
			
			openChangePasswordDocument();

			// not initialized is where base NMAS is not available
			if (!m_bInitialized)
			{
				// Only the status and an empty InitError element are emitted; the return skips the
				// instructions and rules.
				Element elInit = m_doc.createElement("InitError");
				m_doc.getDocumentElement().appendChild(elInit);
				return;
			}
			
			Element elInstructions = m_doc.createElement(INSTRUCTIONS_TAG);
			if (m_sRulesXML == null)
				elInstructions.appendChild(m_doc.createTextNode(m_res.getString(NO_RULES_CHANGE_PASSWORD_INSTRUCTIONS)));
			else				
				elInstructions.appendChild(m_doc.createTextNode(m_res.getString(CHANGE_PASSWORD_INSTRUCTIONS)));
			m_doc.getDocumentElement().appendChild(elInstructions);

			// if no rules, just write password box to the screen
			if (m_sRulesXML == null)
				return;

			// false gives a non-validating JDOM parser.
			SAXBuilder sax = new SAXBuilder(false);
			org.jdom.Document workingDoc = sax.build(new StringReader(m_sRulesXML));
			org.jdom.Element eRoot = workingDoc.getRootElement();
			// get a list of the rule sections
			List lSections = eRoot.getChildren("Section");
			for (int i = 0; i < lSections.size(); i++)
			{
				org.jdom.Element el = (org.jdom.Element)lSections.get(i);

				// write out the section heading from the <Heading> element
				Element eSection = m_doc.createElement("Section");
				Element eHeading = m_doc.createElement("Heading");				
				eHeading.appendChild(m_doc.createTextNode(el.getChildTextTrim("Heading")));
				eSection.appendChild(eHeading);

				List lRules = el.getChildren("Rule");
				for (int j=0; j < lRules.size(); j++)
				{
					org.jdom.Element eRule = (org.jdom.Element)lRules.get(j);
					
					// retrive the actual translated text for label and text
					String sRuleLabel = eRule.getChildTextTrim("RuleLabel");
					String sRuleValue = eRule.getChildTextTrim("RuleValue");
					
					Element eDocRule = m_doc.createElement("Rule");
					
					Element eRuleLabel = m_doc.createElement("RuleLabel");				
					eRuleLabel.appendChild(m_doc.createTextNode(sRuleLabel));
					eDocRule.appendChild(eRuleLabel);

					Element eRuleValue = m_doc.createElement("RuleValue");				
					eRuleValue.appendChild(m_doc.createTextNode(sRuleValue));
					eDocRule.appendChild(eRuleValue);
					
					eSection.appendChild(eDocRule);
				}
				m_doc.getDocumentElement().appendChild(eSection);
			}
		}
		catch (Exception ex)
		{
			throw new GadgetInstanceException(ex.getMessage());
		}
	}
	
	/********************************************************************************
	 * Changes the user's password and rebuilds the UI, or returns to the
	 * primary gadget in delegation mode
	 * 
	 * @param sPassword 	String		current password
	 * @param sNewPassword 	String		new password
     * @return  -
	 *******************************************************************************/
	
	private void changePassword(String sPassword, String sNewPassword) throws GadgetInstanceException, Exception
	{
		try
		{	
			
			// In no-rules mode (no rules XML) the password is set through the portal connection;
			// otherwise NMAS changes it, using the empty default tree name.
			if (m_sRulesXML == null)
			{
				m_pc.setPassword(m_sUserDN, sPassword, sNewPassword);
			}
			else
			{
				m_NMASPwdMgr.changePwd("", m_sUserDN, sPassword, sNewPassword);
			}

			// if in delegation mode
			if (m_bDelegationMode)
			{
				// update the properties
				Properties p = getAuthenticatingProperties();
				p.setProperty("Password", sNewPassword);
				// update the sofware socket password
				AuthenticationManager.unlockSS(sPassword, sNewPassword, getSession());
				// the above unlocking of the software socket resets the portal connection
				m_pc = (PortalConnection)getSession().getAttribute("AuthenticationManager.AuthenticatingPortalConnection");
				// update the socket connection in case session or properties are destroyed
				m_pc.setConnectionPassword(sNewPassword);
			}
			else
			{
				// update the password of the portal session
				AuthenticationManager.portalChangePassword(getSession(), sPassword, sNewPassword, false);
			}
			
		}
		catch (NMASPwdException nex)
		{
			// NMAS errors get a localised rule message and all other exceptions get the generic
			// retry text. Both branches rebuild the document and return, skipping the success
			// handling below.
			nex.printStackTrace();
			setStatusMessage(ERROR, new NMASErrorCodeLocalizer(nex, m_res).getLocalizedNMASRuleMessage());
			buildChangePasswordXML();
			return;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			setStatusMessage(ERROR, m_res.getString(PASSWORD_TRY_AGAIN));
			buildChangePasswordXML();
			return;
		}
		
		// A success message appears only outside delegation. In delegation mode control returns to
		// the primary gadget with Status=true, and no document is rebuilt here.
		if (!m_bDelegationMode)
		{
			setStatusMessage(SUCCESS, m_res.getString(PASSWORD_CHANGE_SUCCEEDED));

			// rebuild the xml to display
			buildChangePasswordXML();
			
		}
		else
		{
			// report success back to the primary gadget
			Properties p = new Properties();
			p.setProperty("Status", "true");
			returnToPrimary(m_req, p);
		}
	}
	
	
	private void openChangePasswordDocument() throws GadgetInstanceException
	{
		try
		{
			// Create the document and insert the root element
			m_doc = null;
			createDocument("ChangePassword");

			// in delegation mode and without a pending error, display the delegation message
			if (m_bDelegationMode && (m_iErrorCode != ERROR))
			{
				m_doc.getDocumentElement().setAttribute("DelegationMode", "true");
				m_sStatusMessage = "DELEGATIONMODE";
				m_iErrorCode = DELEGATION;
			}
			
			if (m_sStatusMessage != null)
			{
				Element el = m_doc.createElement("StatusMessage");
				if (m_iErrorCode == SUCCESS)
				{
					el.setAttribute("StatusCode", "Success");
				}
				else if (m_iErrorCode == DELEGATION)
				{
					el.setAttribute("StatusCode", "Delegation");					
					// tests to see if nothing is initialized on the pwd store
					try
					{
						// Checked with a null password. An NMASPwdException that yields a
						// localised message flags the store as uninitialised and replaces the
						// status text.
						m_NMASPwdMgr.pwdPolicyCheck("", m_sUserDN, null);
					}
					catch (NMASPwdException nex)
					{
						// has error					
						String sErrorCode = new NMASErrorCodeLocalizer(nex, m_res).getLocalizedNMASRuleMessage();
						if (sErrorCode != null)
						{
							el.setAttribute("UPNotInitialized", "true");												
							m_sStatusMessage = sErrorCode;
						}
					}					
				}
				else if (m_iErrorCode == NO_RULES)
					el.setAttribute("StatusCode", "NoRules");					
				else
					el.setAttribute("StatusCode", "Error");
				el.appendChild(m_doc.createTextNode(m_sStatusMessage));
				m_doc.getDocumentElement().appendChild(el);
				// Cleared so that each status is emitted into one document build only.
				m_sStatusMessage = null;
			}
		}
		catch (Exception e)
		{
			throw new GadgetInstanceException(e.getMessage());
		}
	}
	
	/********************************************************************************
	 * Registers the public service
	 * 
	 * @param   cd - 	 GadgetConfig
     * @return  -
	 *******************************************************************************/
	
	public void onPortalInit(GadgetConfig cd) 
	{
		GadgetAssignment ga = new GadgetAssignment();
		// Registered with an empty gadget DN.
		ga.setGadgetDN("");
		ga.setAssignmentName(ADVANCED_CHANGE_PASSWORD);
		ga.setServiceName(ADVANCED_CHANGE_PASSWORD);
		ga.setColumn("Column 1");
		ga.setGadgetAssignmentID(ConfigManager.getGUIDAsInt());        
		ga.setGadgetInstanceClass("com.novell.forgotpassword.AdvancedChangePassword");
		ga.setHasFrame(false);
		ga.setLocation("Body");
		ga.setColumn("Column 1");
		ga.setPriority("1");
		ga.setIsServiceAssignment(true);
		ga.setSupportsFullFrame(false);
		ga.setSupportsTableData(true);

		// Register the public service
		ConfigManager.registerPublicService(ga);
	}

	public void getStylesheetAndResourceSets(HttpServletRequest req, StylesheetSetMap ssMap, ResourceSetMap rsMap)
	{
		// Register stylesheets
		StylesheetSet gadgetSet = new StylesheetSet("ForgottenPassword");
		gadgetSet.add("changepassword.xsl");
		gadgetSet.add("ForgottenMain_lang.xsl");
		ssMap.put(gadgetSet);		
	}
	
	/********************************************************************************
	 * Sets the status/error to be passed to the UI layer
	 * 
	 * @param iStatus 	int			status and status code
	 * @param sStatus 	String		status NLS message
     * @return  -
	 *******************************************************************************/

	private void setStatusMessage(int iStatus, String sStatus)
	{
		m_iErrorCode = iStatus;
		m_sStatusMessage = sStatus;
	}
	
	private Properties getAuthenticatingProperties()
	{
		// Returns null if the session has no such attribute; callers use the result only in
		// delegation mode and dereference it without a null check.
		return (Properties)session.getAttribute("AuthenticationManager.AuthenticatingProperties");
	}

}
