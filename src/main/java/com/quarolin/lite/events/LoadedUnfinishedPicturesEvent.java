/*
 * Page of unfinished pictures, built through the LoadedPicturesEvent constructors with a few
 * shorthand forms.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.entity.Picture;

import java.util.List;

public class LoadedUnfinishedPicturesEvent extends LoadedPicturesEvent {

    /**
     * Keeps the inherited defaults: an empty list, zero page and count, and no more pages.
     */
    public LoadedUnfinishedPicturesEvent() {
    }

    public LoadedUnfinishedPicturesEvent(LoadedPicturesEvent event) {
        super(event);
    }

    public LoadedUnfinishedPicturesEvent(List<Picture> pictures, int page) {
        super(pictures, page);
    }

    /**
     * Shorthand that always reports no more pages. The total is still raised to the list size when
     * smaller.
     */
    public LoadedUnfinishedPicturesEvent(List<Picture> pictures, int page, int totalCount) {
        super(pictures, page, totalCount, false);
    }

    public LoadedUnfinishedPicturesEvent(List<Picture> pictures, int page, int totalCount, boolean hasMore) {
        super(pictures, page, totalCount, hasMore);
    }
}
