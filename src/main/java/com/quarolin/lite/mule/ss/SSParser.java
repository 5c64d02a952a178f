/*
 * Extracts data from the image site's responses. getRisImageId and getRisUserId read plain JSON
 * bodies. The other four methods capture the escaped string assigned to window.__INITIAL_STATE__,
 * unescape it and walk its imageData object. Three of them read only the first key of
 * imageData.pages, while getUserPageImages walks every key of imageData.images. Each method prints
 * the stack trace and returns null when the input lacks the expected shape.
 */
package com.quarolin.lite.mule.ss;

import com.quarolin.lite.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSParser {
	/**
	 * Group 1 holds the quoted state string. The greedy .* does not cross line breaks, so the
	 * assignment and the following window.__APP_CONFIG__= must share one line, and the match ends
	 * at the last such pair on it.
	 */
	private static final String STATE_PATTERN = "window.__INITIAL_STATE__=\"(.*)\";\\s*window.__APP_CONFIG__=";

	public String getRisImageId(String body) 
	{
		try {
			JSONArray resultsJson = new JSONArray(body);
			JSONObject imageJson = resultsJson.getJSONObject(0);
			// The score is read as a string and parsed. "0.95" passes, while "0.85" returns null.
			double score = Double.parseDouble(imageJson.getString("score"));			
			
			if (score < 0.9) 
				return null;
						
			String imageId = imageJson.getString("id");
			if (StringUtils.isEmpty(imageId)) {
				imageId = null;
			}
			
			return imageId;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return null;
	}

	public String getRisUserId(String body) 
	{
		try 
		{
			JSONObject res = new JSONObject(body);
			
			// Only the first element of the included array is used.
			JSONArray results = res.getJSONArray("included");
			JSONObject uObj = results.getJSONObject(0);
			
			String userId = uObj.getString("id");
			
			if (StringUtils.isEmpty(userId)) {
				userId = null;
			}
			
			return userId;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	public String getRisUsername(String html) {
		try 
		{
			Pattern pattern = Pattern.compile(STATE_PATTERN);
			Matcher matcher = pattern.matcher(html);
			
			if (matcher.find()) {
				String jsonString = matcher.group(1);
				// Unescaping turns sequences such as \" back into quotes so the captured text
				// parses as JSON.
				jsonString = StringEscapeUtils.unescapeJson(jsonString);
				JSONObject stateJson = new JSONObject(jsonString);
				JSONObject pagesJson = stateJson.getJSONObject("imageData").getJSONObject("pages");
				
				Iterator<String> it = pagesJson.keys(); 
				
				if (it.hasNext()) {
					JSONObject contributorJson = pagesJson.getJSONObject(it.next());
					contributorJson = contributorJson.getJSONObject("payload").getJSONObject("contributor");
					// An empty suffix is reported as null, the same as a missing one.
					String username = contributorJson.getString("portfolioUrlSuffix");
					
					if (StringUtils.isEmpty(username)) 
						username = null;
					
					return username;
				}
			}		
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return null;
	}

	public JSONObject getImageInfo(String html) 
	{
		try {
			Pattern pattern = Pattern.compile(STATE_PATTERN);
			Matcher matcher = pattern.matcher(html);
			
			if (matcher.find()) 
			{
				String jsonString = matcher.group(1);
				jsonString = StringEscapeUtils.unescapeJson(jsonString);
				JSONObject stateJson = new JSONObject(jsonString);
				JSONObject pagesJson = stateJson.getJSONObject("imageData").getJSONObject("pages");
				
				Iterator<String> it = pagesJson.keys(); 
				
				if (it.hasNext()) {
					JSONObject imageJson = pagesJson.getJSONObject(it.next());
					imageJson = imageJson.getJSONObject("payload");
					String description = imageJson.getString("description");
					
					// An empty description ends the method with null before any other field is
					// read.
					if (StringUtils.isEmpty(description))
						return null;
					
					JSONObject imageInfo = new JSONObject();
					imageInfo.put("Description", description);
					
					JSONArray imageKeywords = imageJson.getJSONArray("keywords");
					// Keywords are added only when non-empty. A missing keywords or categories
					// array throws, and the whole result becomes null.
					if (imageKeywords.length() > 0) {
						imageInfo.put("Keywords", imageKeywords);
					}
					
					JSONArray imageCategories = imageJson.getJSONArray("categories");
					
					// Group 1 holds the paragraph's contents up to the first closing tag on the
					// same line. If this paragraph is absent, the method returns null even though
					// description and keywords were read.
					pattern = Pattern.compile("<p[^>]*data-automation=\"RelatedCategories\"[^>]*(.*?)</p>");
					matcher = pattern.matcher(html);
					if (matcher.find()) 
					{
						String relatedCategories = matcher.group(1);
						pattern = Pattern.compile("<a href=\"(/category/[^\"]+)\"[^>]*>([^<]+)</a>");
						matcher = pattern.matcher(relatedCategories);
						
						imageInfo.put("Categories", new JSONArray());
										
						int index = 0;
						
						// Links are paired with imageCategories by position: the second link gets
						// the second ID, and links beyond the ID list get no Id key.
						while (matcher.find()) 
						{
							String categoryUrl = matcher.group(1);
							String name = matcher.group(2);
							
							JSONObject categoryJson = new JSONObject();
							if (index < imageCategories.length()) {
								categoryJson.put("Id", imageCategories.getString(index));
							}
							categoryJson.put("Url", categoryUrl);
							categoryJson.put("Name", name);
							
							imageInfo.getJSONArray("Categories").put(categoryJson);
							index++;
						}
						
						return imageInfo;
					}
				}
			}		
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return null;
	}

	public String getUserImagesLastPage(String html) 
	{
		try {
			Pattern pattern = Pattern.compile(STATE_PATTERN);
			Matcher matcher = pattern.matcher(html);
			
			if (matcher.find()) 
			{
				String jsonString = matcher.group(1);
				jsonString = StringEscapeUtils.unescapeJson(jsonString);
				JSONObject stateJson = new JSONObject(jsonString);
				JSONObject pagesJson = stateJson.getJSONObject("imageData").getJSONObject("pages");
				
				Iterator<String> it = pagesJson.keys(); 
				
				if (it.hasNext()) 
				{
					JSONObject lastPage = pagesJson.getJSONObject(it.next());
					lastPage = lastPage.getJSONObject("meta");
					lastPage = lastPage.getJSONObject("pagination");
					// getString also returns a numeric lastPage as a string.
					String response = lastPage.getString("lastPage");
					
					return response;
				}
			}		
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return null;
	}

	public JSONArray getUserPageImages(String html) 
	{
		try {
			Pattern pattern = Pattern.compile(STATE_PATTERN);
			Matcher matcher = pattern.matcher(html);
			
			if (matcher.find()) 
			{
				String jsonString = matcher.group(1);
				jsonString = StringEscapeUtils.unescapeJson(jsonString);
				JSONObject stateJson = new JSONObject(jsonString);
				JSONObject imagesJson = stateJson.getJSONObject("imageData").getJSONObject("images");
				
				// Output order follows the key order of the images object.
				Iterator<String> it = imagesJson.keys();
				
				List<String> thumbUrls = new ArrayList<String>();
				JSONArray result = new JSONArray();
				
				while (it.hasNext()) 
				{
					JSONObject imageInfo = new JSONObject();
					
					String id = it.next();
					JSONObject imageJson = imagesJson.getJSONObject(id);
					
					JSONObject displays = imageJson.getJSONObject("displays");
					
					// An image without this display entry throws and makes the whole method return
					// null, not just skip that image.
					String thumbUrl = displays.getJSONObject("260nw").getString("src");
					
					// skip images whose thumbnail was already listed
					if (thumbUrls.contains(thumbUrl)) {
						continue;
					} else {
						thumbUrls.add(thumbUrl);
					}
					
					String detailsUrl = imageJson.getString("link");
					
					imageInfo.put("Id", id);
					imageInfo.put("ThumbUrl", thumbUrl);
					imageInfo.put("DetailsUrl", detailsUrl);
					
					result.put(imageInfo);
				}
				
				// An empty images object gives an empty array, not null.
				return result;
			}		
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return null;
	}
}
