// Stand-in for the portal's gadget base class (the portal host is not in this repo).
package com.novell.nps.gadgetManager;

import com.novell.nps.configManager.ConfigManager;
import com.novell.nps.configManager.GadgetConfig;
import com.novell.nps.sessionManager.PortalSession;
import com.novell.xml.dom.DocumentFactory;

import java.io.BufferedWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;

public class BaseGadgetInstance implements GadgetInstance
{
    protected Document m_doc = null;
    protected PortalSession session = null;
    private GadgetInstance primary = null;
    private String moduleStylesheet = null;

    public void init(String[] initArgs)
    {
    }

    public void onPortalInit(GadgetConfig cd)
    {
    }

    public void processRequest(HttpServletRequest req) throws GadgetInstanceException
    {
    }

    public void getData(HttpServletRequest req, BufferedWriter out, Document domDocument) throws GadgetInstanceException
    {
    }

    public void getStylesheetAndResourceSets(HttpServletRequest req, StylesheetSetMap ssMap, ResourceSetMap rsMap)
    {
    }

    public void processSecondaryGadgetResults(HttpServletRequest req, GadgetInstance secondary, String status, Object results)
    {
    }

    /** Starts a new document whose root element has the given name. */
    public void createDocument(String rootName)
    {
        m_doc = DocumentFactory.newDocument();
        m_doc.appendChild(m_doc.createElement(rootName));
    }

    public Document getDocument()
    {
        return m_doc;
    }

    public PortalSession getSession()
    {
        return session;
    }

    public void setSession(PortalSession session)
    {
        this.session = session;
    }

    public Locale getLocale()
    {
        return session == null ? Locale.ENGLISH : session.locale;
    }

    /** Gadget settings live in the portal settings file. */
    public String getConfigSetting(String name, String defaultValue)
    {
        return ConfigManager.getPortalSetting(name, defaultValue);
    }

    public GadgetInstance getPrimary()
    {
        return primary;
    }

    void setPrimary(GadgetInstance primary)
    {
        this.primary = primary;
    }

    /** Ends this delegation and hands the results to the primary on the same request. */
    public void returnToPrimary(HttpServletRequest req, Object results)
    {
        GadgetManager.returnToPrimary(this, req, results);
    }

    public void setModuleStylesheet(String path)
    {
        moduleStylesheet = path;
    }

    public String getModuleStylesheet()
    {
        return moduleStylesheet;
    }
}
