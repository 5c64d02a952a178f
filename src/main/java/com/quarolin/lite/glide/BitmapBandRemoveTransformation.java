/*
 * Glide bitmap transformation that cuts the rectangle described by a PreviewCrop out of each
 * loaded bitmap. Before cutting, the crop width is clamped to the bitmap width. The clamped width
 * is written back into the same PreviewCrop object, so later calls see the narrowed value.
 */
package com.quarolin.lite.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.quarolin.lite.models.PreviewCrop;

import java.security.MessageDigest;
import java.util.UUID;

public class BitmapBandRemoveTransformation extends BitmapTransformation {

    private PreviewCrop previewCrop;

    public BitmapBandRemoveTransformation(Context context, PreviewCrop previewCrop) {
        this.previewCrop = previewCrop;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {

        // Only the width is clamped; left, top and height go to createBitmap unchanged. Example: a
        // crop width of 1200 on a 1000-pixel-wide bitmap is set to 1000 and stays 1000 for every
        // later call.
        if(previewCrop.getWidth()>toTransform.getWidth())
            previewCrop.setWidth(toTransform.getWidth());

        return Bitmap.createBitmap( toTransform, previewCrop.getLeft(), previewCrop.getTop(),
                previewCrop.getWidth(),previewCrop.getHeight() );
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Feeds a new random id on every call, so no two calls give the same key.
        messageDigest.update(UUID.randomUUID().toString().getBytes(CHARSET));
    }

}
