package com.quarolin.lite.models;

import com.quarolin.lite.App;
import com.quarolin.lite.entity.Picture;

import java.util.ArrayList;
import java.util.List;

/**
 * A lazily created singleton with cache prefix "unfinished". Its pictures are indexed by server id.
 */
public class UnfinishedPicturesOfflineManager extends OfflinePicturesManager {
    private static UnfinishedPicturesOfflineManager instance;
    private static final String CACHE_PREFIX = "unfinished";

    @Override
    protected void initPictureIndexer() {
        pictureIndexer = new ServerIdPictureIndexer();
    }

    private UnfinishedPicturesOfflineManager() {
        initCache(CACHE_PREFIX);
    }

    public static UnfinishedPicturesOfflineManager getInstance() {
        if (instance == null) {
            instance = new UnfinishedPicturesOfflineManager();
        }
        return instance;
    }

    /**
     * The first page (page 1 or lower) starts with the local pictures the server has not processed
     * yet, as the online list does, ahead of the cached ones that are not among them.
     */
    @Override
    public List<Picture> getOfflinePictures(int page, int imagesPerPage) {
        List<Picture> cachedPictures = super.getOfflinePictures(page, imagesPerPage);
        List<Picture> pictures = new ArrayList<>();
        if (page <= 1) {
            pictures.addAll(App.getInstance().getDatabase().getUnprocessedPictures("500"));
        }
        for (Picture picture : cachedPictures) {
            if (!pictures.contains(picture)) {
                pictures.add(picture);
            }
        }
        return pictures;
    }
}
