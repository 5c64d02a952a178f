package com.quarolin.lite.events;

public class ImageSuggestedInfoLoadedEvent extends BusEvent {
    public int pictureId;

    public ImageSuggestedInfoLoadedEvent(int pictureId) {
        this.pictureId = pictureId;
    }
}
