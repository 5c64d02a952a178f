package com.quarolin.lite.models;

/**
 * A lazily created singleton with cache prefix "refused". Its pictures are indexed by server id.
 */
public class RefusedPicturesOfflineManager extends OfflinePicturesManager {
    private static RefusedPicturesOfflineManager instance;
    private static final String CACHE_PREFIX = "refused";

    @Override
    protected void initPictureIndexer() {
        pictureIndexer = new ServerIdPictureIndexer();
    }

    private RefusedPicturesOfflineManager() {
        initCache(CACHE_PREFIX);
    }

    public static RefusedPicturesOfflineManager getInstance() {
        if (instance == null) {
            instance = new RefusedPicturesOfflineManager();
        }
        return instance;
    }
}
