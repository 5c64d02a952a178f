package com.quarolin.lite.importimages.events;

import com.quarolin.lite.events.BusEvent;

/**
 * Asks for older images from one import site; the site is its only data.
 */
public class FetchOlderImportImagesEvent extends BusEvent {
    public String site;

    public FetchOlderImportImagesEvent(String site) {
        this.site = site;
    }
}
