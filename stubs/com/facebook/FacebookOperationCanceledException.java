// Stand-in for the Facebook SDK 3 FacebookOperationCanceledException: a dialog was cancelled or dismissed.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
