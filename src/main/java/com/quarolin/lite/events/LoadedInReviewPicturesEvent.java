/*
 * Page of pictures in review, built entirely through the LoadedPicturesEvent constructors.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.entity.Picture;

import java.util.List;

public class LoadedInReviewPicturesEvent extends LoadedPicturesEvent {

    /**
     * Keeps the inherited defaults: an empty list, page 0, count 0 and no more pages.
     */
    public LoadedInReviewPicturesEvent() {
    }

    public LoadedInReviewPicturesEvent(LoadedPicturesEvent event) {
        super(event);
    }

    /**
     * The two-argument form skips the count adjustment, so the total count stays 0.
     */
    public LoadedInReviewPicturesEvent(List<Picture> pictures, int page) {
        super(pictures, page);
    }

    public LoadedInReviewPicturesEvent(List<Picture> pictures, int page, int totalCount, boolean hasMore) {
        super(pictures, page, totalCount, hasMore);
    }
}
