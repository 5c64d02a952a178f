package com.quarolin.lite.importimages.events;

import com.quarolin.lite.events.BusEvent;
import com.quarolin.lite.utils.StringUtils;

/**
 * Asks for the import status of one import site; the site is its only data.
 */
public class FetchImportStatusEvent extends BusEvent {
    public String site;

    public FetchImportStatusEvent(String site) {
        this.site = site;
    }

    /**
     * Requests for different sites are different, so ThrottledAsyncTask runs both.
     */
    @Override
    public boolean equals(Object pEvent) {
        return super.equals(pEvent) && pEvent instanceof FetchImportStatusEvent
                && StringUtils.strCompare(site, ((FetchImportStatusEvent) pEvent).site);
    }
}
