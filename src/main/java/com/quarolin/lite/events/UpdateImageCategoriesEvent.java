/*
 * Request event to update one picture's categories.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.entity.Picture;

public class UpdateImageCategoriesEvent extends BusEvent {

    public Picture picture;

    public UpdateImageCategoriesEvent(Picture picture) {
        this.picture = picture;
    }

    /**
     * Equal only when super.equals agrees and the pictures match by Picture.equals. picture must
     * be non-null on this event because it is dereferenced.
     */
    @Override
    public boolean equals(Object o) {
        if (!super.equals(o))
            return false;

        if (o instanceof UpdateImageCategoriesEvent) {
            UpdateImageCategoriesEvent other = (UpdateImageCategoriesEvent) o;
            return picture.equals(other.picture);
        }
        return false;
    }
}
