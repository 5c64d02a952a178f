/*
 * Base class for paged picture requests: a page, items per page, whether to load from the start,
 * and a checkPictureIds flag that starts out true. Equality looks only at the three paging fields,
 * ignoring the bundle and the flag, and accepts any FetchPicturesEvent subclass. Some subclasses
 * add a check of the flag.
 */
package com.quarolin.lite.events;

public class FetchPicturesEvent extends BusEvent {
    /**
     * Page size shared with callers as a default, 20 items.
     */
    public static final int DEFAULT_PAGE_SIZE = 20;

    public int page;
    public int itemsPerPage;
    public boolean loadFromStart;

    protected boolean checkPictureIds = true;
    
    public FetchPicturesEvent(int pPage, int pItemsPerPage, boolean pLoadFromStart) {
        super();

        page = pPage;
        itemsPerPage = pItemsPerPage;
        loadFromStart = pLoadFromStart;
    }

    public boolean equals(Object pEvent) {
        // The instanceof check comes first, so a null argument returns false.
        if (!(pEvent instanceof FetchPicturesEvent)) return false;
        if (pEvent == this) return true;

        FetchPicturesEvent e = (FetchPicturesEvent) pEvent;
        return e.page == page &&
                e.itemsPerPage == itemsPerPage &&
                loadFromStart == e.loadFromStart;
    }
    
    public void setCheckPictureIds(boolean pCheckPictureIds) {
        checkPictureIds = pCheckPictureIds;
    }
    
    public boolean isCheckPictureIds() {
        return checkPictureIds;
    }
}
