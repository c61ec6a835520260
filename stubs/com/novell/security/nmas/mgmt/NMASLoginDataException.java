// Stand-in for the password client's NMASLoginDataException: a message and an NMAS return code.
package com.novell.security.nmas.mgmt;

public class NMASLoginDataException extends Exception
{
    private final int nmasRetCode;

    public NMASLoginDataException(String message, int nmasRetCode)
    {
        super(message);
        this.nmasRetCode = nmasRetCode;
    }

    public int getNmasRetCode()
    {
        return nmasRetCode;
    }
}
