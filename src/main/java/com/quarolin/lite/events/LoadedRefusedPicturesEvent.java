/*
 * Page of refused pictures, built through the LoadedPicturesEvent constructors.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.entity.Picture;

import java.util.List;

public class LoadedRefusedPicturesEvent extends LoadedPicturesEvent {

    public LoadedRefusedPicturesEvent(LoadedPicturesEvent event) {
        super(event);
    }

    public LoadedRefusedPicturesEvent(List<Picture> pictures, int page, int totalCount, boolean hasMore) {
        super(pictures, page, totalCount, hasMore);
    }

    /**
     * This form skips the count adjustment, leaving totalCount 0 and hasMore false.
     */
    public LoadedRefusedPicturesEvent(List<Picture> pictures, int page) {
        super(pictures, page);
    }
}
