package com.novell.forgotpassword;

import com.novell.emframe.dev.TaskContext;
import com.novell.forgotpassword.mail.MailHandler;
import com.novell.ldap.LDAPConnection;
import com.novell.nps.WebappUtil;
import com.novell.nps.authentication.AuthenticationManager;
import com.novell.nps.authentication.MultipleLdapObjectsException;
import com.novell.nps.authentication.PortalConnection;
import com.novell.nps.authentication.PortalDirectoryException;
import com.novell.nps.configManager.ConfigManager;
import com.novell.nps.gadgetManager.BaseGadgetInstance;
import com.novell.nps.gadgetManager.GadgetInstance;
import com.novell.nps.gadgetManager.GadgetInstanceException;
import com.novell.nps.gadgetManager.GadgetManager;
import com.novell.nps.gadgetManager.ResourceSetMap;
import com.novell.nps.gadgetManager.StylesheetSet;
import com.novell.nps.gadgetManager.StylesheetSetMap;
import com.novell.security.nmas.client.NMASLoginResult;
import com.novell.security.nmas.mgmt.NMASPwdException;
import com.novell.security.nmas.mgmt.NMASPwdMgr;
import com.novell.security.nmas.mgmt.PwdJLdapTransport;
import com.novell.security.sso.SecretStore;
import com.novell.security.sso.SharedEntry;
import com.novell.security.sso.SharedSecret;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Gadget that guides a user through the forgotten password process.
 */
public class ForgotPassword extends BaseGadgetInstance implements ForgotConstants
{
	StylesheetSet m_gadgetSet = null;
	//Resource bundle used for this module
	ResourceBundle m_res = null;
	TaskContext m_taskContext = null;
	//General status message, and it's accompanying error code
	private String m_sStatusMessage = null;
	private int m_iErrorCode = 0;
	//User policy DN
	private String m_sPolicyDN = null;
	//Created when the user is verified, which always happens before authentication
	private NMASPwdMgr m_NMASPwdMgr = null;
	//Authenticated status defaults to false
	private boolean m_bAuthenticated = false;
	//Permanent reference to PortalConnection object
	private PortalConnection m_pc = null;
	//User ID that was provided by the user - is only reset in cleanup()
	//or if we have to reposition back to the first step in this process
	//where the user types in his/her ID
	private String m_sUserName = null;
	//Permanent reference to LdapContext obtained from Portal Connection Properties
	private LdapContext m_ldContext = null;
	//User DN is gleaned either through CN searches, or through Multiple DN selection page
	private String m_sUserDN = null;

	//Permanent reference to the request object if passed via processRequest()   
	private HttpServletRequest m_req = null;

	//Indicates whether this feature has been enabled at the portal
	//Defaults to true if no setting is found
	private boolean m_bShowForgotLink = true;
	
	//Holds the action the admin has selected after user 
	//has authenticated with Challenge Response
	private String m_sPostDelegationAction = null;
	
	// Status message
	// Successful operation 
    private final int FORGOTTEN_SUCCESS = 0;
    // Unable to process request
    private final int FORGOTTEN_ERROR = 1;
    // Prevent the process from continuing
    private final int FORGOTTEN_WARNING = 2;
    /**
     * Challenge response key name
     */
    private String CHALLENGE_RESPONSE_KEY = "chalresplsm";

    // Name of the mail resources style sheet
    private String CSS_NAME   = "MailTemplate.css"; 

    //Server name and port separated by colon.  Used for CR delegation
    private String m_sFullIP;

	
	/**
	 * This module delegates to other gadgets that will handle 
	 * the challenge response portion
	 */
	
	//This is the login sequence value saved in the NMAS CR gadget.
	//this same value needs to be returned to the CR gadget
	private String m_sLoginSequence = "Challenge Response";
	
	//This is the secure port value retrieved from the portal settings.
	//It is needed in order to match the port listed in the CR gadget
	private String m_sSecurePort = "636";
	
	/**
	 * Turns state changes and action selections into interaction with Novell Portal Toolkit calls  
	 */
	public void processRequest(HttpServletRequest req) throws GadgetInstanceException
	{
		String sState = null;
		m_req = req;
		//Always get the UserID
		String sUserName = req.getParameter("userid");
		if(m_sUserName == null)
		{
			m_sUserName = sUserName;
		}

		// Check the  AllowWildcard VALUE
		String sAllowWildcard  = ConfigManager.getSingleSetting("Authentication.AllowWildcard", "false");
		if(sAllowWildcard == null)
		{
			sAllowWildcard = "false";
		}
		// at this point check if sUserName is not null and AllowWildCard is not true
		if (( sUserName != null) && (sAllowWildcard.equalsIgnoreCase("false")) && (sUserName.indexOf('*') != -1))
		{
			try 
			{
				setStatusMessage(FORGOTTEN_ERROR,  m_res.getString(FORGOTTEN_INVALID_USERNAME)); 
				buildWhoAreYouXML();
			}
			catch (GadgetInstanceException ex) 
			{
				throw new GadgetInstanceException(ex.getMessage());
			}
			return; // do not continue
		}		
		//Get the state (if any)
		if((sState = req.getParameter("nextState")) == null)
		{
			//If state is absent, and no username is passed - 
			//this is initial processing
			if(sUserName == null)
			{
				try 
				{
					buildWhoAreYouXML();
				}
				catch (GadgetInstanceException ex) 
				{
					throw new GadgetInstanceException(ex.getMessage());
				}
				return;
			}
			else
			{
				//treat it as if we know nothing about the user, go through
				//CN verification
				verifyCN(sUserName);
				return;
			}

		}
		else if(sState.equalsIgnoreCase("verifyCN"))
		{
			//User typed in uid, and clicked on continue button
			verifyCN(sUserName);
			return;
		}
		else if(sState.equalsIgnoreCase("verifyDN"))
		{
			//User selected a DN from a list available to him
			String sUserDN = req.getParameter("SelectedDN");
			doDiscoverPolicy(sUserDN);
			return;
		}
		else if(sState.equalsIgnoreCase("setPassword"))
		{
			//User entered either new password, or new password and confirm and clicked
			//the continue button
			String sPassword = req.getParameter("password1");
			try 
			{
				changePassword(sPassword);
			}
			catch (NMASPwdException nex) 
			{
				//These rules are not base language specific the
				//the NMASPwdException has a code that can be localized
				setStatusMessage(FORGOTTEN_ERROR, nex.getMessage());
				buildChangePasswordXML();
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
				setStatusMessage(FORGOTTEN_ERROR, 
						m_res.getString(COULD_NOT_CHANGE_PASSWORD));
				buildChangePasswordXML();
			}
			return;
		}
		else if(sState.equalsIgnoreCase("getUserID"))
		{
			//back to beginning
			buildWhoAreYouXML();
			return;
		}
		else
		{
			//invalid state entry
			setStatusMessage(FORGOTTEN_ERROR, 
					m_res.getString(UNSUPPORTED_ACTION));
			buildStatusNoActionXML();
			
		}
	}

