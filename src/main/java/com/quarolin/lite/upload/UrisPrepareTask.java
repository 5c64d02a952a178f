/*
 * Turns shared content URI strings into Picture objects, then runs the parent task's background
 * work on them. Each URI gets a mime type from the content resolver, falling back to one guessed
 * from the string, and non-images are skipped. A picture is built from the real file path when
 * that file exists; otherwise the content is copied into the shared folder and the picture is
 * marked external. Unreadable images set hasErrors and add CANNOT_OPEN to imageValidationStates,
 * and copied files are recorded so cleanup can delete them.
 */
package com.quarolin.lite.upload;

import android.net.Uri;
import android.util.Log;

import com.quarolin.lite.App;
import com.quarolin.lite.activity.ImageUploadActivity;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.manager.PictureFactory;
import com.quarolin.lite.manager.PictureManager;
import com.quarolin.lite.utils.FileUtils;
import com.quarolin.lite.utils.RealPathUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UrisPrepareTask extends ImagesPrepareTask {
    private List<String> uris;
    private List<File> tmpFiles = new ArrayList<>();

    public UrisPrepareTask(List<String> uris, ITaskCallbacks cb) {
        super(cb);
        this.uris = uris;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The inherited pictures field is filled before the parent's doInBackground is called.
        pictures = extractPictures(uris);

        return super.doInBackground(params);
    }

    private List<Picture> extractPictures(List<String> uriStrings) {
        List<Picture> result = new ArrayList<>();
        for (String uri : uriStrings) {
            // Cancellation is checked between URIs; pictures already extracted are kept and still
            // returned.
            if (isCancelled()) {
                break;
            }
            Picture picture = extractPictureFromUri(uri);
            if (picture != null) {
                result.add(picture);
            }
        }

        return result;
    }

    /**
     * Extract picture from share intent URI.
     * </p>
     * Steps:
     * <ul>
     * <li>If we can get real file path of the original file then just try to create a new picture for it.</li>
     * <li>Else copy this file to the shared folder and create picture from there.</li>
     * </ul>
     *
     * @return A Picture extracted from URI, or null if it can't be read or isn't an image.
     */
    private Picture extractPictureFromUri(String uriString) {
        if (uriString != null) {
            try {
                Uri uri = Uri.parse(uriString);
                String mime = App.getInstance().getApplicationContext().getContentResolver().getType(uri);
                if (mime == null) {
                    mime = FileUtils.getMimeType(uriString);
                }
                // If both mime lookups give null, this throws NullPointerException, which the
                // outer catch turns into a null result without setting hasErrors.
                if (!mime.startsWith("image")) return null;

                String realPath = null;
                try {
                    // A failed lookup is only logged and leaves realPath null, so the copy branch
                    // below is used instead.
                    realPath = RealPathUtil.getRealPath(App.getInstance().getApplicationContext() , uri);
                } catch (Exception e) {
                    Log.d(ImageUploadActivity.TAG, "extractPictureFromUri exception at extract real path for external image");
                    e.printStackTrace();
                }
                // For a URI ending in "/media/42" this is "42", stored as the gallery id; a
                // non-numeric segment is logged and the picture is kept without one.
                String galleryId = uri.getLastPathSegment();
                if (realPath != null && new File(realPath).exists()) {
                    Picture picture;
                    try {
                        picture = PictureFactory.createFromFile(new File(realPath));
                        if (galleryId != null) {
                            try {
                                picture.setGalleryId(Integer.valueOf(galleryId));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }

                        return picture;
                    } catch (Exception e) {
                        e.printStackTrace();
                        hasErrors = true;
                        imageValidationStates.add(PictureManager.ImageValidationState.CANNOT_OPEN);
                        return null;
                    }
                }

                // Just copy the file to the shared folder, and import from there
                File dstImage;
                try {
                    dstImage = FileUtils.saveExternalImageToSharedFolder(uri, App.getInstance().getApplicationContext());
                    // A null copy, or one that is not a regular file, falls through to the
                    // CANNOT_OPEN result below.
                    if (dstImage != null && dstImage.isFile()) {
                        // The copy is tracked so cleanup can remove it.
                        tmpFiles.add(dstImage);
                        Picture picture = PictureFactory.createFromFile(dstImage);
                        if (galleryId != null) {
                            try {
                                picture.setGalleryId(Integer.valueOf(galleryId));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        // The picture is marked external.
                        picture.setIsExternalSource(true);

                        return picture;
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                    hasErrors = true;
                    imageValidationStates.add(PictureManager.ImageValidationState.CANNOT_OPEN);
                    return null;
                }

                hasErrors = true;
                imageValidationStates.add(PictureManager.ImageValidationState.CANNOT_OPEN);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Only the copies made in the shared folder are deleted; files found at their real paths
        // are left alone.
        for(File f : tmpFiles) {
            if(f.exists()) {
                f.delete();
            }
        }
    }
}
