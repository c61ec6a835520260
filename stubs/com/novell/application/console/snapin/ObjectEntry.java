// Stand-in for the console's object entry: one directory object in a namespace.
package com.novell.application.console.snapin;

import com.novell.admin.ns.nds.NDSNamespace;

public class ObjectEntry
{
    private final NDSNamespace namespace;
    private final String dn;

    public ObjectEntry(NDSNamespace namespace, String dn)
    {
        this.namespace = namespace;
        this.dn = dn;
    }

    public NDSNamespace getNamespace()
    {
        return namespace;
    }

    public String getDN()
    {
        return dn;
    }
}
