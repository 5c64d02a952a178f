/*
 * Builds the disk cache as two size-limited LRU caches in named subfolders of the app cache
 * directory and hands them to MultipleDiskLruCacheWrapper.get. That get keeps the first wrapper it
 * creates, so a later build still makes two new cache objects but returns the original wrapper,
 * whose static caches are not replaced.
 */
package com.quarolin.lite.glide;

import android.content.Context;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;

import java.io.File;

/**
 * Factory for multiple disk lru cache
 * The idea is that the big files go in one
 * sub-folder and the thumbs in another
 *
 */
public class MutlipleDiskLruCacheFactory implements DiskCache.Factory {

    private Context context;
    private String dirBig;
    private String dirThumbs;
    private int bigMaxSize;
    private int thumbMaxSize;


    public MutlipleDiskLruCacheFactory(Context context, String big, String thumb, int bigSize, int thumbSize){

        this.dirBig = big;
        this.dirThumbs = thumb;
        this.bigMaxSize = bigSize;
        this.thumbMaxSize = thumbSize;
        this.context = context;
    }

    /**
     * Build the cache
     * @return
     */
    @Override
    public DiskCache build() {

        // When no cache directory is available, null is returned before any cache objects are
        // made.
        File cacheDir = context.getCacheDir();
        if (null == cacheDir){
            return null;
        }
        // With the names from DTGlideModule these are cacheDir/glide-cache-preview and
        // cacheDir/glide-cache-thumbs.
        File big = new File(cacheDir, dirBig);
        File thumb = new File(cacheDir, dirThumbs);

        DiskLruCacheWrapper wrapperBig = new CustomDiskLruCacheWrapper(big, bigMaxSize);

        DiskLruCacheWrapper wrapperThumb = new CustomDiskLruCacheWrapper(thumb, thumbMaxSize);

        return MultipleDiskLruCacheWrapper.get(wrapperBig, wrapperThumb, bigMaxSize, thumbMaxSize);
    }
}
