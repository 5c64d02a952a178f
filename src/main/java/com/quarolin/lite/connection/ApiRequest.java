/*
 * Holds one API call as a verb, an optional request id and a list of name/value parameters, and
 * flattens them into one JSON object. The auth token lives both in a field and as a parameter, so
 * toJSON emits it along with the other parameters.
 */
package com.quarolin.lite.connection;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {
	
	private String authToken;
	public List<NameValuePair> params;
	public String verb;
	private String requestId;
	
	public ApiRequest(String verb, List<NameValuePair> params) {
		this.params = params;
		this.verb = verb;
	}
	
	public ApiRequest(String verb, List<NameValuePair> params, String requestId) {
		this.params = params;
		this.verb = verb;
		this.requestId = requestId;
	}
	
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	
	public String getRequestId() {
		return requestId;
	}

	public String getAuthToken() {
		return authToken;
	}
	
	/**
	 * Overwrites only the first AuthToken entry, or else appends one, so repeated calls add no
	 * duplicates; unlike toJSON, this needs params to be non-null.
	 */
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
		
		boolean authTokenSet = false;
		for (int i = 0; i < params.size(); i++) {
			NameValuePair nvp = params.get(i);
			if (ConnectionKeys.AUTH_TOKEN.equals(nvp.getName())) {
				NameValuePair authTokenNVP = new BasicNameValuePair(ConnectionKeys.AUTH_TOKEN, authToken);
				params.set(i, authTokenNVP);
				authTokenSet = true;
				break;
			}
		}
		
		if (!authTokenSet) {
			NameValuePair authTokenNVP = new BasicNameValuePair(ConnectionKeys.AUTH_TOKEN, authToken);
			params.add(authTokenNVP);
		}
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(ConnectionKeys.VERB, verb);
		if (requestId != null && requestId.length() > 0) {
			json.put(ConnectionKeys.REQUEST_ID, requestId);
		}
		
		if (params != null) { 
			// Params go in after Verb and RequestId, so a param with either name replaces them;
			// for repeated names the last one wins.
			for (NameValuePair nvp : params) {
				json.put(nvp.getName(), nvp.getValue());
			}
		}
		
		return json;
	}
	
}
