/*
 * Album adapter for imported pictures that tracks paging state: the last page loaded, the total
 * item count and whether more pages remain.
 */
package com.quarolin.lite.importimages.adapter;

import com.quarolin.lite.adapter.AlbumAdapter;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.importimages.activity.ImportAlbumActivity;

import java.util.ArrayList;
import java.util.List;

public class ImportAlbumAdapter extends AlbumAdapter {
    protected int lastPageLoaded = 0;
    protected int totalItemsCount = 0;
    protected boolean hasMore = true;
    private List<Picture> pictures;

    /**
     * Starts with empty lists and hasMore true, so the first page is always requested.
     */
    public ImportAlbumAdapter(ImportAlbumActivity mActivity) {
        this.mActivity = mActivity;
        this.mImages = new ArrayList<>();
        this.pictures = new ArrayList<>();
    }

    public int getLastPageLoaded() {
        return lastPageLoaded;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * Empties both the inherited image list and the picture list, but the paging counters keep
     * their values.
     */
    @Override
    public void clear() {
        mImages.clear();
        pictures.clear();
    }

    /**
     * Appends the page's pictures first and then replaces all three paging values with those from
     * the response, for example page 2 of 45 items with hasMore true.
     */
    public void addPage(List<Picture> images, int newLastPageLoaded, int newTotalItemsCount, boolean hasMore) {
        addPictures(images);
        lastPageLoaded = newLastPageLoaded;
        totalItemsCount = newTotalItemsCount;
        this.hasMore = hasMore;
    }

    /**
     * Only the picture list grows here; the inherited image list is left unchanged.
     */
    public void addPictures(List<Picture> pictures) {
        this.pictures.addAll(pictures);
    }
}
