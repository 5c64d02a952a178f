package com.quarolin.lite.models;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.android.camera.gallery.IImageList;
import com.quarolin.lite.activity.AlbumActivity;

/**
 * One bucket of the device gallery. mType holds the media types the album includes, as a bit mask
 * of 1 for images and 4 for videos. The first image of the list stands for the album: its date
 * orders the albums and its thumbnail shows the album.
 */
public class Album {
    private static final int INCLUDE_IMAGES = 1;
    private static final int INCLUDE_VIDEOS = 4;

    private final int mType;
    private final String mBucketId;
    private final IImageList mImageList;
    public final String mName;
    public final int mCount;
    public long mFirstImageDate;
    public Bitmap mThumbBitmap;

    public Album(int type, String bucketId, String name, IImageList images) {
        mType = type;
        mBucketId = bucketId;
        mName = name;
        mImageList = images;
        mCount = images.getCount();
        if (mCount > 0) {
            mFirstImageDate = images.getImageAt(0).getDateTaken();
        }
    }

    public int getIncludeMediaTypes() {
        return mType;
    }

    /**
     * Thumbnail of the first image, or null for an empty album. Reading it may be slow, so call it
     * off the main thread.
     */
    public Bitmap getThumb() {
        if (mCount == 0) {
            return null;
        }
        return mImageList.getImageAt(0).miniThumbBitmap();
    }

    public void setThumbBitmap(Bitmap thumbBitmap) {
        mThumbBitmap = thumbBitmap;
    }

    /**
     * Opens the album's images, limited to its bucket.
     */
    public void launch(Activity activity) {
        Intent intent = new Intent(activity, AlbumActivity.class);
        intent.putExtra(AlbumActivity.EXTRA_BUCKET_ID, mBucketId);
        intent.putExtra(AlbumActivity.EXTRA_BUCKET_NAME, mName);
        intent.putExtra(AlbumActivity.EXTRA_BUCKET_MIME, getMimeType());
        activity.startActivity(intent);
    }

    private String getMimeType() {
        if ((mType & INCLUDE_VIDEOS) == 0) {
            return "image/*";
        }
        if ((mType & INCLUDE_IMAGES) == 0) {
            return "video/*";
        }
        return "*/*";
    }
}
