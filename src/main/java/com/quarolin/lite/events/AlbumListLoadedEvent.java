/*
 * Event carrying the album images that were loaded, through a public result field.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.models.AlbumImage;

import java.util.List;

public class AlbumListLoadedEvent {
    public List<AlbumImage> result;

    public AlbumListLoadedEvent(List<AlbumImage> pResult) {
        result = pResult;
    }
}
