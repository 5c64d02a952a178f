/*
 * Response to a bus event that holds a map from each picture to a Boolean result, readable through
 * the public field or the getter.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.entity.Picture;

import java.util.Map;

public class ImagesDeletedEvent extends ResponseBusEvent {
    public Map<Picture, Boolean> result;

    public ImagesDeletedEvent(BusEvent event, Map<Picture, Boolean> result) {
        super(event);
        this.result = result;
    }

    public Map<Picture, Boolean> getResult() {
        return result;
    }
}
