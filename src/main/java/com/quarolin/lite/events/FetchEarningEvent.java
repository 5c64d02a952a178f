/*
 * Bus event asking for earnings for an image id and/or a video id, either of which may be null.
 * Equality requires matching bundles, and then each id must be null on both sides or equal.
 */
package com.quarolin.lite.events;

public class FetchEarningEvent extends BusEvent {
    public String imageId;
    public String videoId;

    public FetchEarningEvent(String pImageId, String pVideoId) {
        super();
        imageId = pImageId;
        videoId = pVideoId;
    }

    @Override
    public boolean equals(Object pEvent) {
        if (super.equals(pEvent)) {
            // The instanceof test admits subclasses, so a history request and an online-file
            // request with the same ids and bundles compare as equal.
            if (pEvent instanceof FetchEarningEvent) {
                FetchEarningEvent p = (FetchEarningEvent)pEvent;
                return ((imageId == null && p.imageId == null)
                        || (imageId != null && imageId.equals(p.imageId)))
                        && ((videoId == null && p.videoId == null)
                        || (videoId != null && videoId.equals(p.videoId)));
            }
        }
        return false;
    }
}
