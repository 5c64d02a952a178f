/*
 * Matches Instagram imports to images in the "Instagram" album by capture time, and converts WebP
 * files to JPEG copies before use. Among images with a non-zero date taken, the match picks the
 * one whose time is closest to the server photo date and less than thirty seconds away. Validity
 * is decided by PictureManager's image validation.
 */
package com.quarolin.lite.importimages.manager;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.camera.gallery.IImage;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.manager.PictureManager;
import com.quarolin.lite.utils.BitmapUtils;
import com.quarolin.lite.utils.DateFormater;
import com.quarolin.lite.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InstagramImportFileMatcher extends ImportFileMatcher {
	/**
	 * Milliseconds: 30000 ms is the thirty-second matching window.
	 */
	private static final long DELTA = 30000;

	public static final String SITE = "instagram";
	private static final String[] ALBUMS = { "Instagram" };

	public InstagramImportFileMatcher(Context context) {
		super(context);
	}

	@Override
	protected String getSite() {
		return SITE;
	}

	@Override
	protected String[] getAlbums() {
		return ALBUMS;
	}

	@Override
	protected IImage getMatchingImage(List<IImage> images, String site, String photoDate) {
		// A request for any other site returns null without scanning.
		if (!SITE.equals(site)) return null;
		IImage localPhoto = null;
		long currentTimeDiff = Long.MAX_VALUE;
		for (IImage image : images) {
			long dateTaken = image.getDateTaken();
			if (dateTaken == 0) {
				continue; // no date taken field
			}
			try {
				// The server date is parsed again for each image; if it fails to parse, every
				// image lands in the catch and the method returns null.
				long photoTime = DateFormater.serverDateToDate(photoDate).getTime();
				long timeDiff = Math.abs(photoTime - dateTaken);
				// Both comparisons are strict, so a difference of exactly 30000 is rejected and a
				// tie keeps the earlier image. Example: for a photo at 12:00:00.000 with images at
				// +10 s and −4 s, the −4 s image wins at 4000 ms.
				if (timeDiff < DELTA && timeDiff < currentTimeDiff) {
					currentTimeDiff = timeDiff;
					localPhoto = image;
				}
			} catch (Exception ex) {
				// just skip picture, do not stop iterating on the exception
			}
		}
		return localPhoto;
	}

	@Override
	protected IImage getMatchingImage(List<IImage> images, Picture picture) {
		if (picture == null) return null;
		return getMatchingImage(images, picture.getImportSite(), picture.getImportDate());
	}

	private String convertWebpToJpg(String filePath) {
		try {
			// The JPEG is written beside the source with ".jpg" appended, so a.webp becomes
			// a.webp.jpg.
			String jpgFilePath = filePath + ".jpg";
			BitmapUtils.convertToFormat(filePath, jpgFilePath, Bitmap.CompressFormat.JPEG);
			return jpgFilePath;
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// After a memory or I/O failure the original WebP path is returned.
		return filePath;
	}

	@Override
	public String preparePhoto(String filePath) {
		try {
			File file = new File(filePath);
			// Only the detected MIME type decides; other types pass through unchanged, and any
			// exception also returns the input path.
			if ("image/webp".equals(FileUtils.getMimeType(file))) {
				return convertWebpToJpg(filePath);
			} else {
				return filePath;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filePath;
	}

	@Override
	public boolean isValidImage(String filePath) {
		// The new list is only a scratch argument, and its contents are discarded.
		return PictureManager.getImageValidationState(filePath, new ArrayList<>()) == PictureManager.ImageValidationState.VALID;
	}
}
