package com.android.camera.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Small stand-in for the camera gallery's ImageManager, written from the app's calls: lists the
 * images of the MediaStore (MediaStore.Images) through a ContentResolver.
 */
public final class ImageManager {

    // The inclusion and sort values the callers pass.
    private static final int INCLUDE_IMAGES = 1;
    private static final int SORT_ASCENDING = 1;

    public enum DataLocation {NONE, INTERNAL, EXTERNAL, ALL}

    private ImageManager() {
    }

    /**
     * Lists the images at location. inclusion is a bit mask where 1 takes the images; sort is 1
     * for oldest first or 2 for newest first, by date taken then _id. A bucketId limits the list
     * to that bucket (album).
     */
    public static IImageList makeImageList(ContentResolver cr, DataLocation location, int inclusion, int sort, String bucketId) {
        return makeImageList(cr, location, inclusion, sort, bucketId, null);
    }

    /** As above, limited to the given mime types (e.g. "image/jpeg") when mimeTypes is not null. */
    public static IImageList makeImageList(ContentResolver cr, DataLocation location, int inclusion, int sort, String bucketId,
                                           String[] mimeTypes) {
        List<Uri> uris = new ArrayList<Uri>();
        if ((inclusion & INCLUDE_IMAGES) != 0) {
            if (location == DataLocation.EXTERNAL || location == DataLocation.ALL) {
                uris.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }
            if (location == DataLocation.INTERNAL || location == DataLocation.ALL) {
                uris.add(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            }
        }
        return new ImageList(cr, uris, bucketId, mimeTypes, sort == SORT_ASCENDING);
    }

    public static IImageList makeEmptyImageList() {
        return new ImageList(null, new ArrayList<Uri>(), null, null, false);
    }

    /** Tells whether the media scanner is scanning the external volume. */
    public static boolean isMediaScannerScanning(ContentResolver cr) {
        Cursor cursor = cr.query(MediaStore.getMediaScannerUri(), new String[] {MediaStore.MEDIA_SCANNER_VOLUME}, null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst() && "external".equals(cursor.getString(0));
        } finally {
            cursor.close();
        }
    }

    /**
     * The file path of a content Uri (its _data column), the path of a file Uri, or null when
     * it has none.
     */
    public static String getRealPathFromURI(ContentResolver cr, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = cr.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            return column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }
}
