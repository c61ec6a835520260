// Stand-in for one entry (key and value) of a shared secret.
package com.novell.security.sso;

public class SharedEntry
{
    private final String value;

    SharedEntry(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
