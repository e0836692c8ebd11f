/*
 * Builds a tweet page URI with text and url query parameters, opens it with ACTION_VIEW, and
 * reports the outcome to native code on a new thread. init keeps only the identifier and logout
 * clears it. The reported cancelled flag is always false.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Shares through Twitter's web share page, opened in a browser. Each outcome is reported to native
 * code on a new thread with sharer "twitter" and the identifier given to init.
 */
public class ShareTwitter {
	/**
	 * Sharer name sent with every result.
	 */
	private static String sharerId = "twitter";
	private static String sharePage = "https://twitter.com/intent/tweet";

	Activity activity;
	// The web share page needs no key or secret, so only the identifier is kept.
	String identifier;

	public void setActivity(Activity activityIn) {
		activity = activityIn;
	}

	public void init(String keyIn, String secretIn, String identifierIn) {
		identifier = identifierIn;
	}

	public void shareURL(String urlIn, String textIn) {
		// appendQueryParameter encodes the text and the URL.
		Uri page = Uri.parse(sharePage).buildUpon()
				.appendQueryParameter("text", textIn)
				.appendQueryParameter("url", urlIn)
				.build();
		boolean success = true;
		String message = null;
		try {
			// Success means only that some app accepted the intent; whether a tweet was posted is
			// not known here.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
		} catch (ActivityNotFoundException e) {
			success = false;
			message = e.getMessage();
		}

		// Copied into finals for the thread. The identifier is taken at share time, so a logout
		// right after doesn't change what is reported.
		final String _identifier = identifier;
		final boolean _success = success;
		final String _message = message;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The page opening is success; no app to open it is a failure with the reason.
				NativeInterface.nativeGameOnShareDoneResult(sharerId, _identifier, _success, false, _message);
			}
		}).start();
	}

	public void logout() {
		// Later shares report a null identifier.
		identifier = null;
	}
}