	public void init(String[] initArgs) 
	{
		//Get locale
		Locale loc = getLocale(); 
		//Load resource bundle
		m_res = ResourceBundle.getBundle("com.novell.forgotpassword.forgottenresources", loc); 
		//Check to see if the "Forgot Password" link needs to be shown
		String sIsEnabled = getConfigSetting("ShowForgotLink", "true");
		if (sIsEnabled.equalsIgnoreCase("false")) {
			m_bShowForgotLink = false;
		}
		//Grab login sequence text used by CR, don't  change it, or 
		//it won't match what is present in CR
		m_sLoginSequence = getConfigSetting("NMAS.LoginSequence", "Challenge Response");
		m_sSecurePort = ConfigManager.getPortalSetting("LDAPSSLPort");
		if (m_sSecurePort == null)
		{
			m_sSecurePort = ConfigManager.getPortalSetting("System.DirectoryAddress");
			m_sSecurePort = 
			m_sSecurePort.substring(m_sSecurePort.indexOf(':') + 1, m_sSecurePort.length());
		}
		
	}

	/**
	 * When the "Forgot Password" link is clicked, it launches this gadget in full screen mode - so no
	 * regular jsp pages are ever used.  It always builds an xml document in the data file, which 
	 * is then rendered by the server.  The server uses the same xsl/css file that it uses when
	 * it renders this module on the screen. 
	 */
	public void getData(HttpServletRequest req, BufferedWriter out, Document domDocument)
			throws GadgetInstanceException 
	{
		if((req.getParameter("nextState") == null) && 
			(req.getAttribute("DelegationHandled") == null))
		{
			buildForgotLinkXML();
		}
		try 
		{
			out.write(m_doc.getDocumentElement().toString());
		}
		catch (IOException ex) 
		{
			throw new GadgetInstanceException(ex.getMessage());
		}
	}

	/**
	 * Sets a general status code, and the message itself.  This is used as a global
	 * storage tool.  The status is retrieved before building the xml
	 * document - you don't want any status set, and then somehow have it
	 * appear on the next screen to which you go.
	 * @param iErrorCode
	 * @param sStatus
	 */
	private void setStatusMessage(int iErrorCode, String sStatus)
	{
		m_iErrorCode = iErrorCode;
		m_sStatusMessage = sStatus;
	}
	
	/**
	 * Calls the NMASPwdMgr.setPwd() to do the change password.  If the user is not
	 * authenticated, it is an error
	 * @param sPassword
	 * @throws GadgetInstanceException
	 */
	private void changePassword(String sPassword) throws GadgetInstanceException, NMASPwdException,Exception
	{
		if(m_ldContext == null)
		{
			throw new Exception(m_res.getString(NMAS_NOT_REACHABLE));
		}
		
		if(!m_bAuthenticated)
		{
			setStatusMessage(FORGOTTEN_ERROR,
					m_res.getString(AUTH_REQUIRED_FOR_CHANGE_PASSWORD));
			buildStatusNoActionXML();
			return;
		}
		try
		{
			//The password manager is created during policy discovery
			if(m_NMASPwdMgr == null)
			{
				throw new Exception("Policy discovery has not yet taken place");
			}
			m_NMASPwdMgr.setPwd("", m_sUserDN, sPassword);			
		}
		catch (NMASPwdException ex)
		{
			//These rules are not base language specific
			//This is why we create a NMASPwdException with new error text
			throw
			new NMASPwdException(new NMASErrorCodeLocalizer(ex,m_res).getLocalizedNMASRuleMessage(),-1);
		}
		//if no error occured, then reflect that in the status
		setStatusMessage(FORGOTTEN_SUCCESS,
				m_res.getString(PASSWORD_CHANGE_SUCCEEDED));
		//This cleans out the userid, UserDN - everything
		buildStatusNoActionXML();
	}
	
