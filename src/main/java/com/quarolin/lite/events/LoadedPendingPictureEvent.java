/*
 * Bus event carrying one pending picture. It exposes only a getter, so the picture is fixed once
 * built.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.entity.Picture;

public class LoadedPendingPictureEvent extends BusEvent {

    private Picture picture;

    public LoadedPendingPictureEvent(Picture picture) {
        this.picture = picture;
    }

    public Picture getPicture() {
        return picture;
    }
}
