package com.quarolin.lite.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = FileUtils.class.getName();

    /**
     * Deletes the directory with everything in it.
     */
    public static boolean deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteDirectory(f);
                } else {
                    f.delete();
                }
            }
        }
        return dir.delete();
    }

    /**
     * The image file as a data URL ("data:image/png;base64,..."), so a page loaded without a base
     * URL can show it. An unreadable file gives "".
     */
    public static String getImageUrl(String path) {
        if (path == null) {
            return "";
        }
        File file = new File(path);
        try {
            InputStream is = new FileInputStream(file);
            byte[] data;
            try {
                data = IOUtils.toByteArray(is);
            } finally {
                is.close();
            }
            String mime = getMimeType(file);
            if (mime == null) {
                mime = "image/*";
            }
            return "data:" + mime + ";base64," + Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (IOException e) {
            RemoteLog.d(TAG, e);
            return "";
        }
    }

    /**
     * Number of bytes left in the stream. The stream is read to its end; if it supports mark, it
     * is reset afterwards. -1 when reading fails.
     */
    public static long getInputStreamSize(InputStream inputStream) {
        boolean marked = inputStream.markSupported();
        if (marked) {
            inputStream.mark(Integer.MAX_VALUE);
        }
        long size = 0;
        byte[] buffer = new byte[8192];
        try {
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                size += read;
            }
            if (marked) {
                inputStream.reset();
            }
        } catch (IOException e) {
            RemoteLog.d(TAG, e);
            return -1;
        }
        return size;
    }

    /**
     * The image type read from the file's header, else the type of its extension; null when
     * neither is known.
     */
    public static String getMimeType(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outMimeType != null) {
            return options.outMimeType;
        }
        return getMimeType(file.getName());
    }

    /**
     * The type of the extension of a file name or URL, e.g. "image/jpeg" for ".../a.JPG"; null
     * when there is no known extension.
     */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null || extension.isEmpty()) {
            int dot = url.lastIndexOf('.');
            if (dot < 0 || dot < url.lastIndexOf('/')) {
                return null;
            }
            extension = url.substring(dot + 1);
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    /**
     * Copies the content behind the uri into the app's pictures folder and returns the copy. The
     * copy keeps the content's display name, prefixed with the current time so it is unique.
     */
    public static File saveExternalImageToSharedFolder(Uri uri, Context context) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            throw new IOException("External storage not available");
        }
        dir.mkdirs();

        ContentResolver resolver = context.getContentResolver();
        String name = null;
        Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        if (name == null || !name.contains(".")) {
            String type = resolver.getType(uri);
            String extension = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            name = (name == null ? "image" : name) + "." + (extension == null ? "jpg" : extension);
        }
        File dst = new File(dir, System.currentTimeMillis() + "_" + new File(name).getName());

        InputStream is = resolver.openInputStream(uri);
        if (is == null) {
            throw new IOException("Cannot open " + uri);
        }
        OutputStream os;
        try {
            os = new FileOutputStream(dst);
        } catch (IOException e) {
            is.close();
            throw e;
        }
        try {
            IOUtils.copy(is, os);
        } finally {
            is.close();
            os.close();
        }
        return dst;
    }
}
