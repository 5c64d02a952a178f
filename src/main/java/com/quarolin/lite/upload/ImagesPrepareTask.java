/*
 * Sorts a list of pictures for upload, running either as a background task or synchronously
 * through executeSync. Each picture is checked. Invalid ones are recorded as errors. Pictures with
 * an import site that have no usable local file go to the import list. Pictures already stored
 * under the same path go to the already-added list. The rest are stored and, if external, copied
 * into the local cache, unless the cache has too little space. cleanup later removes the cache
 * copies and database rows for the pictures this task created.
 */
package com.quarolin.lite.upload;

import android.util.Log;

import com.android.camera.gallery.IImage;
import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.importimages.manager.ImportFileMatcher;
import com.quarolin.lite.importimages.manager.ImportFileMatcherFactory;
import com.quarolin.lite.manager.LocalCache;
import com.quarolin.lite.manager.PictureManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Prepare uploads task
 *
 */
public class ImagesPrepareTask extends GenericPrepareTask {

	/**
	 * The one-argument constructor leaves this null, so it must be assigned before doTask runs,
	 * because doTask reads its size.
	 */
	protected List<Picture> pictures;
	/**
	 * True only while executeSync runs; it chooses how publishProgress delivers updates.
	 */
	private boolean sync = false;
	/**
	 * Pictures that preparePictureForUpload gave a new id; cleanup deletes only these, so pictures
	 * that were already stored are kept.
	 */
	private final List<Picture> createdPictures = new ArrayList<>();

	public ImagesPrepareTask(ITaskCallbacks callbacks){
		super(callbacks);
	}

	public ImagesPrepareTask(List<Picture> pictures, ITaskCallbacks callbacks) {
		super(callbacks);
		this.pictures = pictures;
	}

	private void doTask() {
		// total is the denominator of every progress update, for example 2 of 5.
		total = pictures.size();
		hasErrors = false;
		preparePictures(pictures);
	}

	public void executeSync() {
		// sync is reset at the end so later background runs publish through the superclass again.
		sync = true;
		onPreExecute();
		doTask();
		onPostExecute(null);
		sync = false;
	}

	@Override
	protected Void doInBackground(Void... params) {
		doTask();
		return null;
	}

