// Stand-in for the console's directory namespace: reads and writes of an object's attributes over LDAP, bound as
// the console's user.
package com.novell.admin.ns.nds;

import com.novell.admin.ns.AttributeDefinition;
import com.novell.admin.ns.ObjectAttribute;
import com.novell.admin.ns.StringValue;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.nps.authentication.PortalConnection;
import com.novell.nps.authentication.PortalDirectoryException;

import java.util.Enumeration;

public class NDSNamespace
{
    private final PortalConnection connection;

    public NDSNamespace(String directory, String userDN, String password)
    {
        connection = new PortalConnection(directory, userDN, password);
    }

    public ObjectEntry getObjectEntry(ObjectEntry tree, String dn)
    {
        return new ObjectEntry(this, dn);
    }

    public AttributeDefinition getAttributeDefinition(ObjectEntry entry, String name)
    {
        return new AttributeDefinition(name);
    }

    /** The attribute with its value, or null when the object has none. */
    public ObjectAttribute getAttribute(ObjectEntry entry, String name) throws PortalDirectoryException
    {
        String value = connection.readStringAttribute(entry.getDN(), name);
        if (value == null)
            return null;
        ObjectAttribute attr = new ObjectAttribute(new AttributeDefinition(name));
        attr.addComponent(new StringValue(value));
        return attr;
    }

    /** Replaces the object's values of the attribute with the first value given. */
    public void setAttribute(ObjectEntry entry, ObjectAttribute attr) throws PortalDirectoryException
    {
        Enumeration values = attr.getValueComponents();
        connection.writeStringAttribute(entry.getDN(), attr.getDefinition().getName(),
                ((StringValue)values.nextElement()).getValue());
    }
}
