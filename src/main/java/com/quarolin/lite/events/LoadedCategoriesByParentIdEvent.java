/*
 * Bus event delivering the categories loaded for a parent category. The list is stored as the
 * reference passed in.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.entity.CategoryInfo;

import java.util.List;

public class LoadedCategoriesByParentIdEvent extends BusEvent {
    public List<CategoryInfo> categoryInfoList;

    public LoadedCategoriesByParentIdEvent(List<CategoryInfo> categoryInfoList) {
        this.categoryInfoList = categoryInfoList;
    }
}
