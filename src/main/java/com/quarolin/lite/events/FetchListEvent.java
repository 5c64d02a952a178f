/*
 * Base class for paged list requests, carrying a page number and a number of results per page.
 * Equality requires matching bundles, the exact same runtime class and the same two paging values.
 */
package com.quarolin.lite.events;

public class FetchListEvent extends BusEvent {
    public int page;
    public int resultsPerPage;

    public FetchListEvent(int pPage, int pResultsPerPage) {
        super();
        page = pPage;
        resultsPerPage = pResultsPerPage;
    }

    @Override
    public boolean equals(Object pEvent) {
        if(!super.equals(pEvent)) {
            return false;
        }
        // Earnings and online-files requests are different requests, even for the same page.
        if(pEvent.getClass() != getClass()) {
            return false;
        }

        FetchListEvent p = (FetchListEvent)pEvent;
        // For example, page 2 with 20 per page matches only another event of the same class asking
        // for page 2 with 20 per page.
        return page == p.page && resultsPerPage == p.resultsPerPage;
    }
}
