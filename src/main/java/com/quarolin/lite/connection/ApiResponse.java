/*
 * Parses one server reply into a code: a Status equal to Success gives 0, any other status takes
 * its code from ErrorCode, and -1 means there was no usable reply.
 */
package com.quarolin.lite.connection;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
	public int code = -1;
	public String errorMessage;
	public JSONObject data;
	public String rawData;
	public String requestId;
	public Date serverDate;
	
	public ApiResponse() {
	}
	
	public ApiResponse(JSONObject json) {
		try {
			data = json;
			if (!ConnectionKeys.STATUS_SUCCESS.equals(json.getString(ConnectionKeys.STATUS))){
				code = json.getInt(ConnectionKeys.ERROR_CODE);
			}
			else {
				code = 0;
			}
			
			if (json.has(ConnectionKeys.REQUEST_ID)) {
				requestId = json.getString(ConnectionKeys.REQUEST_ID);
			}

			if (json.has(ConnectionKeys.ERROR_MESSAGE)) {
				errorMessage = json.getString(ConnectionKeys.ERROR_MESSAGE);
			}

		} catch (JSONException e) {
			// A missing Status or ErrorCode lands here, leaving code at -1, so isConnectionError
			// is true and requestId and errorMessage stay unset.
			e.printStackTrace();
		}
	}
	
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	
	public boolean isSuccess() {
		return code == 0;
	}
	
	public boolean isConnectionError() {
		return code == -1;
	}
}
