/*
 * Collects the check results for one chunk and sorts them by API code as they are added. The
 * worker reads the two lists to update the database and builds its event payloads from the picture
 * getters. tooManyRequests is set once, after all responses have been added.
 */
package com.quarolin.lite.checkpictureids;

import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.entity.Picture;

import java.util.ArrayList;
import java.util.List;

public class CheckedPictures {

    private final List<CheckedPictureItem> processed;
    private final List<CheckedPictureItem> failedToProcess;
    private boolean tooManyRequests;

    public CheckedPictures() {
        this.processed = new ArrayList<>();
        this.failedToProcess = new ArrayList<>();
        this.tooManyRequests = false;
    }

    /**
     * Code 0 goes to processed, and any other code goes to failedToProcess except the two
     * not-yet-processed codes. Those two are dropped, so a picture still processing appears in
     * neither list.
     */
    public void add(CheckedPictureItem item) {
        if (item.apiErrorCode == 0) {
            processed.add(item);
        } else if (item.apiErrorCode != Connection.ERR_CODE_UPLOADED_IMAGE_NOT_PROCESSED && item.apiErrorCode != Connection.ERR_CODE_IMPORT_IMAGE_NOT_PROCESSED) {
            failedToProcess.add(item);
        }
    }

    public List<CheckedPictureItem> getProcessed() {
        return processed;
    }

    public List<CheckedPictureItem> getFailedToProcess() {
        return failedToProcess;
    }

    /**
     * Builds a new ArrayList on each call; the worker's cast to ArrayList depends on this.
     */
    public List<Picture> getProcessedPictures() {
        ArrayList<Picture> pictures = new ArrayList<>();
        for (CheckedPictureItem item : processed) {
            pictures.add(item.picture);
        }
        return pictures;
    }

    public List<Picture> getRejectedPictures() {
        ArrayList<Picture> pictures = new ArrayList<>();
        for (CheckedPictureItem item : failedToProcess) {
            pictures.add(item.picture);
        }
        return pictures;
    }

    public void setTooManyRequests(boolean tooManyRequests) {
        this.tooManyRequests = tooManyRequests;
    }

    public boolean isTooManyRequests() {
        return tooManyRequests;
    }
}
