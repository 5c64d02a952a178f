package com.quarolin.lite.models;

import android.graphics.Bitmap;

import com.android.camera.gallery.IImage;

/**
 * Wraps a gallery IImage with selection, use and invalid flags. The path, id, thumbnail, title and
 * date getters all go through mImage, so setImage must be called before them.
 */
public class AlbumImage {

    protected boolean mSelected;
    protected boolean mUsed;
    protected boolean mInvalid;
    protected int mInvalidReason;
    private IImage mImage;

    public AlbumImage() {

    }

    public boolean isUsed() {
        return mUsed;
    }

    public void setUsed(boolean used) {
        this.mUsed = used;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }

    /**
     *
     * @return path for the local image
     */
    public String getImagePath() {
        return mImage.getDataPath();
    }

    /**
     *
     * @return the local id, value is compatible with the id for IImage
     */
    public int getId() {
        // The cast keeps only the low 32 bits of the long id.
        return (int) mImage.getId();
    }

    /**
     *
     * @return The bitmap for the thumbnail of local image
     */
    public Bitmap getThumbnail() {
        return mImage.miniThumbBitmap();
    }

    /**
     *
     * @return Title of the local image
     */
    public String getTitle() {
        return mImage.getTitle();
    }

    /**
     *
     * @return The date (when the image was taken)
     */
    public String getDate() {
        // Returns the getDateTaken value as decimal text, not as a formatted date.
        return String.valueOf(mImage.getDateTaken());
    }

    public boolean isInvalid() {
        return mInvalid;
    }

    public void setInvalid(boolean invalid) {
        mInvalid = invalid;
    }

    public int getInvalidReason() {
        return mInvalidReason;
    }

    public void setInvalidReason(int invalidReason) {
        this.mInvalidReason = invalidReason;
    }

    /**
     * android internal object
     */
    public IImage getImage() {
        return mImage;
    }

    public void setImage(IImage image) {
        mImage = image;
    }
}
