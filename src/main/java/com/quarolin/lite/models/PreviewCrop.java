package com.quarolin.lite.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The part of a preview image that shows the picture itself, in pixels of the preview. Stored as
 * JSON with Gson in the database, so the field names are part of the stored format.
 */
public class PreviewCrop implements Parcelable {
    private int top;
    private int left;
    private int width;
    private int height;

    public PreviewCrop() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them.
     */
    protected PreviewCrop(Parcel in) {
        top = in.readInt();
        left = in.readInt();
        width = in.readInt();
        height = in.readInt();
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(top);
        dest.writeInt(left);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Parcelable.Creator<PreviewCrop> CREATOR = new Parcelable.Creator<PreviewCrop>() {
        public PreviewCrop createFromParcel(Parcel in) {
            return new PreviewCrop(in);
        }

        public PreviewCrop[] newArray(int size) {
            return new PreviewCrop[size];
        }
    };
}
