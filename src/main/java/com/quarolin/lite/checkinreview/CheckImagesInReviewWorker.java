/*
 * Keeps asking the server for pending-image status while the local database still holds images in
 * review, and stops once none remain. CheckImagesInReviewDispatcher enqueues it with a network
 * constraint and one-hour linear backoff. Returning retry lets that backoff schedule the next
 * check, and returning success ends the chain. Registration with BackgroundSyncNotificationManager
 * brackets each run, and the foreground notification is shown only when the app is in the
 * background.
 */
package com.quarolin.lite.checkinreview;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quarolin.lite.App;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.workers.BackgroundSyncNotificationManager;

public class CheckImagesInReviewWorker extends Worker {

    private static final String TAG = "CheckImagesInReviewWorker";
    private static final String WORKER_ID = "check_images_in_review";
    private final BackgroundSyncNotificationManager notificationManager;
    /**
     * Taken from the App singleton when the worker object is built, before doWork runs.
     */
    private final DatabaseHandler db = App.getInstance().getDatabase();

    public CheckImagesInReviewWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.notificationManager = new BackgroundSyncNotificationManager(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("Services2WorkersMigrate", this.getClass().getSimpleName()+" doWork");
        Log.d(TAG, "doWork() started");

        // Register as active worker
        notificationManager.registerWorker(WORKER_ID);

        // Start as foreground ONLY if app is in background
        if (!App.isInForeground()) {
            ForegroundInfo foregroundInfo = notificationManager.createForegroundInfo();
            setForegroundAsync(foregroundInfo);
            Log.d(TAG, "Foreground service started (app in background)");
        } else {
            Log.d(TAG, "Running without foreground service (app in foreground)");
        }

        try {
            // Check if there are images in review
            if (db.hasImagesInReview()) {
                Log.d(TAG, "Found images in review - calling getPendingImages API");

                // Sync images in review status
                ApiResponse pendingResponse = Connection.getPendingImages(1,200, false);

                // Only code 0 counts as success. Any other code is logged with its message but
                // does not by itself cause a retry, since the outcome rests on the second database
                // check.
                if (pendingResponse.code == 0) {
                    Log.d(TAG, "Successfully synced pending images status");
                } else {
                    Log.w(TAG, "Error syncing pending images: code=" + pendingResponse.code +
                            ", message=" + pendingResponse.errorMessage);
                }
            } else {
                Log.d(TAG, "No images in review");
            }

            // Check again if there are still images in review after the update
            if (db.hasImagesInReview()) {
                // Reached when the second read, taken after the API call rather than reusing the
                // first answer, still finds images in review. Retry hands the next check to the
                // dispatcher's backoff.
                Log.d(TAG, "Still have images in review - will retry soon");
                return Result.retry();
            } else {
                Log.d(TAG, "No more images in review - stopping");
                return Result.success();
            }

        } catch (Exception e) {
            // Any exception, from the database or the API call, leads to retry, so polling
            // continues under the same backoff.
            Log.e(TAG, "doWork() error", e);
            // Retry on any error
            return Result.retry();
        } finally {
            notificationManager.unregisterWorker(WORKER_ID);
            Log.d(TAG, "doWork() finished, worker unregistered");
        }
    }
}
