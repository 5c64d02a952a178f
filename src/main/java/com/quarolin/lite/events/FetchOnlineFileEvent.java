/*
 * Online-file request keyed by image and video id, using the same equality as FetchEarningEvent.
 */
package com.quarolin.lite.events;

public class FetchOnlineFileEvent extends FetchEarningEvent {

    public FetchOnlineFileEvent(String pImageId, String pVideoId) {
        super(pImageId, pVideoId);
    }

}
