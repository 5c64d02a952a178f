/*
 * Job that reads the ImageIds array from its JSON and, when run, passes those strings as the
 * parameters of a GetSSUsernameForImageIdsTask.
 */
package com.quarolin.lite.mule.ss;

import com.quarolin.lite.mule.Job;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSSUsernameForImageIdsJob extends Job {
	private List<String> imageIds = new ArrayList<>();

	public GetSSUsernameForImageIdsJob(JSONObject json) 
	{
		super(json);
		setImageIds();
	}

	private void setImageIds() 
	{
		// If ImageIds is missing or reading stops with an exception, the IDs read so far are kept,
		// and run may start the task with none.
		try {
			JSONArray names = this.json.getJSONArray("ImageIds");
			
			for (int index = 0; index < names.length(); index++) 
			{
				this.imageIds.add(names.getString(index));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() 
	{
		GetSSUsernameForImageIdsTask task = new GetSSUsernameForImageIdsTask(this);
		task.execute(imageIds.toArray(new String[0]));
	}
	
	
}
