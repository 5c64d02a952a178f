package com.quarolin.lite.events;

public class FetchInReviewPicturesEvent extends FetchPicturesEvent {

    /**
     * Equality is FetchPicturesEvent's, so checkPictureIds and params are not compared.
     */
    public FetchInReviewPicturesEvent(int pPage, int pItemsPerPage, boolean pLoadFromStart) {
        super(pPage, pItemsPerPage, pLoadFromStart);
    }
}
