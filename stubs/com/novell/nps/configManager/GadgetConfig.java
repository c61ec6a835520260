// Stand-in for the portal's gadget configuration handed to onPortalInit; the gadgets here read nothing from it.
package com.novell.nps.configManager;

public class GadgetConfig
{
}
