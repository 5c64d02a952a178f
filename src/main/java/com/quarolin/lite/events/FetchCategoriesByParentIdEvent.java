/*
 * Bus event asking for the child categories of the given parent category id.
 */
package com.quarolin.lite.events;

public class FetchCategoriesByParentIdEvent extends BusEvent {
    public String parentCategoryId;

    public FetchCategoriesByParentIdEvent(String pParentCategoryId) {
        super();
        parentCategoryId = pParentCategoryId;
    }
}
