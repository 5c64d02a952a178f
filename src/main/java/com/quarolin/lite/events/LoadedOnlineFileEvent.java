/*
 * Bus event with the details of one online file and the image and video ids it was loaded for,
 * stored unchanged.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.models.OnlineFileDetails;

public class LoadedOnlineFileEvent extends BusEvent {
    public OnlineFileDetails result;
    public String imageId;
    public String videoId;

    public LoadedOnlineFileEvent(OnlineFileDetails result, String imageId, String videoId) {
        this.result = result;
        this.imageId = imageId;
        this.videoId = videoId;
    }
}
