package com.calranor.dance.JustDance.purchase;

/**
 * Outcome of a store request: a billing response code (0 = OK, 1 = cancelled by the user, 3 = billing
 * unavailable ...) or one of the manager's own negative codes (see MSVInAppBillingManager), with a
 * message for the log.
 */
public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int aResponse, String aMessage) {
		response = aResponse;
		message = aMessage;
	}

	public int getResponse() {
		return response;
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
