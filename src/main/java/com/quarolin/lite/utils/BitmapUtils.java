package com.quarolin.lite.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import com.quarolin.lite.App;
import com.quarolin.lite.entity.Picture;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtils {
    private static final String TAG = BitmapUtils.class.getName();

    public enum AspectRatio {
        ASPECT_RATIO_LANDSCAPE,
        ASPECT_RATIO_PORTRAIT
    }

    /**
     * How showImage places the image in its view; applied only when the image is fitted to the
     * view.
     */
    public enum CenterType {
        CENTER_INSIDE,
        CENTER_CROP
    }

    public static class Dimensions {
        public int width;
        public int height;

        public Dimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Decodes the image file, scaled to width x height. It is decoded with the largest power-of-two
     * inSampleSize that keeps it at least that size, then scaled exactly. Null when the file cannot
     * be decoded.
     */
    public static Bitmap getPhotoBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        if (width > 0 && height > 0 && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    private static int getSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sampleSize;
        }
        while (width / (sampleSize * 2) >= reqWidth && height / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * The size of a width x height image scaled down, keeping its aspect ratio, to fit maxWidth x
     * maxHeight. A limit of 0 means no limit; images are never scaled up.
     */
    public static Dimensions getScaledImageDimensions(int width, int height, int maxWidth, int maxHeight) {
        float ratio = 1f;
        if (maxWidth > 0 && width > maxWidth) {
            ratio = Math.min(ratio, (float) maxWidth / width);
        }
        if (maxHeight > 0 && height > maxHeight) {
            ratio = Math.min(ratio, (float) maxHeight / height);
        }
        return new Dimensions(Math.max(1, Math.round(width * ratio)), Math.max(1, Math.round(height * ratio)));
    }

    /**
     * The EXIF orientation tag of the image (ExifInterface.ORIENTATION_*), ORIENTATION_NORMAL when
     * it has none or cannot be read.
     */
    public static int getImageExifOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            RemoteLog.d(TAG, e);
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Turns the bitmap upright for the given EXIF orientation (rotations and mirrorings). The
     * bitmap itself is returned when no change is needed.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A copy of the bitmap with its corners rounded by radius pixels; outside the corners it is
     * transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Decodes the image at srcPath and writes it to dstPath in the given format at quality 100.
     */
    public static void convertToFormat(String srcPath, String dstPath, Bitmap.CompressFormat format) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + srcPath);
        }
        FileOutputStream os = new FileOutputStream(dstPath);
        try {
            if (!bitmap.compress(format, 100, os)) {
                throw new IOException("Cannot write " + dstPath);
            }
        } finally {
            os.close();
            bitmap.recycle();
        }
    }

    /**
     * Downloads and decodes the image; null for a null url or on failure. Does network I/O on the
     * calling thread.
     */
    public static Bitmap getBitmapFromURL(String url) {
        if (url == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream is = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            RemoteLog.d(TAG, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A notification large icon for the picture with this server id, from the local database. The
     * image source is Picture.getPathSizeSmall(localOverride): the local file when there is one,
     * else the thumbnail URL. Null when the id is unknown or the image cannot be loaded.
     */
    public static Bitmap getLargeBitmapFromImageId(String imageId, boolean localOverride) {
        if (imageId == null) {
            return null;
        }
        int serverId;
        try {
            serverId = Integer.parseInt(imageId);
        } catch (NumberFormatException e) {
            return null;
        }
        Picture picture = App.getInstance().getDatabase().getPictureByServerId(serverId);
        if (picture == null) {
            return null;
        }
        String path = picture.getPathSizeSmall(localOverride);
        if (path == null) {
            return null;
        }

        Resources res = App.getInstance().getResources();
        int maxWidth = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int maxHeight = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

        if (StringUtils.isFile(path)) {
            String filePath = path.startsWith("file://") ? path.substring("file://".length()) : path;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            Dimensions dim = getScaledImageDimensions(options.outWidth, options.outHeight, maxWidth, maxHeight);
            return getPhotoBitmap(filePath, dim.width, dim.height);
        }

        Bitmap bitmap = getBitmapFromURL(path);
        if (bitmap == null) {
            return null;
        }
        Dimensions dim = getScaledImageDimensions(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight);
        if (dim.width == bitmap.getWidth() && dim.height == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, dim.width, dim.height, true);
    }

    /**
     * Loads the image (a String path or URL, a Uri or a File) into the view with App's Picasso.
     * With fit the image is sized to the view and placed by centerType; fadeIn keeps Picasso's
     * fade.
     */
    public static void showImage(Context context, ImageView imageView, Object source, boolean fit, boolean fadeIn, CenterType centerType) {
        createRequest(source, fit, fadeIn, centerType).into(imageView);
    }

    /**
     * As showImage, reporting the result to callback.
     */
    public static void showImageCallback(Context context, ImageView imageView, Uri uri, boolean fit, boolean fadeIn, CenterType centerType, Callback callback) {
        createRequest(uri, fit, fadeIn, centerType).into(imageView, callback);
    }

    /**
     * Loads the image scaled down to the view's size, cropped to fill it. The size comes from the
     * view's layout params when they are fixed, else from the view once it is measured.
     */
    public static void showScaledImage(Activity activity, ImageView imageView, String url) {
        RequestCreator request = load(url);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (params != null && params.width > 0 && params.height > 0) {
            request.resize(params.width, params.height);
        } else {
            request.fit();
        }
        request.centerCrop().into(imageView);
    }

    private static RequestCreator createRequest(Object source, boolean fit, boolean fadeIn, CenterType centerType) {
        RequestCreator request = load(source);
        if (fit) {
            request.fit();
            if (centerType == CenterType.CENTER_CROP) {
                request.centerCrop();
            } else if (centerType == CenterType.CENTER_INSIDE) {
                request.centerInside();
            }
        }
        if (!fadeIn) {
            request.noFade();
        }
        return request;
    }

    /**
     * An empty path loads nothing, like a null one (Picasso rejects empty paths).
     */
    private static RequestCreator load(Object source) {
        Picasso picasso = App.getInstance().getPicassoImageLibrary();
        if (source instanceof Uri) {
            return picasso.load((Uri) source);
        }
        if (source instanceof File) {
            return picasso.load((File) source);
        }
        String path = source == null ? null : source.toString();
        return picasso.load(path == null || path.isEmpty() ? null : path);
    }
}
