package com.quarolin.lite.models;

import com.quarolin.lite.entity.Picture;

import java.util.List;

/**
 * Tells which id an offline pictures cache stores for a picture, and loads pictures back by
 * those ids.
 */
public interface PictureIndexer {

    int getId(Picture picture);

    List<Picture> getPicturesByIds(List<Integer> ids, boolean preserveOrder);
}
