/*
 * Provides one shared offline-pictures manager, cached under "auto_submittable" and indexed by
 * server id, whose first page also includes the database's auto-submittable pictures.
 */
package com.quarolin.lite.importimages.models;

import com.quarolin.lite.App;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.models.ServerIdPictureIndexer;

import java.util.ArrayList;
import java.util.List;

public class AutoSubmittablePicturesOfflineManager extends ImportImagesOfflineManager {
	private static final String CACHE_PREFIX = "auto_submittable";

	private static AutoSubmittablePicturesOfflineManager instance;

	@Override
	protected void initPictureIndexer() {
		pictureIndexer = new ServerIdPictureIndexer();
	}

	/**
	 * Private so that getInstance is the only way to create it, and the cache prefix is set at
	 * construction.
	 */
	private AutoSubmittablePicturesOfflineManager() {
		initCache(CACHE_PREFIX);
	}

	public static AutoSubmittablePicturesOfflineManager getInstance() {
		if (instance == null) {
			instance = new AutoSubmittablePicturesOfflineManager();
		}
		return instance;
	}

	@Override
	public List<Picture> getOfflinePictures(int requestPage, int pageSize) {
		DatabaseHandler db = App.getInstance().getDatabase();
		List<Picture> offlinePictures = super.getOfflinePictures(requestPage, pageSize);
		List<Picture> concatList = new ArrayList<>();
		concatList.addAll(offlinePictures);
		// Only page 1 or lower is extended; extra pictures go after the cached ones unless
		// contains finds them there already, using Picture.equals, so the first page can be longer
		// than pageSize.
		if (requestPage <= 1) {
			List<Picture> autoSubmittablePictures = db.getAutoSubmittablePictures();
			for (Picture offlinePicture : autoSubmittablePictures) {
				if (!concatList.contains(offlinePicture)) {
					concatList.add(offlinePicture);
				}
			}
		}
		return concatList;
	}
}
