/*
 * Worker that looks for a reason to prompt the user about their images and posts at most one
 * notification per run. doWork first checks the preference switch and the stored timestamp. It
 * then tries four checks in fixed priority: images the server reports as auto-submittable,
 * unfinished files on the server, valid DCIM images modified since the stored timestamp, and old
 * pictures in the local database eligible for Google import. The first check that returns true
 * saves a new timestamp and sends its notification, and the later checks are skipped. That single
 * timestamp is both the weekly throttle and the cutoff date checkNewImages compares against.
 */
package com.quarolin.lite.services;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.camera.gallery.IImage;
import com.android.camera.gallery.IImageList;
import com.android.camera.gallery.ImageManager;
import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.activity.FirstScreenActivity;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.manager.PictureManager;
import com.quarolin.lite.notifications.NotificationsManager;

import java.io.File;
import java.util.Date;

import org.json.JSONException;

public class CheckNewImagesWorker extends Worker {

    private static final String TAG = CheckNewImagesWorker.class.getName();

    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000, which still fits in an
     * int before it is widened to long.
     */
    public static final long CHECK_DELAY = 7 * 24 * 60 * 60 * 1000;

    public CheckNewImagesWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("Services2WorkersMigrate", this.getClass().getSimpleName() + " doWork");

        // Check if enabled
        if (!App.getInstance().getPreferences().isCheckNewImages()) {
            Log.d(TAG, "doWork: check for new images disabled");
            return Result.success();
        }

        // Check if it's time
        long lastCheckTimestamp = App.getInstance().getPreferences().getLastTimestampForNewImagesCheck();
        // With a stored timestamp of 0, the current time is far past 0 + CHECK_DELAY, so the first
        // run proceeds. A run three days after the last notification returns here. Every exit of
        // doWork reports success, so WorkManager never retries a run.
        if (System.currentTimeMillis() < lastCheckTimestamp + CHECK_DELAY) {
            Log.d(TAG, "doWork: check too soon");
            return Result.success();
        }

