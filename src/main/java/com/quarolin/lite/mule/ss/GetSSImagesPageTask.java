/*
 * Background task that fills a portfolio URL template with a username and page number, downloads
 * it, and returns an object with LastPage and Images taken from the page by the parser.
 * onPostExecute stores the result in the inherited data field before the superclass handler runs.
 */
package com.quarolin.lite.mule.ss;

import com.quarolin.lite.mule.AbstractTask;
import com.quarolin.lite.mule.Job;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSSImagesPageTask extends AbstractTask<String, Void, JSONObject> {
	private static final String pageUrl = "https://www.shutterstock.com/g/__USERNAME__?page=__PAGE__";
	private static final String TAG = "GetSSImagesPageTask";
	
	public GetSSImagesPageTask(Job job) {
		super(job);
	}

	@Override
	protected JSONObject doInBackground(String... params) 
	{
		String username = params[0];
		String page = params[1];
		// Either parameter being null skips the download and yields an object with neither key.
		if (username == null || page == null) {
			return new JSONObject();
		}
		// Values are inserted as-is, without URL encoding: username jane and page 3 fill the path
		// segment and the page query value.
		String page2GetUrl = pageUrl.replace("__USERNAME__", username).replace("__PAGE__", page);
		
		String html = connection.get(page2GetUrl);
		String lastPage = parser.getUserImagesLastPage(html);
		JSONArray pageImages = parser.getUserPageImages(html);
		
		JSONObject result = new JSONObject();
		try {
			// With org.json, putting a null value removes the key, so a failed parse leaves that
			// key absent.
			result.put("LastPage", lastPage);
			result.put("Images", pageImages);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		data = result;
		super.onPostExecute(result);
	}
}
