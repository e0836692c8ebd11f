// Stand-in for the Facebook SDK 3 FacebookServiceException: an error the service answered, with its request error.
package com.facebook;

public class FacebookServiceException extends FacebookException {
	private final FacebookRequestError error;

	public FacebookServiceException(FacebookRequestError error, String message) {
		super(message);
		this.error = error;
	}

	public FacebookRequestError getRequestError() {
		return error;
	}
}
