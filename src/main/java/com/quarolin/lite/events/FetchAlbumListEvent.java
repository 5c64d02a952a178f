/*
 * Bus event asking for an album list, given a content resolver and a bucket id. Equality comes
 * from BusEvent alone and looks only at the bundle.
 */
package com.quarolin.lite.events;

import android.content.ContentResolver;

public class FetchAlbumListEvent extends BusEvent {
    public ContentResolver contentResolver;
    public String bucketId;

    public FetchAlbumListEvent(ContentResolver pContentResolver, String pBucketId) {
        super();

        contentResolver = pContentResolver;
        bucketId = pBucketId;
    }
}
