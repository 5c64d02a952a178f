package com.quarolin.lite.models;

import com.quarolin.lite.connection.ConnectionKeys;
import com.quarolin.lite.utils.DateFormater;

import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the user's files that are online, an image or a video, with its downloads and what it
 * has earned. Parsed from a GetOnlineFiles item and cached as JSON with Gson, so the field names
 * are part of the stored format.
 */
public class OnlineFile extends ListModel {
    private String imageId;
    private ItemType itemType;
    private String videoUrl;
    private String title;
    private Date date;
    private String earnings;
    private String previewUrl;
    private String imageThumbnail;
    private String license;
    private int width;
    private int height;
    private PreviewCrop previewCrop;
    private String downloads;

    public static enum ItemType {
        IMAGE, VIDEO
    }

    /**
     * Newest first, because r2 is compared to r1. Both dates must be non-null.
     */
    public static class OrderByDate implements Comparator<OnlineFile> {
        @Override
        public int compare(OnlineFile r1, OnlineFile r2) {
            return r2.getDate().compareTo(r1.getDate());
        }
    }

    /**
     * Type, Title, Date, License, Earnings and ThumbnailUrl are required, and so is ImageId, or
     * VideoId and VideoUrl when Type is "Video". Downloads ("0"), Width and Height default to 0
     * and PreviewUrl to null. PreviewCrop is optional, but once it is present all four of its keys
     * are required.
     */
    public OnlineFile(JSONObject json) throws JSONException, ParseException {
        mType = Type.ONLINE;

        if ("Video".equals(json.getString(ConnectionKeys.TYPE))) {
            itemType = ItemType.VIDEO;
            imageId = json.getString(ConnectionKeys.VIDEO_ID);
            videoUrl = json.getString(ConnectionKeys.VIDEO_URL);
        } else {
            itemType = ItemType.IMAGE;
            imageId = json.getString(ConnectionKeys.IMAGE_ID);
        }
        title = json.getString(ConnectionKeys.TITLE);
        date = DateFormater.serverDateToDate(json.getString(ConnectionKeys.DATE));
        license = json.getString(ConnectionKeys.LICENSE);
        earnings = json.getString(ConnectionKeys.EARNINGS);
        imageThumbnail = json.getString(ConnectionKeys.IMAGE_THUMBNAIL);
        previewUrl = json.isNull(ConnectionKeys.PREVIEW_URL) ? null : json.getString(ConnectionKeys.PREVIEW_URL);
        downloads = json.isNull(ConnectionKeys.DOWNLOADS) ? "0" : json.getString(ConnectionKeys.DOWNLOADS);
        width = json.optInt(ConnectionKeys.WIDTH, 0);
        height = json.optInt(ConnectionKeys.HEIGHT, 0);

        if (json.has(ConnectionKeys.PREVIEW_CROP)) {
            JSONObject jsonCrop = json.getJSONObject(ConnectionKeys.PREVIEW_CROP);
            previewCrop = new PreviewCrop();
            previewCrop.setHeight(jsonCrop.getInt(ConnectionKeys.HEIGHT));
            previewCrop.setLeft(jsonCrop.getInt(ConnectionKeys.LEFT));
            previewCrop.setWidth(jsonCrop.getInt(ConnectionKeys.WIDTH));
            previewCrop.setTop(jsonCrop.getInt(ConnectionKeys.TOP));
        }
    }

    public String getImageId() {
        return imageId;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public boolean isVideo() {
        return itemType == ItemType.VIDEO;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Strips thousands separators, so "1,234.50" becomes "1234.50".
     */
    public String getEarnings() {
        return earnings.replace(",", "");
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getImageThumbnail() {
        return imageThumbnail;
    }

    public String getLicense() {
        return license;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public PreviewCrop getPreviewCrop() {
        return previewCrop;
    }

    public String getDownloads() {
        return downloads;
    }
}
