/*
 * Glide decoder that turns an image stream into a bitmap with a fixed-size stripe cut off one
 * edge, then rotates the result. decode buffers the whole stream and reads only its bounds first.
 * The landscape or portrait case comes from the width and height given to the constructor, not
 * from the stream. The decoder cuts the stripe from the bottom for landscape and from the right
 * for portrait, and only when the relevant decoded side is at least 1250 pixels. It then
 * region-decodes that rectangle, rotates it by the stored orientation and wraps it in a resource
 * backed by the pool.
 */
package com.quarolin.lite.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.util.Log;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.quarolin.lite.utils.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class WhiteStripeDecoder implements ResourceDecoder<InputStream, Bitmap> {

    private static final String TAG = WhiteStripeDecoder.class.getName();
    /**
     * Number of pixel rows or columns removed from one edge of large images.
     */
    public static final int DEFAULT_TRIM_SIZE = 90;

    private int trimSize = DEFAULT_TRIM_SIZE;
    private int picMaxWidthOrHeight = 1300;

    private BitmapPool bitmapPool;
    /**
     * The original width and height only choose between landscape and portrait; the actual crop
     * uses the decoded stream's bounds.
     */
    private int originalWidth;
    private int originalHeight;
    private int orientation;

    public WhiteStripeDecoder(BitmapPool bitmapPool, int width, int height, int orientation) {
        this.bitmapPool = bitmapPool;
        this.originalWidth = width;
        this.originalHeight = height;
        this.orientation = orientation;
    }

    @Override
    public boolean handles(InputStream source, Options options) {
        // Accepts every stream, so this decoder takes any InputStream source it is registered for.
        return true;
    }

    @Override
    public Resource<Bitmap> decode(InputStream source, int width, int height, Options glideOptions) throws IOException {
        Log.d(TAG, "decoder width: " + width + ", decoder height: " + height);
        // The bytes are buffered because the data is read twice: once for bounds, once by the
        // region decoder.
        byte[] byteArray = IOUtils.toByteArray(source);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only read the image dimensions
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds no pixels are allocated; only outWidth and outHeight are filled
        // in.
        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);

        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(byteArray, 0, byteArray.length, false);
        BitmapFactory.Options decoderOptions = new BitmapFactory.Options();
        decoderOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap;

        BitmapUtils.AspectRatio aspectRatio = null;
        // The two branches cover every case, so aspectRatio is never null, and a square original
        // counts as landscape.
        if (originalWidth >= originalHeight) {
            aspectRatio = BitmapUtils.AspectRatio.ASPECT_RATIO_LANDSCAPE;
        } else if (originalWidth < originalHeight) {
            aspectRatio = BitmapUtils.AspectRatio.ASPECT_RATIO_PORTRAIT;
        }

        // Small images are kept whole; larger ones lose a stripe of trimSize pixels
        Rect trimmedRect;
        // Example: landscape bounds 1600x1200 give rect (0,0,1600,1110), dropping the bottom 90
        // rows; portrait 1200x1600 gives (0,0,1110,1600), dropping the right 90 columns; landscape
        // 1000 wide is kept whole.
        if ((aspectRatio == BitmapUtils.AspectRatio.ASPECT_RATIO_LANDSCAPE && options.outWidth < 1250) ||
            (aspectRatio == BitmapUtils.AspectRatio.ASPECT_RATIO_PORTRAIT && options.outHeight < 1250)) {
            trimmedRect = new Rect(0, 0, options.outWidth, options.outHeight);
        } else {
            trimmedRect = new Rect(0, 0, options.outWidth - (aspectRatio == BitmapUtils.AspectRatio.ASPECT_RATIO_LANDSCAPE ? 0 : trimSize),
                    options.outHeight - (aspectRatio == BitmapUtils.AspectRatio.ASPECT_RATIO_LANDSCAPE ? trimSize : 0));
        }

        try {
            bitmap = decoder.decodeRegion(trimmedRect, decoderOptions);
        } finally {
            // Recycling in finally releases the native decoder even when decodeRegion throws.
            decoder.recycle();
        }
        // Rotation runs after cropping, so the stripe is removed relative to the stored image, not
        // the rotated one.
        bitmap = BitmapUtils.rotateBitmap(bitmap, orientation);

        return BitmapResource.obtain(bitmap, bitmapPool);
    }

    private Bitmap cropWhiteStripe() {
        BitmapUtils.AspectRatio aspectRatio = null;

        if (originalWidth >= originalHeight) {
            aspectRatio = BitmapUtils.AspectRatio.ASPECT_RATIO_LANDSCAPE;
        } else if (originalWidth < originalHeight) {
            aspectRatio = BitmapUtils.AspectRatio.ASPECT_RATIO_PORTRAIT;
        }
        return null;
    }

    private Bitmap findBitmap(int width, int height) {
        // Reuses a pooled ARGB_8888 bitmap of the requested size when one exists, otherwise
        // allocates a new one.
        Bitmap result = bitmapPool.get(width, height, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        return result;
    }
}
