// Stand-in for a shared secret of the secret store: the entries of one secret type and id.
package com.novell.security.sso;

import javax.naming.NamingException;

public class SharedSecret
{
    private final SecretStore store;
    private final String type;
    private final String id;

    public SharedSecret(SecretStore store, String type, String id, boolean create)
    {
        this.store = store;
        this.type = type;
        this.id = id;
    }

    public SharedEntry getEntry(String key) throws NamingException
    {
        return new SharedEntry(store.read(type, id, key));
    }
}
