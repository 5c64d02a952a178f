/*
 * Adapts a Picture to AlbumImage by forwarding its path, id, title and date; setPicture must be
 * called first, because every getter dereferences the picture.
 */
package com.quarolin.lite.importimages.models;

import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.models.AlbumImage;

public class ImportAlbumImage extends AlbumImage {
	private Picture picture;

	@Override
	public String getImagePath() {
		return picture.getPathSizeBig(false);
	}

	@Override
	public int getId() {
		return picture.getId();
	}

	@Override
	public String getTitle() {
		return picture.getTitle();
	}

	@Override
	public String getDate() {
		// The creation date is rendered with String.valueOf and is not formatted as a date.
		return String.valueOf(picture.getCreationDate());
	}

	public Picture getPicture() {
		return picture;
	}

	public void setPicture(Picture picture) {
		this.picture = picture;
	}
}
