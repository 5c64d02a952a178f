package com.quarolin.lite.importimages.events;

import com.quarolin.lite.entity.Picture;

/**
 * Request for one page of the images of a site whose import is still in progress.
 */
public class FetchImportingImagesEvent extends FetchImportImagesEvent {

    public FetchImportingImagesEvent(String site, int page, int itemsPerPage) {
        super(site, page, itemsPerPage, 0, 0, Picture.ImportStatus.IMPORTING);
    }
}
