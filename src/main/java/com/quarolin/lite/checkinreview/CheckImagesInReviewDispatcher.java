package com.quarolin.lite.checkinreview;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Dispatcher for scheduling and managing check images in review worker.
 * Handles enqueueing one-time work requests with unique work names.
 */
public final class CheckImagesInReviewDispatcher {
    private static final String TAG = "CheckImagesInReviewDispatcher";
    private static final String UNIQUE_CHECK_REVIEW_WORK = "check_images_in_review";

    private CheckImagesInReviewDispatcher() {
        // Utility class
    }

    /**
     * Ensures the check images in review worker is scheduled.
     * Any pending check work is replaced by a new request.
     *
     * @param context Application context
     */
    public static void ensureScheduled(Context context) {
        Log.d(TAG, "ensureScheduled() called");
        // Delegates to runNow, so each call replaces pending work and restarts the retry chain.
        runNow(context);
    }

    /**
     * Schedules the check images in review worker to run immediately.
     * The worker will automatically retry itself via WorkManager backoff policy.
     *
     * @param context Application context
     */
    public static void runNow(Context context) {
        runNow(context, false);
    }

    /**
     * Schedules the check images in review worker to run immediately.
     * The worker will automatically retry itself via WorkManager backoff policy.
     *
     * @param context Application context
     * @param forceRestart Only logged; existing work is always replaced
     */
    public static void runNow(Context context, boolean forceRestart) {
        Log.d(TAG, "runNow() called, forceRestart=" + forceRestart);

        // Build constraints - require network connectivity
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Create one-time work request
        // Worker handles its own retry via WorkManager backoff policy
        OneTimeWorkRequest checkReviewRequest = new OneTimeWorkRequest
                .Builder(CheckImagesInReviewWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
                .build();

        // Enqueue with unique work policy, always replacing existing work
        ExistingWorkPolicy policy = ExistingWorkPolicy.REPLACE;

        // REPLACE cancels any pending or running check work. The linear backoff starts over: waits
        // of 1h, 2h, 3h and so on after each retry, up to WorkManager's maximum backoff.
        WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_CHECK_REVIEW_WORK,
                policy,
                checkReviewRequest
        );

        // The "1h" here is a literal and must match setBackoffCriteria above.
        Log.d(TAG, "Worker scheduled with policy=" + policy + ", backoff=1h");
    }
}
