package com.novell.crsetup;

import com.novell.security.nmas.mgmt.LoginDataLdapTransport;
import com.novell.security.nmas.mgmt.LoginDataTransport;
import com.novell.security.nmas.mgmt.NMASLoginDataException;

import java.io.UnsupportedEncodingException;

import javax.naming.ldap.LdapContext;

/********************************************************************************
 * This class deals with all the C/R login administration-related functions.
 * These include functions like setting the user's challenge questions and 
 * responses, deleting challenge questions and responses, and reading the
 * questions in.
 ********************************************************************************/

public final class NMASChallengeResponseMgr
{
	/**
	 * The same context is handed to every transport this class creates; the class never closes it,
	 * so the caller keeps ownership of the connection.
	 */
	private LdapContext ldapCtx=null;
	
	/********************************************************************************
	 * Constructor 
	 * 
	 * @param ctx LdapContext       An active ldapContext 
	 *******************************************************************************/
	
	public NMASChallengeResponseMgr(LdapContext ctx)
	{
		ldapCtx					=	ctx;		
	}
	
	/********************************************************************************
	 * Public that sets the XML blob for challenge questions to the directory
	 * 
	 * @param strUserDN String       User DN in LDAP format (with a comma separation) 
	 * @param strXMLBlob String 	 XML blob - set of question tags in XML 
	 *******************************************************************************/
	
	public void setChallengeQuestions(String strUserDN, String strXMLBlob) throws NMASChallengeResponseException
	{
		// An empty tree name selects the default eDirectory case described on the overload below.
		setChallengeQuestions("", strUserDN, strXMLBlob);
	}
	
	/********************************************************************************
	 * Public that sets the XML blob for challenge questions to the directory
	 * with a possible treename for NT users. For default eDir, pass in "" as the
	 * treename 
	 * 
	 * @param strTreeName String     Tree name prefixed to the DN. "" for Edir, NT tree name 
	 * @param strUserDN String       User DN in LDAP format (with a comma separation) 
	 * @param strXMLBlob String 	 XML blob - set of question tags in XML 
	 *******************************************************************************/

	public void setChallengeQuestions(String strTreeName, String strUserDN, String strXMLBlob) throws NMASChallengeResponseException
	{
		// The tree name may be empty but not null; a null tree name or DN is rejected with -1643
		// before any directory call. Every argument error in this class uses that same code.
		if ((strTreeName == null) || (strUserDN == null))
			throw new NMASChallengeResponseException(-1643);			
		
		// An empty blob is rejected as well, so removing the questions has to go through
		// deleteChallengeQuestions.
		if ((strXMLBlob == null) || (strXMLBlob.length() == 0))
			throw new NMASChallengeResponseException(-1643);			

		// A new transport is built on each call; nothing is cached between calls.
		LoginDataTransport ldT = new LoginDataLdapTransport(ldapCtx); 
		byte [] abLoginConfig;
		
		try
		{
			// Encoded as UTF-8 to match the decoding in getChallengeQuestions, so a stored blob
			// reads back as the same string.
			abLoginConfig = strXMLBlob.getBytes("UTF8");
			ldT.putLoginConfig(strTreeName, strUserDN, NMASChallengeResponse.METHOD_ID,
                      		NMASChallengeResponse.CHALLENGE_RESPONSE_QUESTIONS_TAG, abLoginConfig);

		}
		catch (UnsupportedEncodingException uee)
		{
			// Encoding failures are reported as -1684, which keeps them apart from the -1643
			// argument errors.
			throw new NMASChallengeResponseException(uee.getMessage(), -1684);
		}
		catch (NMASLoginDataException lde)
		{
			// return any errors if found
			throw new NMASChallengeResponseException(lde.getMessage(), lde.getNmasRetCode());			
		}
	}
	
	/********************************************************************************
	 * Reads in the XML blob for challenge questions from the directory
	 * 
	 * @param strUserDN String       User DN in LDAP format (with a comma separation) 
	 * @return XMLBlob String 		 XML set of question tags - LDAP attribute  
	 *******************************************************************************/
	
	public String getChallengeQuestions(String strUserDN) throws NMASChallengeResponseException
	{
		return getChallengeQuestions("", strUserDN);
	}
	
	/********************************************************************************
	 * Reads in the XML blob for challenge questions from the directory
	 * with a possible treename for NT users. For default eDir, pass in "" as the
	 * treename 
	 * 
	 * @param strTreeName String     Tree name prefixed to the DN. "" for Edir, NT tree name 
	 * @param strUserDN String       User DN in LDAP format (with a comma separation) 
	 * @return XMLBlob String 		 XML set of question tags - LDAP attribute  
	 *******************************************************************************/
	
