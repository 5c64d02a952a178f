/*
 * Contract for an object that holds a changeable list of Picture items, which callers replace,
 * extend, read and shrink.
 */
package com.quarolin.lite.adapter;

import com.quarolin.lite.entity.Picture;

import java.util.List;

public interface IPicturesList {
	void setPictures(List<Picture> list);

	void addPictures(List<Picture> list);

	List<Picture> getPictures();

	Picture getPicture(int pos);

	void removePicture(Picture p);

	void reset();
}
