/*
 * Coordinates Facebook requests with the active Session. addRequestToQueue stores a request;
 * doPostRequestFromQueue opens a session when needed and then performs every queued request,
 * moving each to performed. An outcome handler finds the performed request by its id, removes it,
 * notifies it once, then performs anything queued meanwhile. The two lists are shared state behind
 * synchronized methods. setActivity must come first, since opening a session and performing
 * requests use the activity.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookRequestError;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the Facebook requests. Queued requests are performed once the active session is open;
 * performed ones wait until their outcome arrives under their id, and each is answered once.
 */
public class ShareFacebookObject {
	/**
	 * Set into Settings just before a session is opened.
	 */
	String appId;
	Activity activity;
	List<ShareFacebookRequest> queue = new ArrayList<ShareFacebookRequest>();
	/**
	 * Requests sent and awaiting an outcome. takePerformed removes them, so a second outcome with
	 * the same id finds nothing and is ignored.
	 */
	List<ShareFacebookRequest> performed = new ArrayList<ShareFacebookRequest>();
	
	public ShareFacebookObject(String appIdIn) {
		appId = appIdIn;
	}
	
	public void setActivity(Activity activityIn) {
		activity = activityIn;
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		// False when there is no session or the session didn't take the result, so the caller can
		// pass it on.
		return session != null && session.onActivityResult(activity, requestCode, resultCode, data);
	}
	
	public synchronized void addRequestToQueue(ShareFacebookRequest request) {
		queue.add(request);
	}
	
	public synchronized void doPostRequestFromQueue() {
		Session session = Session.getActiveSession();
		// Returns without performing anything; the requests stay queued until the callback sees
		// the session open.
		if (session == null || !session.isOpened()) {
			// The queue is performed from the status callback once the new session is open; a token
			// update brings the publish permission a feed request asked for.
			Settings.setApplicationId(appId);
			Session.openActiveSession(activity, true, new Session.StatusCallback() {
				public void call(Session session, SessionState state, Exception exception) {
					// Any other open state calls this method again, which now finds the session
					// open and empties the queue. Closed or failed states do nothing, so the
					// requests stay queued.
					if (state == SessionState.OPENED_TOKEN_UPDATED)
						performFeedsAwaitingPermission();
					else if (session.isOpened())
						doPostRequestFromQueue();
				}
			});
			return;
		}
		// Each request moves to performed before performRequest, so an outcome reported during
		// that call can still find it by id.
		while (!queue.isEmpty()) {
			ShareFacebookRequest request = queue.remove(0);
			performed.add(request);
			request.performRequest(activity, this);
		}
	}
	
	public String getAccessToken() {
		return Session.getActiveSession().getAccessToken();
	}
	
	public void doLogout() {
		Session session = Session.getActiveSession();
		// Does nothing when there is no session.
		if (session != null)
			session.closeAndClearTokenInformation();
	}
	
	public void handleRequestResult(String requestId, Response response) {
		// An error goes to the failure path. Otherwise the raw response and the graph object's
		// top-level keys are passed on; data is null when there is no graph object.
		if (response.getError() != null) {
			handleExternalRequestFailed(requestId, response.getError());
		} else {
			// The graph object's values stay as org.json gives them (JSONObject, JSONArray, ...).
			Map<String, Object> data = null;
			JSONObject graphObject = response.getGraphObject();
			if (graphObject != null) {
				data = new HashMap<String, Object>();
				Iterator<String> keys = graphObject.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					data.put(key, graphObject.opt(key));
				}
			}
			handleExternalRequestLoaded(requestId, response.getRawResponse(), data);
		}
	}
	
	public void handleExternalRequestLoaded(String requestId, String result, Map<String, Object> data) {
		ShareFacebookRequest request = takePerformed(requestId);
		if (request != null)
			request.requestDidLoad(result, this, data);
		// Every outcome, even one for an unknown id, sends the requests queued meanwhile.
		performQueued();
	}
	
	public void handleExternalRequestFailed(String requestId, FacebookRequestError error) {
		ShareFacebookRequest request = takePerformed(requestId);
		if (request != null)
			request.requestDidFail(error, this);
		performQueued();
	}
	
	public void handleExternalRequestCancelled(String requestId) {
		ShareFacebookRequest request = takePerformed(requestId);
		if (request != null)
			request.requestDidCancelLogin(this);
		performQueued();
	}
	
	synchronized ShareFacebookRequest takePerformed(String requestId) {
		for (ShareFacebookRequest request : performed) {
			// Ids are compared with equals and the first match wins; removing during the loop is
			// fine because the loop returns right after.
			if (request.requestId.equals(requestId)) {
				performed.remove(request);
				return request;
			}
		}
		return null;
	}
	
	/**
	 * Performs again each waiting feed request that only asked for the publish permission: a sent
	 * request has its callback.
	 */
	synchronized void performFeedsAwaitingPermission() {
		// A copy is iterated, so an outcome handled during performRequest that removes from
		// performed cannot break the loop. Requests performed again stay in performed.
		for (ShareFacebookRequest request : new ArrayList<ShareFacebookRequest>(performed))
			if (request instanceof RSEngineFacebookRequests.RSFacebookPostFeedRequest && request.getCallback() == null)
				request.performRequest(activity, this);
	}
	
	/**
	 * Performs the requests an outcome queued, e.g. the friend picture's download.
	 */
	synchronized void performQueued() {
		if (!queue.isEmpty())
			doPostRequestFromQueue();
	}
}
