/*
 * Decides which single reminder notification, if any, to send about images waiting for the user.
 * handleIntent checks four cases in priority order and stops at the first true one: server-side
 * auto-submittable images, server-side unfinished files, new valid photos under DCIM modified
 * since the last recorded check, and the database's old-picture check for "google". The matching
 * case sends its notification under the shared new-files id. Whatever the outcome, it then calls
 * CheckNewImagesWorker.setNextRun.
 */
package com.quarolin.lite.services;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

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
import org.json.JSONObject;

public class CheckNewImagesService extends BaseIntentService {
    private static final String TAG = CheckNewImagesService.class.getName();

    public CheckNewImagesService() {
        super(TAG);
    }

    public static void startService(Context context) {
        ServiceManager.startService(context, new Intent(context, CheckNewImagesService.class));
    }

    private boolean checkAutoSubmittableImages() {
        // Only the ImagesCount total in the response is read. A null or failed response, or a JSON
        // error, counts as no images.
        ApiResponse response = Connection.getAutoSubmittableImages(1, 1, false);
        if (response != null && response.isSuccess()) {
            try {
                JSONObject jsonObject = response.data;
                int imagesCount = jsonObject.getInt("ImagesCount");
                return imagesCount > 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    private boolean checkUnfinishedImages() {
        // Same pattern as the check above, reading UnfinishedFilesCount instead. Any failure
        // reports false.
        ApiResponse response = Connection.getUnfinishedFiles(1, 1, false);
        if (response != null && response.isSuccess()) {
            try {
                JSONObject jsonObject = response.data;
                int imagesCount = jsonObject.getInt("UnfinishedFilesCount");
                return imagesCount > 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    private boolean checkNewImages(){
        // Without read permission the media scan is skipped and no new images are reported.
        if (!App.getInstance().hasReadPermission())
            return false;

        // images only, sorted descending
        IImageList list = ImageManager.makeImageList(getContentResolver(), ImageManager.DataLocation.EXTERNAL, 1, 2, null);

        long lastTimestamp = App.getInstance().getPreferences().getLastTimestampForNewImagesCheck();
        Date lastDate;
        // A stored value of 0 or less falls back to the current time. A first check therefore
        // counts only files modified after this moment.
        if(lastTimestamp>0){
            lastDate = new Date(lastTimestamp);
        }else{
            lastDate = new Date();
        }

        if(list.getCount()>0){
            boolean hasNewImage = false;
            for (int i = 0; i < list.getCount(); i++) {
                IImage image = list.getImageAt(i);
                // The prefix test below keeps only files inside the public DCIM directory.
                String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
                String path = getRealPathFromURI(this, image.fullSizeImageUri());
                // An image is skipped when it has no resolvable path, lies outside DCIM, or is not
                // VALID according to PictureManager.
                if(path != null && path.startsWith(dcimPath) && PictureManager.getImageValidationState(path) == PictureManager.ImageValidationState.VALID) {
                    File imgFile = new File(path);
                    Date modifiedDate = new Date(imgFile.lastModified());
                    // The comparison is strict, so a file modified exactly at lastDate is not new.
                    // The loop keeps scanning after a match even though the answer is already
                    // true.
                    if (modifiedDate.after(lastDate))
                        hasNewImage = true;
                }
            }
            // The list is closed on both the found and empty paths before returning.
            list.close();
            return hasNewImage;
        }

        list.close();
        return false;
    }

    private boolean checkOldGooglePhotosImages() {
        return App.getInstance().getDatabase().hasOldPicturesEligibleForImport("google");
    }

    /**
     * Resolves a content Uri to a file path by reading the DATA column of the first row. Returns
     * null when the query gives no cursor or no rows. The finally block closes the cursor on every
     * path, including the early return.
     */
    private String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null || !cursor.moveToFirst())
                return null;
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void handleIntent(Intent intent) {
        // The checks are posted to the looper of the thread running handleIntent rather than run
        // inline.
        Handler handler = new Handler();
        handler.post(() -> {
            try {
                Log.d(TAG, "start");
                boolean hasAutoSubmittableImages = checkAutoSubmittableImages();
                Log.d(TAG, "hasAutoSubmittableImages: " + hasAutoSubmittableImages);
                if (hasAutoSubmittableImages) {
                    App.getInstance().getNotificationsService().sendDefaultNotification(
                            FirstScreenActivity.class,
                            NotificationsManager.NEW_FILES_NOTIF_ID,
                            getString(R.string.nofif_auto_submittable_files),
                            "auto_submittable_files",
                            null,
                            null,
                            null
                    );
                } else {
                    boolean hasUnfinishedImages = checkUnfinishedImages();
                    Log.d(TAG, "hasUnfinishedImages: " + hasUnfinishedImages);
                    if (hasUnfinishedImages) {
                        App.getInstance().getNotificationsService().sendDefaultNotification(
                                FirstScreenActivity.class,
                                NotificationsManager.NEW_FILES_NOTIF_ID,
                                getString(R.string.notif_unfinished_images),
                                "unfinished_files",
                                null,
                                null,
                                null
                        );
                    } else {
                        boolean hasNewImages = checkNewImages();
                        Log.d(TAG, "hasNewImages: " + hasNewImages);
                        if (hasNewImages) {
                            // The baseline for new images moves only when new images were found,
                            // just before that notification is sent. Preferences supplies the
                            // stored value, since no argument is passed.
                            App.getInstance().getPreferences().setLastTimestampForNewImagesCheck();

                            App.getInstance().getNotificationsService().sendDefaultNotification(
                                    FirstScreenActivity.class,
                                    NotificationsManager.NEW_FILES_NOTIF_ID,
                                    getString(R.string.notif_new_files),
                                    "albums",
                                    null,
                                    null,
                                    null
                            );
                        } else {
                            boolean hasOldGooglePhotosImages = checkOldGooglePhotosImages();
                            Log.d(TAG, "hasOldGooglePhotosImages: " + hasOldGooglePhotosImages);
                            if (hasOldGooglePhotosImages) {
                                App.getInstance().getNotificationsService().sendDefaultNotification(
                                        FirstScreenActivity.class,
                                        NotificationsManager.NEW_FILES_NOTIF_ID,
                                        getString(R.string.notif_old_google_photos_images),
                                        "import_google",
                                        null,
                                        null,
                                        null
                                );
                            }
                        }
                    }
                }
            }catch (Exception ex){
                // Any exception from a check or notification is caught here, so setNextRun below
                // is still reached.
                ex.printStackTrace();
            }

            // Runs after every outcome, whether a notification was sent, none was, or an error
            // occurred.
            CheckNewImagesWorker.setNextRun();
        });
    }
}
