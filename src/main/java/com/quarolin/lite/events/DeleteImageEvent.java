/*
 * Bus event asking for a picture to be deleted. Two such events are equal when their bundles match
 * and Picture.equals reports the same picture.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.entity.Picture;

public class DeleteImageEvent extends BusEvent {
    public Picture picture;

    public DeleteImageEvent(Picture pPicture) {
        super();

        picture = pPicture;
    }

    @Override
    public boolean equals(Object pEvent) {
        if(super.equals(pEvent) && pEvent instanceof DeleteImageEvent) {
            // Calls equals on the other event's picture, so that event needs a non-null picture.
            return ((DeleteImageEvent)pEvent).picture.equals(this.picture);
        }
        return false;
    }
}
