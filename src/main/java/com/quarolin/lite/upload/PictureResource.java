/*
 * Adapts a Picture to a Resource whose path is the cached file when the cache can resolve the
 * picture's local path, and the original photo path otherwise.
 */
package com.quarolin.lite.upload;

import com.quarolin.lite.App;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.manager.LocalCache;

import java.io.File;

public class PictureResource extends Resource {
	private Picture picture;
	
	public  PictureResource(Picture picture){
		setPicture(picture);
	}
	@Override
	public String getPath(){
		if(picture.getLocalPath() != null){
			LocalCache localCache = App.getInstance().getLocalCache();
			File file =  localCache.getFile(picture.getLocalPath());
			if(file != null){
				return file.getAbsolutePath();
			}
		}
		return picture.getPhotoPath();
	}
	@Override
	public String getName() {
		// The name always comes from the photo path, even when the data is read from the cache
		// copy.
		return new File(picture.getPhotoPath()).getName();
	}
	public Picture getPicture() {
		return picture;
	}
	public void setPicture(Picture picture) {
		this.picture = picture;
		// Stores the path resolved at this moment; the overridden getPath resolves it again on
		// every loader rebuild.
		setPath(getPath());
		
	}
	
}
