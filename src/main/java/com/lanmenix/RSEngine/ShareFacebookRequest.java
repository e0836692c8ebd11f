/*
 * Extends the Facebook SDK Request with the caller's request id and reports its outcome to native
 * code through nativeGameOnShareDoneResult, under the sharer id "facebook" and on a new thread.
 * performRequest binds a callback that hands the response to
 * ShareFacebookObject.handleRequestResult, attaches the active session and runs the request
 * asynchronously on the UI thread. The requestDid methods report success, failure or a cancelled
 * login.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.util.Map;

public class ShareFacebookRequest extends Request { 
	private static String sharerId = "facebook";
	
	public String requestId;
	
	public ShareFacebookRequest(String _requestId, String _requestMethod, String _requestGraphPath, Map<String, String> _requestParams) {		
		super();
		requestId = _requestId;
		// HttpMethod.valueOf needs an exact enum name such as "GET" or "POST"; any other string
		// throws IllegalArgumentException.
		setHttpMethod(HttpMethod.valueOf(_requestMethod));
		setGraphPath(_requestGraphPath);
		setRequestParameters(_requestParams);
	}
	
	public void setRequestParameters(Map<String, String> _requestParams) {
		// A null map leaves the request's parameters as they are; otherwise each entry is copied
		// as a string into a new Bundle.
		if (_requestParams != null) {
			Bundle parameters = new Bundle();
			for (Map.Entry<String, String> e : _requestParams.entrySet()) {
			    parameters.putString(e.getKey(), e.getValue());
			}		
			setParameters(parameters);
		}
	}
	
	public void requestDidLoad(final String result, ShareFacebookObject fb, Map<String, Object> data){
		final String _requestId = requestId;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Success is true and cancelled is false; the result text goes to native code
				// under this request's id.
				NativeInterface.nativeGameOnShareDoneResult(sharerId, _requestId, true, false, result);
			}			
		}).start();
	}
	
	public void requestDidFail(final FacebookRequestError error, ShareFacebookObject fb) {
		requestDidFailSilent(error, fb);
		// Reports the failure the same way as the silent variant, then logs out;
		// requestDidFailSilent leaves the session alone.
		fb.doLogout();
	}
	
	public void requestDidFailSilent(final FacebookRequestError error, ShareFacebookObject fb){
		final String _requestId = requestId;
		// The message is read on the calling thread, so error must not be null.
		final String _errorMessage =  error.getErrorMessage();
		new Thread(new Runnable() {
			@Override
			public void run() {
				NativeInterface.nativeGameOnShareDoneResult(sharerId, _requestId, false, false, _errorMessage);
			}			
			}).start();
	}	
	
	public void requestDidCancelLogin(ShareFacebookObject fb){
		final String _requestId = requestId;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Success is false and cancelled is true, with no message.
				NativeInterface.nativeGameOnShareDoneResult(sharerId, _requestId, false, true, null);
			}			
			}).start();
	}
   
	public void performRequest(Activity activity, final ShareFacebookObject fb) {
		final String _requestId = requestId;
		final Request.Callback requestCallback = new Request.Callback() {
	          public void onCompleted(Response response) {
	            fb.handleRequestResult(_requestId, response);
	          }
	        };

	    setCallback(requestCallback);
	    // The session is read when this method runs, not when the request executes.
	    setSession(Session.getActiveSession());
		
		// executeAsync is posted to the activity's UI thread, and the response comes back through
		// requestCallback.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				executeAsync();
			}
		});
		
	}
}
