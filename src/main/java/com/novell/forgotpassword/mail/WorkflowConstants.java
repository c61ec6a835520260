/*
 * Holds string names shared across the program: XML element and attribute names, stylesheet
 * parameter names, default file names, version strings and trace levels. The class is abstract and
 * has only static constants, so it serves purely as a namespace. Among the files here, the mail
 * classes read the replacement-data names, the association name and the two default stylesheet
 * names.
 */
package com.novell.forgotpassword.mail;

public
abstract class WorkflowConstants
{

  // Application-specific constants

  public static final String PRODUCT_NAME         = "DirXML Manual Task Driver";
	/**
	 * Key names for the build and marketing strings.
	 */
	public static final String BUILD_STRING_NAME    = "buildString";
	public static final String MARKETING_STRING_NAME = "marketingString";

  // Command attribute names

  public static final String DRIVER_NAME          = "driverName";
  public static final String DRIVER_PARMS         = "driverParameters";
  public static final String DRIVER_INIT_DOC      = "driverInitDocument";
  public static final String DRIVER_AUTH_PARMS    = "driverAuthParameters";// Authorization parms for
                                                                           // driver
  public static final String SUBSCRIBER_INIT_DOC  = "subscriberInitDocument";
  public static final String PUBLISHER_INIT_DOC   = "publisherInitDocument";
  public static final String ASSOC_TABLE_NAME     = "associationTable";
	public static final String PARM_QUERYPROCESSOR  = "queryProcessor";

  // Subscriber and Publisher elements

	public static final String TAG_REPLACEMENT_DATA = "replacement-data";
  public static final String PARM_REPLACEMENT_DATA = "replacement-data";
  public static final String TAG_ITEM             = "item";
  public static final String ATTR_NAME            = "name";
  public static final String ATTR_PROTECT         = "protect";
  public static final String ATTR_IS_SENSITIVE    = "is-sensitive";
  public static final String VALUE_YES            = "yes";
  public static final String VALUE_TRUE           = "true";

  // Subscriber-specific constants

	public static final String TAG_URL_DATA         = "url-data";
  public static final String TAG_URL_QUERY        = "url-query";
  public static final String FILE                 = "file";
  public static final String SCHEME               = "scheme";
  public static final String HOST                 = "host";
  public static final String PORT                 = "port";
  public static final String URL                  = "url";

  public static final String URL_BASE             = "url-base";
  public static final String URL_FILE             = "url-file";
  public static final String URL_QUERY            = "url-query";
	public static final String TEMPLATE             = "template";

  public static final String RESPONDER_DN         = "responder-dn";
  public static final String PASSWORD             = "password";
  public static final String RESPONSE_TEMPLATE    = "response-template";
  public static final String RESPONSE_STYLESHEET  = "response-stylesheet";
  public static final String AUTH_TEMPLATE        = "auth-template";
  public static final String AUTH_STYLESHEET      = "auth-stylesheet";
  public static final String POST_STATUS          = "post-status";
  public static final String POST_STATUS_MESSAGE  = "post-status-message";

  /**
   * MailMessage.parse accepts an association child of mail without processing it and without a
   * warning.
   */
  public static final String ASSOCIATION          = "association";

  // Other constants

  public static final String DEFAULT_STYLESHEET   = "process_template.xsl";
  public static final String DEFAULT_TEXT_STYLESHEET = "process_text_template.xsl";
  public static final String DEFAULT_AUTH_TEMPLATE = "auth_response.xml";
  public static final String DEFAULT_POST_RESPONSE = "post_response.xml";

  // Document version info

  public static final String NDS_VERSION          = "8.6";
  public static final String DTD_VERSION          = "1.0";

  // Debug constants

  public static final int TRACE_DOCUMENT_CONSTRUCTION = 4;
  public static final int TRACE_REPLACEMENT_DATA      = 5;

}