	/**
	 * If the name contains "cn=", it is treated as a full DN and verified by reading it.
	 * Otherwise the full DN is looked up.  If more than one LDAP Object matches, show a 
	 * list to pick the correct UserDN.
	 * If no user can be found, this is an error
	 * @param sUserName
	 * @throws GadgetInstanceException
	 */
	private void verifyCN(String sUserName) throws GadgetInstanceException
	{
		m_sUserDN = null;

		if(sUserName.toLowerCase().indexOf("cn=") != -1)
		{
			//It contains CN=, so we assume it's a full DN
			//Get a Portal Connection so we can perform a read on it
            PortalConnection pc = AuthenticationManager.getConnection(getSession());
            try 
            {
            	//Try to read from this object
            	pc.readAttributes(sUserName);
            	//no error, so the attributes were read
			}
            catch (PortalDirectoryException ex) 
            {
            	//there were no attributes, so just reshow the WhoAreYou screen
				setStatusMessage(FORGOTTEN_ERROR, 
						m_res.getString(FORGOTTEN_USER_NOT_FOUND));							
				buildWhoAreYouXML();
				return;
			}
			//else there was no error, so now we know it is a valid user
            doDiscoverPolicy(sUserName);
		}
		else
		{
			try
			{
				//This will throw an exception if there are multiple LDAP Objects of this name 
				m_sUserDN = AuthenticationManager.getFullLdapDN(sUserName, session);
			}
			catch (MultipleLdapObjectsException e)
			{
				//There are more than one objects in the directory with this
				//value in the attribute that we search for - so this is really just a multiple
				//choice page, and the return value we desire will be on the next page
    			Collection cUserDN = 
    				(Collection)session.getAttribute("CTX_LOGIN_USER_DNS");
    			buildMultipleDNXML(cUserDN);
    			//It's been used, so remove it
    			session.removeAttribute("CTX_LOGIN_USER_DNS");
    			return;			
			}
			//If there was no exception, it was either a match or not
			if(m_sUserDN.equalsIgnoreCase(sUserName))
			{
				//not found
				try 
				{
					setStatusMessage(FORGOTTEN_ERROR, 
							m_res.getString(FORGOTTEN_USER_NOT_FOUND));							
					buildWhoAreYouXML();
				}
				catch (GadgetInstanceException ex) 
				{
					throw new GadgetInstanceException(ex.getMessage());
				}
				return;
			}
            doDiscoverPolicy(m_sUserDN);
		}
	}
	/**
	 * This is the callback method for gadget delegation.  Note that the assumption is that this is only
	 * used for Challenge Response delegation, but this could be reworked for other types of
	 * delegation
	 */
    public void processSecondaryGadgetResults(HttpServletRequest req,
			GadgetInstance secondaryGadgetInstance, String status, Object results)
    {
    	NMASLoginResult result = (NMASLoginResult)results;
        int iRet = result.getNmasRetCode();
        LDAPConnection ld = result.getLdapConnection();
        m_NMASPwdMgr = new NMASPwdMgr((new PwdJLdapTransport(ld)));
        try
        {
	        // success 
	        if (iRet == FORGOTTEN_SUCCESS)   
	        {
	            m_bAuthenticated = true;
				//Based upon this action, call the appropriate method to prepare for
	            //the next screen
	            evaluateForgottenAction(getPostDelegationAction(), m_sUserDN);
				//when we get the results, tell getData() that we already 
				//built the xml document
				req.setAttribute("DelegationHandled", "true");
	        }
	        else if (iRet == -1645) 
	        {
	        	//challenge timed out
	        	setStatusMessage(	FORGOTTEN_ERROR, 
	        						m_res.getString(FORGOTTEN_NMAS_TIMED_OUT));							        
	    		buildStatusNoActionXML();
	        }
	        else if (iRet == -1642) 
	        {
	        	//challenge did not match
				setStatusMessage(	FORGOTTEN_ERROR, 
									m_res.getString(FORGOTTEN_CHALLENGE_FAILED));							        
				buildStatusNoActionXML();
	        }
	        else
	        //this error can be shown to give user an idea of what is wrong
	        {
				setStatusMessage(	FORGOTTEN_ERROR, 
									m_res.getString(FORGOTTEN_CHALLENGE_FAILED) + " (" + iRet + ")");	
				buildStatusNoActionXML();
	        }
 	    }
        catch(GadgetInstanceException e)
        {
        	e.printStackTrace();
        }
    } // end processSecondaryGadgetResults()
	
