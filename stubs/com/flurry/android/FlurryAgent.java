// Stand-in for the Flurry analytics agent: keeps the open session (its context and API key) and every event logged, with its parameters, in memory. Nothing is sent.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
	public static Context sessionContext;
	public static String apiKey;
	public static final List<String> events = new ArrayList<String>();
	public static final List<Map<String, String>> eventParams = new ArrayList<Map<String, String>>();

	public static void onStartSession(Context context, String key) {
		sessionContext = context;
		apiKey = key;
	}

	public static void onEndSession(Context context) {
		sessionContext = null;
	}

	public static void logEvent(String event) {
		logEvent(event, null);
	}

	public static void logEvent(String event, Map<String, String> params) {
		events.add(event);
		eventParams.add(params);
	}
}
