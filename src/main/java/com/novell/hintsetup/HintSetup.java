package com.novell.hintsetup;

import com.novell.admin.ns.AttributeDefinition;
import com.novell.admin.ns.ObjectAttribute;
import com.novell.admin.ns.StringValue;
import com.novell.admin.ns.ValueComponent;
import com.novell.admin.ns.nds.NDSNamespace;
import com.novell.admin.ns.nds.NDSSyntax;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.emframe.dev.AuthenticationBroker;
import com.novell.emframe.dev.MappingObject;
import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameFactory;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.nps.authentication.AuthenticationManager;
import com.novell.nps.authentication.LDAPCredentials;
import com.novell.nps.gadgetManager.BaseGadgetInstance;
import com.novell.nps.gadgetManager.ResourceSetMap;
import com.novell.nps.gadgetManager.StylesheetSet;
import com.novell.nps.gadgetManager.StylesheetSetMap;

import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HintSetup
extends BaseGadgetInstance
{
    ResourceBundle m_res = null;
    TaskContext m_taskContext = null;
    
    //*************************************
    // local member variables
    //*************************************

private String HINT_ATTR = "nsimHint";
private String HINT_TEXT = "HintTextField";
private String PASSWORD_IN_HINT_ERROR = "HintSetup.PasswordInHintError";
private String HINTSETUP_TITLE = "HintSetup.Title";
private String m_sUserDN = null;
    
public void execute(HttpServletRequest req)
{
    m_taskContext = eMFrameFactory.createTaskContext(req, this);

    // get user DN
    LDAPCredentials currentUser =
        AuthenticationManager.getCurrentCredentials(getSession());
  
    // save user DN
    m_sUserDN = currentUser.getFullLdapUserName();
    
    try 
    {
        // create the resource bundle for the gadget
        if (m_res == null)
            m_res = ResourceBundle.getBundle("com.novell.hintsetup.hintsetupresources", m_taskContext.getLocale());
        
        String nextState = null; 

        if(req != null)
            nextState = req.getParameter("nextState");

        //*********************************************************************
        // If the editing form is being displayed, 
        // build the document and send it to the stylesheet
        //*********************************************************************
        if(nextState == null || nextState.equals("initialState")) 
        {
            setModuleStylesheet("ForgottenPassword/HintSetup.xsl");
    
            // read the hint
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
            throw new RuntimeException("Gadget received invalid nextState:" + nextState);
        }
    } 
    catch(Throwable t) 
    {
        t.printStackTrace();
        eMFrameUtils.setMessage("error", m_res.getString(HINTSETUP_TITLE),
                                t.getMessage(), "", m_taskContext);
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
        // get current user's DN
        AuthenticationBroker broker = m_taskContext.getAuthenticationBroker();
        String[] arCredentials = broker.getIdentity(); 
        ObjectEntry treeOE = (ObjectEntry)broker.getAPIObject("NDSNamespace");

        // get the current user from the directory
        NDSNamespace namespace = (NDSNamespace)treeOE.getNamespace();
        ObjectEntry oeUser = namespace.getObjectEntry(treeOE, arCredentials[0]);
        
        // create the attribute value list
        AttributeDefinition attrDef = namespace.getAttributeDefinition(oeUser, HINT_ATTR);
        NDSSyntax syntax = (NDSSyntax)attrDef.getSyntax();
        ValueComponent val = syntax.createValueComponent(sHint);
        ObjectAttribute objAttr = new ObjectAttribute(attrDef);
        objAttr.addComponent(val);
        
        // replace the attribute value list
        namespace.setAttribute(oeUser, objAttr);

        // report success
        String sTitle = m_res.getString(HINTSETUP_TITLE);
        String sMsg   = m_res.getString("HintSetup.SuccessMessage");
        eMFrameUtils.setMessage("success", sTitle, sMsg, "", m_taskContext);
    }
    catch(Exception ex) 
    {
        throw new Exception(m_res.getString("HintSetup.CouldNotWriteHint"));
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
        // create the document skeleton
        createDocument("HintSetup");
    
        // get current user's DN, and tree
        AuthenticationBroker broker = m_taskContext.getAuthenticationBroker();
        String[] arCredentials = broker.getIdentity(); 
        String sUserDN = arCredentials[0];
        ObjectEntry treeOE = (ObjectEntry)broker.getAPIObject("NDSNamespace");

        // get the current user from the directory
        NDSNamespace namespace = (NDSNamespace)treeOE.getNamespace();
        ObjectEntry oeUser = namespace.getObjectEntry(treeOE, sUserDN);
        
        // translate to NDS format
        MappingObject mo = m_taskContext.getDirUtils().getMappingObject();
        String sUserName = mo.LDAPNameToNDSName(arCredentials[0], false, false);
       
        StringTokenizer st = new StringTokenizer(sUserName, ",=");
        String sUserCN = null;
        try {
            st.nextToken();
            sUserCN = st.nextToken();
        }
        catch(Exception ex) {
            sUserCN = "";
        }

        try {
            sUserName = st.nextToken();
        }
        catch(Exception ex) {
            if(sUserName == null)
                sUserName = "";
        }
        
        // get the hint attribute
        ObjectAttribute oa = namespace.getAttribute(oeUser, HINT_ATTR);

        // get existing hint text
        String sHintText = null;
        if (oa != null)
        {
            Enumeration valueComponents = oa.getValueComponents();
            if (valueComponents != null)
            {
                // take the first component as the hint text
                sHintText = ((StringValue)valueComponents.nextElement()).getValue();
            }
        }

        // get the document element
        Document doc = getDocument();

        // create error status node and append
        if (sStatus != null)
        {
              Element elStatus = doc.createElement("ErrorStatus");
              elStatus.appendChild(doc.createTextNode(sStatus));
              doc.getDocumentElement().appendChild(elStatus);
        }

        // append existing hint
        Element el = doc.createElement("ExistingHintText");
        if(sHintText != null && sHintText.length() > 0) {
            el.appendChild(doc.createTextNode(sHintText));
        }
        doc.getDocumentElement().appendChild(el);
    
        // append user info
         el = doc.createElement("UserName");
         el.appendChild(doc.createTextNode(sUserCN));
         doc.getDocumentElement().appendChild(el);
    }
    catch(Exception ex)
    {
        throw new Exception(m_res.getString("HintSetup.CouldNotReadHint"));
    }
}
    
/** 
 * return the stylesheet and resource files that are used by this task.
 *
 */
public void getStylesheetAndResourceSets(HttpServletRequest req, 
                                         StylesheetSetMap ssMap, 
                                         ResourceSetMap rsMap) 
{
    StylesheetSet gadgetSet = 
        new StylesheetSet("com.novell.hintsetup.HintSetup");
    
    gadgetSet.add("HintSetup.xsl");
    gadgetSet.add("HSMain_lang.xsl");
    ssMap.put(gadgetSet);
    
    try {
        // read the hint
        readHintFromUser(null);
    }
    catch(Exception e) {
    }

}
private static class HintPasswordException extends Exception          
{
    public HintPasswordException(String sMessage)
    {
        super(sMessage);
    }
}

}
