// Stand-in for the password client's NMASPwdException: a message and an NMAS return code.
package com.novell.security.nmas.mgmt;

public class NMASPwdException extends Exception
{
    private final int nmasRetCode;

    public NMASPwdException(String message, int nmasRetCode)
    {
        super(message);
        this.nmasRetCode = nmasRetCode;
    }

    public int getNmasRetCode()
    {
        return nmasRetCode;
    }
}
