// Stand-in for the portal's gadget interface (the portal host is not in this repo).
package com.novell.nps.gadgetManager;

import java.io.BufferedWriter;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;

public interface GadgetInstance
{
    void processRequest(HttpServletRequest req) throws GadgetInstanceException;

    void getData(HttpServletRequest req, BufferedWriter out, Document domDocument) throws GadgetInstanceException;

    void getStylesheetAndResourceSets(HttpServletRequest req, StylesheetSetMap ssMap, ResourceSetMap rsMap);

    void processSecondaryGadgetResults(HttpServletRequest req, GadgetInstance secondary, String status, Object results);
}
