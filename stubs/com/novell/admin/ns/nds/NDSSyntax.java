// Stand-in for the console namespace API's string syntax.
package com.novell.admin.ns.nds;

import com.novell.admin.ns.StringValue;
import com.novell.admin.ns.ValueComponent;

public class NDSSyntax
{
    public ValueComponent createValueComponent(String value)
    {
        return new StringValue(value);
    }
}
