/*
 * Holds one picture's check result: the matched Picture, the API code and message, the server
 * image id (0 unless the check succeeded) and a fileSize that the worker fills in from the
 * response.
 */
package com.quarolin.lite.checkpictureids;

import com.quarolin.lite.entity.Picture;

public class CheckedPictureItem {
    public final Picture picture;
    public final int apiErrorCode;
    public final String apiErrorMessage;
    public final int serverImageId;
    public long fileSize = 0;

    public CheckedPictureItem(Picture picture, int apiErrorCode, String apiErrorMessage, int serverImageId) {
        this.picture = picture;
        this.apiErrorCode = apiErrorCode;
        this.apiErrorMessage = apiErrorMessage;
        this.serverImageId = serverImageId;
    }

    public CheckedPictureItem(Picture picture, int apiErrorCode, String apiErrorMessage) {
        this(picture, apiErrorCode, apiErrorMessage, 0);
    }
}
