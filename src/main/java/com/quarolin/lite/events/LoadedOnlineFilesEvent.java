/*
 * Bus event with one page of online files. page gives the page number this list belongs to.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.models.OnlineFile;

import java.util.List;

public class LoadedOnlineFilesEvent extends BusEvent {

    public List<OnlineFile> list;
    public int page;

    public LoadedOnlineFilesEvent(List<OnlineFile> list, int page) {
        this.list = list;
        this.page = page;
    }
}
