package com.quarolin.lite.events;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a TitleOriginalityCheckEvent, read by Gson from the GetTitleOriginality
 * response: the title and image it is about, and its originality from 0 (the title is common) to
 * 100 (no other file has it). It does not extend BusEvent: Gson would have to reflect into
 * BusEvent's Bundle, which it cannot do.
 */
public class TitleCharacteristicEvent {
    @SerializedName("Title")
    private String title;

    @SerializedName("ImageId")
    private int imageId;

    @SerializedName("Originality")
    private int originality;

    public String getTitle() {
        return title;
    }

    public int getImageId() {
        return imageId;
    }

    public int getOriginality() {
        return originality;
    }
}
