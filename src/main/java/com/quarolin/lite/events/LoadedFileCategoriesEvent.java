/*
 * Bus event with the categories loaded for one file, whether they may be edited, and that file's
 * image and video ids.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.entity.CategoryInfo;

import java.util.List;

public class LoadedFileCategoriesEvent extends BusEvent {
    public List<CategoryInfo> categoryInfoList;
    public String imageId;
    public String videoId;
    public boolean canBeEdited;

    /**
     * The argument order differs from the field order: the edit flag comes second, before the two
     * ids.
     */
    public LoadedFileCategoriesEvent(List<CategoryInfo> categoryInfoList, boolean canBeEdited, String imageId, String videoId) {
        this.categoryInfoList = categoryInfoList;
        this.imageId = imageId;
        this.videoId = videoId;
        this.canBeEdited = canBeEdited;
    }
}
