/*
 * Asks the server, on a background thread, what became of pictures marked as uploaded, and turns
 * the replies into a CheckedPictures result for the callbacks. getUploadedInfo batches pictures
 * into two kinds of combined request: those known by an uploaded file name, and those known by an
 * import site plus site image id. It then matches every reply back to its picture and sorts it by
 * reply code. The isRunning and tooManyRequests flags are set here and read by the caller once the
 * task finishes.
 */
package com.quarolin.lite.uploadedpictureinfo;

import android.os.AsyncTask;

import com.quarolin.lite.checkpictureids.CheckedPictureItem;
import com.quarolin.lite.checkpictureids.CheckedPictures;
import com.quarolin.lite.connection.ApiCombinedResponse;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.importimages.events.FetchImportingImagesEvent;
import com.quarolin.lite.importimages.services.ImportImagesService;
import com.quarolin.lite.manager.PictureManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GetImagesInfoTask extends AsyncTask<Void, Void, CheckedPictures> {

	private InfoTaskCallbacks callbacks;
	private List<Picture> picturesToCheck;
	/**
	 * Set at the start of doInBackground and cleared when a result or a cancellation is delivered;
	 * read through isRunning().
	 */
	private boolean isRunning;
	/**
	 * Set when Connection reports the response code of any combined request as too many requests;
	 * the manager reads it after onDone to decide whether to stop its chunk sequence.
	 */
	private boolean tooManyRequests;
	
	public GetImagesInfoTask(List<Picture> pictures, InfoTaskCallbacks callbacks) {
		this.picturesToCheck = pictures;
		this.callbacks = callbacks;
	}

	/**
	 * Replaces the receiver of onDone and onCancelled; onPostExecute skips delivery when it is
	 * null.
	 */
	public void setCallbacks(InfoTaskCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	protected CheckedPictures doInBackground(Void... params) {
		isRunning = true;
		tooManyRequests = false;
		return getUploadedInfo();
	}	

	@Override
	protected void onPostExecute(CheckedPictures result) {
		if (callbacks != null) {
			callbacks.onDone(result);
		}
		isRunning = false;
	}

	@Override
	protected void onCancelled(CheckedPictures results) {
        isRunning = false;
        callbacks.onCancelled(results);
    }

	@Override
    protected void onCancelled() {
        isRunning = false;
        callbacks.onCancelled(null);
        super.onCancelled();
    }
	
	public boolean isRunning() {
		// A cancelled task reports false even before its onCancelled callback has cleared the
		// flag.
		return isRunning && !isCancelled();
	}	
	
	public boolean tooManyRequests() {
		return tooManyRequests;
	}
	
	public CheckedPictures getUploadedInfo() {

		//this should be called only when there are not images being imported
		if (ImportImagesService.isImporting()) {	
			// cancel(false) does not stop this method; the requests below still run, but AsyncTask
			// then delivers the result to onCancelled(result) instead of onPostExecute.
			cancel(false);
		}
		
		CheckedPictures result = new CheckedPictures();
		
		List<List<String>> importImagesList = new ArrayList<List<String>>();
		List<String> uploadedList = new ArrayList<String>();
		List<ApiResponse> allResponses = new ArrayList<ApiResponse>();

		ApiCombinedResponse response;
		for (Picture picture : picturesToCheck) {

			// Pictures not marked as uploaded have nothing on the server to check.
			if (!picture.isUploaded()) {
				continue;
			}

			if (picture.getUploadedFileName() != null) {
				uploadedList.add(picture.getUploadedFileName());
				// Flushing a full batch at once keeps every combined request at no more than
				// MAXIMUM_COMBINED_REQUESTS entries; with a limit of 10 and 23 file names, two
				// requests go out here and the last 3 are sent after the loop.
				if (uploadedList.size() == Connection.MAXIMUM_COMBINED_REQUESTS) {
					response = Connection.getUploadedFilesInfo(uploadedList);
					if (Connection.tooManyRequests(response.code)) {
						tooManyRequests = true;
					}
					allResponses.addAll(response.getAllResponses());
					uploadedList.clear();
				}
			} else if (picture.getImportSite() != null
					&& picture.getImportSiteImageId() != null) {
				// Each import entry is a two-element list: the site first, then the site image id.
				List<String> importImagesPair = new ArrayList<String>();
				importImagesPair.add(picture.getImportSite());
				importImagesPair.add(picture.getImportSiteImageId());
				importImagesList.add(importImagesPair);
				if (importImagesList.size() == Connection.MAXIMUM_COMBINED_REQUESTS) {
					response = Connection.checkImportImages(importImagesList);
					if (Connection.tooManyRequests(response.code)) {
						tooManyRequests = true;
					}
					allResponses.addAll(response.getAllResponses());
					importImagesList.clear();
				}
			}
		}

		// Sends whatever is left in each batch once the loop ends.
		if (uploadedList.size() > 0) {
			response = Connection.getUploadedFilesInfo(uploadedList);
			if (Connection.tooManyRequests(response.code)) {
				tooManyRequests = true;
			}
			allResponses.addAll(response.getAllResponses());
		}

		if (importImagesList.size() > 0) {
			response = Connection.checkImportImages(importImagesList);
			if (Connection.tooManyRequests(response.code)) {
				tooManyRequests = true;
			}
			allResponses.addAll(response.getAllResponses());
		}

		List<String> sitesToFetch = new ArrayList<String>();
		
		for (ApiResponse apiResponse : allResponses) {
			try {
				
				Picture picture = null;
				
				// Replies carry no picture reference, so the picture is found again by FileName,
				// or by Site plus SiteId; the first matching picture is taken.
				for (Picture p : picturesToCheck) {
					if (	
							(p.getUploadedFileName() != null && apiResponse.data != null && apiResponse.data.has("FileName") && p.getUploadedFileName().equals(apiResponse.data.getString("FileName"))) 
						|| 	(p.getImportSite() != null && p.getImportSiteImageId() != null && apiResponse.data != null && apiResponse.data.has("Site") && apiResponse.data.has("SiteId") && p.getImportSite().equals(apiResponse.data.getString("Site")) && p.getImportSiteImageId().equals(apiResponse.data.getString("SiteId")))
						)
					{
						picture = p;
						break;
					}
				}
				
				// A reply that matches no picture is dropped.
				if (picture == null) {
					continue;
				}
				
				// Code 0 means the server has the image: ImageId is required, since a missing key
				// throws JSONException, while FileSize is optional.
				if (apiResponse.code == 0) {
					
					int imageId = apiResponse.data.getInt("ImageId");
					
					CheckedPictureItem item = new CheckedPictureItem(picture, apiResponse.code, apiResponse.errorMessage, imageId);
					
					if (apiResponse.data.has("FileSize")) {
						item.fileSize = apiResponse.data.getLong("FileSize");
					}
					
					result.add(item);
					
				} else if (apiResponse.code != Connection.ERR_CODE_UPLOADED_IMAGE_NOT_PROCESSED && apiResponse.code != Connection.ERR_CODE_IMPORT_IMAGE_NOT_PROCESSED) {
					
					// Any other error code is recorded without a server image id.
					CheckedPictureItem item = new CheckedPictureItem(picture, apiResponse.code, apiResponse.errorMessage);
					result.add(item);
					
				} else if (apiResponse.code == Connection.ERR_CODE_UPLOADED_IMAGE_NOT_PROCESSED || apiResponse.code == Connection.ERR_CODE_IMPORT_IMAGE_NOT_PROCESSED) {

					// Images the server has not processed yet are recorded with server id 0.
					CheckedPictureItem item = new CheckedPictureItem(picture, apiResponse.code, apiResponse.errorMessage, 0);
					result.add(item);
					
					//images that are new / already deleted in import folder
					if (picture.getImportSite() != null && (Picture.ImportStatus.NEW.equals(picture.getImportStatus()) || (picture.isSubmitted() && !picture.getImportSubmitted())) ) 
					{
						// Each site is queued at most once, so its import list is fetched a single
						// time below.
						if (!sitesToFetch.contains(picture.getImportSite()))
						{
							sitesToFetch.add(picture.getImportSite());
						}
					}
					
					
					continue;
				}
				
			} catch (JSONException e) {
				// A reply whose data cannot be read is skipped, and the remaining replies are
				// still handled.
				e.printStackTrace();
			}
		}
		
		for (String site : sitesToFetch) {
			// The fetch is synchronous, so the task does not finish until each queued site's
			// import images are loaded.
			PictureManager.getImportImagesSync(new FetchImportingImagesEvent(site, 1, 20));
		}
		
		return result;
	}
}
