/*
 * Bus event carrying one page of earnings. page records which page number the list holds.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.models.Earning;

import java.util.List;

public class LoadedEarningsListEvent extends BusEvent {

    public List<Earning> list;
    public int page;

    public LoadedEarningsListEvent(List<Earning> list, int page) {
        this.list = list;
        this.page = page;
    }
}
