// Stand-in for the Facebook SDK 3 Session: no Facebook login; the active session opens at once for Settings' application id with a new random token and no permissions, and publish permissions are granted as requested, then told to the status callback as a token update.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	private static Session activeSession;

	private final String applicationId = Settings.getApplicationId();
	private String accessToken = UUID.randomUUID().toString();
	private final List<String> permissions = new ArrayList<String>();
	private StatusCallback callback;

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * The callback runs synchronously here, before this method returns and with no login screen,
	 * whereas SDK 3 reports the opened state later, after its own login flow.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		activeSession = new Session();
		activeSession.callback = callback;
		callback.call(activeSession, SessionState.OPENED, null);
		return activeSession;
	}

	public boolean isOpened() {
		return accessToken != null;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	/**
	 * SDK 3 asks the user for these permissions in its own login UI before the token update is
	 * reported.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		permissions.addAll(request.permissions);
		callback.call(this, SessionState.OPENED_TOKEN_UPDATED, null);
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		permissions.clear();
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// The stand-in never starts an activity for a result, so no result is its own.
		return false;
	}
}
