package com.quarolin.lite.models;

/**
 * A section header row of the profile lists, for example "Today" above that day's rows.
 */
public class ListHeader extends ListModel {
    private String title;

    public ListHeader(String title) {
        mType = Type.LIST_HEADER;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
