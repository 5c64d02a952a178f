package com.quarolin.lite.importimages.events;

import com.quarolin.lite.events.BusEvent;

/**
 * Asks for the import status of one import site; the site is its only data.
 */
public class FetchImportStatusEvent extends BusEvent {
    public String site;

    public FetchImportStatusEvent(String site) {
        this.site = site;
    }
}
