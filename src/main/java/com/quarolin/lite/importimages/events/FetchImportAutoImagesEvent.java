package com.quarolin.lite.importimages.events;

/**
 * Request for one page of an auto-import run: the images of a site from minImportId on. Its own
 * type makes PictureManager answer with a LoadedImportAutoImagesEvent.
 */
public class FetchImportAutoImagesEvent extends FetchImportImagesEvent {

    public FetchImportAutoImagesEvent(String site, int page, int itemsPerPage, int minImportId) {
        super(site, page, itemsPerPage, minImportId, 0, null);
    }
}
