// Stand-in for the console namespace API's attribute definition; every attribute here has a string syntax.
package com.novell.admin.ns;

import com.novell.admin.ns.nds.NDSSyntax;

public class AttributeDefinition
{
    private final String name;

    public AttributeDefinition(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public NDSSyntax getSyntax()
    {
        return new NDSSyntax();
    }
}
