// Stand-in for the console namespace API's string value.
package com.novell.admin.ns;

public class StringValue implements ValueComponent
{
    private final String value;

    public StringValue(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
