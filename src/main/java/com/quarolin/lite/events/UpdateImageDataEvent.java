/*
 * Request event to update one picture's data.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.entity.Picture;

public class UpdateImageDataEvent extends BusEvent {

    public Picture picture;

    public UpdateImageDataEvent(Picture picture) {
        this.picture = picture;
    }

    /**
     * Equal only when super.equals agrees and Picture.equals matches the two pictures. This
     * event's picture must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (!super.equals(o))
            return false;

        if (o instanceof UpdateImageDataEvent) {
            UpdateImageDataEvent other = (UpdateImageDataEvent) o;
            return picture.equals(other.picture);
        }
        return false;
    }
}
