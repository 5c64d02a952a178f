/*
 * Adds no behaviour to DiskLruCacheWrapper; it only makes its directory-and-size constructor
 * callable, one instance per subfolder.
 */
package com.quarolin.lite.glide;

import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;

import java.io.File;

/**
 * Plain subclass of the DiskLruCacheWrapper
 */
public class CustomDiskLruCacheWrapper extends DiskLruCacheWrapper {


    public CustomDiskLruCacheWrapper(File directory, int maxSize) {
        super(directory, maxSize);
    }

}
