// Stand-in for the Facebook SDK 3 FacebookException: the base of the errors a dialog completes with.
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
