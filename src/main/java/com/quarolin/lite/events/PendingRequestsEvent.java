/*
 * Request event that passes page, page size and the load-from-start flag straight to
 * FetchPicturesEvent.
 */
package com.quarolin.lite.events;

public class PendingRequestsEvent extends FetchPicturesEvent {
    public PendingRequestsEvent(int page, int itemsPerPage, boolean loadFromStart) {
        super(page, itemsPerPage, loadFromStart);
    }
}