	/**
	 * This is really the local caller of evaluateForgottenAction().  This looks up the 
	 * DN of the password policy of the user.  Once it gets the policy
	 * it reads the attribute that holds the action definitions.  The first 
	 * value to consider is "Enabled" - if it is false, change the page
	 * to show that it is not enabled.  If it is true, get the Action step
	 * to do, and either delegate to Challenge Response or call evaluateForgottenAction()
	 * @param sUserDN
	 * @throws GadgetInstanceException 
	 */
	private void doDiscoverPolicy(String sUserDN) throws GadgetInstanceException 
	{
		boolean bAuthRequired = false;
		
		//The policy, the authentication and every later action apply to this user only
		m_sUserDN = sUserDN;
		m_bAuthenticated = false;
		//Check to see if this feature has been enabled at the portal
		//Should never get to this method if not enabled
		try
		{
			if(! m_bShowForgotLink)
			{
				//as if no actions were defined
				setStatusMessage(FORGOTTEN_ERROR, 
						m_res.getString(FORGOTTEN_DISABLED));							
				buildStatusNoActionXML();
				return;
			}
			//Using PortalConnection to get the LDAPContext, so we do not authenticate
			//under the user's credentials
			m_pc = AuthenticationManager.getConnection(getSession());
			//Get properties from the connection object so we can auth with them
			//from which we can get a valid LDAPContext
			Properties p = m_pc.getProperties();
			String sPublicDN = p.getProperty("Username");
			String sPassword = p.getProperty("Password");
			m_sFullIP = p.getProperty("Directory");
			try
			{
				//If NMAS has been installed properly, this userDN should have Create/Delete/Write/Read
				//all rights to NMAS Attributes in all configured searchable contexts
				//A context from an earlier discovery is closed before it is replaced
				if(m_ldContext != null)
					m_ldContext.close();
				m_ldContext = XMLRulesUtil.getSecureLdapContext(m_sFullIP, sPublicDN, sPassword);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new Exception(e.getMessage());
			}
			//Connection is established
			//This object is global to the module
			m_NMASPwdMgr = new NMASPwdMgr(m_ldContext);
			//Get the user policy for this user
			//this throws an exception if it cannot be found
			try
			{
				m_sPolicyDN = m_NMASPwdMgr.getPwdPolicyDN("", sUserDN);
			}
			catch (Exception nmEx)
			{
				//maybe the user can not be found
				throw new Exception(m_res.getString(FORGOTTEN_NO_POLICY));
			}
			//This could possibly return null, make sure
			if( (m_sPolicyDN == null) || (m_sPolicyDN.length() == 0))
			{
				//as if no actions were defined
				setStatusMessage(FORGOTTEN_ERROR, 
						m_res.getString(FORGOTTEN_NO_POLICY));							
				buildStatusNoActionXML();
				return;
			}
			//shred out the text in the attribute to get Enabled, Sequence, and Action
			String sActionXML = m_pc.readStringAttribute(m_sPolicyDN, FORGOTTEN_ACTION_ATTR);
			//If it is null, then the action xml could not be found
			//If the xml is less than 1 character, there's nothing there (no Enabled attribute,
			//and that is required)
			if((sActionXML == null) || (sActionXML.length() == 0))
			{
				//as if no actions were defined
				setStatusMessage(FORGOTTEN_ERROR, 
									m_res.getString(FORGOTTEN_NO_POLICY));							
				buildStatusNoActionXML();
				return;
			}
			//if we get to this point, there was an entry in that ForgottenAction attribute, so we need to dissect that entry
			SAXBuilder sax = new SAXBuilder(false);
			org.jdom.Document workingDoc =
					 sax.build(new StringReader(sActionXML));	
			Element eRoot = workingDoc.getRootElement();
			String sEnabled = eRoot.getChildTextTrim(FORGOTTEN_ENABLED);
			//If Enabled is not present, or set false, tell the user that this feature 
			//is not enabled
			if((sEnabled == null) || (sEnabled.equalsIgnoreCase("false")))
			{
				setStatusMessage(FORGOTTEN_ERROR, 
						m_res.getString(FORGOTTEN_DISABLED));
				buildStatusNoActionXML();
				return;
			}
			//Enabled is equal to true follow the "Sequence"
			Element eSequence = eRoot.getChild(SEQUENCE);
			//the authentication value may not be present, so test for
			//null first
			String sAuth = eSequence.getChildTextTrim(AUTHENTICATION);
			if((sAuth != null) && (sAuth.length() > 0))
			{
				//Delegate to CR gadget
				bAuthRequired = true;
			}
			String sAction = eSequence.getChildTextTrim(ACTION);
			if(bAuthRequired)
			{
				//remember the action for when the CR gadget returns
				cachePostDelegationAction(sAction);
				//Use the CR DelegateGadget way 
				try 
				{
					m_req.setAttribute("NMAS_USER_DN", m_sUserDN);
					m_req.setAttribute("NMAS_SERVER_ADDRESS", m_sFullIP.substring(0, m_sFullIP.indexOf(":")));
					m_req.setAttribute("NMAS_LOGIN_SEQUENCE", m_sLoginSequence);
					m_req.setAttribute("NMAS_SERVER_PORT", m_sSecurePort);
					m_req.setAttribute("NMAS_SSL_FLAG_TAG", "SSL_TRUE"); 
					GadgetManager.delegateToGadget(this,getSession(),m_req,CHALLENGE_RESPONSE_SERVICE_TAG,1);					
				}
				catch (Exception ex) 
				{
					setStatusMessage(FORGOTTEN_ERROR, 
							m_res.getString(CHALLENGE_RESPONSE_DELEGATION_FAILED));							
					buildWhoAreYouXML();
				}
			}
			else
			{
				//no authentication needed
				evaluateForgottenAction(sAction, sUserDN);
			}
		}
		//Just show it as if no action were defined
		catch (Exception ex)
		{
			setStatusMessage(FORGOTTEN_ERROR, 
					m_res.getString(FORGOTTEN_NO_POLICY));							
			buildStatusNoActionXML();
			
		} 
	}
	
	private void cachePostDelegationAction(String sAction)
	{
		m_sPostDelegationAction = sAction;
	}
	private String getPostDelegationAction()
	{
		return m_sPostDelegationAction;
	}
	
