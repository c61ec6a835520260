package com.novell.crsetup;

/********************************************************************************
 * Exception class for NMASChallengeResponse that will contain any error codes
 * encountered from NMASChallengeResponseMgr
 ********************************************************************************/

public final class NMASChallengeResponseException extends Exception
{
	/**
	 * Holds whatever code the thrower passed in; callers in this package branch on this value
	 * rather than on the message text.
	 */
	private int nmasRetCode=0;

	/********************************************************************************
	 * Constructor  
	 * 
	 * @param msg 			String 		Error message string  
	 * @param retCode 		int 		NMAS or LDAP or Java return code
	 *******************************************************************************/

	public NMASChallengeResponseException(String msg, int retCode)
	{
		super(msg);
		nmasRetCode = retCode;
	}
	
	/********************************************************************************
	 * Constructor that allows for setting the NMAS return code only 
	 * 
	 * @param retCode 		int 		NMAS or LDAP or Java return code
	 *******************************************************************************/

	public NMASChallengeResponseException(int retCode)
	{
		// No message is passed to the superclass here, so getMessage() returns null and only the
		// code identifies the error.
		nmasRetCode = retCode;
	}
	
	/********************************************************************************
	 * Function to return the NMAS or LDAP return code
	 * 
	 * @return     int 	NMAS or LDAP return code
	 *******************************************************************************/
	
	public int getNmasRetCode()
	{
		return nmasRetCode;
	}

}
