package com.quarolin.lite.models;

import com.quarolin.lite.App;
import com.quarolin.lite.entity.Picture;

import java.util.List;

/**
 * Identifies pictures by their server id and loads them back by that same id.
 */
public class ServerIdPictureIndexer implements PictureIndexer {

    @Override
    public int getId(Picture picture) {
        return picture.getServerId();
    }

    @Override
    public List<Picture> getPicturesByIds(List<Integer> ids, boolean preserveOrder) {
        return App.getInstance().getDatabase().getPicturesByServerIds(ids, preserveOrder);
    }
}
