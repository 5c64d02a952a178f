/*
 * Callbacks that receive an album image when it is checked or unchecked.
 */
package com.quarolin.lite.views;

import com.quarolin.lite.models.AlbumImage;

public interface OnAlbumImageCheckChanged {
	
	public void onChecked(AlbumImage image);
	public void onUnchecked(AlbumImage image);
}