	public String getChallengeQuestions(String strTreeName, String strUserDN) throws NMASChallengeResponseException
	{
		// Both start as null so that every not-found path below returns null rather than an empty
		// string.
		byte [] abMethod	=	null;
		String strXML		= 	null;

		if ((strTreeName == null) || (strUserDN == null))
			throw new NMASChallengeResponseException(-1643);			
		
		LoginDataTransport ldT = new LoginDataLdapTransport(ldapCtx); 
		
		try
		{
			abMethod = ldT.getLoginConfig(strTreeName, strUserDN, NMASChallengeResponse.METHOD_ID, NMASChallengeResponse.CHALLENGE_RESPONSE_QUESTIONS_TAG);
			// A null result from the transport also returns null, the same as the not-found codes,
			// so callers must treat null as "no questions stored".
			if (abMethod != null)
				strXML = new String(abMethod,"UTF8");
		}
		catch (UnsupportedEncodingException uee)
		{
			throw new NMASChallengeResponseException(uee.getMessage(), -1684);
		}
		catch (NMASLoginDataException lde)
		{
			// Any other code is passed on together with the transport's message.
			int iRetCode = lde.getNmasRetCode();
			
			// these codes mean no questions are stored, so nothing is returned
			if ((iRetCode == -603) || (iRetCode == -1665))
			{
				strXML = null;
			}
			else
			{
				// return any errors if found
				throw new NMASChallengeResponseException(lde.getMessage(), iRetCode);			
			}
		}		
		
		return strXML;
	}
	
	/********************************************************************************
	 * Deletes the XML blob for challenge questions from the directory
	 * 
	 * @param strUserDN String       User DN in LDAP format (with a comma separation) 
	 *******************************************************************************/

	public void deleteChallengeQuestions(String strUserDN) throws NMASChallengeResponseException
	{
		deleteChallengeQuestions("", strUserDN);
	}
	
	/********************************************************************************
	 * Deletes the XML blob for challenge questions from the directory
	 * with a possible treename for NT users. For default eDir, pass in "" as the
	 * treename 
	 * 
	 * @param strTreeName String     Tree name prefixed to the DN. "" for Edir, NT tree name 
	 * @param strUserDN String       User DN in LDAP format (with a comma separation) 
	 *******************************************************************************/
	
	public void deleteChallengeQuestions(String strTreeName, String strUserDN) throws NMASChallengeResponseException
	{
		if ((strTreeName == null) || (strUserDN == null))
			throw new NMASChallengeResponseException(-1643);			
		
		LoginDataTransport ldT = new LoginDataLdapTransport(ldapCtx); 
		
		try
		{
			// The two not-found codes below make deleting an absent blob succeed quietly, so
			// repeating the delete is harmless.
			ldT.deleteLoginConfig(strTreeName, strUserDN, NMASChallengeResponse.METHOD_ID, NMASChallengeResponse.CHALLENGE_RESPONSE_QUESTIONS_TAG);
		}
		catch (NMASLoginDataException lde)
		{
			int iRetCode = lde.getNmasRetCode();
			// these codes mean there is nothing to delete, so they are not errors
			if ((iRetCode == -603) || (iRetCode == -1665))
				return;
			else
				throw new NMASChallengeResponseException(lde.getMessage(), iRetCode);			
		}		
		
	}
	
	/********************************************************************************
	 * Sets the challenge responses to the directory per question 
	 * 
	 * @param strUserDN String       User DN in LDAP format (with a comma separation) 
	 * @param strChallengeAttrs 					 All the answers to a question are 
	 * 							 stored in one attribute set up by an attribute tag 
	 * @param strResponses String 	 User's responses
	 *******************************************************************************/
	
	public void setChallengeResponses(String strUserDN, String[] strChallengeAttrs, 
									String[] strResponses) throws NMASChallengeResponseException
	{
		setChallengeResponses("", strUserDN, strChallengeAttrs, strResponses);
	}

	/********************************************************************************
	 * Sets the challenge responses to the directory per question
	 * with a possible treename for NT users. For default eDir, pass in "" as the
	 * treename
	 * 
	 * @param strTreeName String     Tree name prefixed to the DN. "" for Edir, NT tree name
	 * @param strUserDN String       User DN in LDAP format (with a comma separation)
	 * @param strChallengeAttrs 					 All the answers to a question are
	 * 							 stored in one attribute set up by an attribute tag
	 * @param strResponses String 	 User's responses
	 *******************************************************************************/

