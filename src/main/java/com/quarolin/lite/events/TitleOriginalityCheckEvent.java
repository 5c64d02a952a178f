package com.quarolin.lite.events;

/**
 * Asks the server how original a title is for the image with the given server id.
 */
public class TitleOriginalityCheckEvent extends BusEvent {
    public String title;
    public int imageId;

    public TitleOriginalityCheckEvent(String pTitle, int pImageId) {
        super();

        title = pTitle;
        imageId = pImageId;
    }

    public String getTitle() {
        return title;
    }

    public int getImageId() {
        return imageId;
    }
}
