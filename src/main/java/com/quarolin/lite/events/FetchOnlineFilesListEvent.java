/*
 * Paged request for the online files list; its class alone keeps it from being equal to an
 * earnings-list request.
 */
package com.quarolin.lite.events;

public class FetchOnlineFilesListEvent extends FetchListEvent {

    public FetchOnlineFilesListEvent(int pPage, int pResultsPerPage) {
        super(pPage, pResultsPerPage);
    }
}
