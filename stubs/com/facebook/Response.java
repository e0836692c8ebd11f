// Stand-in for the Facebook SDK 3 Response: a Graph answer's text, its JSON object (the graph object) or its error.
package com.facebook;

import org.json.JSONObject;

public class Response {
	private final String rawResponse;
	private final JSONObject graphObject;
	private final FacebookRequestError error;

	Response(String rawResponse, JSONObject graphObject, FacebookRequestError error) {
		this.rawResponse = rawResponse;
		this.graphObject = graphObject;
		this.error = error;
	}

	public String getRawResponse() {
		return rawResponse;
	}

	/**
	 * A plain JSONObject here, unlike SDK 3's GraphObject wrapper.
	 */
	public JSONObject getGraphObject() {
		return graphObject;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
