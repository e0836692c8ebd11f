/*
 * A thin front over one ShareFacebookObject that init creates from an app id. Each share or query
 * builds a request carrying the caller's request id, adds it to the object's queue and then asks
 * it to post from that queue. Most methods do nothing until init has run. requestFriends,
 * requestMyCredentials, requestFriendPicture and sendRequestToUsers use the object without a
 * check, so init must come first.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class ShareFacebook {
	ShareFacebookObject fbo;
	
	public void setActivity(Activity activityIn) {
		if (fbo != null)
			fbo.setActivity(activityIn);
	}
	
	public void init(String appIdIn) {
		// Only the first init counts; a later call with another app id keeps the existing object.
		if (fbo == null) {
			fbo = new ShareFacebookObject(appIdIn);
		}
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (fbo != null)
			return fbo.handleActivityResult(requestCode, resultCode, data);
		return false;
	}
	
	public void postFeed(ShareFacebookFeed feedIn, String requestIdIn) {
		if (fbo != null) {
			RSEngineFacebookRequests.RSFacebookPostFeedRequest request = new RSEngineFacebookRequests.RSFacebookPostFeedRequest(requestIdIn, feedIn);
			fbo.addRequestToQueue(request);
			fbo.doPostRequestFromQueue();
		}
	}
	
	public void shareLike(String objIn, boolean viaDialogIn, String requestIdIn) {
		if (fbo != null) {
			// viaDialogIn picks the like dialog. Otherwise the like is a direct POST to the graph path
			// "<objIn>/likes".
			if (viaDialogIn) {
				// viaDialogIn picks the like dialog request; otherwise a plain POST request goes
				// to the graph path built below.
				ShareFacebookRequest request = new RSEngineFacebookRequests.RSFacebookLikeDialogRequest(objIn, requestIdIn);
				fbo.addRequestToQueue(request);
				fbo.doPostRequestFromQueue();
			}
			else {
				// For example, objIn "123" gives the graph path "123/likes".
				String graphPath = objIn + "/likes";
				ShareFacebookRequest request = new ShareFacebookRequest(requestIdIn, "POST", graphPath,null);
				fbo.addRequestToQueue(request);
				fbo.doPostRequestFromQueue();
			}			
		}
	}
	
	public void checkLike(String objIn, String requestIdIn, Map<String, String> parametersIn) {
		if (fbo != null) {
			// A null map is replaced with one holding limit 25. A map supplied by the caller is
			// passed on without a limit being added.
			if (parametersIn == null) {
				parametersIn = new HashMap<String, String>();
			    parametersIn.put("limit","25");
			}
			ShareFacebookRequest request = new RSEngineFacebookRequests.RSFacebookCheckLikeRequest(objIn, requestIdIn, parametersIn); 
			fbo.addRequestToQueue(request);
			fbo.doPostRequestFromQueue();
		}
	}
	
	public void requestFriends(String requestIdIn) {
		// fbo is used directly here, so init must have run before this call.
		ShareFacebookRequest request = new RSEngineFacebookRequests.RSFacebookGetFriendsRequest(requestIdIn);
		fbo.addRequestToQueue(request);
		fbo.doPostRequestFromQueue();
	}
	
	public void requestMyCredentials(String requestIdIn) {
		ShareFacebookRequest request = new RSEngineFacebookRequests.RSFacebookGetMyCredentialsRequest(requestIdIn);
		fbo.addRequestToQueue(request);
		fbo.doPostRequestFromQueue();
	}

	public void requestFriendPicture(String friendIdIn, String pathIn, int widthIn, int heightIn, String requestIdIn) {
		ShareFacebookRequest request = new RSEngineFacebookRequests.RSFacebookGetFriendPictureRequest(friendIdIn, pathIn, widthIn,heightIn,requestIdIn);  
		fbo.addRequestToQueue(request);
		fbo.doPostRequestFromQueue();
	}
	
	
	public void sendRequestToUsers(String messageIn, String toIn, String filtersIn, String titleIn, String requestIdIn) {
		ShareFacebookRequest request = new RSEngineFacebookRequests.RSFacebookSendRequestToUserDialogRequest(messageIn, toIn, filtersIn, titleIn, requestIdIn);
		fbo.addRequestToQueue(request);
		fbo.doPostRequestFromQueue();
	}
	
	public void logout() {
		if (fbo != null) {
			// Does nothing if init was never called.
			fbo.doLogout();
		}
	}
}
