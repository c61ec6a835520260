// Stand-in for the secret store client: the secrets of the target entry (environment key com.novell.sso.handle, an
// LDAP context positioned on that entry) are the values "<type>/<secret id>/<key>=<value>" of its secretStoreEntry.
package com.novell.security.sso;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

public class SecretStore
{
    private final DirContext target;

    private SecretStore(DirContext target)
    {
        this.target = target;
    }

    public static SecretStore getInstance(Hashtable env)
    {
        return new SecretStore((DirContext)env.get("com.novell.sso.handle"));
    }

    /** The value stored under type/id/key, or null. */
    String read(String type, String id, String key) throws NamingException
    {
        String prefix = type + "/" + id + "/" + key + "=";
        Attribute values = target.getAttributes("", new String[] {"secretStoreEntry"}).get("secretStoreEntry");
        if (values != null)
        {
            NamingEnumeration<?> e = values.getAll();
            while (e.hasMore())
            {
                String value = e.next().toString();
                if (value.startsWith(prefix))
                    return value.substring(prefix.length());
            }
        }
        return null;
    }
}
