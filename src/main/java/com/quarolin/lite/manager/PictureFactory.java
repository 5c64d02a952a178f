package com.quarolin.lite.manager;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import com.android.camera.gallery.ImageManager;
import com.quarolin.lite.entity.Picture;

import java.io.File;

public class PictureFactory {
    /**
     * Creates a picture object from a File object
     * @param f
     * @return
     */
    public static Picture createFromFile(File f)
    {
        Picture p = new Picture();
        p.setPhotoPath(f.getAbsolutePath());
        // The id logged is whatever a new Picture holds before it is saved.
        Log.d("IMPORT", "createFromFile: [" + p.getId() + "]: set state NEW");
        // NEW is set only here. createFromUri() leaves the default state.
        p.setState(Picture.State.NEW);
        return p;
    }

    /**
     * Creates a new picture from an Uri
     * @param uri
     * @param cr
     * @return
     */
    public static Picture createFromUri(Uri uri, ContentResolver cr)
    {
        // A null URI gives null, not an empty picture.
        if (uri == null)
        {
            return null;
        }

        Picture p = new Picture();

        // Try to get the real path
        String path = ImageManager.getRealPathFromURI(cr, uri);
        // An empty path is treated like a failed lookup. photoPath then holds the URI string, so
        // code that opens photoPath as a file must allow for that.
        if (path != null && path.length() > 0)
        {
            p.setPhotoPath(path);
        }
        // If it fails, fall back to the uri string
        else
        {
            p.setPhotoPath(uri.toString());
        }

        return p;
    }
}
