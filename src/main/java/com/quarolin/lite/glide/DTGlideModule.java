/*
 * Configures Glide through its module hooks. applyOptions stores the context and builder in static
 * fields and installs a two-folder disk cache sized for the online case. registerComponents sends
 * GlideUrl loading through an OkHttp client with 30-second read, write and connect timeouts.
 * setGlideCacheSize can be called again, but it does nothing until applyOptions has stored both
 * statics, and it only acts by passing a new factory to that stored builder.
 */
package com.quarolin.lite.glide;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.quarolin.lite.App;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class DTGlideModule implements GlideModule {

    private static final String TAG = DTGlideModule.class.getName();

    /**
     * 250 * 1024 * 1024 = 262,144,000 bytes, the limit requested while online.
     */
    public static final int MAX_CACHE_SIZE_ONLINE = 250 * 1024 * 1024; // 250 MB
    /**
     * The limit requested offline; it is widened to long before App.getCacheSize sees it.
     */
    public static final int MAX_CACHE_SIZE_OFFLINE = Integer.MAX_VALUE; // ~2GB

    /**
     * Set only by applyOptions; setGlideCacheSize skips all work while either static is null.
     */
    private static Context context;
    private static GlideBuilder builder;


    @Override
    public void applyOptions(Context cont, GlideBuilder b) {

        context = cont;
        builder = b;

        setGlideCacheSize(true);

    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {

        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .build();

        // replace(modelClass, dataClass, factory)
        // 1) pass in the custom OkHttpClient
        // 2) Glide has some built in ModelLoaderFactories, use that one
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(okHttpClient));
    }


    /**
     * Set the disk cache size for Glide
     *
     * @param online
     */
    public static void setGlideCacheSize(boolean online){

        if (DTGlideModule.context != null && DTGlideModule.builder != null){

            int cacheSize = App.getCacheSize(online ? (long) MAX_CACHE_SIZE_ONLINE : (long) MAX_CACHE_SIZE_OFFLINE);

            // Dividing by 1024f twice gives megabytes with a fraction instead of a truncated whole
            // number.
            Log.d(TAG, "Glide cache size is: " + cacheSize / 1024f / 1024f + "MB");

            // The size is split evenly between the preview and thumbnail caches: 262,144,000 bytes
            // returned unchanged gives 131,072,000 each, and an odd total loses one byte to
            // integer division.
            DiskCache.Factory dCache = new MutlipleDiskLruCacheFactory(
                    context,
                    "glide-cache-preview",
                    "glide-cache-thumbs",
                    cacheSize/2,
                    cacheSize/2
            );

            // setDiskCache is needed to apply the config
            builder.setDiskCache(dCache);

        }
    }

}
