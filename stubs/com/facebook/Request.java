// Stand-in for the Facebook SDK 3 Request: a Graph API call sent over HTTP to the base address in the system property facebook.graph.url (default https://graph.facebook.com).
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	private HttpMethod httpMethod = HttpMethod.GET;
	private String graphPath;
	private Bundle parameters = new Bundle();
	private Session session;
	private Callback callback;

	public void setHttpMethod(HttpMethod httpMethod) {
		this.httpMethod = httpMethod;
	}

	public void setGraphPath(String graphPath) {
		this.graphPath = graphPath;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public Callback getCallback() {
		return callback;
	}

	/** Sends the request on a new thread; the callback gets the response on the main thread. */
	public void executeAsync() {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final Response response = send();
				mainHandler.post(new Runnable() {
					public void run() {
						// A Request with no callback fails here on the main thread, while the SDK
						// skips a missing callback.
						callback.onCompleted(response);
					}
				});
			}
		}).start();
	}

	private Response send() {
		Uri.Builder query = new Uri.Builder();
		// Values are read with getString, so a number or boolean is not sent as its value, while
		// the SDK also serializes those types.
		for (String key : parameters.keySet())
			query.appendQueryParameter(key, parameters.getString(key));
		if (session != null && session.getAccessToken() != null)
			query.appendQueryParameter("access_token", session.getAccessToken());
		String encodedQuery = query.build().getEncodedQuery();
		if (encodedQuery == null)
			encodedQuery = "";
		String url = System.getProperty("facebook.graph.url", "https://graph.facebook.com") + "/" + graphPath;
		try {
			HttpURLConnection connection;
			if (httpMethod == HttpMethod.GET) {
				connection = (HttpURLConnection) new URL(url + "?" + encodedQuery).openConnection();
			} else {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestMethod(httpMethod.name());
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(encodedQuery.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			JSONObject json = null;
			try {
				json = new JSONObject(body);
			} catch (JSONException e) {
				// Not a JSON object (e.g. "true"): the answer has text only.
			}
			if (json != null && json.optJSONObject("error") != null) {
				JSONObject error = json.optJSONObject("error");
				return new Response(body, null, new FacebookRequestError(error.optInt("code", status), error.optString("type"), error.optString("message")));
			}
			if (status >= 400)
				return new Response(body, null, new FacebookRequestError(status, "HTTP", connection.getResponseMessage()));
			return new Response(body, json, null);
		} catch (IOException e) {
			return new Response(null, null, new FacebookRequestError(-1, e.getClass().getName(), e.getMessage()));
		}
	}
}
