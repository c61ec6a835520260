// Stand-in for the admin console's directory utilities.
package com.novell.emframe.dev;

public class DirUtils
{
    public MappingObject getMappingObject()
    {
        return new MappingObject();
    }
}
