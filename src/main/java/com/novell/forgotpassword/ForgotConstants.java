/*
 * Collects the string constants of the forgotten-password feature: directory attribute names, XML
 * element names read from the forgotten-action value, message and instruction keys, mail template
 * names and setup service names. A class that implements the interface, as PostAuthentication
 * does, uses them without qualification. PostAuthentication reads the policy's forgotten-action
 * attribute, parses it as XML, walks it by these element names, then checks the service names
 * against the portal before offering each setup step.
 */
package com.novell.forgotpassword;

public interface ForgotConstants
{
	
	/**
	 * Declared without modifiers, yet like every field here it is public static final because it
	 * sits in an interface.
	 */
	String NMAS_NOT_REACHABLE = "Forgotten.NmasNotAvailable";
	//Forgotton constants
	
    	public static final String FORGOTTEN_ACTION_ATTR="nsimForgottenAction";
    	/**
    	 * PostAuthentication only tests whether the Action text contains hint in any case, so
    	 * EmailHint and ShowHint both pass that test while ChangePassword and EmailPassword do
    	 * not.
    	 */
    	public static final String EMAIL_HINT="EmailHint";
    	public static final String SHOW_HINT="ShowHint";
    	public static final String CHANGE_PASSWORD="ChangePassword";
    	public static final String EMAIL_PASSWORD="EmailPassword";
    	
    	/**
    	 * Element names inside the forgotten-action XML: Enabled is a child of the root, and
    	 * Sequence holds Authentication and Action. Enabled counts only when its trimmed text
    	 * equals true ignoring case, so a missing element or the text yes leaves the feature off;
    	 * a non-empty Authentication text is what lets challenge-response setup be offered.
    	 */
    	public static final String SEQUENCE = "Sequence";
    	public static final String FORGOTTEN_ENABLED = "Enabled";
    	public static final String AUTHENTICATION = "Authentication";
    	public static final String ACTION = "Action";

    	public static final String PASSWORD_HINT_ATTR = "nsimHint";
   
    	public static final String INSTRUCTIONS_TAG = "ForgottenInstructions";

    
        //forgotten messages
        public static final String HINT_HAS_BEEN_MAILED = "Forgotten.HintWasMailed";
        public static final String HINT_NOT_DEFINED = "Forgotten.HintNotDefined";
        
        public static final String UNSUPPORTED_FORGOTTEN_ACTION = "Forgotten.UnsupportedAction";
        public static final String UNKNOWN_USER = "Forgotten.UnknownUser";
        public static final String COULD_NOT_CHANGE_PASSWORD = "Forgotten.CouldNotChangePassword";
        public static final String AUTH_REQUIRED_FOR_CHANGE_PASSWORD = "Forgotten.AuthRequiredForChangePassword";
        public static final String AUTH_REQUIRED_FOR_EMAIL_PASSWORD = "Forgotten.AuthRequiredForEmailPassword";
        public static final String PASSWORD_CHANGE_SUCCEEDED = "Forgotten.PasswordSuccess";
        public static final String PASSWORD_TRY_AGAIN = "Forgotten.PasswordTryAgain";
        public static final String PASSWORD_EMAILED = "Forgotten.PasswordWasEmailed";
        public static final String PASSWORD_READ_ERROR = "Forgotten.CouldNotReadPassword";

        public static final String UNSUPPORTED_ACTION = "Forgotten.InvalidAction";

        //Instructions
        public static final String CHANGE_PASSWORD_INSTRUCTIONS = "Forgotten.ChangePassword.Instructions";
        public static final String NO_RULES_CHANGE_PASSWORD_INSTRUCTIONS = "Forgotten.NoRulesChangePassword.Instructions";
        public static final String CHOOSE_DN_INSTRUCTIONS = "Forgotten.ChooseDN.Instructions";
        public static final String WHO_ARE_YOU_INSTRUCTIONS = "Forgotten.WhoAreYou.Instructions";
        
        //errors
        public static final String FORGOTTEN_DISABLED = "Forgotten.FeatureDisabled";
        public static final String FORGOTTEN_NO_POLICY = "Forgotten.PolicyNotFound";
        public static final String FORGOTTEN_MULTIPLE_USERS = "Forgotten.MultipleUsers";
        public static final String FORGOTTEN_USER_NOT_FOUND = "Forgotten.UserNotFound";
        public static final String FORGOTTEN_INVALID_USERNAME = "Forgotten.InvalidUserName";
        public static final String FORGOTTEN_CHALLENGE_FAILED = "Forgotten.ChallengeFailed"; 
        public static final String FORGOTTEN_NMAS_TIMED_OUT = "Forgotten.ChallengeTimedOut";
        public static final String OLD_PASSWORD_INVALID = "Forgotten.OldPasswordInvalid";

        // password delegation
        public static final String CHALLENGE_RESPONSE_SERVICE_TAG = "NMASLoginGadget";
        public static final String CHALLENGE_RESPONSE_DELEGATION_FAILED = "Forgotten.CRDelegationFailed";


        //mail sending
        public static final String FORGOTTEN_NO_EMAIL = "Forgotten.NoEmail";
        
        /**
         * The host, from, subject and body attributes line up with the gateway, sender, subject
         * and message arguments of MailSend.
         */
        public static final String FORGOTTEN_NOTIFICATION_CONTAINER = "cn=Default Notification Collection,cn=Security";
        public static final String MAIL_HOST_ATTR = "notfSMTPEmailHost";
        public static final String MAIL_FROM_ATTR = "notfSMTPEmailFrom";
        public static final String MAIL_SUBJECT_ATTR = "notfMergeTemplateSubject";
        public static final String MAIL_BODY_ATTR = "notfMergeTemplateData";
        
        
        public static final String MAIL_ATTR = "mail";
        public static final String FORGOTTEN_NO_GATEWAY = "Forgotten.NoGateway";
        public static final String FORGOTTEN_NO_FROM = "Forgotten.NoFrom";
        public static final String FORGOTTEN_NO_SUBJECT = "Forgotten.NoSubject";
        public static final String FORGOTTEN_NO_BODY = "Forgotten.NoBody";

        public static final String HINT_TEMPLATE = "Forgot Hint";
        public static final String PASSWORD_TEMPLATE = "Forgot Password";

        /**
         * MailSend logs in to the gateway only when both a user ID and a password are non-null;
         * with either null it connects without credentials.
         */
        public static final String SMTP_USERNAME_ATTR = "notfSMTPEmailUserName";
        
        /**
         * The names the setup services register under, which PostAuthentication lists after login,
         * and the portal settings they read.
         */
        public static final String ADVANCED_CHANGE_PASSWORD="AdvancedChangePassword";
        public static final String CHALLENGE_RESPONSE_SETUP="CRSetup" ;
        public static final String HINT_SETUP="HintSetup";
        /**
         * Read through ConfigManager with a default of false and parsed by Boolean.valueOf, so
         * only the text true in any case skips hint setup; a value such as yes leaves it on.
         */
        public static final String HINT_DISABLED="HintDisabled";
        public static final String CHALLENGE_IGNORE_CASE="ChallengeIgnoreCase";
        
        
        
	
	
}
