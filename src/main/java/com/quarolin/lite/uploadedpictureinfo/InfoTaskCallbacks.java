package com.quarolin.lite.uploadedpictureinfo;

import com.quarolin.lite.checkpictureids.CheckedPictures;

/**
 * Receives the result of a GetImagesInfoTask; a cancelled task may pass null.
 */
public interface InfoTaskCallbacks {
    void onDone(CheckedPictures result);

    void onCancelled(CheckedPictures result);
}
