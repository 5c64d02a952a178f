/*
 * Bus event with a loaded list of model release images and a total image count kept separately
 * from the list size.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.entity.Picture;

import java.util.List;

public class ModelReleaseImagesLoadedEvent extends BusEvent {

    public List<Picture> images;
    public int totalImagesCount;

    public ModelReleaseImagesLoadedEvent(List<Picture> images, int totalImagesCount) {
        this.images = images;
        this.totalImagesCount = totalImagesCount;
    }
}
