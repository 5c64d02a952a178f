/*
 * Holds one earnings list entry, either an image or a video. It is parsed from server JSON and
 * passed between components as a Parcel. The JSON constructor marks the list type as EARNINGS,
 * fills the required fields, and treats preview data and keywords as optional. OrderByDate sorts
 * entries newest first, while the natural ordering treats any two entries as equal.
 */
package com.quarolin.lite.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.quarolin.lite.utils.DateFormater;

import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Earning extends ListModel implements Comparable<Earning>, Parcelable {
    private String mImageId;
    private String mImageThumbnail;
    private String mVideoUrl;
    private String mLicense;
    private String mTitle;
    private String mPrice;
    private Date mDate;
    private String mResolution;
    private String mEarnings;
    private String imagePreview;
    private String searchUrl;
    private String downloadedKeywords;
    private int width;
    private int height;
    private PreviewCrop previewCrop;

    public ItemType getItemType() {
        return itemType;
    }

    public void setItemType(ItemType itemType) {
        this.itemType = itemType;
    }

    /**
     * False when itemType is null, which is the case after the no-argument constructor.
     */
    public boolean isVideo() {
        return itemType == ItemType.VIDEO;
    }

    private ItemType itemType;

    public static enum ItemType {
        IMAGE, VIDEO
    }

    public String getDownloadedKeywords() {
        return downloadedKeywords;
    }

    public void setDownloadedKeywords(String downloadedKeywords) {
        this.downloadedKeywords = downloadedKeywords;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public void setSearchUrl(String searchUrl) {
        this.searchUrl = searchUrl;
    }

    /**
     * Descending by date, so the latest earning comes first; both dates must be non-null.
     */
    public static class OrderByDate implements Comparator<Earning> {
        @Override
        public int compare(Earning r1, Earning r2) {
            return r2.getDate().compareTo(r1.getDate());
        }
    }

    public String getImageId() {
        return mImageId;
    }

    public void setImageId(String imageId) {
        mImageId = imageId;
    }

    public String getImageThumbnail() {
        return mImageThumbnail;
    }

    public void setImageThumbnail(String imageThumbnail) {
        mImageThumbnail = imageThumbnail;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.mVideoUrl = videoUrl;
    }

    public String getLicense() {
        return mLicense;
    }

    public void setLicense(String license) {
        mLicense = license;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getPrice() {
        return mPrice;
    }

    public void setPrice(String price) {
        mPrice = price;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public String getResolution() {
        return mResolution;
    }

    public void setResolution(String resolution) {
        mResolution = resolution;
    }

    /**
     * Strips thousands separators, so 1,234.50 becomes 1234.50; earnings must have been set first.
     */
    public String getEarnings() {
        return mEarnings.replace(",", "");
    }

    public void setEarnings(String earnings) {
        mEarnings = earnings;
    }


    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public PreviewCrop getPreviewCrop() {
        return previewCrop;
    }

    public void setPreviewCrop(PreviewCrop previewCrop) {
        this.previewCrop = previewCrop;
    }

    /**
     * Only the exact text Video selects a video, and the video id is still stored in mImageId. Any
     * other type is an image. getString throws JSONException when a required key is missing.
     */
    public Earning(JSONObject jsonEarning) throws JSONException, ParseException {
        mType = Type.EARNINGS;

        if ("Video".equals(jsonEarning.getString("Type"))) {
            itemType = ItemType.VIDEO;
            setImageId(jsonEarning.getString("VideoId"));
            setVideoUrl(jsonEarning.getString("VideoUrl"));
        } else {
            itemType = ItemType.IMAGE;
            setImageId(jsonEarning.getString("ImageId"));
        }
        setImageThumbnail(jsonEarning.getString("ThumbnailUrl"));
        setTitle(jsonEarning.getString("Title"));
        // A date the formatter cannot read throws ParseException out of the constructor.
        setDate(DateFormater.serverDateToDate(jsonEarning.getString("Date")));
        setResolution(jsonEarning.getString("Resolution"));
        setLicense(jsonEarning.getString("License"));
        setPrice(jsonEarning.getString("Price"));
        setEarnings(jsonEarning.getString("Earnings"));
        downloadedKeywords = jsonEarning.optString("DownloadedKeywords", "");
        searchUrl = jsonEarning.optString("SearchUrl", "");

        width = jsonEarning.optInt("Width", 0);
        height = jsonEarning.optInt("Height", 0);

        // optString returns the text null for a JSON null, so that text is turned back into an
        // empty string.
        if (downloadedKeywords.equals("null"))
            downloadedKeywords = "";
        if (searchUrl.equals("null"))
            searchUrl = "";
        // A missing PreviewUrl is printed and ignored, leaving imagePreview null while the rest of
        // the entry is still built.
        try {
            setImagePreview(jsonEarning.getString("PreviewUrl"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The crop is built only when the key exists; then all four of Height, Left, Width and Top
        // are required.
        if (jsonEarning.has("PreviewCrop")) {
            PreviewCrop parsedCrop = new PreviewCrop();
            parsedCrop.setHeight(jsonEarning.getJSONObject("PreviewCrop").getInt("Height"));
            parsedCrop.setLeft(jsonEarning.getJSONObject("PreviewCrop").getInt("Left"));
            parsedCrop.setWidth(jsonEarning.getJSONObject("PreviewCrop").getInt("Width"));
            parsedCrop.setTop(jsonEarning.getJSONObject("PreviewCrop").getInt("Top"));
            previewCrop = parsedCrop;
        }
    }

    public Earning() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    public Earning(Parcel parcel) {
        this();
        this.mImageId = parcel.readString();
        this.mImageThumbnail = parcel.readString();
        this.mTitle = parcel.readString();
        this.mLicense = parcel.readString();
        this.mEarnings = parcel.readString();
        this.mPrice = parcel.readString();
        this.mResolution = parcel.readString();
        long date = parcel.readLong();
        // A null date is written as -1 and read back as the current time, not null.
        this.mDate = date == -1 ? new Date() : new Date(date);
        this.imagePreview = parcel.readString();
        this.downloadedKeywords = parcel.readString();
        this.width = parcel.readInt();
        this.height = parcel.readInt();
        this.previewCrop = parcel.readParcelable(PreviewCrop.class.getClassLoader());
        int typePosition = parcel.readInt();
        // Stores the enum ordinal, so IMAGE is 0 and VIDEO is 1. Reordering ItemType changes what
        // old parcels decode to, and -1 falls back to IMAGE.
        this.itemType = typePosition == -1 ? ItemType.IMAGE : ItemType.values()[typePosition];
        this.mVideoUrl = parcel.readString();
        this.searchUrl = parcel.readString();
    }

    public String getImagePreview() {
        return imagePreview;
    }

    public void setImagePreview(String imagePreview) {
        this.imagePreview = imagePreview;
    }

    /**
     * Always 0, so a stable sort by natural order keeps the input order; use OrderByDate to order
     * by time.
     */
    @Override
    public int compareTo(Earning another) {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mImageId);
        dest.writeString(this.mImageThumbnail);
        dest.writeString(this.mTitle);
        dest.writeString(this.mLicense);
        dest.writeString(this.mEarnings);
        dest.writeString(this.mPrice);
        dest.writeString(this.mResolution);
        // -1 marks a missing date for the Parcel constructor.
        dest.writeLong(this.mDate == null ? -1 : this.mDate.getTime());
        dest.writeString(this.imagePreview);
        dest.writeString(this.downloadedKeywords);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeParcelable(this.previewCrop, flags);
        // -1 marks a missing item type.
        dest.writeInt(this.itemType == null ? -1 : this.itemType.ordinal());
        dest.writeString(this.mVideoUrl);
        dest.writeString(this.searchUrl);
    }

    public static final Parcelable.Creator<Earning> CREATOR = new Parcelable.Creator<Earning>() {
        public Earning createFromParcel(Parcel in) {
            return new Earning(in);
        }

        public Earning[] newArray(int size) {
            return new Earning[size];
        }
    };

}
