/*
 * Paged earnings-list request; its class alone keeps it from being equal to other list requests.
 */
package com.quarolin.lite.events;

public class FetchEarningListEvent extends FetchListEvent {

    public FetchEarningListEvent(int pPage, int pResultsPerPage) {
        super(pPage, pResultsPerPage);
    }
}
