/*
 * Wraps a list of pictures to submit.
 */
package com.quarolin.lite.importimages.events;

import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.BusEvent;

import java.util.List;

public class SubmitImagesEvent extends BusEvent {
    private List<Picture> pictures;

    public SubmitImagesEvent(List<Picture> pictures) {
        // The list is stored as given, and the getter returns that same reference.
        this.pictures = pictures;
    }

    public List<Picture> getPictures() {
        return pictures;
    }
}