	/**
	 * Not a module session variable in this module - all caches are local only
	 */
	private void cleanup()
	{
		m_sUserName = null;
		m_sUserDN = null;
		m_bAuthenticated = false; 
		m_sStatusMessage = null;
		m_sPolicyDN = null;
		m_sPostDelegationAction = null;
	}
	
	
	/**
	 * Performs the action chosen in Sequence
	 * Note that the password actions require that the user has
	 * authenticated
	 * @param sUserDN 
	 * @throws GadgetInstanceException 
	 * 
	 */
	private void evaluateForgottenAction(String sAction, String sUserDN) throws GadgetInstanceException
	{
		try
		{
			//is it the EmailHintAction step?
			if(sAction.equalsIgnoreCase(EMAIL_HINT))
			{
				String sHintText = m_pc.readStringAttribute(sUserDN, PASSWORD_HINT_ATTR);
				//if hint is not defined, tell a caller of this method that
				//there is no hint defined
				if( (sHintText == null) || (sHintText.length() == 0))
				{
					//hint was not defined
					setStatusMessage(FORGOTTEN_ERROR, 
							m_res.getString(HINT_NOT_DEFINED));
					buildStatusNoActionXML();
					return;
				}
				//Email the hint to the user
				try
				{
					Hashtable hTokens = new Hashtable();
					hTokens.put("UserFullName", m_sUserName);
					hTokens.put("Hint", sHintText);
					processMailTemplate(HINT_TEMPLATE, hTokens);
				}
				catch (Exception ex)
				{
					setStatusMessage(FORGOTTEN_ERROR, ex.getMessage());
					buildStatusNoActionXML();
					return;
				}
				//Let the user know that hint was mailed
				setStatusMessage(FORGOTTEN_SUCCESS, 
						m_res.getString(HINT_HAS_BEEN_MAILED));
				buildStatusNoActionXML();
				return;	
			}
			else if(sAction.equalsIgnoreCase(SHOW_HINT))
			{
				String sHintText = m_pc.readStringAttribute(sUserDN, PASSWORD_HINT_ATTR);
				//if hint is not defined, tell a caller of this method that
				//there is no hint defined
				if( (sHintText == null) || (sHintText.length() == 0))
				{
					//hint was not defined
					setStatusMessage(FORGOTTEN_ERROR, 
							m_res.getString(HINT_NOT_DEFINED));
					buildStatusNoActionXML();
					return;
				}
				buildDisplayHintXML(sHintText);
			}
			else if(sAction.equalsIgnoreCase(CHANGE_PASSWORD))
			{
				//Changing the password requires authentication
				if(!m_bAuthenticated)
				{
					setStatusMessage(FORGOTTEN_ERROR, 
							m_res.getString(AUTH_REQUIRED_FOR_CHANGE_PASSWORD));							
					buildStatusNoActionXML();
					return;
				}
				buildChangePasswordXML();
			}
			else if(sAction.equalsIgnoreCase(EMAIL_PASSWORD))
			{
				String sPwd = null;
				//If Authentication is required - it runs through the CR - 
				//use the authenticated value to decide whether to allow
				//this
				if(!m_bAuthenticated)
				{
					setStatusMessage(FORGOTTEN_ERROR, 
							m_res.getString(AUTH_REQUIRED_FOR_EMAIL_PASSWORD));		
					buildStatusNoActionXML();
					return;
				}
				//If we reached this point, we are authenticated.
				//Get the password for this user
				try
				{
					sPwd = m_NMASPwdMgr.getPwd("", sUserDN);
				}
				catch (Exception ex)
				{
					setStatusMessage(FORGOTTEN_ERROR, 
									 m_res.getString(PASSWORD_READ_ERROR));							
					buildStatusNoActionXML();
					return;
				}
				//send an email to the user - use the class that retrieves templates and
				//resources from an LDAP Server
				try
				{
					Hashtable hTokens = new Hashtable();
					hTokens.put("UserFullName", m_sUserName);
					hTokens.put("CurrentPassword", sPwd);
					processMailTemplate(PASSWORD_TEMPLATE, hTokens);
				}
				catch (Exception e) 
				{
					setStatusMessage(FORGOTTEN_ERROR, e.getMessage());
					buildStatusNoActionXML();
					return;
				}
				//Everything went ok, so say so
				setStatusMessage(FORGOTTEN_SUCCESS, 
						m_res.getString(PASSWORD_EMAILED));
				buildStatusNoActionXML();
				return;				
			}
			else
			{
				throw new GadgetInstanceException(m_res.getString(UNSUPPORTED_FORGOTTEN_ACTION));
			}
		}
		catch (Exception ex)
		{
			throw new GadgetInstanceException(ex.getMessage());
		}

	}
	/**
	 * Build the xml document for the change password page, including
	 * the password rules of the user's policy
	 * @throws GadgetInstanceException
	 */
	private void buildChangePasswordXML() throws GadgetInstanceException
	{
		try 
		{
			openForgottenDocument();
			org.w3c.dom.Element elCP = m_doc.createElement("ChangePassword");
			org.w3c.dom.Element elInstructions = m_doc.createElement(INSTRUCTIONS_TAG);
			elInstructions.appendChild(m_doc.createTextNode(
					m_res.getString(CHANGE_PASSWORD_INSTRUCTIONS)));
			elCP.appendChild(elInstructions);
			m_doc.getDocumentElement().appendChild(elCP);
			/*
			 * build XML code that shows the rules the user needs to follow
			 * in order to change passwords.
			 */
			//these rules are not based upon a base language			
		    String sRules = 
		    XMLRulesUtil.getUserRulesXMLFromPolicyDN(m_sPolicyDN, m_pc, m_res);
		    SAXBuilder sax = new SAXBuilder(false);
		    org.jdom.Document workingDoc =
		       sax.build(new StringReader(sRules)); 
		    Element eRoot = workingDoc.getRootElement();

		    List lSections = eRoot.getChildren("Section");
		    for (int i = 0; i < lSections.size(); i++) 
		    {
		    	Element el = (Element)lSections.get(i);
		    	//always append a <Section> item
		    	org.w3c.dom.Element eSection = m_doc.createElement("Section");

		    	//Heading Element
		    	org.w3c.dom.Element eHeading = m_doc.createElement("Heading");
		    	eHeading.appendChild(m_doc.createTextNode(
		    			el.getChildTextTrim("Heading")));
		    	eSection.appendChild(eHeading);
				//if we are building a section, then always show the section heading
				//and get rules below it
		    	List lRules = el.getChildren("Rule");
		    	for (int j = 0; j < lRules.size(); j++) 
		    	{
		    		Element eRule= (Element)lRules.get(j);
		    		String sRuleLabel = eRule.getChildTextTrim("RuleLabel");
		    		String sRuleValue = eRule.getChildTextTrim("RuleValue");
			    	org.w3c.dom.Element eDocRule = m_doc.createElement("Rule");
			    	org.w3c.dom.Element eRuleLabel = m_doc.createElement("RuleLabel");
			    	eRuleLabel.appendChild(m_doc.createTextNode(sRuleLabel));
			    	eDocRule.appendChild(eRuleLabel);
			    	org.w3c.dom.Element eRuleValue = m_doc.createElement("RuleValue");
			    	eRuleValue.appendChild(m_doc.createTextNode(sRuleValue));
			    	eDocRule.appendChild(eRuleValue);
			    	eSection.appendChild(eDocRule);
		    	}//rule for
		    	m_doc.getDocumentElement().appendChild(eSection);
		    }//section for
			//set the login URL
			org.w3c.dom.Element elURL = m_doc.createElement("LoginURL");
			elURL.appendChild(m_doc.createTextNode(
					WebappUtil.getContext()));
			m_doc.getDocumentElement().appendChild(elURL);
		} 
		catch (Exception ex) 
		{
			throw new GadgetInstanceException(ex.getMessage());
		}
	}
	
	/**
	 * Shows the text from the nsimHint attribute on the user object
	 * @param sHintText
	 * @throws GadgetInstanceException
	 */
	private void buildDisplayHintXML(String sHintText) throws GadgetInstanceException
	{
		try 
		{
			openForgottenDocument();
			org.w3c.dom.Element elHint = m_doc.createElement("DisplayHint");
			elHint.appendChild(m_doc.createTextNode(sHintText));
			m_doc.getDocumentElement().appendChild(elHint);			
			//set the login URL
			org.w3c.dom.Element elURL = m_doc.createElement("LoginURL");
			elURL.appendChild(m_doc.createTextNode(
					WebappUtil.getContext()));
			m_doc.getDocumentElement().appendChild(elURL);
			if(m_sUserName == null)
			{
				m_sUserName = m_res.getString(UNKNOWN_USER);
			}
			org.w3c.dom.Element elUser = m_doc.createElement("UserID");
			elUser.appendChild(m_doc.createTextNode(m_sUserName));
			m_doc.getDocumentElement().appendChild(elUser);
			//clear the state because it has been shown
			cleanup();
		} 
		catch (Exception ex) 
		{
			throw new GadgetInstanceException(ex.getMessage());
		}
	}

