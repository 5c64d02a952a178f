package com.quarolin.lite.suggest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.CategoryInfo;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.ImageSuggestedInfoLoadedEvent;
import com.quarolin.lite.utils.StringUtils;
import com.quarolin.lite.workers.BackgroundSyncNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Worker that handles suggesting keywords and categories for pictures.
 * Processes pictures that need suggested keywords/categories and polls for results.
 * Each run handles one ticket per picture until all pictures are processed.
 */
public class SuggestPicturesWorker extends Worker {
	private static final String TAG = "SuggestPicturesWorker";
	private static final String WORKER_ID = "suggest_pictures";
	/**
	 * Polling is capped by the number of checks, not by elapsed time.
	 */
	private static final int MAX_CHECK_TRIES = 100; // Limit by number of checks, not total time
	private static final int CHECK_INTERVAL_MS = 10000; // Check server every 10 seconds
	private static final int CHECK_INTERVAL_MS_INITIAL = 5000;
	/**
	 * This is 1,024,000 bytes, slightly less than 1 MiB.
	 */
	private static final int MAX_FILE_SIZE = 1024 * 1000; // Size limit for uploaded images
	private static final int MIN_RESIZED_SIZE = 400; // Minimum size to try (400px)
	private static final int MAX_RESIZED_SIZE = 900; // Maximum size to try (900px)
	private static final int RESIZED_SIZE_INCREMENT = 100; // Size step (900, 800, 700, 600, 500, 400)
	
	private final BackgroundSyncNotificationManager notificationManager;
	private final DatabaseHandler db;
	/**
	 * Static so the editor screens can set priorities for any worker instance. The accessors are
	 * synchronized, and the list is copied on both set and get.
	 */
	private static volatile List<Picture> currentPictures = null;
	private static volatile Picture currentPicture = null;
	
	public SuggestPicturesWorker(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
		this.notificationManager = new BackgroundSyncNotificationManager(context);
		this.db = App.getInstance().getDatabase();
	}
	
	/**
	 * Static method to get current list of pictures being edited
	 * Returns a copy of the list to avoid race conditions
	 */
	public static synchronized List<Picture> getCurrentPictures() {
		return currentPictures != null ? new ArrayList<>(currentPictures) : null;
	}
	
	/**
	 * Static method to get current single picture being edited
	 * Returns the picture object or null
	 */
	public static synchronized Picture getCurrentPicture() {
		return currentPicture;
	}
	
