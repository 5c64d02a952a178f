/*
 * Carries a loaded page of auto-submittable pictures, along with whether they were loaded while
 * offline.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.entity.Picture;

import java.util.List;

public class LoadedAutoSubmittablePicturesEvent extends LoadedPicturesEvent {
    public boolean isOffline;

    /**
     * Copies the list, page, count and more-flag from event. isOffline stays false because nothing
     * sets it here.
     */
    public LoadedAutoSubmittablePicturesEvent(LoadedPicturesEvent event) {
        super(event);
    }

    public LoadedAutoSubmittablePicturesEvent(List<Picture> pictures, int page, int totalCount, boolean hasMore, boolean isOffline) {
        super(pictures, page, totalCount, hasMore);
        this.isOffline = isOffline;
    }
}