	/**
	 * Build the xml document based upon the xsl document - this
	 * xml document shows users who have plugged in a search filter
	 * that returns more than one UserDN. They can pick one,and
	 * then they automatically return to this page to collect
	 * the UserDN 
	 * @param cUserDN
	 * @throws GadgetInstanceException
	 */
	private void buildMultipleDNXML(Collection cUserDN) throws GadgetInstanceException
	{
		Iterator it = cUserDN.iterator();
		try 
		{
			//give the xsl document a warning status
			setStatusMessage(FORGOTTEN_WARNING, 
			m_res.getString(FORGOTTEN_MULTIPLE_USERS));					
			openForgottenDocument();
			org.w3c.dom.Element elRoot = m_doc.createElement("MultipleDN");
			m_doc.getDocumentElement().appendChild(elRoot);
			while(it.hasNext())
			{
				String sDN = (String)it.next();
				org.w3c.dom.Element elValue = m_doc.createElement("Value");
				elValue.appendChild(m_doc.createTextNode(sDN));
				elRoot.appendChild(elValue);					
			}
		} 
		catch (Exception ex) 
		{
			throw new GadgetInstanceException(ex.getMessage());
		}
	}
	
	/**
	 * This is the basic xml document that is built at the top of Forgotten Password
	 * @throws GadgetInstanceException
	 */
	private void buildWhoAreYouXML() throws GadgetInstanceException
	{
		//extra clean-up just  to be sure
		m_sUserName = null;
		m_sUserDN = null;
		m_sPolicyDN = null;
		m_bAuthenticated = false; 
		
		if(! m_bShowForgotLink)
		{
			//as if no actions were defined
			setStatusMessage(FORGOTTEN_ERROR, 
					m_res.getString(FORGOTTEN_DISABLED));							
			buildStatusNoActionXML();
			return;
		}
		try 
		{
			openForgottenDocument();
			org.w3c.dom.Element el = m_doc.createElement(INSTRUCTIONS_TAG);
			el.appendChild(m_doc.createTextNode(
					m_res.getString(WHO_ARE_YOU_INSTRUCTIONS)));
			m_doc.getDocumentElement().appendChild(el);
			//Always add the GetUserID node
			el = m_doc.createElement("GetUserID");
			m_doc.getDocumentElement().appendChild(el);
		} 
		catch (Exception ex) 
		{
			throw new GadgetInstanceException(ex.getMessage());
		}
	}
	
	/**
	 * Builds the <ForgotURL> document that renders the "Forgot Password" link.
	 * The ShowLink attribute is only set when the feature is enabled.
	 * @throws GadgetInstanceException
	 */
	private void buildForgotLinkXML() throws GadgetInstanceException
	{
		try 
		{
			cleanup();
			createDocument("ForgotURL");
			org.w3c.dom.Element el = getDocument().getDocumentElement();
			if(m_bShowForgotLink)
			{
				el.setAttribute("ShowLink", "true");
			}
		} 
		catch (Exception ex) 
		{
			throw new GadgetInstanceException(ex.getMessage());
		}
	}
	/**
	 * When the processing has ended this is returned to the user
	 * @throws GadgetInstanceException
	 */
	private void buildStatusNoActionXML() throws GadgetInstanceException
	{
		try 
		{
			openForgottenDocument();
			org.w3c.dom.Element el = m_doc.createElement("StatusNoAction");
			el.appendChild(m_doc.createTextNode("Status"));
			m_doc.getDocumentElement().appendChild(el);
			
			//set the login URL
			el = m_doc.createElement("LoginURL");
			el.appendChild(m_doc.createTextNode(
					WebappUtil.getContext()));
			m_doc.getDocumentElement().appendChild(el);
			//return the username he/she typed
			if(m_sUserName == null)
			{
				m_sUserName = m_res.getString(UNKNOWN_USER);
			}
			org.w3c.dom.Element elUser = m_doc.createElement("UserID");
			elUser.appendChild(m_doc.createTextNode(m_sUserName));
			m_doc.getDocumentElement().appendChild(elUser);
			cleanup();
		} 
		catch (Exception ex) 
		{
			throw new GadgetInstanceException(ex.getMessage());
		}
	}
	
	/**
	 * Retrieve the xsl files required for this gadget.
	 */
	public void getStylesheetAndResourceSets(HttpServletRequest req,
			StylesheetSetMap ssMap, ResourceSetMap rsMap)
	{
        m_gadgetSet = new StylesheetSet("ForgottenPassword");
        m_gadgetSet.add("forgottenpassword.xsl");
        m_gadgetSet.add("ForgottenMain_lang.xsl");
        ssMap.put(m_gadgetSet);
	}
	
