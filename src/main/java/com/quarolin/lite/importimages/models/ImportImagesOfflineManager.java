/*
 * Keeps one offline-pictures manager per import site, cached under "import_" plus the site name
 * and indexed by local id. Its first page is topped up with that site's import pictures from the
 * database.
 */
package com.quarolin.lite.importimages.models;

import com.quarolin.lite.App;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.models.LocalIdPictureIndexer;
import com.quarolin.lite.models.OfflinePicturesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportImagesOfflineManager extends OfflinePicturesManager {
	private String site;

	/**
	 * A registry shared by all sites and filled lazily by getInstance.
	 */
	private static Map<String, ImportImagesOfflineManager> instances = new HashMap<>();

	@Override
	protected void initPictureIndexer() {
		pictureIndexer = new LocalIdPictureIndexer();
	}

	/**
	 * This constructor leaves site null and skips initCache, so the subclass that uses it sets up
	 * its own cache.
	 */
	protected ImportImagesOfflineManager() {
	}

	protected ImportImagesOfflineManager(String site) {
		this.site = site;
		initCache("import_" + site);
	}

	public static ImportImagesOfflineManager getInstance(String site) {
		if (instances.get(site) == null) {
			instances.put(site, new ImportImagesOfflineManager(site));
		}
		return instances.get(site);
	}

	@Override
	public List<Picture> getOfflinePictures(int requestPage, int pageSize) {
		DatabaseHandler db = App.getInstance().getDatabase();
		List<Picture> offlinePictures = super.getOfflinePictures(requestPage, pageSize);
		List<Picture> concatList = new ArrayList<>();
		concatList.addAll(offlinePictures);
		// On the first page, database pictures already present by equals are skipped, so the
		// result can exceed pageSize.
		if (requestPage <= 1) {
			List<Picture> importPictures = db.getImportPictures(site);
			for (Picture pictureAux : importPictures) {
				if (!concatList.contains(pictureAux)) {
					concatList.add(pictureAux);
				}
			}
		}
		return concatList;
	}
}
