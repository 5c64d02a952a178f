/*
 * Finds the device gallery image that matches an imported picture. The first lookup scans the
 * bucket names of external JPEG and WebP images for one of the subclass's album names and caches
 * that bucket id. It then loads and caches that bucket's image list, and later lookups reuse both.
 * Each lookup keeps only images with a non-empty data path and passes them to the subclass's
 * getMatchingImage. preparePhoto returns the path unchanged unless a subclass overrides it.
 */
package com.quarolin.lite.importimages.manager;

import android.content.ContentResolver;
import android.content.Context;

import com.android.camera.gallery.IImage;
import com.android.camera.gallery.IImageList;
import com.android.camera.gallery.ImageManager;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class ImportFileMatcher {
	private static String[] VALID_IMAGE_TYPES = { "image/jpeg", "image/webp" };
	private Context context;
	private String bucketId;
	private IImageList albumImages;

	public ImportFileMatcher(Context context) {
		setContext(context);
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	private ContentResolver getContentResolver() {
		return context.getContentResolver();
	}

	private void populateBucketId() {
		// An empty string means the search ran and found no album, so it is not repeated and
		// populateImages falls back to an empty list.
		if (bucketId == null) {
			bucketId = "";
			IImageList list = ImageManager.makeImageList(
					getContentResolver(),
					ImageManager.DataLocation.EXTERNAL,
					1,
					2,
					null,
					VALID_IMAGE_TYPES
			);
			HashMap<String, String> ids = list.getBucketIds();
			// The list is closed as soon as the id-to-name map is read, since only the map is used
			// after this.
			list.close();
			String[] albumsToCheck = getAlbums();
			// Names are compared exactly and case-sensitively; if several buckets match, HashMap
			// iteration order decides which one wins.
			for (String id : ids.keySet()) {
				String name = ids.get(id);
				for (int i = 0; i < albumsToCheck.length; i++) {
					if (albumsToCheck[i].equals(name)) {
						bucketId = id;
						return;
					}
				}
			}
		}
	}

	private void populateImages() {
		// The image list is loaded once per instance, so images added to the bucket afterwards are
		// not seen by this matcher.
		if (albumImages != null) return;
		if (bucketId.length() == 0) {
			albumImages = ImageManager.makeEmptyImageList();
		} else {
			albumImages = ImageManager.makeImageList(
					getContentResolver(),
					ImageManager.DataLocation.EXTERNAL,
					1,
					2,
					bucketId,
					VALID_IMAGE_TYPES
			);
		}
	}

	private List<IImage> getImagesToCheck() {
		List<IImage> imagesToCheck = new ArrayList<IImage>();
		// The filtered list is rebuilt on every lookup from the cached album list.
		for (int i = 0; i < albumImages.getCount(); i++) {
			IImage image = albumImages.getImageAt(i);
			if (!StringUtils.isEmpty(image.getDataPath())) {
				imagesToCheck.add(image);
			}
		}
		return imagesToCheck;
	}

	private IImage getImage(Picture picture) {
		return getMatchingImage(getImagesToCheck(), picture);
	}

	private IImage getImage(String site, String photoDate) {
		return getMatchingImage(getImagesToCheck(), site, photoDate);
	}

	public IImage getLocalFile(Picture picture) {
		// The order is required: populateImages reads bucketId, and calling it first would throw
		// NullPointerException on the null id.
		populateBucketId();
		populateImages();
		return getImage(picture);
	}

	public IImage getLocalFile(String site, String photoDate) {
		populateBucketId();
		populateImages();
		return getImage(site, photoDate);
	}

	protected abstract String getSite();

	protected abstract String[] getAlbums();

	public abstract boolean isValidImage(String filePath);

	protected abstract IImage getMatchingImage(List<IImage> images, String site, String photoDate);

	protected abstract IImage getMatchingImage(List<IImage> images, Picture picture);

	public String preparePhoto(String filePath) {
		return filePath;
	}
}