	/**
	 * <ForgottenPassword>
	 *   <StatusMessage StatusCode="Success/Warning/Error"> message </StatusMessage>
	 *      <!--An instruction node-->
	 *   <ForgottenInstructions> instructions </ForgottenInstructions>
	 *      <!--The GetUserID mode--> 
	 *   <GetUserID/>
	 *      <!--The Multiple DN selection mode-->
	 *   <MultipleDN>
	 *   	<Value> DN </Value>
	 *   </MultipleDN>
	 *      <!--The set password mode-->
	 *   <ChangePassword>
	 *   	<ForgottenInstructions> instructions </ForgottenInstructions>
	 *   </ChangePassword>
	 *   <Section>
	 *   	<Heading> heading </Heading>
	 *   	<Rule><RuleLabel> RuleLabel </RuleLabel><RuleValue> RuleValue </RuleValue></Rule>
	 *   	 ... (more than one rule if they fit in this category)  
	 *   </Section>
	 *   <StatusNoAction> message  </StatusNoAction>
	 *   all done, and no call back is needed
	 *
	 *</ForgottenPassword>
	 * @throws GadgetInstanceException
	 */
	private void openForgottenDocument() throws GadgetInstanceException
	{
		try 
		{
			m_doc = null;
			createDocument("ForgottenPassword");
			//StatusCode should be one of 0-2 (the valid StatusCode values)
			if(m_sStatusMessage != null)
			{
				org.w3c.dom.Element el = m_doc.createElement("StatusMessage");
				switch(m_iErrorCode)
				{
					//success
					case FORGOTTEN_SUCCESS: 
					{
						el.setAttribute("StatusCode", "Success");	
						break;
					}
					//error
					case FORGOTTEN_ERROR:
					{
						el.setAttribute("StatusCode","Error");
						break;
					}
					//warning
					case FORGOTTEN_WARNING:
					{
						el.setAttribute("StatusCode","Warning");
						break;
					}
				}
				//append content
				el.appendChild(m_doc.createTextNode(m_sStatusMessage));
				m_doc.getDocumentElement().appendChild(el);
				m_sStatusMessage = null;
				m_iErrorCode = 0;
			}
		}
		catch(Exception e)
		{
			throw new GadgetInstanceException(e.getMessage());
		} 
	}
	/**
	 * Process a Merge template for the purposes of mailing
	 * @param sTemplateName
	 * @param hReplacementData
	 * @throws Exception
	 */
	private void processMailTemplate(String sTemplateName, Hashtable hReplacementData) throws Exception
	{

		//html message, or text message?
		boolean bHtml = false;
		//who to send this to?
		String sTo = null;
		try
		{
			sTo = getStringFromByteArray( m_sUserDN, MAIL_ATTR);
		}
		catch (Exception e)
		{
			throw new Exception( m_res.getString(FORGOTTEN_NO_EMAIL));
		}
		if(sTo == null)
		{
			//must have mail address
			throw new Exception(m_res.getString(FORGOTTEN_NO_EMAIL));
		}
		//Who is the smtp relay going to be?
		String sGateway = null;
		try
		{
			sGateway = getStringFromByteArray(
					FORGOTTEN_NOTIFICATION_CONTAINER, MAIL_HOST_ATTR);
		}
		catch (Exception e)
		{
			throw new Exception(m_res.getString(FORGOTTEN_NO_GATEWAY));
		}

		if(sGateway == null)
		{
			//must have smtp relay
			throw new Exception(m_res.getString(FORGOTTEN_NO_GATEWAY));
		}
		//Who is it from?
		String sFrom = null;
		try
		{
			sFrom = getStringFromByteArray(
					FORGOTTEN_NOTIFICATION_CONTAINER, MAIL_FROM_ATTR);
		}
		catch (Exception e)
		{
			throw new Exception(m_res.getString(FORGOTTEN_NO_FROM));
		}

		if(sFrom == null)
		{
			//must have FROM
			throw new Exception(m_res.getString(FORGOTTEN_NO_FROM));
		}
		//get the bind user and password from the secret store
		String sBindUserName = null;
		String sBindPassword = null;
		try
		{
			sBindUserName = getStringFromByteArray(FORGOTTEN_NOTIFICATION_CONTAINER, SMTP_USERNAME_ATTR);
	        if (sBindUserName != null)
	        {
	        	Hashtable senv = new Hashtable();
	        	senv.put("com.novell.sso.secretstore", "com.novell.security.sso.ldap.jndi.JNDISecretStore");
	        	senv.put("com.novell.sso.targetdn", FORGOTTEN_NOTIFICATION_CONTAINER);
  	   			LdapContext ctx = (LdapContext) m_ldContext.lookup(FORGOTTEN_NOTIFICATION_CONTAINER);
	        	senv.put("com.novell.sso.handle", ctx);
	            SecretStore store =  SecretStore.getInstance(senv);
	            SharedSecret sharedSecret = new SharedSecret(store, "SS_CredSet", "notfconfigSecret", false);
                SharedEntry se = sharedSecret.getEntry("Password");
                sBindPassword = se.getValue();
	        }
	        else
	        {
	        	sBindUserName = null;
	        	sBindPassword = null;
	        }
		}
        catch (Exception ex)
        {
        	ex.printStackTrace();
        	sBindUserName = null;
        	sBindPassword = null;
        }
		//need to discover the subject as well
		String sSubject = null;
		try
		{
			sSubject = getStringFromByteArray("cn=" + sTemplateName + "," +
					FORGOTTEN_NOTIFICATION_CONTAINER, MAIL_SUBJECT_ATTR);
		}
		catch (Exception e) 
		{
			throw new Exception(m_res.getString(FORGOTTEN_NO_SUBJECT));
		}
		//The LDAP Server must have a subject for the merge template
		if(sSubject == null)
		{
			//we need a mail message subject
			throw new Exception(m_res.getString(FORGOTTEN_NO_SUBJECT));
		}
		//now turn that BLOB into something parsable
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
		byte[] bytes;
		try 
		{
			bytes = m_pc.readByteArrayAttribute("cn=" + sTemplateName + "," +
														  FORGOTTEN_NOTIFICATION_CONTAINER, MAIL_BODY_ATTR);
	        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			Document doc = factory.newDocumentBuilder().parse(bais, "utf-8");
			//If the first tag in the document is HTML, then this is an HTML
			//email -so set the right flag
	        if(doc.getDocumentElement().getNodeName().equalsIgnoreCase("html"))
	        {
	        	bHtml = true;
	        }
	        //Create a Nodelist of all elements in MERGE xml of tokens that need to be replaced
	        NodeList nl = doc.getElementsByTagNameNS("http://www.novell.com/dirxml/workflow/form", "token-description");
	        String sVal = null;
	        //use for itereating through below
	        Node n;
	        NamedNodeMap nm;
	        String sItem;
	        for(int i = 0; i < nl.getLength(); i++)
	        {
	        	n = nl.item(i);
	        	nm = n.getAttributes();
	        	sItem = nm.getNamedItem("item-name").getNodeValue();
	        	//see if that token has been overridden by a passed value
	        	if(! hReplacementData.containsKey(sItem))
	        	{
	        		//retrieve the value, and put this in the hash table
	        		try
	        		{
	        			sVal = m_pc.readStringAttribute(m_sUserDN, sItem);
	        		}
	        		catch (PortalDirectoryException pdex) 
	        		{
	        			//ignore failure to find a value, assume it is just not set
	        			pdex.printStackTrace();
	        			continue;
					}
	        		//If we got a read value, then is not null, so do add it
	        		if(sVal != null)
	        		{
	        			hReplacementData.put(sItem, sVal);
	        		}
	        	}
	        }//for i
		}
		catch (PortalDirectoryException e)
		{
			throw new Exception(m_res.getString(FORGOTTEN_NO_BODY));
		}
		//build the xml that we will actually be using to mail with
    	StringBuffer sb =  new StringBuffer(256);
    	sb.append("<mail>");
    	sb.append("<to><![CDATA[" + sTo + "]]></to>");
    	sb.append("<reply-to><![CDATA[" + sFrom + "]]></reply-to>");
    	sb.append("<subject><![CDATA[" + sSubject + "]]></subject>");
    	sb.append("<message mime-type=");
		if(bHtml)
		{
			sb.append("\"text/html\">");			
		}
		else
		{
			sb.append("\"text/normal\">");
		}
    	sb.append("<stylesheet>");
		if(bHtml)
		{
			sb.append("process_template.xsl");
		}
		else
		{
			sb.append("process_text_template.xsl");
		}
    	sb.append("</stylesheet>");
    	sb.append("<template>" + sTemplateName + "</template>");
    	sb.append("<replacement-data>");
        Enumeration enumeration = hReplacementData.keys();
        while(enumeration.hasMoreElements())
        {
        	String sKey = (String)enumeration.nextElement();
        	String sVal = (String)hReplacementData.get(sKey);
        	sb.append("<item name=\"" + sKey + "\"><![CDATA[" + sVal + "]]></item>");
        }
    	sb.append("</replacement-data>");
		//tell the resource mapper if this is for use in an html document
		if(bHtml)
		{
		   	sb.append("<resource cid=\"css-1\">" + CSS_NAME + "</resource>");
		}
		//Create the local filesystem path to where the Portal keeps it's mail resources
		//WebappUtil.getRealPath() returns the actual path, not a pathing alias
		String sFullPath = null; 
		try
		{
			sFullPath = WebappUtil.getRealPath("");
		}
		catch (Exception ex)
		{
			sFullPath = null;
		}
		if(sFullPath == null)
		{
			throw new Exception("System Error: Could not determine working directory for module");
		}
	    sFullPath = 
	    	sFullPath + File.separatorChar +
	    	"portal" + File.separatorChar + 
	    	"modules" + File.separatorChar +  
			"ForgottenPassword" + File.separatorChar +     					
			"mailresources";
		if(bHtml)
		{
		   	File[] arFiles = MailImageScanner.getInstance(sFullPath).getImageFiles();
		   	if(arFiles != null)
		   	{
		   		for (int i = 0; i < arFiles.length; i++)
				{
					sb.append("<resource cid=\"" + arFiles[i].getName() + "\"><![CDATA[" + 
							arFiles[i].getName() + 
							"]]></resource>");
				}//for i
		   	}//!= null
		}//bHtml
		sb.append("</message>");	
		sb.append("</mail>");
		Document dMail = factory.newDocumentBuilder().parse(new ByteArrayInputStream(sb.toString().getBytes("utf-8")));
		//tell the mail handler which template entry and attribute hold the template data,
		//and the SMTP port that JavaMail is set up with (25 when none is set)
		MailHandler mh = new MailHandler(sFullPath, sGateway, Integer.getInteger("mail.smtp.port", 25), sFrom, sBindUserName, sBindPassword, m_pc, 
									"cn=" + sTemplateName + "," +
									FORGOTTEN_NOTIFICATION_CONTAINER, MAIL_BODY_ATTR);
		mh.handle(dMail.getDocumentElement());    	
	}
	//Get a regular LDAP Connection
	//Authenticate function to authenticate to the LDAP server, optionally using SSL
	private LdapContext getLdapContext(String ldapHost, String loginDN, String pwd, boolean ssl) 
	{
		LdapContext ldapCtx = null;
	    try
	    {
			Hashtable env = new Hashtable(5, 0.75f);
			int ldapPort = 0;
			if (ssl) 
			{
				// the default ssl port is 636
				ldapPort = 636;
				env.put(Context.SECURITY_PROTOCOL, "ssl");
			} 
			else 
			{
				// the default tcp port is 389
				ldapPort = 389;
			}
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, "ldap://" + ldapHost);
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, loginDN);
			env.put(Context.SECURITY_CREDENTIALS, pwd);
			ldapCtx = new InitialLdapContext(env, null);
	    }
	    catch(NamingException e)
	    {
	       System.err.println("Error getting LdapCtx:  ");
	       e.printStackTrace();
	    }
		return ldapCtx;
	}
	/*
	 * Although attributes are retrieved as bytes, they are only strings,
	 * so  this will convert them directly if this conversion needs to 
	 * be done in other methods
	 * If the attribute has no value, just return a null
	 * @param sDN
	 * @param sAttribute
	 * @return
	 * @throws Exception
	 */
	private String getStringFromByteArray(String sDN, String sAttribute) 
		throws Exception
	{
	    try
	    {
			byte[] arrValue = m_pc.readByteArrayAttribute(sDN, sAttribute);
			if (arrValue == null)
			{
				return null;
			}
			BufferedReader br = new BufferedReader(
					new InputStreamReader(
					new ByteArrayInputStream(arrValue), "utf-8"));
			return br.readLine();
	    }
	    catch(Exception e)
	    {
	       e.printStackTrace();
	       throw new Exception ("MESSAGE_RENDERED_BY_CALLING_METHOD");
	    }
	}
}
