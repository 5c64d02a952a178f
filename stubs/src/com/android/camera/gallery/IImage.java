package com.android.camera.gallery;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Small stand-in for the camera gallery's IImage, written from the app's calls: one image of the
 * MediaStore.
 */
public interface IImage {

    /** The MediaStore _id. */
    long getId();

    /** The file path (the _data column), or null. */
    String getDataPath();

    String getTitle();

    /** When the image was taken, in milliseconds since the epoch; 0 when the MediaStore has no date. */
    long getDateTaken();

    /** The content Uri of the image. */
    Uri fullSizeImageUri();

    /** A thumbnail of about 512x384 pixels, or null if none can be made. Slow: call it off the main thread. */
    Bitmap miniThumbBitmap();
}
