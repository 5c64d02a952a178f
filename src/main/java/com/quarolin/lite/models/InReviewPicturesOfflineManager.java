/*
 * Keeps a single offline cache of in-review pictures under the in_review prefix, indexed by server
 * id. It serves pages from that cache, and on the first page it puts the submitted pictures stored
 * in the local database ahead of the cached ones.
 */
package com.quarolin.lite.models;

import com.quarolin.lite.App;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.Picture;

import java.util.ArrayList;
import java.util.List;

public class InReviewPicturesOfflineManager extends OfflinePicturesManager {
    private static InReviewPicturesOfflineManager instance;
    private static final String CACHE_PREFIX = "in_review";

    @Override
    protected void initPictureIndexer() {
        pictureIndexer = new ServerIdPictureIndexer();
    }

    private InReviewPicturesOfflineManager() {
        initCache(CACHE_PREFIX);
    }

    /**
     * Created lazily on first call, and the same instance is returned afterwards.
     */
    public static InReviewPicturesOfflineManager getInstance() {
        if (instance == null) {
            instance = new InReviewPicturesOfflineManager();
        }
        return instance;
    }

    @Override
    public List<Picture> getOfflinePictures(int page, int imagesPerPage) {
        DatabaseHandler dbHandler = App.getInstance().getDatabase();

        List<Picture> cachedPictures = super.getOfflinePictures(page, imagesPerPage);
        List<Picture> pictures = new ArrayList<>();
        // Page 0 or 1 gets the submitted pictures first; later pages return only cached pictures.
        if (page <= 1) {
            pictures.addAll(dbHandler.getSubmittedPictures());
        }
        pictures.addAll(cachedPictures);

        return pictures;
    }
}
