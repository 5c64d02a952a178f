/*
 * Event carrying the album images that have been validated, either a single image wrapped in a new
 * list or a list the caller provides.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.models.AlbumImage;

import java.util.ArrayList;
import java.util.List;

public class AlbumImageValidatedEvent {
    private List<AlbumImage> images = new ArrayList<>();

    public AlbumImageValidatedEvent(AlbumImage pAlbumImage) {
        images.add(pAlbumImage);
    }

    public AlbumImageValidatedEvent(List<AlbumImage> pAlbumImages) {
        // Keeps the caller's list object itself, so later changes the caller makes to that list
        // show up in getImages.
        images = pAlbumImages;
    }

    public List<AlbumImage> getImages() {
        return images;
    }
}