	/**
	 * Counts queue entries whose photo path the cache already holds; this count feeds the
	 * cache-full warning.
	 */
	private int getAlreadyInCacheCount(List<Picture> uploadPicturesQueue) {
		LocalCache localCache =  App.getInstance().getLocalCache();
		int count = 0;
		for(Picture pic: uploadPicturesQueue){
			if(localCache.has(pic.getPhotoPath())){
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Publishes progress, calling onProgressUpdate directly when run synchronously.
	 */
	protected void publishProgress(int value) {
		// Synchronously there is no separate background thread, so onProgressUpdate is called
		// directly on the caller's thread.
		if (sync) {
			onProgressUpdate(value, total);
		} else {
			super.publishProgress(value, total);
		}
	}

	protected void preparePictures(List<Picture> uploadPicturesQueue) {
		// Counting starts at 1, so three pictures publish 1, 2 and 3.
		int i = 1;
		Picture localPicture;

		LocalCache localCache = App.getInstance().getLocalCache();
		// Read once before the loop; the running totalSpace is compared with this value.
		long availableCacheSize = localCache.getAvailableSpace();
		long totalSpace = 0;

		for(Picture picture: uploadPicturesQueue){
			if(isCancelled()){
				break;
			}
			// Progress is published before validation, so invalid and skipped pictures still
			// advance the count.
			publishProgress(i++);

			PictureManager.ImageValidationState imageValidationState = PictureManager.isPictureValid(picture);
			if (imageValidationState != PictureManager.ImageValidationState.VALID) {
				hasErrors = true;
				imageValidationStates.add(imageValidationState);
			} else {
				DatabaseHandler dbHandler = App.getInstance().getDatabase();
				// check if image exist on local device
				boolean importablePicture = false;
				// A matched and valid local file turns the picture into a NEW gallery picture that
				// goes on to the cache checks; otherwise the picture is queued for import and the
				// loop skips to the next one.
				if (picture.getImportSite() != null) {
					ImportFileMatcher fileMatcher = ImportFileMatcherFactory.getImportFileMatcher(App.getInstance().getApplicationContext(), picture);
					if (fileMatcher != null) {
						IImage localFile = fileMatcher.getLocalFile(picture);
						if (localFile != null) {
							String localFilePreparedPath = fileMatcher.preparePhoto(localFile.getDataPath());
							if (fileMatcher.isValidImage(localFilePreparedPath)) {
								Log.d("IMPORT", "preparePictures: [" + picture.getId() + "]: has local and it is valid");
								importablePicture = true;
								int galleryId = (int) localFile.getId();
								Log.d("IMPORT", "preparePictures: [" + picture.getId() + "]: set state NEW");
								picture.setState(Picture.State.NEW);
								picture.setCreationDate(new Date());
								picture.setGalleryId(galleryId);
								picture.setPhotoPath(localFilePreparedPath);
								dbHandler.updatePicture(picture, "state", "created_at", "photo_id", "photo_path");
							} else {
								Log.d("IMPORT", "preparePictures: [" + picture.getId() + "]: has local but it is not valid");
							}
						}
					}
					if (!importablePicture) {
						Log.d("IMPORT", "preparePictures: [" + picture.getId() + "]: add to import pictures");
						importPictures.add(picture);
						continue;
					}
				}
				

				// If already is in cache skip the upload
				boolean inCache = localCache.has(picture.getPhotoPath());
				// A stored row with the same path means the picture was already added, except when
				// it has just been matched from an import.
				localPicture = dbHandler.getPictureByRealPath(picture.getPhotoPath());
				if (localPicture != null && !importablePicture) {
					alreadyAddedPictures.add(localPicture);
				} else {
					// Pictures already in the cache are not added to any list.
					if (!inCache) {
						// here will check if we have enough space or to warn the user
						if( picture.isExternalSource() ){ // if is from an external source will copy the picture on the cache;
							// Only external pictures count toward the space they will need.
							// Example: 100 available, sizes 60 then 50; the second brings the
							// total to 110, which triggers a cleanup and a recheck against the
							// space available afterwards.
							totalSpace += new PictureResource(picture).getSize();
							if(totalSpace >= availableCacheSize ){
								// try to clean up the local cache;
								localCache.cleanup();

								if(totalSpace >= localCache.getAvailableSpace() ){
									hasErrors = true;
									// With no valid pictures yet, a full error is set; otherwise a
									// warning reports the valid plus already-cached count out of
									// the queue size.
									if(validPictures.isEmpty()){
										// show an error;
										globalError = App.getInstance().getApplicationContext().getString(R.string.err_upload_cache_full_1);
									} else {
										// show warning;
										globalError = App.getInstance().getApplicationContext().getString(R.string.err_upload_cache_full_2, validPictures.size() + getAlreadyInCacheCount(uploadPicturesQueue), uploadPicturesQueue.size());
									}
									// Stops the whole loop; the current picture and every picture
									// after it are not prepared.
									break;
								}
							}
						}

						preparePictureForUpload(picture);
						if (!picture.isExternalSource()) {
							Log.d("IMPORT", "preparePictures: [" + picture.getId() + "]: add to upload pictures");
						}
						validPictures.add(picture);
					}
				}
			}
		}
	}

	/**
	 * Copy the picture in local cache and set the local path and file size
	 */
	private void preparePictureForUpload(Picture picture){
		// Only pictures with id 0 are stored and copied; pictures that already have an id are left
		// untouched.
		DatabaseHandler dbHandler = App.getInstance().getDatabase();
		LocalCache localCache = App.getInstance().getLocalCache();

		if (picture.getId() == 0) {
			picture.setId(dbHandler.updatePicture(picture));
			// The picture is recorded before the copy, so cleanup still removes its row if the
			// copy throws.
			createdPictures.add(picture);
			try {
				String localPath = null;
				if (picture.isExternalSource()){
					localPath = localCache.copyImageInLocalCache(picture, true);
				}

				// localPath stays null for pictures that are not external, and then
				// PictureResource falls back to the photo path.
				if (localPath != null) {
					picture.setLocalPath(localPath);
					// The size is read after the local path is set, so it measures the cached
					// copy.
					picture.setFileSize(new PictureResource(picture).getSize());
					dbHandler.updatePicture(picture, "local_path", "file_size");
				}
			} catch (IOException e) {
				// On a failed copy, the stored row remains without a local path, and the caller
				// still adds the picture to the valid list.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void cleanup(){
		DatabaseHandler dbHandler = App.getInstance().getDatabase();
		LocalCache localCache = App.getInstance().getLocalCache();
		for (Picture pic : validPictures) {
			// Only pictures stored by this task (id > 0) have a cache copy and a row to remove.
			if (pic.getId() > 0 && createdPictures.contains(pic)) {
				localCache.deleteImageInCache(pic);
				dbHandler.deletePicture(pic.getId());
			}
		}
	}

}
