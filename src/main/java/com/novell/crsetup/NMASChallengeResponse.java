package com.novell.crsetup;

/**
 * This class defines the method numbers for the NMAS
 * Challenge/Response service methods.
 */
public final class NMASChallengeResponse 
{
	/**
	 * A single-element array of the NMAS method IDs used by this service.
	 */
	public final static int [] METHOD_ID = {31};
	/**
	 * A tag representing the data found in the response sent by the server.
	 */
	public static final String CHALLENGE_RESPONSE_QUESTIONS_TAG = "ChallengeResponseQuestions";
	public static final String CHALLENGE_RESPONSE_DATA_TAG = "ChallengeResponseData";
}
