/*
 * Static entry point that schedules every background job at startup and cancels the upload and
 * model upload notifications on request. Scheduling calls each dispatcher's ensureScheduled in
 * turn. Each call sits in its own try block that catches Throwable, so an exception or error from
 * one dispatcher is logged and the remaining dispatchers are still scheduled. The class holds no
 * state, and nothing records which dispatchers succeeded.
 */
package com.quarolin.lite.workers;

import android.content.Context;
import android.util.Log;

import com.quarolin.lite.autoimport.AutoImportDispatcher;
import com.quarolin.lite.categories.CategoryInfoDispatcher;
import com.quarolin.lite.checkinreview.CheckImagesInReviewDispatcher;
import com.quarolin.lite.checkpictureids.CheckPictureIdsDispatcher;
import com.quarolin.lite.delete.DeleteLocalPicturesDispatcher;
import com.quarolin.lite.importpictures.ImportPicturesDispatcher;
import com.quarolin.lite.modelrelease.ModelInfoDispatcher;
import com.quarolin.lite.modelrelease.ModelReleaseCacheDispatcher;
import com.quarolin.lite.modelrelease.UploadModelNotificationManager;
import com.quarolin.lite.modelrelease.UploadModelReleasesDispatcher;
import com.quarolin.lite.notifications.NotificationsDispatcher;
import com.quarolin.lite.sendinreview.SendPictureInReviewDispatcher;
import com.quarolin.lite.services.CheckNewImagesDispatcher;
import com.quarolin.lite.submitimported.SubmitImportedPicturesDispatcher;
import com.quarolin.lite.suggest.SuggestDispatcher;
import com.quarolin.lite.upload.UploadNotificationManager;
import com.quarolin.lite.upload.UploadPicturesDispatcher;

/**
 * Central manager for all WorkManager workers in the application.
 * Provides a single entry point to initialize and manage all background workers.
 */
public class WorkersManager {

    /**
     * Tag for every log line here, including the per-dispatcher failure messages.
     */
    private static final String TAG = "WorkersManager";

    private WorkersManager() {
        // Prevent instantiation
    }

    /**
     * Initialize all background workers.
     */
    public static void initializeAllWorkers(Context context) {
        Log.d(TAG, "Initializing all workers");

        // Catching Throwable rather than Exception also covers errors, such as a class failing to
        // load, so one broken dispatcher cannot stop the rest of initialization.
        try {
            NotificationsDispatcher.ensureScheduled(context);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to initialize notifications worker", t);
        }
        try {
            // The calls run in the listed order on the caller's thread; none waits on or checks
            // the result of an earlier one.
            UploadPicturesDispatcher.ensureScheduled(context);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to initialize upload pictures worker", t);
        }

        try {
            DeleteLocalPicturesDispatcher.ensureScheduled(context);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to initialize delete local pictures worker", t);
        }

        try {
            // The model release upload and cache dispatchers are scheduled in separate blocks, so
            // a failure in one does not skip the other.
            UploadModelReleasesDispatcher.ensureScheduled(context);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to initialize upload model releases worker", t);
        }

        try {
            ModelReleaseCacheDispatcher.ensureScheduled(context);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to initialize model release cache worker", t);
        }

        try {
            SuggestDispatcher.ensureScheduled(context);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to initialize suggest pictures worker", t);
        }

        try {
            CheckPictureIdsDispatcher.ensureScheduled(context);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to initialize check picture IDs worker", t);
        }

        try {
            SubmitImportedPicturesDispatcher.ensureScheduled(context);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to initialize submit imported pictures worker", t);
        }

        try {
            SendPictureInReviewDispatcher.ensureScheduled(context);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to initialize send picture in review worker", t);
        }

        try {
            CheckImagesInReviewDispatcher.ensureScheduled(context);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to initialize check images in review worker", t);
        }

        try {
            ImportPicturesDispatcher.ensureScheduled(context);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to initialize import pictures worker", t);
        }

        try {
            ModelInfoDispatcher.ensureScheduled(context);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to initialize model info worker", t);
        }

        try {
            CategoryInfoDispatcher.ensureScheduled(context);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to initialize category info worker", t);
        }

        try {
            CheckNewImagesDispatcher.ensureScheduled(context);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to initialize check new images worker", t);
        }

        try {
            AutoImportDispatcher.ensureScheduled(context);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to initialize auto import worker", t);
        }

        // Logged whether or not any dispatcher failed; failures show only as the error logs above.
        Log.d(TAG, "All workers initialized");
    }

    /**
     * Clear the upload and model upload worker notifications.
     */
    public static void clearAllWorkerNotifications(Context context) {
        // Unlike initializeAllWorkers, these calls are not guarded, so an exception here skips the
        // model upload clear and reaches the caller.
        UploadNotificationManager.clearNotificationStatic(context);
        // Only these two notifications are cancelled; the background sync notification is left as
        // it is.
        UploadModelNotificationManager.clearNotificationStatic(context);
    }
}
