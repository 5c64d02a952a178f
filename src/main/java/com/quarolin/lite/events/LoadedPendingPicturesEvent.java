/*
 * Groups four pending-picture events into one event for a single page: auto-submittable,
 * unfinished, in review and refused. Each group keeps its own list, page, count and more-flag
 * inside its own event.
 */
package com.quarolin.lite.events;

public class LoadedPendingPicturesEvent extends LoadedPicturesEvent {
    public int page;
    public LoadedAutoSubmittablePicturesEvent autoSubmittablePicturesEvent;
    public LoadedUnfinishedPicturesEvent unfinishedPicturesEvent;
    public LoadedInReviewPicturesEvent inReviewPicturesEvent;
    public LoadedRefusedPicturesEvent refusedPicturesEvent;

    /**
     * The implicit no-argument super constructor runs here, so the inherited list stays empty and
     * getPage() returns 0. The page passed in is kept only in this class's public page field.
     */
    public LoadedPendingPicturesEvent(LoadedAutoSubmittablePicturesEvent autoSubmittablePicturesEvent, LoadedUnfinishedPicturesEvent unfinishedPicturesEvent,
                                      LoadedInReviewPicturesEvent inReviewPicturesEvent, LoadedRefusedPicturesEvent refusedPicturesEvent, int page) {
        this.page = page;
        this.autoSubmittablePicturesEvent = autoSubmittablePicturesEvent;
        this.unfinishedPicturesEvent = unfinishedPicturesEvent;
        this.inReviewPicturesEvent = inReviewPicturesEvent;
        this.refusedPicturesEvent = refusedPicturesEvent;
    }
}
