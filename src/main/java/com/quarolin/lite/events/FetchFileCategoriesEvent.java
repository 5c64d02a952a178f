/*
 * Bus event asking for the categories of an image and/or a video by id, either of which may be
 * null. Two such events are equal when their bundles match and each id is null on both sides or
 * equal.
 */
package com.quarolin.lite.events;

public class FetchFileCategoriesEvent extends BusEvent {
    public String imageId;
    public String videoId;
    
    public FetchFileCategoriesEvent(String pImageId, String pVideoId) {
        super();
        imageId = pImageId;
        videoId = pVideoId;
    }
    
    @Override
    public boolean equals(Object pEvent) {
        if (super.equals(pEvent)) {
            if (pEvent instanceof FetchFileCategoriesEvent) {
                FetchFileCategoriesEvent p = (FetchFileCategoriesEvent)pEvent;
                // Compares the ids one at a time, so both the image and the video id must agree;
                // for example (null, "7") and (null, "7") are equal, but (null, "7") and ("7",
                // null) are not.
                return ((imageId == null && p.imageId == null)
                        || (imageId != null && imageId.equals(p.imageId)))
                    && ((videoId == null && p.videoId == null)
                        || (videoId != null && videoId.equals(p.videoId)));
            }
        }
        return false;
    }
}
