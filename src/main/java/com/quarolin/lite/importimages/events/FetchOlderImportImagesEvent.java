/*
 * Bus request to fetch older import images for one site; equality depends on the site, so requests
 * for the same site compare equal.
 */
package com.quarolin.lite.importimages.events;

import com.quarolin.lite.events.BusEvent;
import com.quarolin.lite.utils.StringUtils;

public class FetchOlderImportImagesEvent extends BusEvent {
    public String site;

    public FetchOlderImportImagesEvent(String site) {
        this.site = site;
    }

    /**
     * Requests for different sites are different, so ThrottledAsyncTask runs both.
     */
    @Override
    public boolean equals(Object pEvent) {
        // The type check comes before the cast, so comparing with another event type returns false
        // instead of throwing.
        return super.equals(pEvent) && pEvent instanceof FetchOlderImportImagesEvent
                && StringUtils.strCompare(site, ((FetchOlderImportImagesEvent) pEvent).site);
    }
}
