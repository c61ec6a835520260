/*
 * Builds an XML description of a password policy's rules by reading the policy object's attributes
 * through a PortalConnection, with labels localized from a ResourceBundle. The public entry point
 * stores the bundle, connection and policy DN in static fields and starts a fresh buffer. It then
 * calls the section builders in a fixed order: admin message, general properties, the optional
 * grouped sections and the exclude list. Every builder appends to that one shared buffer. Because
 * this state is static, the entry point is synchronized, and the private helpers work only after
 * it has set the fields. A separate method opens an SSL LDAP context on the portal's configured
 * SSL port.
 */
package com.novell.forgotpassword;

import com.novell.nps.authentication.PortalConnection;
import com.novell.nps.authentication.PortalDirectoryException;
import com.novell.nps.configManager.ConfigManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class XMLRulesUtil {
	/**
	 * The rules document is built from these blocks:
	 * Admin message section (first line of the change password message)
	 * Generic rules section (heading and list of rules)
	 * Grouped rules sections (heading and list of rules, shown if enabled)
	 * Exclude list section
	 *
	 * <RulesXML>
	 *   <Section>
	 *     <Heading></Heading>
	 *     <Rule><RuleLabel></RuleLabel><RuleValue></RuleValue></Rule>
	 *   </Section>
	 * </RulesXML>
	 */  
	private static String m_arrPasswordRules[][][] = {{
	// ------------------------------ General Rules ------------------------------
		{"Heading", 							"Forgotten.Rules.PropertiesHeading"},
		{"PasswordMinimumLength", 				"Forgotten.Rules.PasswordMinimumLength"},
		{"nspmMaximumLength", 					"Forgotten.Rules.MaximumLength"},
		{"nspmMinUniqueCharacters", 			"Forgotten.Rules.MinUniqueCharacters"},
		{"nspmMaxRepeatedCharacters", 			"Forgotten.Rules.MaxRepeatedCharacters"},
		{"nspmMaxConsecutiveCharacters", 		"Forgotten.Rules.MaxConsecutiveCharacters"}
	},{
	// ------------------------------ Numeric Rules ------------------------------
		{"nspmNumericCharactersAllowed", 		"Forgotten.Rules.NumericCharactersAllowed"},
		{"nspmNumericAsFirstCharacter", 		"Forgotten.Rules.NumericAsFirstCharacter"},
		{"nspmNumericAsLastCharacter", 			"Forgotten.Rules.NumericAsLastCharacter"},
		{"nspmMinNumericCharacters", 			"Forgotten.Rules.MinNumericCharacters"},
		{"nspmMaxNumericCharacters", 			"Forgotten.Rules.MaxNumericCharacters"}
	},{
	// ---------------------------- CaseSensitive Rules ----------------------------
		{"nspmCaseSensitive", 					"Forgotten.Rules.CaseSensitive"},
		{"nspmMinUpperCaseCharacters", 			"Forgotten.Rules.MinUpperCaseCharacters"},
		{"nspmMaxUpperCaseCharacters", 			"Forgotten.Rules.MaxUpperCaseCharacters"},
		{"nspmMinLowerCaseCharacters", 			"Forgotten.Rules.MinLowerCaseCharacters"},
		{"nspmMaxLowerCaseCharacters", 			"Forgotten.Rules.MaxLowerCaseCharacters"}
	},{
	// -------------------------- Special Character Rules --------------------------
		{"nspmSpecialCharactersAllowed", 		"Forgotten.Rules.SpecialCharactersAllowed"},
		{"nspmSpecialAsFirstCharacter", 		"Forgotten.Rules.SpecialAsFirstCharacter"},
		{"nspmSpecialAsLastCharacter", 			"Forgotten.Rules.SpecialAsLastCharacter"},
		{"nspmMinSpecialCharacters", 			"Forgotten.Rules.MinSpecialCharacters"},
		{"nspmMaxSpecialCharacters", 			"Forgotten.Rules.MaxSpecialCharacters"}
	},{
	// ----------------------- Exclude / Include Word Rules ------------------------
		{"nspmExcludeList", "Forgotten.Rules.ExcludeList"}
	}};
	
	/* Rule groups used for building the rules document; a leading "!" marks a rule shown only when it is false */
	private static String 	m_arrPropertiesGroup[] = {"PasswordMinimumLength", "nspmMaximumLength", "nspmMinUniqueCharacters", "nspmMaxRepeatedCharacters", "nspmMaxConsecutiveCharacters"};
	/**
	 * In each grouped array the first entry is the attribute that decides whether the group's
	 * section is written and also gives its heading; the remaining entries become that section's
	 * rules.
	 */
	private static String 	m_arrNumericGroup[]    = {"nspmNumericCharactersAllowed", "!nspmNumericAsFirstCharacter", "!nspmNumericAsLastCharacter", "nspmMinNumericCharacters", "nspmMaxNumericCharacters"};
	private static String 	m_arrCaseSensitiveGroup[] = {"nspmCaseSensitive", "nspmMinUpperCaseCharacters", "nspmMaxUpperCaseCharacters", "nspmMinLowerCaseCharacters", "nspmMaxLowerCaseCharacters"};
	private static String 	m_arrSpecialCharacterGroup[] = {"nspmSpecialCharactersAllowed", "!nspmSpecialAsFirstCharacter", "!nspmSpecialAsLastCharacter", "nspmMinSpecialCharacters", "nspmMaxSpecialCharacters"};
	/**
	 * With a single entry this group yields, when enabled, a section holding only its heading.
	 */
	private static String 	m_arrUniqueRequiredGroup[] = {"PasswordUniqueRequired"};
	private static String 	CHANGE_MESSAGE_ATTR = "nspmChangePasswordMessage";
	private static String 	EXCLUDE_ATTR = "nspmExcludeList";
	
	/**
	 * Shared output buffer, replaced on each call by openRulesDocument and appended to by every
	 * section builder.
	 */
	private static StringBuffer m_sb  = null;
	private static ResourceBundle m_res = null;
	/**
	 * Connection and DN used by every attribute read in the helpers, set anew on each call of the
	 * entry point.
	 */
	private static PortalConnection m_pc = null;
	private static String m_sPolicyDN = null;
	/**
	 * Returns the whole rules document as a string; a missing bundle key for the properties
	 * heading throws out of here, while failed attribute reads are absorbed inside the builders.
	 */
	public static synchronized String getUserRulesXMLFromPolicyDN( String sPolicyDN, PortalConnection pc, ResourceBundle rb ) throws Exception {
		m_res = rb;
		m_pc = pc;
		m_sPolicyDN = sPolicyDN; 
		
		openRulesDocument();
		String sValue;
		try {
			sValue = m_pc.readStringAttribute( m_sPolicyDN, "PasswordAllowChange" );
		} catch ( Exception ex ) {
			// A failed read, or below a missing attribute, counts as "true", so the full rule list
			// is still built.
			sValue = "true";
		}
		if ( sValue == null ) 
			sValue = "true";

		// Stop here if changing the password is not allowed
		if ( sValue.equalsIgnoreCase( "false" ) ) {
			// The heading is the localized label for key "Forgotten.Rules.PasswordAllowChange", or
			// that key itself if the bundle lacks it.
			openSectionHeading( getRuleLabel( "PasswordAllowChange" ));
			closeSectionHeading();
			closeRulesDocument();
		} else {
			buildAdminMessageXML();
			buildGenericRulesXML();
			buildGroupedRulesXML(); // Show a group only if its heading rule is enabled
			buildExcludeXML();
			closeRulesDocument();
		}
		return m_sb.toString(); 
	}

	private static void buildExcludeXML() {
		// buildXMLKeyPair treats this attribute specially and writes it as a section of its own
		// with one rule per line.
		buildXMLKeyPair( EXCLUDE_ATTR );
	}
	
	private static void buildGenericRulesXML() {
		// Unlike getRuleLabel, this lookup has no fallback, so a missing key throws
		// MissingResourceException to the caller.
		String sHeading = m_res.getString("Forgotten.Rules.PropertiesHeading");
		openSectionHeading( sHeading );
			// Each rule is written only if the policy has a value for it and that value is not
			// "false".
			for ( int i = 0; i< m_arrPropertiesGroup.length; i++ ) { 
				buildXMLKeyPair( m_arrPropertiesGroup[i] );
			}
		closeSectionHeading();
	}
	/**
	 * Only the first line of the UTF-8 change-password message is used, as a heading-only section;
	 * a failed read or absent value leaves it out.
	 */
	private static void buildAdminMessageXML() {
		BufferedReader br = null;
		byte[] arrValue = null;
		try {
			arrValue = m_pc.readByteArrayAttribute( m_sPolicyDN, CHANGE_MESSAGE_ATTR );
		} catch ( PortalDirectoryException e ) { }
		
		if ( arrValue != null ) {
			try {
				br = new BufferedReader( new InputStreamReader( new ByteArrayInputStream( arrValue ), "utf-8" ));
				String sLine = null;
				try {
					sLine = br.readLine();
				} catch ( Exception e ) { }
				if ( sLine != null) {
					openSectionHeading( sLine );
					closeSectionHeading();
				}
			} catch ( UnsupportedEncodingException uee ) {
				uee.printStackTrace();
				return;
			}  
		}
		return;
	}
	/** Produce the grouped rules, using the first rule of each group as
	 *  the flag that determines if the group is included in the output
	 */
	private static void buildGroupedRulesXML() {
		String[] arr = null;
		String sRuleHeading = null;
		// The four iterations map to the four group arrays in the switch, so adding a group needs
		// both a new case and a larger bound.
		for( int i = 0; i < 4; i++ ) {
			switch( i ) {
				case 0: arr = m_arrNumericGroup; break;
				case 1: arr = m_arrCaseSensitiveGroup; break;
				case 2: arr = m_arrSpecialCharacterGroup; break;
				case 3: arr = m_arrUniqueRequiredGroup; break;
			}
			try {	// get the heading rule which says use me or not
				// The case-sensitive group is never skipped: its heading rule is forced to "true"
				// instead of being read from the policy.
				if (( arr[0] ).equalsIgnoreCase( "nspmCaseSensitive" )) 
					sRuleHeading = "true";
				else
					sRuleHeading = m_pc.readStringAttribute( m_sPolicyDN, arr[0] );
			} catch ( Exception ex ) {
				// A failed read skips only this group; the next group is still tried.
				continue;
			}
			// A missing heading attribute or the value "false" leaves out the whole group, heading
			// included.
			if ( sRuleHeading == null || sRuleHeading.equalsIgnoreCase( "false" ) ) 
				continue;
			openSectionHeading( getRuleLabel( arr[0] ));
			// Index 0 was the heading, so rules start at 1; a "!" prefix is stripped and the rule
			// is passed with bShowPositive false.
			for ( int j = 1; j< arr.length; j++ ) {
				if (arr[j].startsWith("!"))
					buildXMLKeyPair( arr[j].substring(1,arr[j].length()), false );
				else
					buildXMLKeyPair( arr[j] );
			}
			closeSectionHeading();
		}
	}
	
	/**
	 * For example "nspmMinNumericCharacters" becomes key "Forgotten.Rules.MinNumericCharacters",
	 * and "PasswordMinimumLength" becomes "Forgotten.Rules.PasswordMinimumLength".
	 */
	private static String getRuleLabel(String sLabelKey) {
		// Convert the rule attribute name to a resource key:
		// prefix rule with "Forgotten.Rules." and strip off nspm if present
		String sReturn = null;
		if (sLabelKey.indexOf("nspm") != -1)
			sReturn = "Forgotten.Rules." + sLabelKey.substring(4,sLabelKey.length());
		else
			sReturn = "Forgotten.Rules." + sLabelKey;
		
		// Use the localized label if there is one, otherwise the key itself
		try {
			String sLabel = m_res.getString( sReturn );
			sReturn = sLabel;
		} catch ( Exception ex ) {
		}
		return sReturn;
	}
	
	private static void buildXMLKeyPair( String sRule) {
		buildXMLKeyPair(sRule, true);
	}
	
	/**
	 * Appends one Rule element, or nothing when the read fails or the value is absent. With
	 * bShowPositive true, "false" is dropped, "true" gives an empty value, and any other value
	 * such as "8" is shown as is. With it false, only "false" is shown, with an empty value.
	 */
	private static void buildXMLKeyPair( String sRule, boolean bShowPositive) {
		String sValue = new String();
		String sLabel = null;
		// The exclude list is a multi-line byte attribute, so it bypasses the string read below
		// and becomes its own section.
		if (sRule.equalsIgnoreCase( EXCLUDE_ATTR )) {
			// get exclude list and make a single bullet list
			byte[] arrValue = null;
			try {
				arrValue = m_pc.readByteArrayAttribute( m_sPolicyDN, sRule );
			} catch ( PortalDirectoryException e ) {	return;	}
			if ( arrValue == null ) 
				return;
			try {
				BufferedReader br = new BufferedReader( new InputStreamReader( new ByteArrayInputStream( arrValue ), "utf-8" ));
				String sLine = null;
				// The section is opened only after a successful, non-null read, so an absent list
				// writes nothing.
				openSectionHeading( getRuleLabel( sRule ) );
				do { 
					try {
						sLine = br.readLine();
					} catch ( Exception e ) { }
					if ( sLine != null) {
						// Exclude entries carry an empty RuleLabel element, and each line of the
						// list is the value.
						m_sb.append( "<Rule>" + "<RuleLabel" + "/>" + "<RuleValue>" + "<![CDATA[" + sLine + "]]>" + "</RuleValue>" + "</Rule>"  );
					}
				} while ( sLine != null);
				closeSectionHeading();
				return;
			} catch ( Exception e ) {
			}
			return;
		}
		try {
			sValue = m_pc.readStringAttribute( m_sPolicyDN, sRule );
		} catch ( Exception ex ) {
			return;
		}
		if ( sValue == null )
			return;
		if (!bShowPositive) {
			if (!sValue.equalsIgnoreCase( "false" ))
				return;
			sValue = "";
		} else {
			if (sValue.equalsIgnoreCase("false")) return;
			if (sValue.equalsIgnoreCase("true")) sValue = "";
		}
		m_sb.append( "<Rule>" + "<RuleLabel>" + getRuleLabel( sRule ) + "</RuleLabel>" + "<RuleValue>" + "<![CDATA[" + sValue + "]]>" + "</RuleValue>" + "</Rule>"  );
	}
	
	/**
	 * Returns a context bound with simple authentication over SSL, or null if connecting or
	 * binding fails; it does not touch the static rules state.
	 */
	public static LdapContext getSecureLdapContext(String ldapHost, String loginDN, String pwd)
	{
		// get the SSL port from portal setup
		LdapContext ldapCtx = null;
		Hashtable env = new Hashtable(5, 0.75f);
		// When LDAPSSLPort is set, any port on ldapHost is replaced, so "host:389" with setting
		// "1636" becomes "host:1636"; an unparsable setting falls back to 636, and no setting
		// leaves ldapHost unchanged.
		String sPort = ConfigManager.getPortalSetting("LDAPSSLPort");
		if (sPort != null) {
			int iSSLPort;
			try {
				iSSLPort = Integer.parseInt(sPort);
			} catch (NumberFormatException e) {
				iSSLPort = 636;
				e.printStackTrace();
			}
			int iColon = ldapHost.indexOf(':');
			ldapHost = (iColon != -1 ? ldapHost.substring(0, iColon) : ldapHost)
				+ ":" + iSSLPort;
		}
		try{	// Create the SSL Context
			env.put(Context.SECURITY_PROTOCOL, "ssl");
			env.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, "ldap://"+ldapHost);
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, loginDN);
			env.put(Context.SECURITY_CREDENTIALS, pwd);
			ldapCtx = new InitialLdapContext(env, null);
		}
		catch (NamingException e)
		{
			System.err.println("Error returning Secure LdapCtx: ");
			e.printStackTrace();
			ldapCtx = null;
		}
		return ldapCtx;
	}
	private static void closeSectionHeading() {
		m_sb.append( "</Section>" );
	}
	/**
	 * Must be paired with closeSectionHeading; callers append Rule elements between the two calls.
	 */
	private static void openSectionHeading( String sName ) {
		m_sb.append( "<Section>" );
		m_sb.append( "<Heading>" + "<![CDATA[" + sName + "]]>" + "</Heading>" );
	}
	private static void openRulesDocument() {
		// A new buffer per document, so output from an earlier call does not carry over.
		m_sb = new StringBuffer();
		m_sb.append( "<RulesXML>" );
	}
	private static void closeRulesDocument() {
		m_sb.append( "</RulesXML>" );
	}
}
