/*
 * Job that reads DetailsUrl from its JSON when constructed and, when run, fetches and parses that
 * page through a GetSSImageInfoTask.
 */
package com.quarolin.lite.mule.ss;

import com.quarolin.lite.mule.Job;

import org.json.JSONObject;

public class GetSSImageInfoJob extends Job {
	private String detailsUrl;
	
	public GetSSImageInfoJob(JSONObject json) 
	{
		super(json);
		setDetailsUrl();
	}

	private void setDetailsUrl() 
	{
		// If DetailsUrl is missing, detailsUrl stays null and run passes null to the task.
		try {
			this.detailsUrl = json.getString("DetailsUrl");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() 
	{
		GetSSImageInfoTask task = new GetSSImageInfoTask(this);
		String[] params = { detailsUrl };
		task.execute(params);
	}
}
