package com.quarolin.lite.models;

import com.quarolin.lite.connection.ConnectionKeys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of one online file as GetOnlineFile returns them: the texts the user gave it, its
 * public page and its preview.
 */
public class OnlineFileDetails {
    private int imageId;
    private boolean video;
    private String title;
    private String description;
    private String keywords;
    private String detailUrl;
    private String pictureUrl;

    /**
     * Type and Title are required, and so is ImageId, or VideoId when Type is "Video". Description
     * and Keywords read as empty strings when missing or null, DetailUrl and PreviewUrl as null.
     */
    public OnlineFileDetails(JSONObject json) throws JSONException {
        video = "Video".equals(json.getString(ConnectionKeys.TYPE));
        imageId = json.getInt(video ? ConnectionKeys.VIDEO_ID : ConnectionKeys.IMAGE_ID);
        title = json.getString(ConnectionKeys.TITLE);
        description = json.isNull(ConnectionKeys.DESCRIPTION) ? "" : json.getString(ConnectionKeys.DESCRIPTION);
        keywords = json.isNull(ConnectionKeys.KEYWORDS) ? "" : json.getString(ConnectionKeys.KEYWORDS);
        detailUrl = json.isNull(ConnectionKeys.DETAIL_URL) ? null : json.getString(ConnectionKeys.DETAIL_URL);
        pictureUrl = json.isNull(ConnectionKeys.PREVIEW_URL) ? null : json.getString(ConnectionKeys.PREVIEW_URL);
    }

    /**
     * The server id of the image, or of the video for a video.
     */
    public int getImageId() {
        return imageId;
    }

    public boolean isVideo() {
        return video;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getKeywords() {
        return keywords;
    }

    /**
     * The file's public page, the link that is shared.
     */
    public String getDetailUrl() {
        return detailUrl;
    }

    /**
     * The preview image, shown when the file's texts are edited.
     */
    public String getPictureUrl() {
        return pictureUrl;
    }
}
