package com.quarolin.lite.glide;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;

import java.io.File;

/**
 * Multiple wrapper with logic which allows us to
 * have a different cache for thumbs and for the big
 * photos
 *
 */
public class MultipleDiskLruCacheWrapper implements DiskCache {

    private static final String TAG = MultipleDiskLruCacheWrapper.class.getName();

    /**
     * wrapperBig and wrapperThumb are static, so every instance and every constructor call shares
     * and overwrites the same pair.
     */
    private static MultipleDiskLruCacheWrapper wrapper;
    private static DiskLruCacheWrapper wrapperBig;
    private static DiskLruCacheWrapper wrapperThumb;

    private EngineKeyParser keyParser;

    /**
     * Singleton
     * @param wrapperBig
     * @param wrapperThumb
     * @return
     */
    public static synchronized DiskCache get(DiskLruCacheWrapper wrapperBig, DiskLruCacheWrapper wrapperThumb, int bigMaxSize, int thumbMaxSize){

        // Only the first call creates the instance; every later call returns that same instance
        // and its original caches.
        if (null == wrapper){

            wrapper = new MultipleDiskLruCacheWrapper(wrapperBig, wrapperThumb);
        }
        return wrapper;
    }

    /**
     * Construct the class
     * @param wrapperBig
     * @param wrapperThumb
     */
    public MultipleDiskLruCacheWrapper(DiskLruCacheWrapper wrapperBig, DiskLruCacheWrapper wrapperThumb){

        MultipleDiskLruCacheWrapper.wrapperBig = wrapperBig;
        MultipleDiskLruCacheWrapper.wrapperThumb = wrapperThumb;
    }


    /**
     * Return the file based on the type of key received
     * @param key
     * @return
     */
    @Override
    public File get(Key key) {

        // The same routing is used by get, put and delete, so an entry is always read and removed
        // from the cache it was written to.
        if (keyMatchesThumb(key)){
            return wrapperThumb.get(key);
        } else {
            return wrapperBig.get(key);
        }
    }

    /**
     * Save the data to the file
     * @param key
     * @param writer
     */
    @Override
    public void put(Key key, Writer writer) {

        if (keyMatchesThumb(key)){
            wrapperThumb.put(key, writer);
        } else {
            wrapperBig.put(key, writer);
        }

    }


    /**
     * Delete the file for the selected key
     * @param key
     */
    @Override
    public void delete(Key key) {

        EngineKeyParser keyParser = new EngineKeyParser(key);

        if (keyMatchesThumb(key)){
            wrapperThumb.delete(key);
        } else {
            wrapperBig.delete(key);
        }
    }

    /**
     * Clear the cache
     */
    @Override
    public void clear() {
        // Empties both subfolders.
        wrapperThumb.clear();
        wrapperBig.clear();
    }

    /**
     * Does this key match the thumbs folder/cache
     * @param key
     * @return
     */
    private boolean keyMatchesThumb(Key key){

        // intercept the key, decide where to save
        KeyParser parsedKey = KeyParserFactory.generateKeyParserFromKey(key);

        ThumbKeyMatcher thumbKeyMatcher = new ThumbKeyMatcher();
        // Keys whose signature contains ThumbSignature's text go to the thumb cache; all others,
        // including those without a signature, go to the big cache.
        if (thumbKeyMatcher.matches(parsedKey.getSignature())){
            return true;
        } else {
            return false;
        }
    }

}
