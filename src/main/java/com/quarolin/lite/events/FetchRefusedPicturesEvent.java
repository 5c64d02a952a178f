package com.quarolin.lite.events;

public class FetchRefusedPicturesEvent extends FetchPicturesEvent {

    /**
     * Equality is FetchPicturesEvent's: page, itemsPerPage and loadFromStart only.
     */
    public FetchRefusedPicturesEvent(int pPage, int pItemsPerPage, boolean pLoadFromStart) {
        super(pPage, pItemsPerPage, pLoadFromStart);
    }
}
