package com.novell.hintsetup;

import com.novell.emframe.dev.TaskContext;
import com.novell.forgotpassword.ForgotConstants;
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

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Gadget for setting up the user's password hint
 */
public class HintSetupGadget
    extends BaseGadgetInstance implements ForgotConstants
{
    /**
     Resource bundle for i18n of the Messages.
     */
    ResourceBundle m_res = null;
    
    //*************************************
    // local member variables
    //*************************************
    TaskContext m_taskContext = null;
    public static String HINT_ATTR = "nsimHint";
    private String HINT_TEXT = "HintTextField";
    private String PASSWORD_IN_HINT_ERROR = "HintSetup.PasswordInHintError";
    private String m_sUserDN = null;
    private PortalConnection m_pc = null;
    private boolean m_bError = false;
    private boolean m_bDelegationMode = false;
    private HttpServletRequest m_req = null;
    private String m_sUserCN = null;

    /**
     * Generates the hint entry form.
     */

    public void getData(HttpServletRequest req, BufferedWriter out, Document domDocument)
        throws GadgetInstanceException
    {
        
        // remember the request in case we need to "return to primary"
        m_req = req;
        
        // Get hint disabled setting
        boolean bHintDisabled = Boolean.valueOf(ConfigManager.getPortalSetting(HINT_DISABLED, 
            "false")).booleanValue();
            
        // do nothing if hint disabled   
        if(bHintDisabled)
        {
            // create blank document
            createDocument("HintSetup");
            Element eRoot = getDocument().getDocumentElement(); 
            eRoot.setAttribute("HintDisabled", "true");
            try
            {
                out.write(m_doc.getDocumentElement().toString());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return;
        }   

        // init local object references
        initEnvironment();

        try
        {
            // read the next state
            String nextState = null;
            if(req != null)
                nextState = req.getParameter("nextState");

            //*********************************************************************
            // If the editing form is being displayed,
            // build the document and send it to the stylesheet
            //*********************************************************************
            if(nextState == null || nextState.equals("initialState"))
            {
                m_bError = false;

                // read the hint from the user directory
                readHintFromUser(null);
            }

            // send the document to the stylesheet
            out.write(m_doc.getDocumentElement().toString());
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            throw new GadgetInstanceException(t.getMessage());
        }
    }

    /**
     * Writes the new value.
     */
    public void processRequest(HttpServletRequest req)
        throws GadgetInstanceException
    {
        try {
    
            // remember the request in case we need to "return to primary"
            m_req = req;
            
            // init local object references
            initEnvironment();
            
            // read the next state
            String nextState = null;
            if(req != null)
                nextState = req.getParameter("nextState");
                
            // check if primary is delegating (already filled in page)
            boolean bSkipAction = false;
            if(req.getAttribute("System.Delegating") != null)
                bSkipAction = true;
  
            //*********************************************************************
            // If the editing form is being displayed,
            // build the document and send it to the stylesheet
            //*********************************************************************
            if(nextState == null 
            || nextState.equals("initialState")
            || bSkipAction)
            {
                // treat as a "new" page, reset the error flag
                m_bError = false;
               
                // read the hint from the user directory
                readHintFromUser(null);
            }
    
            //*********************************************************************
            // If the user has clicked change, fetch information from the form
            // and apply the changes entered
            //*********************************************************************
            else if(nextState.equals("HintSetup.Save"))
            {
                // fetch the new hint from the form
                String sHint = req.getParameter(HINT_TEXT);

                // write the hint to the directory
                writeUserHint(sHint);
            }
    
            //*********************************************************************
            // Bullet proofing...  If the gadget receives a nextState that
            // it doesn't expect, throw an exception
            //*********************************************************************
            else
            {
                throw new RuntimeException("Task received invalid nextState:" + nextState);
            }
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            throw new GadgetInstanceException(t.getMessage());
        }
    }

    /**
     * Initializes the user names, resource bundle and portal connection.
     */
    private void initEnvironment()
    {
        
        // remember the user DN and CN
        if(m_sUserDN == null || m_sUserCN == null)
        {
            // get user DN and CN
            Properties p = (Properties)session.getAttribute("AuthenticationManager.AuthenticatingProperties");
            m_sUserDN = p.getProperty("Username");
            StringTokenizer st = new StringTokenizer(m_sUserDN, "=,");
            try {
                st.nextToken();
                m_sUserCN = st.nextToken();
            }
            catch(Exception ex) {
                m_sUserCN = m_sUserDN;
            }
        }

        // setup resource bundle
        if(m_res == null)
            m_res = ResourceBundle.getBundle("com.novell.hintsetup.hintsetupresources", getLocale());

        // set the portal connection
        if(m_pc == null)
        {
            // check if delegating
            if(getPrimary() != null)
            {
                m_bDelegationMode = true;
                m_pc = (PortalConnection)session.getAttribute("AuthenticationManager.AuthenticatingPortalConnection");
            }
            else 
            {                
                // get connection handler from authenticationManager
                m_pc = AuthenticationManager.getConnection(getSession());
            }
        }
    }

    /**
     * This function writes the user's hint to the directory
     */
    private void writeUserHint(String sHint)
        throws Exception
    {
        try
        {
           
            // init vars
            String sPassword = null;
            
            // first check if the password is in the hint
            if(m_bDelegationMode)
            {
                // get the password from authManager properties
                Properties p = (Properties)session.getAttribute("AuthenticationManager.AuthenticatingProperties");
                sPassword = p.getProperty("Password");
            }
            else 
            {    
                // get from authentication manager
                LDAPCredentials user = AuthenticationManager.getCurrentCredentials(getSession());
                sPassword = user.getPassword();
            }
            
            // check hint against password (case insensitive)
            if(sHint.toLowerCase(getLocale()).indexOf(sPassword.toLowerCase(getLocale())) != -1)
            {
                // password is in hint, report an error
                m_bError = true;
                readHintFromUser(m_res.getString(PASSWORD_IN_HINT_ERROR));
                return;
            }
            
            // write new hint
            m_pc.writeStringAttribute(m_sUserDN, HINT_ATTR, sHint);
            
            m_bError = false;
    
            // check for return to primary
            if(m_bDelegationMode)
            {
                Properties prop = new Properties();
                prop.setProperty("Result", "true");
                m_bDelegationMode = false;
                returnToPrimary(m_req, prop);
            }
            else 
                readHintFromUser(m_res.getString("HintSetup.SuccessMessage"));
        }
        catch(Exception ex)
        {
            m_bError = true;
            readHintFromUser(m_res.getString("HintSetup.ErrorMessage"));
        }
    }

    /**
     * This function reads the user's hint from the directory
     * and builds the document for the stylesheet.
     */
    private void readHintFromUser(String sStatus)
        throws Exception
    {

        try
        {

            // get the hint text
            String sHintText = null;
            try
            {
                sHintText =
                    m_pc.readStringAttribute(m_sUserDN, HINT_ATTR);
            }
            catch(Exception ex)
            {
                // the attr may not exist
            }

            if (sHintText == null)
                sHintText = "";

            // create the document skeleton
            createDocument("HintSetup");
            Element eRoot = getDocument().getDocumentElement();

            // append the operation mode
            if(m_bDelegationMode)
                eRoot.setAttribute("DelegationMode", "true");

            // create status node and append
    
            if (sStatus != null)
            {
                Element e = m_doc.createElement("StatusMessage");
                e.setAttribute("Error", m_bError + "");
                e.appendChild(m_doc.createTextNode(sStatus));
                eRoot.appendChild(e);
            }

            // append existing hint
            Element e = m_doc.createElement("ExistingHintText");
            e.appendChild(m_doc.createTextNode(sHintText));
            eRoot.appendChild(e);

            // append user info
            e = m_doc.createElement("UserName");
            e.appendChild(m_doc.createTextNode(m_sUserCN));
            eRoot.appendChild(e);
        }
        catch(Exception ex)
        {
            throw new Exception(m_res.getString("HintSetup.CouldNotReadHint"));
        }
    }
    
    /**
     return the stylesheet and resource files that are used by this task.
     */
    public void getStylesheetAndResourceSets(HttpServletRequest req,
                                             StylesheetSetMap ssMap,
                                             ResourceSetMap rsMap)
    {
        // register the stylesheets
        StylesheetSet gadgetSet = new StylesheetSet("ForgottenPassword");

        gadgetSet.add("HintSetup.xsl");
        gadgetSet.add("HSMain_lang.xsl");
        ssMap.put(gadgetSet);
    }

    /**
     * Called as the portal is initialized; registers a GadgetAssignment
     * for this gadget as a public service assignment.
     */  
    public void onPortalInit(GadgetConfig cd)
    {

        // Create a Gadget Assignment/portlet entry
        GadgetAssignment ga = new GadgetAssignment();
        ga.setGadgetDN("");
        ga.setAssignmentName(HINT_SETUP);
        ga.setServiceName(HINT_SETUP);
        ga.setColumn("Column 1");
        ga.setGadgetAssignmentID(ConfigManager.getGUIDAsInt());
        ga.setGadgetInstanceClass("com.novell.hintsetup.HintSetupGadget");
        ga.setHasFrame(false);
        ga.setLocation("Body");
        ga.setColumn("Column 1");
        ga.setPriority("1");
        ga.setIsServiceAssignment(true);
        ga.setSupportsFullFrame(false);
        ga.setSupportsTableData(true);

        // register this assignment as a public service
        ConfigManager.registerPublicService(ga);
    }  
}
