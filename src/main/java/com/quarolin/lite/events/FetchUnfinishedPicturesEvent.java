/*
 * Paged request for unfinished pictures that also compares checkPictureIds when the other event
 * has the same type.
 */
package com.quarolin.lite.events;

public class FetchUnfinishedPicturesEvent extends FetchPicturesEvent {

    public FetchUnfinishedPicturesEvent(int pPage, int pItemsPerPage, boolean pLoadFromStart) {
        super(pPage, pItemsPerPage, pLoadFromStart);
    }
    
    @Override
    public boolean equals(Object pEvent) {
        boolean p = super.equals(pEvent);
        // For example, two unfinished requests for page 0 with 20 items differ if only one of them
        // has checkPictureIds turned off.
        if (p && pEvent instanceof FetchUnfinishedPicturesEvent) {
            FetchUnfinishedPicturesEvent pic = (FetchUnfinishedPicturesEvent) pEvent;
            return pic.isCheckPictureIds() == this.isCheckPictureIds();
        }
        // Against a plain FetchPicturesEvent with the same paging, this returns true.
        return p;
    }
}
