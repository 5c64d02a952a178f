/*
 * Bus event reporting the result of deleting a picture, with a success flag that is also exposed
 * through getters.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.entity.Picture;

public class ImageDeletedEvent extends BusEvent {
    public Picture picture;
    public boolean success;

    public ImageDeletedEvent(Picture pPicture, boolean pSuccess) {
        super();

        picture = pPicture;
        success = pSuccess;
    }

    public Picture getPicture() {
        return picture;
    }

    public boolean isSuccess() {
        return success;
    }
}