	/**
	 * Processes pictures one at a time until none remain or a poll does not succeed. It returns
	 * success in both cases. A ticket that was polled but not finished stays saved for the next
	 * run.
	 */
	@NonNull
	@Override
	public Result doWork() {
		Log.d("Services2WorkersMigrate", getClass().getSimpleName() + " doWork");
		Log.d(TAG, "doWork() started");
		
		// Register this worker with centralized notification manager
		notificationManager.registerWorker(WORKER_ID);
		
		// Start as foreground service only if app is in background
		if (!App.isInForeground()) {
			try {
				setForegroundAsync(notificationManager.createForegroundInfo());
				Log.d(TAG, "Foreground service started (app in background)");
			} catch (Exception e) {
				Log.e(TAG, "Failed to set foreground", e);
			}
		} else {
			Log.d(TAG, "Running without foreground service (app in foreground)");
		}
		
		Preferences prefs = App.getInstance().getPreferences();
		
		try {
			// Track pictures that have attempted selection in this suggested cycle
			List<Integer> processed = new ArrayList<>();
			int processedCount = 0;
			
			// A picture is added to processed before its ticket is requested. Failures that leave
			// it unmarked (code 4705, or a resize failure) therefore do not make the loop pick it
			// again in this run. Without the list the loop would never end.
			while (true) {
				Picture picture = null;
				int ticket = 0;
				int suggestTicketId = prefs.getSuggestTicketId();
				int suggestPictureId = prefs.getSuggestPictureId();
				
				// If there is a ticket and picture, try to resume
				boolean resumed = false;
				// Preferences hold at most one ticket and picture pair. A resumed picture is not
				// added to processed, but the ticket is cleared after success, so the next pass
				// selects normally.
				if (suggestTicketId > 0 && suggestPictureId > 0) {
					picture = db.getPicture(suggestPictureId);
					// A picture already marked suggested, or removed, makes the saved ticket
					// stale. It is cleared and a new picture is selected in the same pass.
					if (picture != null && needsSuggestedInfo(picture)) {
						ticket = suggestTicketId;
						resumed = true;
						Log.d(TAG, "[RESUME] Resuming polling for pictureId=" + picture.getId() + 
							" with ticketId=" + ticket);
					} else {
						// Ticket no longer valid (picture updated or deleted); clear pref
						prefs.clearSuggestTicket();
						picture = null;
						Log.d(TAG, "[RESUME] Clearing stale ticket for pictureId=" + suggestPictureId);
					}
				}
				
				// If not resuming, get next picture that has not attempted selection in this run
				if (!resumed) {
					picture = getNextPicture(processed);
					if (picture == null) {
						Log.d(TAG, "No more pictures to suggest");
						break;
					}
					Log.d(TAG, "[NEXT] Selected next picture: pictureId=" + picture.getId() + 
						", serverId=" + picture.getServerId() + 
						", state=" + picture.getState());
					
					// Verify picture still exists in database (safety check)
					Picture dbPicture = db.getPicture(picture.getId());
					if (dbPicture == null) {
						Log.w(TAG, "[SKIP] Picture " + picture.getId() + " no longer exists in DB, skipping");
						processed.add(picture.getId());
						continue;
					}
					
					// Add to processed list (selection attempted)
					processed.add(picture.getId());
					
					// Request new ticket (handles both serverId and non-serverId cases)
					ticket = requestSuggestTicket(picture);
					// A ticket of 0 or less means failure. The saved-ticket check above uses the
					// same rule (> 0).
					if (ticket <= 0) {
						// Ticket request failed, continue to next picture
						continue;
					}
					
					// Save ticket for later resume (if app restarts), keyed to current picture
					prefs.setSuggestTicket(ticket, picture.getId());
					Log.d(TAG, "[TICKET SAVED] ticketId=" + ticket + " for pictureId=" + picture.getId());
				}
				
				// Poll for results
				if (pollForResults(picture, ticket)) {
					processedCount++;
					// Clear ticket after successful completion
					prefs.clearSuggestTicket();
				} else {
					// Polling timed out or failed, stop here
					// Do not skip to the next picture in this run
					break;
				}
			}
			
			Log.d(TAG, "doWork() completed: processed=" + processedCount);
			return Result.success();
		} finally {
			// Unregister worker and let notification manager handle cleanup
			notificationManager.unregisterWorker(WORKER_ID);
			Log.d(TAG, "doWork() finished, worker unregistered");
		}
	}
	
	/**
	 * Get the next picture that needs suggested info
	 * Priority order:
	 * 1. The next picture after currentPicture in currentPictures (if it needs info and is not already being processed)
	 * 2. The current picture being edited (if it needs info and is not already being processed)
	 * 3. Other pictures in the editing list (from currentPictures, if they need info and are not already being processed)
	 * 4. Pictures from the database
	 */
	private Picture getNextPicture(List<Integer> processedPictureIds) {
		// Both values are snapshots. The list is a new ArrayList, but it holds the same Picture
		// objects the editor holds.
		List<Picture> currentList = getCurrentPictures();
		Picture currentPic = getCurrentPicture();
		
		if (currentList != null && !currentList.isEmpty() && currentPic != null) {
			// Find current picture index
			int currentIndex = -1;
			// The current picture is matched by id, not by reference. If it is not in the list,
			// priorities 1 and 2 are skipped and the list is still scanned in priority 3.
			for (int i = 0; i < currentList.size(); i++) {
				Picture pic = currentList.get(i);
				if (pic != null && pic.getId() == currentPic.getId()) {
					currentIndex = i;
					break;
				}
			}
			
			// Priority 1: Next picture after current in the list
			if (currentIndex >= 0 && currentIndex + 1 < currentList.size()) {
				Picture nextPic = currentList.get(currentIndex + 1);
				if (nextPic != null && !processedPictureIds.contains(nextPic.getId())) {
					// Verify it still needs suggested info (in case it was updated)
					if (needsSuggestedInfo(nextPic)) {
						Log.d(TAG, "[SELECT] Priority 1: Next picture after current: " + nextPic.getId());
						return nextPic;
					}
				}
			}
			
			// Priority 2: Current picture (if it needs info and is not already being processed)
			if (currentIndex >= 0) {
				Picture currentPicInList = currentList.get(currentIndex);
				if (currentPicInList != null && !processedPictureIds.contains(currentPicInList.getId())) {
					// Verify it still needs suggested info (in case it was updated)
					if (needsSuggestedInfo(currentPicInList)) {
						Log.d(TAG, "[SELECT] Priority 2: Current picture: " + currentPicInList.getId());
						return currentPicInList;
					}
				}
			}
			
			// Priority 3: Other pictures in the editing list
			for (Picture pic : currentList) {
				if (pic == null || processedPictureIds.contains(pic.getId())) {
					continue;
				}
				
				// Verify it still needs suggested info (in case it was updated)
				if (needsSuggestedInfo(pic)) {
					Log.d(TAG, "[SELECT] Priority 3: Other picture in editing list: " + pic.getId());
					return pic;
				}
			}
		}
		
		// Priority 4: Get pictures from database
		List<Picture> pictures = db.getPicturesForSuggest();
		// Database results are filtered again because pictures already tried in this run must be
		// skipped.
		for (Picture picture : pictures) {
			if (needsSuggestedInfo(picture) && !processedPictureIds.contains(picture.getId())) {
				Log.d(TAG, "[SELECT] Priority 4: Picture from database: " + picture.getId());
				return picture;
			}
		}
		
		return null;
	}
	
