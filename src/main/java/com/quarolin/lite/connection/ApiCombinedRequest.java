/*
 * Batches ApiRequest objects into a JSON array in insertion order. Its auth token is copied into
 * every request both on add and on each setAuthToken call, so either may come first.
 */
package com.quarolin.lite.connection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiCombinedRequest {
	private List<ApiRequest> requests = new ArrayList<ApiRequest>();
	private String authToken;

	public void add(ApiRequest request) {
		if (request.getRequestId() == null) {
			request.setRequestId(generateRequestId(request));
		}
		request.setAuthToken(authToken);
		requests.add(request);
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
		for (ApiRequest req : requests) {
			req.setAuthToken(authToken);
		}
	}

	public String getAuthToken() {
		return authToken;
	}

	public JSONArray toJSON() throws JSONException {
		JSONArray array = new JSONArray();
		for (ApiRequest r : requests) {
			JSONObject requestJSON = r.toJSON();
			array.put(requestJSON);
		}
		return array;
	}

	private String generateRequestId(ApiRequest request) {
		// Ids count from 1 by position: a third request with verb GetEarnings, added without an
		// id, gets GetEarnings_3.
		return String.format("%s_%s", request.verb, requests.size() + 1);
	}
}
