/*
 * Bus event splitting received pictures into an accepted list and a rejected list.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.entity.Picture;

import java.util.ArrayList;
import java.util.List;

public class PicturesReceivedIdsEvent extends BusEvent {
    public List<Picture> acceptedPictures;
    public List<Picture> rejectedPictures;

    /**
     * Accepts ArrayLists but stores them in List fields, holding both references as given.
     */
    public PicturesReceivedIdsEvent(ArrayList<Picture> acceptedPictures, ArrayList<Picture> rejectedPictures) {
        this.acceptedPictures = acceptedPictures;
        this.rejectedPictures = rejectedPictures;
    }
}
