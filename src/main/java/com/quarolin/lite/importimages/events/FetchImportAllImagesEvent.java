package com.quarolin.lite.importimages.events;

/**
 * Request for one page of an "import all" run: the images of a site up to maxImportId. Its own
 * type makes PictureManager answer with a LoadedImportAllImagesEvent.
 */
public class FetchImportAllImagesEvent extends FetchImportImagesEvent {

    public FetchImportAllImagesEvent(String site, int page, int itemsPerPage, int maxImportId) {
        super(site, page, itemsPerPage, 0, maxImportId, null);
    }
}
