/*
 * Bus event bringing an earnings history list, its total already formatted as text, and the image
 * and video ids it was loaded for.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.models.Earning;

import java.util.ArrayList;

public class LoadedEarningsHistoryEvent extends BusEvent {
    public ArrayList<Earning> result;
    public String earningsTotalTxt;
    public String imageId;
    public String videoId;

    /**
     * All four values are stored as given. Nothing checks that one of the two ids is set.
     */
    public LoadedEarningsHistoryEvent(ArrayList<Earning> result, String earningsTotalTxt, String imageId, String videoId) {
        this.result = result;
        this.earningsTotalTxt = earningsTotalTxt;
        this.imageId = imageId;
        this.videoId = videoId;
    }
}