	public void setChallengeResponses(String strTreeName, String strUserDN, 
									  String[] strChallengeAttrs,  
									  String[] strResponses) throws NMASChallengeResponseException
	{
		if ((strTreeName == null) || (strUserDN == null))
			throw new NMASChallengeResponseException(-1643);			

		// Attribute i is paired with response i. Both arrays must therefore be non-empty and of
		// equal length; attrs {"a","b"} with responses {"x"} is rejected with -1643.
		if ((strChallengeAttrs == null) || (strChallengeAttrs.length == 0))
			throw new NMASChallengeResponseException(-1643);			

		if ((strResponses == null) || (strResponses.length == 0))
			throw new NMASChallengeResponseException(-1643);			
		
		if (strChallengeAttrs.length != strResponses.length)
			throw new NMASChallengeResponseException(-1643);			
		
		LoginDataTransport ldT = new LoginDataLdapTransport(ldapCtx); 
		byte [] abSecret = null;
		int iNumberQuestions = strChallengeAttrs.length;		
		
		// Each answer is written separately. If write i fails, answers 0 to i-1 are already stored
		// and are not undone.
		for (int i=0; i < iNumberQuestions; i++)
		{
			try
			{
				// A null element in strResponses throws NullPointerException here, not
				// NMASChallengeResponseException.
				abSecret = strResponses[i].getBytes("UTF8");
				ldT.putLoginSecret(strTreeName, strUserDN, 
								   NMASChallengeResponse.METHOD_ID, 
								   strChallengeAttrs[i], abSecret);
			}
			catch (UnsupportedEncodingException uee)
			{
				throw new NMASChallengeResponseException(uee.getMessage(), -1684);
			}
			catch (NMASLoginDataException lde)
			{
				// return any errors if found
				throw new NMASChallengeResponseException(lde.getMessage(), lde.getNmasRetCode());			
			}
			
		}
	
	}
	
	/********************************************************************************
	 * Deletes the set of challenge responses.
	 * 
	 * @param strUserDN String       User DN in LDAP format (with a comma separation) 
	 * @param strChallengeAttrs 					 All the answers to a question are 
	 * 							 stored in one attribute set up by an attribute tag 
	 *******************************************************************************/
	
	public void deleteChallengeResponses(String strUserDN, String[] strChallengeAttrs) 
	throws NMASChallengeResponseException
	{
		deleteChallengeResponses("", strUserDN, strChallengeAttrs);
	}

	/********************************************************************************
	 * Deletes the set of challenge responses.
	 * with a possible treename for NT users. For default eDir, pass in "" as the
	 * treename 
	 * 
	 * @param strTreeName String     Tree name prefixed to the DN. "" for Edir, NT tree name 
	 * @param strUserDN String       User DN in LDAP format (with a comma separation) 
	 * @param strChallengeAttrs 					 All the answers to a question are 
	 * 							 stored in one attribute set up by an attribute tag 
	 *******************************************************************************/
	
	public void deleteChallengeResponses(String strTreeName, String strUserDN, 
									     String[] strChallengeAttrs) 
	throws NMASChallengeResponseException
	{
		if ((strTreeName == null) || (strUserDN == null))
			throw new NMASChallengeResponseException(-1643);			
		
		if ((strChallengeAttrs == null) || (strChallengeAttrs.length == 0))
			throw new NMASChallengeResponseException(-1643);			
		
		LoginDataTransport ldT = new LoginDataLdapTransport(ldapCtx); 
		int iNumberQuestions = strChallengeAttrs.length;		
		
		for (int i=0; i < iNumberQuestions; i++)
		{
			try
			{
				// A not-found code skips that attribute, and the attributes listed after it are
				// still deleted.
				ldT.deleteLoginSecret(strTreeName, strUserDN, 
						   NMASChallengeResponse.METHOD_ID, 
						   strChallengeAttrs[i]);
			}
			catch (NMASLoginDataException lde)
			{
				// return any errors if found
				int iRetCode = lde.getNmasRetCode();
				// these codes mean there is nothing to delete; go on without an error
				if ((iRetCode == -603) || (iRetCode == -1665))
					continue;
				else
					throw new NMASChallengeResponseException(lde.getMessage(), iRetCode);			
			}
			
		}
	
	}
	

}