        // Any exception from the network, database or media checks is swallowed here, so the run
        // ends without saving a timestamp and the next run repeats the checks.
        try {
            // First check if we have images that can be auto-submitted
            boolean hasAutoSubmittableImages = checkAutoSubmittableImages();
            Log.d(TAG, "hasAutoSubmittableImages: " + hasAutoSubmittableImages);
            if (hasAutoSubmittableImages) {
                // The timestamp is saved only when a notification is sent. When every check is
                // false it stays unchanged, so later runs keep checking against the same earlier
                // cutoff.
                App.getInstance().getPreferences().setLastTimestampForNewImagesCheck();
                // All four notifications share the id NEW_FILES_NOTIF_ID and differ only in text and
                // the "auto_submittable_files", "unfinished_files", "albums" or "import_google" key.
                App.getInstance().getNotificationsService().sendDefaultNotification(FirstScreenActivity.class, NotificationsManager.NEW_FILES_NOTIF_ID, App.getInstance().getString(R.string.nofif_auto_submittable_files), "auto_submittable_files", null, null, null);
            } else {
                // Unfinished images
                boolean hasUnfinishedImages = checkUnfinishedImages();
                Log.d(TAG, "hasUnfinishedImages: " + hasUnfinishedImages);
                if (hasUnfinishedImages) {
                    App.getInstance().getPreferences().setLastTimestampForNewImagesCheck();
                    App.getInstance().getNotificationsService().sendDefaultNotification(FirstScreenActivity.class, NotificationsManager.NEW_FILES_NOTIF_ID, App.getInstance().getString(R.string.notif_unfinished_images), "unfinished_files", null, null, null);
                } else {
                    // Check if we have new images since the last check (files from DCIM folder)
                    boolean hasNewImages = checkNewImages();
                    Log.d(TAG, "hasNewImages: " + hasNewImages);
                    if (hasNewImages) {
                        App.getInstance().getPreferences().setLastTimestampForNewImagesCheck();
                        App.getInstance().getNotificationsService().sendDefaultNotification(FirstScreenActivity.class, NotificationsManager.NEW_FILES_NOTIF_ID, App.getInstance().getString(R.string.notif_new_files), "albums", null, null, null);
                    } else {
                        // Check if it's user from Google Photos
                        boolean hasOldGooglePhotosImages = checkOldGooglePhotosImages();
                        Log.d(TAG, "hasOldGooglePhotosImages: " + hasOldGooglePhotosImages);
                        if (hasOldGooglePhotosImages) {
                            App.getInstance().getPreferences().setLastTimestampForNewImagesCheck();
                            App.getInstance().getNotificationsService().sendDefaultNotification(FirstScreenActivity.class, NotificationsManager.NEW_FILES_NOTIF_ID, App.getInstance().getString(R.string.notif_old_google_photos_images), "import_google", null, null, null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Result.success();
    }

    /**
     * Reads ImagesCount from the server response. A null or unsuccessful response, or a missing or
     * non-integer field, yields false.
     */
    private boolean checkAutoSubmittableImages() {
        ApiResponse response = Connection.getAutoSubmittableImages(1, 1, false);
        if (response != null && response.isSuccess()) {
            try {
                int count = response.data.getInt("ImagesCount");
                return count > 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Same pattern as checkAutoSubmittableImages, reading the UnfinishedFilesCount field.
     */
    private boolean checkUnfinishedImages() {
        ApiResponse response = Connection.getUnfinishedFiles(1, 1, false);
        if (response != null && response.isSuccess()) {
            try {
                int count = response.data.getInt("UnfinishedFilesCount");
                return count > 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * True when at least one external image resolves to a path under the public DCIM directory, is
     * VALID per PictureManager, and has a file modification time strictly after the stored
     * timestamp. Without read permission it returns false before querying the media store.
     */
    private boolean checkNewImages() {
        // First make sure we have the read permission
        if (!App.getInstance().hasReadPermission()) {
            return false;
        }

        // Get all the external images
        IImageList imageList = ImageManager.makeImageList(getApplicationContext().getContentResolver(), ImageManager.DataLocation.EXTERNAL, 1, 2, null);
        long lastTimestamp = App.getInstance().getPreferences().getLastTimestampForNewImagesCheck();
        Date previousDate;
        // With no stored timestamp the cutoff is the current time, so only files modified after
        // this moment count. Example: with the last notification on day 0, a photo taken on day 5
        // is counted by the run on day 8.
        if (lastTimestamp > 0) {
            previousDate = new Date(lastTimestamp);
        } else {
            previousDate = new Date();
        }
        if (imageList.getCount() > 0) {
            boolean hasNewImages = false;
            for (int i = 0; i < imageList.getCount(); i++) {
                IImage image = imageList.getImageAt(i);
                File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                Uri uri = image.fullSizeImageUri();
                String rPath = getRealPathFromURI(getApplicationContext(), uri);
                // A plain string prefix test on the resolved path; images whose URI yields no DATA
                // path are skipped.
                if (rPath != null && rPath.startsWith(dcimDir.toString())) {
                    if (PictureManager.getImageValidationState(rPath) == PictureManager.ImageValidationState.VALID) {
                        File f = new File(rPath);
                        Date lastModified = new Date(f.lastModified());
                        if (lastModified.after(previousDate)) {
                            hasNewImages = true;
                        }
                    }
                }
            }
            // The list is closed on both return paths once iteration ends.
            imageList.close();
            return hasNewImages;
        }
        imageList.close();
        return false;
    }

    private boolean checkOldGooglePhotosImages() {
        // Checks if we have old pictures eligible for import
        return App.getInstance().getDatabase().hasOldPicturesEligibleForImport("google");
    }

    /**
     * Resolves a content URI to a filesystem path through its MediaStore DATA column. It returns
     * null when the query gives no cursor or no rows, and the finally block closes the cursor in
     * every case.
     */
    private String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
