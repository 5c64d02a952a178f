/*
 * Base event for a loaded page of pictures: the list, its page number, the total count and whether
 * more pages follow. The per-state subclasses build themselves through these constructors. The
 * copy constructor lets one event be re-wrapped as another kind.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.entity.Picture;

import java.util.Collections;
import java.util.List;

public class LoadedPicturesEvent extends BusEvent {

    /**
     * Starts as the shared immutable empty list, so a default-built event returns an empty list
     * rather than null.
     */
    private List<Picture> pictures = Collections.emptyList();
    private int page;
    private int totalCount;
    private boolean hasMore;

    public LoadedPicturesEvent() {
    }

    /**
     * A null source keeps every default. Otherwise the same list reference is shared between both
     * events.
     */
    public LoadedPicturesEvent(LoadedPicturesEvent event) {
        if (event != null) {
            pictures = event.pictures;
            page = event.page;
            totalCount = event.totalCount;
            hasMore = event.hasMore();
        }
    }

    /**
     * Unlike the four-argument form, this leaves totalCount at 0 and hasMore false.
     */
    public LoadedPicturesEvent(List<Picture> pictures, int page) {
        this.pictures = pictures;
        this.page = page;
    }

    public LoadedPicturesEvent(List<Picture> pictures, int page, int totalCount, boolean hasMore) {
        this.pictures = pictures;
        this.page = page;
        this.totalCount = totalCount;
        // Keeps the total at least the list size. For example, 3 pictures with totalCount 0 gives
        // 3, while a null list keeps the given total. The setters apply no such rule.
        if (pictures != null && pictures.size() > totalCount) {
            this.totalCount = pictures.size();
        }
        this.hasMore = hasMore;
    }

    public List<Picture> getPictures() {
        return pictures;
    }

    public void setPictures(List<Picture> pictures) {
        this.pictures = pictures;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

}
