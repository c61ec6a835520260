// Stand-in for the login-data client's transport: configuration blobs and secrets per login method and tag.
package com.novell.security.nmas.mgmt;

public interface LoginDataTransport
{
    void putLoginConfig(String treeName, String userDN, int[] methodID, String tag, byte[] data)
            throws NMASLoginDataException;

    byte[] getLoginConfig(String treeName, String userDN, int[] methodID, String tag) throws NMASLoginDataException;

    void deleteLoginConfig(String treeName, String userDN, int[] methodID, String tag) throws NMASLoginDataException;

    void putLoginSecret(String treeName, String userDN, int[] methodID, String tag, byte[] data)
            throws NMASLoginDataException;

    void deleteLoginSecret(String treeName, String userDN, int[] methodID, String tag) throws NMASLoginDataException;
}