	/**
	 * Check if picture needs suggested info
	 * State: NEW/UPLOADED/PROCESSED, hasn't been suggested yet, doesn't have importSite
	 */
	private boolean needsSuggestedInfo(Picture picture) {
		// getState() must not be null for pictures that reach the state check. Pictures with an
		// import site are never suggested.
		return picture != null
			&& !picture.hasSuggested()
			&& picture.getImportSite() == null
			&& (picture.getState().equals(Picture.State.NEW) 
				|| picture.getState().equals(Picture.State.UPLOADED)
				|| picture.getState().equals(Picture.State.PROCESSED));
	}
	
	
	/**
	 * Request suggest ticket
	 * Uses Connection.suggestImageIdInfo (if serverId > 0) or Connection.suggestImageFileInfo
	 */
	private int requestSuggestTicket(Picture picture) {
		try {
			ApiResponse response;
			// A picture with a server id is identified by that id and no file is sent. Otherwise a
			// downsized copy of the local bitmap is uploaded.
			if (picture.getServerId() > 0) {
				// Use suggestImageIdInfo
				Log.d(TAG, "[API REQUEST] suggestImageIdInfo for pictureId=" + picture.getId() + 
					", serverId=" + picture.getServerId());
				response = Connection.suggestImageIdInfo(Integer.toString(picture.getServerId()));
			} else {
				String imageFile = getDownsizedImagePath(picture);
				
				// If resizing failed or file doesn't exist, skip this picture
				if (imageFile == null) {
					Log.d(TAG, "[SKIP] Failed to resize image for pictureId=" + picture.getId());
					return -1;
				}
				
				File imageFileObj = new File(imageFile);
				if (!imageFileObj.exists()) {
					Log.e(TAG, "[API ERROR] Image file does not exist: " + imageFile);
					return -1;
				}
				
				Log.d(TAG, "[API REQUEST] suggestImageFileInfo for pictureId=" + picture.getId() + 
					", imagePath=" + imageFile + ", fileExists=" + imageFileObj.exists() + 
					", fileSize=" + imageFileObj.length() + " bytes");
				try {
					response = Connection.suggestImageFileInfo(imageFile);
				} finally {
					imageFileObj.delete();
				}
			}
			
			// Parse response
			if (response == null) {
				Log.d(TAG, "[API ERROR] Request ticket: response = null");
				markSuggestedError(picture);
				return -1;
			}
			
			// Handle 4705: Another request in progress, skip this picture
			if (response.code == Connection.ERR_CODE_REQUEST_IN_PROGRESS) {
				String message = response.errorMessage != null ? response.errorMessage : "";
				Log.d(TAG, "[API ERROR] Request ticket: another request in progress (code=" + response.code + 
					", message=\"" + message + "\")");
				// Don't set suggested for this error, just skip
				return -1;
			}
			
			// Handle other error codes
			if (response.code != 0) {
				String message = response.errorMessage != null ? response.errorMessage : "";
				Log.d(TAG, "[API ERROR] Request ticket: code=" + response.code + 
					", message=\"" + message + "\"");
				markSuggestedError(picture);
				return -1;
			}
			
			// A missing TicketId throws, and a non-numeric one fails parseInt. Both end in the
			// catch below, which marks the picture.
			String ticketIdStr = response.data.getString("TicketId");
			if (ticketIdStr != null && !ticketIdStr.isEmpty()) {
				int ticket = Integer.parseInt(ticketIdStr);
				Log.d(TAG, "[TICKET] Received ticketId=" + ticket + " for pictureId=" + picture.getId());
				return ticket;
			}
			Log.d(TAG, "[API ERROR] Request ticket: no ticket id in response");
			markSuggestedError(picture);
			return -1;
		} catch (Exception e) {
			Log.e(TAG, "Exception requesting ticket for picture " + picture.getId(), e);
			markSuggestedError(picture);
			return -1;
		}
	}
				
				
	/**
	 * Tries the longest side at 900, 800, 700, 600, 500, then 400 px, and returns the first JPEG
	 * of at most 1,024,000 bytes. The source bitmap is recycled on every path after it is loaded,
	 * so it must not be reused.
	 */
	private String getDownsizedImagePath(Picture picture){
		Bitmap bitmap = picture.getBitmap();
		if (bitmap == null) {
			Log.d(TAG, "[RESIZE] Failed to get bitmap for pictureId=" + picture.getId());
			return null;
		}

		// Try resizing with decreasing sizes until file size is below MAX_FILE_SIZE
		// Start from MAX_RESIZED_SIZE (largest) and decrease by RESIZED_SIZE_INCREMENT down to MIN_RESIZED_SIZE
		for(int resizedSize = MAX_RESIZED_SIZE; resizedSize >= MIN_RESIZED_SIZE; resizedSize -= RESIZED_SIZE_INCREMENT){
			File imageFile = getDownsizedImageFile(picture, bitmap, resizedSize);
			if(imageFile != null && imageFile.exists()){
				long fileSize = imageFile.length();
				if(fileSize <= MAX_FILE_SIZE){
					// File size is acceptable, clean up bitmap and return path
					bitmap.recycle();
					String imagePath = imageFile.getAbsolutePath();
					Log.d(TAG, "[RESIZE] Success: pictureId=" + picture.getId() + 
						", size=" + resizedSize + 
						", fileSize=" + fileSize + " bytes" +
						", path=" + imagePath);
					return imagePath;
				}
				imageFile.delete();
			}
		}

		// If we get here, all sizes were too large or failed
		bitmap.recycle();
		Log.d(TAG, "[RESIZE] Failed: all sizes too large for pictureId=" + picture.getId());
		return null;
	}	

				
	/**
	 * Create a downsized image file for the given size.
	 */
	private File getDownsizedImageFile(Picture picture, Bitmap bitmap, int resizedSize) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The smaller ratio fits both sides in the box. For example, 4000×3000 at 900 gives
		// min(0.225, 0.3) = 0.225 and a 900×675 result. A bitmap smaller than the box gets a ratio
		// above 1 and is enlarged.
		float scaleWidth = (float)resizedSize / width;
		float scaleHeight = (float)resizedSize / height;
		
