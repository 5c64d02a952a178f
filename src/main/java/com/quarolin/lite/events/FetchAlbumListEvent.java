package com.quarolin.lite.events;

import android.content.ContentResolver;

/**
 * equals is inherited, so contentResolver and bucketId do not affect equality.
 */
public class FetchAlbumListEvent extends BusEvent {
    public ContentResolver contentResolver;
    public String bucketId;

    public FetchAlbumListEvent(ContentResolver pContenResolver, String pBucketId) {
        super();

        contentResolver = pContenResolver;
        bucketId = pBucketId;
    }
}
