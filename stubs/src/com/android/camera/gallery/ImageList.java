package com.android.camera.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Part of the small stand-in for the camera gallery, written from the app's calls: the rows of
 * MediaStore.Images queries, read at once and sorted by date taken, then _id.
 */
class ImageList implements IImageList {

    private static final String[] PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
    };

    private List<Image> images = new ArrayList<Image>();

    ImageList(ContentResolver cr, List<Uri> baseUris, String bucketId, String[] mimeTypes, boolean ascending) {
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<String>();
        if (bucketId != null) {
            where.append(MediaStore.Images.Media.BUCKET_ID).append(" = ?");
            args.add(bucketId);
        }
        if (mimeTypes != null) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append(MediaStore.Images.Media.MIME_TYPE).append(" IN (");
            for (int i = 0; i < mimeTypes.length; i++) {
                where.append(i == 0 ? "?" : ", ?");
                args.add(mimeTypes[i]);
            }
            where.append(")");
        }
        for (Uri baseUri : baseUris) {
            Cursor cursor = cr.query(baseUri, PROJECTION, where.length() > 0 ? where.toString() : null,
                    args.toArray(new String[0]), null);
            if (cursor == null) {
                continue;
            }
            try {
                while (cursor.moveToNext()) {
                    images.add(new Image(cr, baseUri, cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                            cursor.getLong(3), cursor.getString(4), cursor.getString(5)));
                }
            } finally {
                cursor.close();
            }
        }
        Comparator<Image> byDate = new Comparator<Image>() {
            @Override
            public int compare(Image a, Image b) {
                int result = Long.compare(a.getDateTaken(), b.getDateTaken());
                return result != 0 ? result : Long.compare(a.getId(), b.getId());
            }
        };
        Collections.sort(images, ascending ? byDate : Collections.reverseOrder(byDate));
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public IImage getImageAt(int i) {
        return images.get(i);
    }

    @Override
    public HashMap<String, String> getBucketIds() {
        HashMap<String, String> buckets = new HashMap<String, String>();
        for (Image image : images) {
            buckets.put(image.bucketId, image.bucketName);
        }
        return buckets;
    }

    @Override
    public void close() {
        images = new ArrayList<Image>();
    }
}
