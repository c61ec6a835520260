// Stand-in for the admin console's authentication broker: the logged-in identity and its directory namespace.
package com.novell.emframe.dev;

import com.novell.admin.ns.nds.NDSNamespace;
import com.novell.application.console.snapin.ObjectEntry;

public class AuthenticationBroker
{
    private final String directory;
    private final String userDN;
    private final String password;

    AuthenticationBroker(String directory, String userDN, String password)
    {
        this.directory = directory;
        this.userDN = userDN;
        this.password = password;
    }

    /** The user's DN first. */
    public String[] getIdentity()
    {
        return new String[] {userDN};
    }

    /** "NDSNamespace" gives the tree's object entry, bound as the user; other names give null. */
    public Object getAPIObject(String name)
    {
        if (!"NDSNamespace".equals(name))
            return null;
        return new ObjectEntry(new NDSNamespace(directory, userDN, password), "");
    }
}
