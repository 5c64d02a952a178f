package com.android.camera.gallery;

import java.util.HashMap;

/**
 * Small stand-in for the camera gallery's IImageList, written from the app's calls: the images
 * of one MediaStore query, in the order asked for.
 */
public interface IImageList {

    int getCount();

    IImage getImageAt(int i);

    /** The buckets (albums) of the listed images: bucket id to bucket display name. */
    HashMap<String, String> getBucketIds();

    /** Releases the list; it is empty afterwards. */
    void close();
}
