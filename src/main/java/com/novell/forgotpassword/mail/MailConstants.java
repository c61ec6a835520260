/*
 * Holds string constants for element and attribute names of the mail XML and the action XML, plus
 * MIME parameter names; the class is abstract and has only static members, so it is used by name
 * and not instantiated.
 */
package com.novell.forgotpassword.mail;

public abstract class MailConstants 
{
	//--------------------------------------------------------------------------
    //  Mail XML vocabulary
	//--------------------------------------------------------------------------

    // Mail XML portion.
    public static final String TAG_MAIL = "mail";
    public static final String TAG_TO = "to";
    public static final String TAG_CC = "cc";
    public static final String TAG_BCC = "bcc";
    public static final String TAG_FROM = "from";
    public static final String TAG_REPLY_TO = "reply-to";
    public static final String TAG_SUBJECT = "subject";
    public static final String TAG_MESSAGE = "message";
    public static final String TAG_ATTACHMENT = "attachment";
    /**
     * These two are attribute names rather than element names, unlike the TAG_ constants around
     * them.
     */
    public static final String ATTR_MIME_TYPE = "mime-type";
    public static final String ATTR_LANGUAGE = "language";
    
	
	//--------------------------------------------------------------------------
    //  Action XML vocabulary
	//--------------------------------------------------------------------------
    
    // Action XML portion.
	public static final String TAG_STYLESHEET = "stylesheet";
	public static final String TAG_TEMPLATE = "template";
	public static final String TAG_RESOURCE = "resource";
	public static final String TAG_FILENAME = "filename";
	
	
	
	//--------------------------------------------------------------------------
    //  MIME message constants
	//--------------------------------------------------------------------------
	public static final String ATTR_CID = "cid";
    /**
     * Matches the standard charset parameter name of MIME content types.
     */
    public static final String ATTR_CHARSET = "charset";
}
