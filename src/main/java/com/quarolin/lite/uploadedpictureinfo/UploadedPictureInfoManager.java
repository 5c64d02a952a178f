/*
 * Walks every uploaded picture id from the database through GetImagesInfoTask in chunks of
 * CHUNK_SIZE, acting as the task's callback, and writes each checked picture back to the database.
 * startSequence loads the ids, and runCurrentChunk hands one chunk to a new task. onDone stores
 * the results, posts a PicturesReceivedIdsEvent on the bus and then starts the next chunk, so a
 * sequence runs one task at a time. The sequence, currentIndex and task fields are shared across
 * these steps and are reset when the ids run out, the server reports too many requests, or the
 * task is cancelled.
 */
package com.quarolin.lite.uploadedpictureinfo;

import android.os.AsyncTask;
import android.util.Log;

import com.quarolin.lite.App;
import com.quarolin.lite.checkpictureids.CheckedPictureItem;
import com.quarolin.lite.checkpictureids.CheckedPictures;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.PicturesReceivedIdsEvent;
import com.quarolin.lite.manager.LocalCache;
import com.quarolin.lite.utils.RemoteLog;
import com.quarolin.lite.utils.StringUtils;
import com.squareup.otto.Bus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UploadedPictureInfoManager implements InfoTaskCallbacks {
	
	private final static String TAG = "UploadedPictureInfoManager";
	
	private final static int CHUNK_SIZE = 20;
	
	/**
	 * Guards startSequence, so a second call made while chunks are still being checked is ignored.
	 */
	private boolean isSequenceRunning;
	private ArrayList<Integer> sequence;
	private int currentIndex = 0;
	private DatabaseHandler mDbH;
	private Bus mBus;
	
	/**
	 * The most recently started task; read after onDone for its rate-limit flag, and by
	 * stopSequence.
	 */
	private GetImagesInfoTask task;
	
	public UploadedPictureInfoManager(DatabaseHandler dbHandler, Bus bus) {
		this.mDbH = dbHandler;
		this.mBus = bus;
	}
	
	public void startSequence() {
		if (!isSequenceRunning) {
			isSequenceRunning = true;
			currentIndex = 0;
			// The returned list is cast to ArrayList, so getUploadedPictureIds must return that
			// type.
			sequence = (ArrayList<Integer>) mDbH.getUploadedPictureIds();
			Log.d(TAG, "UploadedPictureInfoManager: " + sequence.size() + " pics to check");
			runCurrentChunk();
		}
	}
	
	/**
	 * cancel(true) may interrupt the running requests; the task's onCancelled callback then resets
	 * the sequence.
	 */
	public void stopSequence() {
		if(task != null && !task.isCancelled()) {
			task.cancel(true);
		}
	}
	
	private void runNextChunk() {
		currentIndex += CHUNK_SIZE;
		runCurrentChunk();
	}
	
	private boolean runCurrentChunk() {
		// Past the end the sequence simply ends: no task is started and isSequenceRunning drops to
		// false.
		if (currentIndex >= sequence.size()) {
			isSequenceRunning = false;
			return false;
		}
		int toIndex;
		// The last chunk is clipped to the end of the list; with 45 ids the chunks are [0,20),
		// [20,40) and [40,45), and the next step moves currentIndex to 60, which ends the sequence
		// above.
		if (currentIndex + CHUNK_SIZE > sequence.size()) {
			toIndex = sequence.size();
		} else {
			toIndex = currentIndex + CHUNK_SIZE;
		}
		
		// subList is a view over sequence; startTask turns it into pictures synchronously, before
		// any later clear of sequence.
		List<Integer> ids = sequence.subList(currentIndex, toIndex);
		startTask(ids);
		return true;
	}
	
	private void startTask(List<Integer> ids) {
		List<Picture> pictures = mDbH.getPicturesByIds(ids, false);
		task = new GetImagesInfoTask(pictures, this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onDone(CheckedPictures result) {
		handleResponse(result);
		fireDoneEvent(result);
		// Checks the finished task: a too-many-requests reply ends the sequence here instead of
		// sending the next chunk, and a later startSequence begins again from the first id.
		if (!tooManyRequests() && hasMore()) {
			runNextChunk();
		} else {
			resetList();
		}
	}

	private boolean hasMore() {
		return currentIndex < sequence.size();
	}
	
	private boolean tooManyRequests() {
		return task != null && task.tooManyRequests();
	}
	
	@Override
	public void onCancelled(CheckedPictures result) {
		// The no-argument onCancelled passes null; a result from a cancelled run is still stored.
		if (result != null) {
			handleResponse(result);
		}
		resetList();
	}
	
	private void resetList() {
		isSequenceRunning = false;
		sequence.clear();
		currentIndex = 0;
	}

	private void handleResponse(CheckedPictures result) {
		for (CheckedPictureItem item : result.getProcessed()) {
			
			Picture picture = item.picture;

			try {

				// Only pictures uploaded as files get the size check, and a mismatch between the
				// server size and the local file resets the picture for upload; imported pictures
				// are marked processed directly.
				if (picture.getUploadedFileName() != null
						&& !areFileSizesEqual(item.fileSize, picture)) {

					Log.d(TAG,
							"getUploadedImageInfo: file sizes are not equal, re-uploading image...");
					updatePictureFailed(picture, item.apiErrorCode);
				} else {
					updatePictureProcessed(picture, item.serverImageId);
				}

			} catch (IOException e) {
				e.printStackTrace();

				// When no local source can be found, the server's answer is accepted as it is.
				int serverImageId = updatePictureProcessed(picture, item.serverImageId);
				Log.d(TAG, "getUploadedImageInfo: Image processed without size comparison (could not find local source): "
						+ serverImageId
						+ ", local_id: " + picture.getId());
			}
		}
		
		// Every item that CheckedPictures reports as failed is reset for a new attempt.
		for (CheckedPictureItem item : result.getFailedToProcess()) {
			updatePictureFailed(item.picture, item.apiErrorCode);
		}
	}
	
	private void fireDoneEvent(CheckedPictures result) {
		// Both casts require CheckedPictures to return ArrayList instances.
		PicturesReceivedIdsEvent event = new PicturesReceivedIdsEvent((ArrayList<Picture>) result.getProcessedPictures(), (ArrayList<Picture>) result.getRejectedPictures());
		mBus.post(event);
	}	
	
	/**
	 * Sets the server id and the PROCESSED state and clears resubmitted, then persists exactly the
	 * columns named in fields; returns the server id it was given.
	 */
	public int updatePictureProcessed(Picture picture, int serverImageId) {

		ArrayList<String> fields = new ArrayList<String>();

		fields.add("server_id");
		picture.setServerId(serverImageId);

		fields.add("state");
		Log.d("IMPORT", "updatePictureProcessed: [" + picture.getId() + "]: set state PROCESSED");		
		picture.setState(Picture.State.PROCESSED);

		fields.add("resubmitted");
		picture.setResubmitted(false);
		
		// Must run before updatePicture, because it may add column names to fields that this
		// update then writes.
		fixDuplicateImages(serverImageId, picture, fields);

		mDbH.updatePicture(picture, fields);
		Log.d(TAG, "getUploadedImageInfo: Picture was processed: local_id: "
				+ picture.getId() + ", server_id: " + serverImageId);
		return serverImageId;
	}
	
	/**
	 * When another local row already carries this server id, this picture takes over each title,
	 * description, keywords, keymaster comments, categories and submitted flag that it lacks and
	 * the other row has. The other row is then deleted.
	 */
	public void fixDuplicateImages(int serverImageId, Picture picture,
			ArrayList<String> fields) {
		Picture existingPic = mDbH.getPictureByServerId(serverImageId);
		if (existingPic != null) {
			
			// serverIds match for 2 diff picture objects. 
			// it means that this objects are duplicates of each other
			if (picture.getId() != existingPic.getId()) {
				
				if(!StringUtils.isEmpty(existingPic.getTitle()) && StringUtils.isEmpty(picture.getTitle())) {
					RemoteLog.d(TAG, "Copy title from existing picture");
					fields.add("title");
					picture.setTitle(existingPic.getTitle());
				}
				
				if(!StringUtils.isEmpty(existingPic.getDescription()) && StringUtils.isEmpty(picture.getDescription())) {
					RemoteLog.d(TAG, "Copy description from existing picture");
					fields.add("description");
					picture.setDescription(existingPic.getDescription());
				}
				
				if(!StringUtils.isEmpty(existingPic.getKeywords()) && StringUtils.isEmpty(picture.getKeywords())) {
					RemoteLog.d(TAG, "Copy keywords from existing picture");
					fields.add("keywords");
					picture.setKeywords(existingPic.getKeywords());
				}

				// Keymaster comments are copied only from a keymaster picture, and the keymaster
				// flag is set along with them.
				if(existingPic.isKeymaster()) {
					if(!StringUtils.isEmpty(existingPic.getKeymasterComments()) && StringUtils.isEmpty(picture.getKeymasterComments())) {
						RemoteLog.d(TAG, "Copy keymaster comments from existing picture");
						fields.add("keymaster");
						picture.setKeymaster(true);
						fields.add("keymasterComments");
						picture.setKeymasterComments(existingPic.getKeymasterComments());
					}					
				}
				
				if(!existingPic.getCategories().isEmpty() && picture.getCategories().isEmpty()) {
					RemoteLog.d(TAG, "Copy categories from existing picture");
					fields.add("categories");
					picture.setCategories(existingPic.getCategories());
				}
				
				if(existingPic.isSubmitted() && !picture.isSubmitted()) {
					RemoteLog.d(TAG, "Copy submitted from existing picture");
					fields.add("submitted");
					picture.setSubmitted(true);					
				}
				
				RemoteLog.d(TAG, "Delete existing picture, id: " + existingPic.getId() + ", title: " + existingPic.getTitle());
				mDbH.deletePictureByServerId(serverImageId);
			}
		}
	}	
	
	/**
	 * Puts the picture back to NEW, not submitted, with zero upload progress; imported pictures
	 * also get importSubmitted cleared and their import marked ERRORED. Only the named columns are
	 * written.
	 */
	public void updatePictureFailed(Picture picture, int errorCode) {
		Log.d(TAG, "getUploadedImageInfo: Image check error: code "
				+ errorCode + ", local_id: " + picture.getId());

		picture.setUploadProgress(0f);

		Log.d("IMPORT", "updatePictureFailed: [" + picture.getId() + "]: set state NEW");		
		picture.setState(Picture.State.NEW);
		
		Log.d("IMPORT", "updatePictureFailed: [" + picture.getId() + "]: set submitted false");
		picture.setSubmitted(false);
		
		if (picture.getImportSite() != null) {
			picture.setImportSubmitted(false);
			Log.d("IMPORT", "updatePictureFailed: [" + picture.getId() + "]: set import status Errored");		
			picture.setImportStatus(Picture.ImportStatus.ERRORED);
			mDbH.updatePicture(picture, "state",
					"importSubmitted",
					"submitted",
					"importStatus",
					"upload_progress");
		} else {
			mDbH.updatePicture(picture, "state",
					"submitted",
					"upload_progress");
		}
	}
	
	/**
	 * Compares the server's size with the local source's length rounded to whole kilobytes,
	 * allowing a difference of up to 2; a 512000-byte file rounds to 500, so server sizes 498 to
	 * 502 match and 503 does not.
	 */
	private static boolean areFileSizesEqual(long fileSize, Picture picture) throws IOException {
		

		File localFile;
		
		String photoPath = picture.getPhotoPath();

		// Without a path, or with a remote URL, there is no local file to measure, so the sizes
		// count as unequal.
		if (photoPath == null) {

			return false;

		} else if (photoPath.startsWith("http://") || photoPath.startsWith("https://")) {

			return false;

		} else {
			localFile = new File(photoPath);
		}
		
		// Falls back to the local cache copy keyed by the picture's local path.
		if (!localFile.exists()) {
			LocalCache lc = App.getInstance().getLocalCache();
			if(lc.hasKey(picture.getLocalPath())) {
				localFile = lc.getFile(picture.getLocalPath());
			}
		}
			
		// Throwing lets the caller tell a missing source apart from a size mismatch.
		if (!localFile.exists()) {
			throw new IOException("The source of the uploaded file was not found.");
		} else {
			// A server size that is not positive never matches.
			if (fileSize > 0) {
				final long localFileSize = Math.round(localFile.length() / 1024.0f);
				Log.d("IMPORT", "areFileSizesEqual: " + fileSize + " vs " + localFileSize);			
				if (Math.abs(fileSize - localFileSize) <= 2) {
					return true;
				}
			}
			return false;
		}
	}	
}