		// Use the smaller scale to ensure the image fits within bounds
		float scale = Math.min(scaleWidth, scaleHeight);

		// Matrix for downscaling image
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		// Resize image
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		if (resizedBitmap == bitmap) {
			resizedBitmap = bitmap.copy(bitmap.getConfig(), false);
		}
		return saveDownsizedImage(picture, resizedBitmap, resizedSize);
	}

	/**
	 * Save downsized image to cache directory and return the file.
	 */
	private File saveDownsizedImage(Picture picture, Bitmap bitmap, int resizedSize) {
		if (bitmap == null) {
			return null;
		}
		
		try {
			// The prefix always ends in "-<size>-", which meets createTempFile's three-character
			// minimum. A random part is appended before ".jpg".
			File copyFile = File.createTempFile(
				getDownsizedImagePrefix(picture, resizedSize), 
				".jpg", 
				getApplicationContext().getCacheDir()
			);
			try (FileOutputStream outputStream = new FileOutputStream(copyFile)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
				// The resized bitmap is recycled right after compression. Only the written file is
				// used afterwards.
				bitmap.recycle();
				outputStream.flush();
			}
			return copyFile;
		} catch (Exception e) {
			Log.e(TAG, "Exception saving resized image", e);
		}
		return null;
	}

	/**
	 * Get prefix for downsized image filename.
	 */
	private String getDownsizedImagePrefix(Picture picture, int resizedSize) {
		// The timestamp prefix is used only when no picture is given.
		String prefix = Long.toString(new Date().getTime());
		if (picture != null) {
			String uploadedFileName = picture.getUploadedFileName();
			if (!StringUtils.isEmpty(uploadedFileName)) {
				// Remove file extension
				prefix = uploadedFileName.replaceAll("\\.[^\\.]+$", "");
			} else {
				prefix = Integer.toString(picture.getId());
			}
		}
		return prefix + "-" + resizedSize + "-";
	}
	
	/**
	 * Poll for results
	 * Check server API every 5-10 seconds with a limit on the number of checks
	 */
	private boolean pollForResults(Picture picture, int ticketId) {
		// Each loop pass sleeps before checking, so the first check comes 5 s after the ticket is
		// issued. At most 100 checks wait 2 × 5 s + 98 × 10 s = 990 s, about 16.5 minutes. Null
		// responses and unknown error codes also use up checks.
		try {
			int checkCount = 0;
			
			while (checkCount < MAX_CHECK_TRIES) {
				// Wait before each check, shorter for the first two checks
				if(checkCount < 2){
					Thread.sleep(CHECK_INTERVAL_MS_INITIAL);
				} else{
					Thread.sleep(CHECK_INTERVAL_MS);
				}
				checkCount++;
				
				Log.d(TAG, "[POLL] Attempt " + checkCount + "/" + MAX_CHECK_TRIES + 
					" for ticketId=" + ticketId);
				
				// Check suggested info
				ApiResponse response = Connection.getImageSuggestedInfo(Integer.toString(ticketId));
				if (response == null) {
					Log.d(TAG, "[API ERROR] Poll: response = null, retrying...");
					continue;
				}
				
				// Handle 4802: Invalid ticket - clear ticket and mark as suggested (error case)
				if (response.code == Connection.ERR_CODE_INVALID_TICKET) {
					String message = response.errorMessage != null ? response.errorMessage : "";
					Log.d(TAG, "[API ERROR] Poll: INVALID_TICKET (code=" + response.code + 
						", message=\"" + message + "\")");
					App.getInstance().getPreferences().clearSuggestTicket();
					markSuggestedError(picture);
					return false;
				}
				
				// Handle 4803: Still processing, continue polling
				if (response.code == Connection.ERR_CODE_IMAGE_NOT_PROCESSED_YET) {
					Log.d(TAG, "[POLL] Still processing (code=" + response.code + "), retrying...");
					continue; // Still waiting
				}
				
				// Handle other error codes - continue polling for now, don't mark as suggested yet
				if (response.code != 0) {
					String message = response.errorMessage != null ? response.errorMessage : "";
					Log.d(TAG, "[POLL] Error code=" + response.code + ", message=\"" + 
						message + "\", retrying...");
					continue;
				}
				
				// Extract keywords
				String keywords = "";
				if (!StringUtils.jsonIsNullOrEmpty(response.data, "SuggestedKeywords")) {
					keywords = response.data.getString("SuggestedKeywords");
				}
				
				// Extract category IDs
				ArrayList<String> categoryIds = new ArrayList<>();
				if (response.data.has("SuggestedCategories")) {
					JSONArray categories = response.data.getJSONArray("SuggestedCategories");
					for (int i = 0; i < categories.length(); i++) {
						JSONObject category = categories.getJSONObject(i);
						CategoryInfo categoryInfo = new CategoryInfo(category);
						categoryIds.add(categoryInfo.getCategoryId());
					}
				}
				
				Log.d(TAG, "[SUCCESS] Received keywords=\"" + keywords + 
					"\" (" + keywords.length() + " chars), categories=" + categoryIds + 
					" (" + categoryIds.size() + " items)");
				
				// Set suggested info and update database
				setSuggestedInfo(picture, keywords, categoryIds);
				return true; // Successfully processed
			}
			
			// Reached limit - keep ticket for later resume (handled in doWork)
			Log.d(TAG, "[TIMEOUT] Polling timeout after " + checkCount + 
				" attempts, keeping ticket for next run");
			return false; // Timed out, keep ticket for next run
		} catch (InterruptedException e) {
			Log.e(TAG, "Interrupted while polling for picture " + picture.getId(), e);
			Thread.currentThread().interrupt();
			return false; // Keep ticket
		} catch (Exception e) {
			Log.e(TAG, "Exception while polling for picture " + picture.getId(), e);
			// Clear ticket on exception
			App.getInstance().getPreferences().clearSuggestTicket();
			markSuggestedError(picture);
			return false;
		}
	}
	
	/**
	 * Set suggested keywords and categories on the picture
	 * Also update currentPicture and currentPictures if they match the processed picture
	 */
	private void setSuggestedInfo(Picture picture, String keywords, ArrayList<String> categories) {
		// The editor's objects may be different instances with the same id, so each one is updated
		// directly. The list copy still shares these objects.
		picture.setSuggested(true);
		picture.setSuggestedKeywords(keywords);
		picture.setSuggestedCategories(categories);
		
		// Update currentPicture if it matches this picture
		Picture current = getCurrentPicture();
		if (current != null && current.getId() == picture.getId()) {
			// Use the same object if it's the same reference, otherwise update the current one
			if (current != picture) {
				current.setSuggested(true);
				current.setSuggestedKeywords(keywords);
				current.setSuggestedCategories(categories);
			}
			// If it's the same reference, picture is already updated
		}
		
		// Update currentPictures if it contains this picture
		List<Picture> currentList = getCurrentPictures();
		if (currentList != null) {
			for (Picture pic : currentList) {
				if (pic != null && pic.getId() == picture.getId()) {
					// Use the same object if it's the same reference, otherwise update the current one
					if (pic != picture) {
						pic.setSuggested(true);
						pic.setSuggestedKeywords(keywords);
						pic.setSuggestedCategories(categories);
					}
					// If it's the same reference, picture is already updated
				}
			}
		}
		
		// Verify picture still exists before updating (safety check)
		Picture dbPicture = db.getPicture(picture.getId());
		// For a deleted picture, both the database write and the event are skipped.
		if (dbPicture == null) {
			Log.w(TAG, "Picture " + picture.getId() + " no longer exists in DB, skipping update");
			return;
		}
		
		// The database is written before the event is posted, so listeners that reload the picture
		// see the new values.
		db.updatePicture(picture, "suggested", "suggested_keywords", "suggested_categories");
		
		App.getInstance().getBus().post(new ImageSuggestedInfoLoadedEvent(picture.getId()));
		
		Log.d(TAG, "Saved suggest info for picture " + picture.getId());
	}
	
	/**
	 * Mark picture as suggested (error case)
	 * Also update currentPicture and currentPictures if they match the processed picture
	 */
	private void markSuggestedError(Picture picture) {
		// Only the suggested flag is written on error. Keywords and categories are left as they
		// were.
		picture.setSuggested(true);
		
		// Update currentPicture if it matches this picture
		Picture current = getCurrentPicture();
		if (current != null && current.getId() == picture.getId()) {
			if (current != picture) {
				current.setSuggested(true);
			}
		}
		
		// Update currentPictures if it contains this picture
		List<Picture> currentList = getCurrentPictures();
		if (currentList != null) {
			for (Picture pic : currentList) {
				if (pic != null && pic.getId() == picture.getId()) {
					if (pic != picture) {
						pic.setSuggested(true);
					}
				}
			}
		}
		
		// Verify picture still exists before updating (safety check)
		Picture dbPicture = db.getPicture(picture.getId());
		if (dbPicture == null) {
			Log.w(TAG, "Picture " + picture.getId() + " no longer exists in DB, skipping error mark");
			return;
		}
		
		// After this write, needsSuggestedInfo rejects the picture, so later runs do not select it
		// again.
		db.updatePicture(picture, "suggested");
		Log.d(TAG, "[ERROR] Marked picture " + picture.getId() + " as suggested=true due to error");
	}
	
	/**
	 * Static method to set the current list of pictures being edited
	 * @param pictures List of pictures currently being edited (can be null to clear)
	 */
	public static synchronized void setCurrentPictures(List<Picture> pictures) {
		currentPictures = pictures != null ? new ArrayList<>(pictures) : null;
		if (pictures != null && !pictures.isEmpty()) {
			Log.d(TAG, "[PRIORITY] Set current editing list: " + pictures.size() + " pictures");
		}
	}
	
	/**
	 * Static method to set the current single picture being edited
	 * @param picture Picture currently being edited (can be null to clear)
	 */
	public static synchronized void setCurrentPicture(Picture picture) {
		currentPicture = picture;
		if (picture != null) {
			Log.d(TAG, "[PRIORITY] Set current picture: " + picture.getId());
		}
	}
}
