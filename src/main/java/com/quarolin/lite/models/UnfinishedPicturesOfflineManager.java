package com.quarolin.lite.models;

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
}
