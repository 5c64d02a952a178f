/*
 * Bus request for one page of pictures imported from a site, optionally limited to an import-id
 * range and an import status.
 */
package com.quarolin.lite.importimages.events;

import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.FetchPicturesEvent;
import com.quarolin.lite.utils.StringUtils;

public class FetchImportImagesEvent extends FetchPicturesEvent {

    /**
     * The first constructor leaves minImportId and maxImportId at 0 and importStatus at null.
     */
    public String site;
    public Picture.ImportStatus importStatus;

    public int minImportId = 0;

    public int maxImportId = 0;

    public FetchImportImagesEvent(String site, int page, int itemsPerPage) {
        super(page, itemsPerPage, false);
        this.site = site;
    }

    public FetchImportImagesEvent(String site, int page, int itemsPerPage, int minImportId,
                                  int maxImportId, Picture.ImportStatus importStatus) {
        super(page, itemsPerPage, false);
        this.site = site;
        this.minImportId = minImportId;
        this.maxImportId = maxImportId;
        this.importStatus = importStatus;
    }

    /**
     * Two requests count as equal only when the base fields match and the site, the id bounds, the
     * status and the picture-id check flag all match. Requests for the same page with min id 0 and
     * min id 5 therefore differ.
     */
    @Override
    public boolean equals(Object o) {
        if(!super.equals(o)) {
            return false;
        }

        // The type check guards the cast on the next step, since the base comparison alone does
        // not ensure this class.
        if(!(o instanceof FetchImportImagesEvent)) {
            return false;
        }

        FetchImportImagesEvent event = (FetchImportImagesEvent) o;

        return event.isCheckPictureIds() == isCheckPictureIds() &&
                StringUtils.strCompare(site, event.site) &&
                minImportId == event.minImportId &&
                maxImportId == event.maxImportId &&
                importStatus == event.importStatus;
    }
}
