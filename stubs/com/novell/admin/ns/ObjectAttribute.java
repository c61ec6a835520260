// Stand-in for the console namespace API's attribute of an object: its definition and values.
package com.novell.admin.ns;

import java.util.Enumeration;
import java.util.Vector;

public class ObjectAttribute
{
    private final AttributeDefinition definition;
    private final Vector<ValueComponent> values = new Vector<>();

    public ObjectAttribute(AttributeDefinition definition)
    {
        this.definition = definition;
    }

    public AttributeDefinition getDefinition()
    {
        return definition;
    }

    public void addComponent(ValueComponent value)
    {
        values.add(value);
    }

    public Enumeration getValueComponents()
    {
        return values.elements();
    }
}
