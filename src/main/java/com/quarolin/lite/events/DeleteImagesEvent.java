/*
 * Wraps a list of picture ids as a bus event. Equality needs both the base event check and equal
 * id lists.
 */
package com.quarolin.lite.events;

import java.util.ArrayList;
import java.util.List;

public class DeleteImagesEvent extends BusEvent {
    public List<Integer> pictureIds;

    public DeleteImagesEvent(List<Integer> pictureIds) {
        // The list is copied, so later changes to the caller's list do not alter the event.
        this.pictureIds = new ArrayList<>(pictureIds);
    }

    @Override
    public boolean equals(Object o) {
        if(!super.equals(o)) {
            return false;
        }

        if(!(o instanceof DeleteImagesEvent)) {
            return false;
        }

        List<Integer> toCompareWith = ((DeleteImagesEvent) o).pictureIds;
        if(toCompareWith == null && pictureIds == null) return true;

        return toCompareWith!=null && toCompareWith.equals(this.pictureIds);
    }
}
