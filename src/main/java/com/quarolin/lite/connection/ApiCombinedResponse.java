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
			// Substring match, first hit in list order wins: asking for "GetEarnings_1" can return
			// the response for "GetEarnings_10".
			if (r.requestId.contains(requestId)) return r;
		}
		return null;
	}
}
