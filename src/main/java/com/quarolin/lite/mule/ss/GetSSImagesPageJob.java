/*
 * Job that reads Username and an optional Page from its JSON and, when run, passes them to a
 * GetSSImagesPageTask.
 */
package com.quarolin.lite.mule.ss;

import com.quarolin.lite.mule.Job;

import org.json.JSONObject;

public class GetSSImagesPageJob extends Job {
	private String username;
	private String page;
	
	public GetSSImagesPageJob(JSONObject json) 
	{
		super(json);
		setInfo();
	}

	private void setInfo() 
	{
		try {
			// A missing Username throws before page is set, leaving both null, and the task then
			// returns an empty object.
			username = this.json.getString("Username");
			
			if (this.json.has("Page")) {
				page = this.json.getString("Page");
			} else {
				page = "1";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() 
	{
		GetSSImagesPageTask task = new GetSSImagesPageTask(this);
		String[] params = { username, page };
		task.execute(params);
	}
	
}
