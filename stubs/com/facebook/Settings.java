// Stand-in for the Facebook SDK 3 Settings: keeps the application id that new sessions are opened for.
package com.facebook;

public class Settings {
	private static String applicationId;

	public static void setApplicationId(String applicationId) {
		Settings.applicationId = applicationId;
	}

	public static String getApplicationId() {
		return applicationId;
	}
}
