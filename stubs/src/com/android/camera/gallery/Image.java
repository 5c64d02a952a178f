package com.android.camera.gallery;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;

import java.io.IOException;

/**
 * Part of the small stand-in for the camera gallery, written from the app's calls: one row of
 * MediaStore.Images.
 */
class Image implements IImage {

    private static final int THUMB_WIDTH = 512;
    private static final int THUMB_HEIGHT = 384;

    private final ContentResolver cr;
    private final Uri baseUri;
    private final long id;
    private final String dataPath;
    private final String title;
    private final long dateTaken;
    final String bucketId;
    final String bucketName;

    Image(ContentResolver cr, Uri baseUri, long id, String dataPath, String title, long dateTaken, String bucketId, String bucketName) {
        this.cr = cr;
        this.baseUri = baseUri;
        this.id = id;
        this.dataPath = dataPath;
        this.title = title;
        this.dateTaken = dateTaken;
        this.bucketId = bucketId;
        this.bucketName = bucketName;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getDataPath() {
        return dataPath;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public long getDateTaken() {
        return dateTaken;
    }

    @Override
    public Uri fullSizeImageUri() {
        return ContentUris.withAppendedId(baseUri, id);
    }

    /** The MediaStore's thumbnail; failing that, the file decoded at a reduced size. */
    @Override
    public Bitmap miniThumbBitmap() {
        Bitmap thumb = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                thumb = cr.loadThumbnail(fullSizeImageUri(), new Size(THUMB_WIDTH, THUMB_HEIGHT), null);
            } else {
                thumb = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
        } catch (IOException e) {
            // No thumbnail in the MediaStore: the file is decoded below.
        }
        if (thumb != null || dataPath == null) {
            return thumb;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(dataPath, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= THUMB_WIDTH
                && options.outHeight / (options.inSampleSize * 2) >= THUMB_HEIGHT) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(dataPath, options);
    }
}
