package com.quarolin.lite.connection;

import java.util.ArrayList;
import java.util.List;

public class ApiCombinedResponse extends ApiResponse {

	private List<ApiResponse> mResponses = new ArrayList<ApiResponse>();

	public List<ApiResponse> getAllResponses() {
		return mResponses;
	}
	
	public ApiResponse getResponseByRequestId(String requestId) {
		for (ApiResponse r : mResponses) {
			// The request id, or its name before the "_<number>" suffix; responses without an id are skipped.
			if (r.requestId != null && (r.requestId.equals(requestId) || r.requestId.startsWith(requestId + "_"))) return r;
		}
		return null;
	}
}
