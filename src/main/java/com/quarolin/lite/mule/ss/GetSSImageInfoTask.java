/*
 * Background task that downloads the page at its single URL parameter and turns it into image info
 * with the inherited parser's getImageInfo.
 */
package com.quarolin.lite.mule.ss;

import com.quarolin.lite.mule.AbstractTask;
import com.quarolin.lite.mule.Job;

import org.json.JSONObject;

public class GetSSImageInfoTask extends AbstractTask<String, Void, JSONObject> {
	public GetSSImageInfoTask(Job job) {
		super(job);
	}

	@Override
	protected JSONObject doInBackground(String... params) 
	{
		String detailsUrl = params[0];
		String html = connection.get(detailsUrl);
		JSONObject imageInfo = parser.getImageInfo(html);
		
		return imageInfo;
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		// Stored before the superclass handler runs, so that handler sees it. It is null when the
		// page did not parse.
		data = result;
		super.onPostExecute(result);
	}
}
