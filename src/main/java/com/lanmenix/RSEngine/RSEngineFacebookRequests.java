/*
 * Defines Facebook request types that extend ShareFacebookRequest. Some override requestDidLoad to
 * turn a Graph API reply map into a quoted "key":"value" result string before passing it to the
 * base class. Others override performRequest to show a web dialog or download a file, then report
 * the outcome through the ShareFacebookObject's handleExternalRequest methods under the request
 * id. The picture request chains into a download request that it queues on the same
 * ShareFacebookObject. The like check pages through me/likes by asking for the next page with the
 * same request id. All dialog work and the download start inside activity.runOnUiThread.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookServiceException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RSEngineFacebookRequests {
	
	/**
	 * Reads the "me" node and reports the user's id, the session's access token and, if present,
	 * the name as one string.
	 */
	public static class RSFacebookGetMyCredentialsRequest extends ShareFacebookRequest {
		
		RSFacebookGetMyCredentialsRequest(String _requestId) {
			super(_requestId,"GET","me",null);
		}
		
		@Override
		public void requestDidLoad(String result, ShareFacebookObject fb, Map<String, Object> data) {
			
			String credentialsString = "";
			
			// This test is false for null data, so a null reply is passed on as an empty string.
			// Example: id 123, token abc and name Ann give "123":"abc":"Ann".
			if(data instanceof Map<?,?>) {
				credentialsString = "\"" + data.get("id") +  "\":\"" + fb.getAccessToken() + "\"";
				
				if(data.containsKey("name")) {
					credentialsString = credentialsString + ":\"" + data.get("name") + "\"";
				}
			}
			
			// The built string replaces the incoming result; the original reply map is still
			// passed along.
			super.requestDidLoad(credentialsString, fb, data);
		}
		
	}
	
	
	/**
	 * Reads me/friends and reports every friend as "id":"name", joined by commas.
	 */
	public static class RSFacebookGetFriendsRequest extends ShareFacebookRequest {
		
		RSFacebookGetFriendsRequest(String _requestId) {
			super(_requestId,"GET","me/friends",null);
		}
		
		@Override
		public void requestDidLoad(String result, ShareFacebookObject fb, Map<String, Object> data) {
			
			String friendsListString = "";
			
			if(data != null) {
				Object dataObj = data.get("data");
				if(dataObj instanceof JSONArray) {
					JSONArray friends = (JSONArray)dataObj;
					// Example: entries {id 1, name Ann} and {id 2, name Bob} give
					// "1":"Ann","2":"Bob". Entries that are not JSON objects are skipped, and a
					// missing "data" array gives an empty string.
					for(int i = 0; i < friends.length(); i++) {
						try {
							Object friendObj = friends.get(i);
							if(friendObj instanceof JSONObject) {
								JSONObject friendInfo = (JSONObject)friendObj;
								// Read before the comma, so a friend without an id or name adds none.
								String friendEntry = "\"" + friendInfo.getString("id") + "\":\"" + friendInfo.getString("name") + "\"";
								if(friendsListString.length() > 0) {
									friendsListString = friendsListString + ",";
								}
								friendsListString = friendsListString + friendEntry;
							}
						} catch (JSONException e) {
						}
					}
				}
			}
			
			super.requestDidLoad(friendsListString, fb, data);
		}
		
	}
	
	/**
	 * Fetches a friend's picture in two steps: this request asks for the picture's URL, then a
	 * download request saves it to path.
	 */
	public static class RSFacebookGetFriendPictureRequest extends ShareFacebookRequest {
		
		String path;
		String resultStr;
		
		RSFacebookGetFriendPictureRequest(String _friendId, String _path, int _width, int _height, String _requestId) {
			super(_requestId,"GET",_friendId+"/picture",null);
			Bundle parameters = new Bundle();
			parameters.putString("width", String.format("%d", _width));
			parameters.putString("height", String.format("%d", _height));
			// With redirect set to false, the reply is JSON whose "data" object holds the image
			// URL, not the image itself.
			parameters.putString("redirect", "false");
			setParameters(parameters);
			path = _path;
			// Example: friend 42 and path /a/b.png give "42":"/a/b.png". The download request
			// reports this string on success.
			resultStr = String.format("\"%s\":\"%s\"", _friendId, _path);
		}
		
		@Override
		public void requestDidLoad(String result, ShareFacebookObject fb, Map<String, Object> data) {
			
			if(data instanceof Map<?,?>) {
				Object propsObj = data.get("data");
				if(propsObj instanceof JSONObject) {
					JSONObject object = (JSONObject)propsObj;
					try {
						String url = object.getString("url");
						// The copy of requestId is taken before the id is renamed on the next
						// line, so the download reports its outcome under the original id.
						RSFacebookDownloadFriendPictureRequest newRequest = new RSFacebookDownloadFriendPictureRequest(url,path,resultStr,new String(requestId));
						// The prefix goes on only after the copy is taken. Renaming first would
						// hand the download the prefixed id.
						requestId = "dismissing-request:" + requestId;
						fb.addRequestToQueue(newRequest);
						return;
					} catch (JSONException e) {
					}
				}
			}
			
            // Any reply without a "data" object holding a "url" string ends here as a silent
            // failure, and no download is queued.
            super.requestDidFailSilent(new FacebookRequestError(-1, "facebook" , "failed to save picture"), fb);
		}
		
	}
	
	/**
	 * Downloads a URL to a file path, then reports the stored result string. The "NA" graph path
	 * is never sent because performRequest is overridden.
	 */
	static public class RSFacebookDownloadFriendPictureRequest extends ShareFacebookRequest {
		
		String url;
		String path;
		String resultStr;
		
		RSFacebookDownloadFriendPictureRequest(String _urlToDownload, String _pathToSave, String _resultString, String _requestId) {
			super(_requestId,"GET","NA",null);
			url = _urlToDownload;
			path = _pathToSave;
			resultStr = _resultString;
		}
		
		@Override
		public void performRequest(Activity activity, final ShareFacebookObject fb) {
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						// execute returns at once and the download runs off the UI thread. An
						// exception from execute is reported here as a silent failure. The
						// outcome of the download is reported from onPostExecute.
						new DownloadFriendPictureHttpRequest(requestId,fb)
						.execute(url,path);
					} catch (Exception e) {
						 requestDidFailSilent(new FacebookRequestError(-1, "facebook" , "failed to load picture"), fb);
					}
				}
			});
		}
		
		/**
		 * Expects exactly two parameters, in order: the URL, then the target file path.
		 */
		class DownloadFriendPictureHttpRequest extends AsyncTask<String, Void, Boolean> {
			
			private final String requestId;
			private final ShareFacebookObject refFbo;
			
			public DownloadFriendPictureHttpRequest(String rid, ShareFacebookObject fbo) {
				requestId = rid;
				refFbo = fbo;
			}
			
			@Override
			protected Boolean doInBackground(String... params) {
				
				BasicHttpParams httpParameters = new BasicHttpParams();
				// Both the connect timeout and the socket read timeout are 10000 ms.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				HttpConnectionParams.setSoTimeout(httpParameters, 10000);
				
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				boolean success = false;
				
				try {
					String uri = params[0];
					String pathToSave = params[1];
					
					HttpUriRequest request = new HttpGet(uri);
					HttpResponse response = httpclient.execute(request);
					
					StatusLine statusLine = response.getStatusLine();
					if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
						File outputFile = new File(pathToSave);
						// Creates any missing parent directories so the FileOutputStream can open
						// the target file.
						outputFile.getParentFile().mkdirs();
						FileOutputStream out = new FileOutputStream(outputFile);
						try {
							response.getEntity().writeTo(out);
						} catch (IOException e) {
							// A picture cut off midway leaves no partial file behind.
							out.close();
							outputFile.delete();
							throw e;
						}
						out.close();
						success = true;
					} else {
						// Closing the content releases the connection before the non-200 status is
						// turned into an IOException. That exception is caught below, so success
						// stays false. A reply without a body, such as 204, has no entity.
						if (response.getEntity() != null)
							response.getEntity().getContent().close();
						throw new IOException(statusLine.getReasonPhrase());
					}
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				}
				// Runs after success and after a caught protocol or IO failure, freeing the
				// client's connections.
				httpclient.getConnectionManager().shutdown();
				
				return success;
			}
			
			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				
				if(success) {
					refFbo.handleExternalRequestLoaded(requestId, resultStr, null);
				} else {
					refFbo.handleExternalRequestFailed(requestId, new FacebookRequestError(-1, "facebook", "Failed to download friend's picture"));
				}
			}
		}
	}
	
	/**
	 * Checks whether the user's likes include likeObject and pages through me/likes until it finds
	 * a match or runs out of pages.
	 */
	public static class RSFacebookCheckLikeRequest extends ShareFacebookRequest {
		
		String likeObject;
		
		RSFacebookCheckLikeRequest(final String _likeObject, final String _requestId, Map<String, String> _requestParams) {
			super(_requestId,"GET","me/likes",_requestParams);
			likeObject = _likeObject;
		}
		
		@Override
		public void requestDidLoad(String result, final ShareFacebookObject fb, Map<String, Object> data) {
			
			if(data != null) {
				Object dataObj = data.get("data");
				if(dataObj instanceof JSONArray) {
					JSONArray likes = (JSONArray)dataObj;
					for(int i = 0; i < likes.length(); i++) {
						try {
							Object likeObj = likes.get(i);
							if(likeObj instanceof JSONObject) {
								JSONObject like = (JSONObject)likeObj;
								// The id comparison ignores case. On a match, likeObject itself is
								// reported as the result.
								if(like.getString("id").equalsIgnoreCase(likeObject)) {
									super.requestDidLoad(likeObject, fb, data);
									return;
								}
							}
						} catch (JSONException e) {}
					}
				}
				
				// check for paging if like object was not found
				Object pagingObj = data.get("paging");
				if(pagingObj instanceof JSONObject) {
					try {
						// A missing "next" or "after" key throws JSONException. The code then
						// falls through to the final call, the same as having no more pages.
						String linkNext = ((JSONObject)pagingObj).getString("next");
						if(!linkNext.isEmpty()) {
							Object cursorsObj = ((JSONObject)pagingObj).get("cursors");
							if(cursorsObj instanceof JSONObject) {
								String after = ((JSONObject)cursorsObj).getString("after");
								if(!after.isEmpty()) {
									// The next page asks for 25 likes after the cursor and keeps
									// the same request id and like object, so the search goes on
									// as a new request.
									Map<String,String> _requestParams = new HashMap<String, String>();
									_requestParams.put("limit", "25");
									_requestParams.put("after", after);
									NativeInterface.getFacebook().checkLike(likeObject, requestId, _requestParams);
									return;
								}
							}
						}
					} catch (JSONException e) {}
				}
			}
			
			// Reached with null data or when no page matched, so a negative answer reaches the
			// caller through requestDidCancelLogin rather than requestDidLoad.
			super.requestDidCancelLogin(fb);
		}
		
	}

	/**
	 * Opens likeObject's page on touch.facebook.com in a WebDialog and reports how the dialog
	 * closed.
	 */
	public static class RSFacebookLikeDialogRequest extends ShareFacebookRequest {
		
		String likeObject;
		
		RSFacebookLikeDialogRequest(String _likeObject, String _requestId) {
			super(_requestId,"GET","NA",null);
			likeObject = _likeObject;
		}
		
		@Override
		public void performRequest(final Activity activity, final ShareFacebookObject fb) {
			
			final String urlString = "http://touch.facebook.com/" + likeObject;
			
			// This final copy is captured by the listener below. The id is the one current when
			// performRequest runs.
			final String _requestId = requestId;
			
			final WebDialog.OnCompleteListener listener =  new WebDialog.OnCompleteListener() {
				public void onComplete(Bundle values, FacebookException error) {
					 // Closing without an error counts as loaded, a cancel exception counts as
					 // cancelled, and any other error counts as failed.
					 if (error == null) {
						 fb.handleExternalRequestLoaded(_requestId,null,null);
					 } else if (error instanceof FacebookOperationCanceledException) {
						 fb.handleExternalRequestCancelled(_requestId);
			         } else {
			        	 fb.handleExternalRequestFailed(_requestId,new FacebookRequestError(-1,error.getMessage(),"Like via dialog failed"));
			         }
				 }
			};
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					WebDialog likeDialog = new WebDialog(activity, urlString);
					likeDialog.setOnCompleteListener(listener);
					likeDialog.show();
				}
			});
		}
		
	}
	
	/**
	 * Shows the Facebook requests dialog with the given message, recipients and optional title,
	 * and maps how it closed to loaded, cancelled or failed.
	 */
	public static class RSFacebookSendRequestToUserDialogRequest extends ShareFacebookRequest {
		
		String message;
		String to;
		String filter;
		String title;
		
		RSFacebookSendRequestToUserDialogRequest(String _message, String _to, String _filter, String _title, String _requestId) {
			super(_requestId,"GET","NA",null);
			message = _message;
			to = _to;
			filter = _filter;
			title = _title;
		}
		
		@Override
		public void performRequest(final Activity activity, final ShareFacebookObject fb) {
			
			final String _requestId = requestId;
			
			final WebDialog.OnCompleteListener listener =  new WebDialog.OnCompleteListener() {
				public void onComplete(Bundle values, FacebookException error) {
					 if (error == null) {
						 
						 boolean requestCancelled = false;
						 
						 // A reply with no "request" key and no "to[0]" key is treated as a
						 // cancel. Null values with no error counts as loaded.
						 if(values != null && !values.containsKey("request") && !values.containsKey("to[0]")) {
							 requestCancelled = true;
						 }
						 
						 if(requestCancelled) {
							 fb.handleExternalRequestCancelled(_requestId);
						 } else {
							 fb.handleExternalRequestLoaded(_requestId,null,null);
						 }
						 
					 } else if (error instanceof FacebookOperationCanceledException) {
						 fb.handleExternalRequestCancelled(_requestId);
						 
					} else if (error instanceof FacebookServiceException) {
						FacebookServiceException serviceException = (FacebookServiceException)error;
						// A service error with code 4201 is reported as a cancel; every other
						// service error code is reported as a failure.
						if(serviceException.getRequestError().getErrorCode() == 4201) {
							fb.handleExternalRequestCancelled(_requestId);
						} else {
							fb.handleExternalRequestFailed(_requestId, new FacebookRequestError(-1,error.getMessage(),"RequestToUserDialog failed"));
						}
						 
					 } else {
			        	 fb.handleExternalRequestFailed(_requestId,new FacebookRequestError(-1,error.getMessage(),"RequestToUserDialog failed"));
			         }
				 }
			};
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					
					// Builds the dialog on the session that is active when the runnable runs.
					WebDialog.RequestsDialogBuilder builder = new WebDialog.RequestsDialogBuilder(activity, Session.getActiveSession());
					builder.setMessage(message);
					builder.setTo(to);
					
					if(title != null) {
						builder.setTitle(title);
					}
					
					WebDialog requestDialog = builder.build();
					requestDialog.setOnCompleteListener(listener);
					requestDialog.show();
				}
			});
		}
		
	}
	
	/**
	 * Posts a link, name, fixed caption, description and optional picture to the user's feed.
	 */
	public static class RSFacebookPostFeedRequest extends ShareFacebookRequest {
		
		public RSFacebookPostFeedRequest(String requestId, ShareFacebookFeed feed) {
			super(requestId, "POST", "me/feed", null);
			
			Map<String,String> params = new HashMap<String, String>();
			params.put("link", feed.appLink); 
			params.put("name", feed.appName);                       
			params.put("caption", "by Example Games");                  
			params.put("description", feed.postDescription);
			
			// The picture key is sent only when the feed has an image.
			if(feed.postImg != null) {
				params.put("picture", feed.postImg);
			}
			
			setRequestParameters(params);
		}
		
		/**
		 * Runs the base class's post directly and skips the permission check in performRequest.
		 */
		public void performOriginalRequest(Activity activity, ShareFacebookObject fb) {
			super.performRequest(activity, fb);
		}
		
		@Override
		public void performRequest(final Activity activity, final ShareFacebookObject fb) {
			activity.runOnUiThread(new Runnable(){
				
				public void run() {
					Session session = Session.getActiveSession();
					// With no active session, nothing is posted and no outcome is reported.
					if(session != null) {
						// Without publish_stream, this call only asks for the permission and posts
						// nothing. The post is sent only when the permission is already held.
						if (!session.getPermissions().contains("publish_stream")) {
							Session.NewPermissionsRequest newPermissionsRequest = new Session
									.NewPermissionsRequest(activity, Arrays.asList("publish_stream")); 
							session.requestNewPublishPermissions(newPermissionsRequest);
						} else {
							performOriginalRequest(activity,fb);
						}
					}
				}
			});
		}
	}

}
