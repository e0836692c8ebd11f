// Stand-in for the Play billing helper's IabResult: a billing response code (0 ok) and its message.
package com.android.trivialdrivesample.util;

public class IabResult {
	private final int mResponse;
	private final String mMessage;

	IabResult(int response, String what) {
		mResponse = response;
		// Holds the bare code, where the sample's IabResult adds its response text.
		mMessage = what + " (response: " + response + ")";
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}
}
