// Stand-in for the portal's resource set map; the gadgets here register no resources.
package com.novell.nps.gadgetManager;

public class ResourceSetMap
{
}
