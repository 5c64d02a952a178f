package com.quarolin.lite.autoimport;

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
 * Dispatcher for scheduling and managing auto-import worker.
 * Handles enqueueing one-time work requests with unique work names.
 */
public final class AutoImportDispatcher {
    private static final String TAG = "AutoImportDispatcher";
    private static final String UNIQUE_AUTO_IMPORT_WORK = "auto_import";

    private AutoImportDispatcher() {
        // Utility class
    }

    /**
     * Ensures the auto-import worker is scheduled.
     * Any pending auto-import work is replaced by a new request.
     *
     * @param context Application context
     */
    public static void ensureScheduled(Context context) {
        Log.d(TAG, "ensureScheduled() called");
        // Delegates to runNow, so every call replaces pending work and restarts the retry chain
        // instead of keeping an existing one.
        runNow(context);
    }

    /**
     * Schedules the auto-import worker to run immediately.
     * The worker will automatically retry itself via WorkManager backoff policy.
     *
     * @param context Application context
     */
    public static void runNow(Context context) {
        runNow(context, false);
    }

    /**
     * Schedules the auto-import worker to run immediately.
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
        OneTimeWorkRequest autoImportRequest = new OneTimeWorkRequest
                .Builder(AutoImportWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
                .build();

        // Enqueue with unique work policy, always replacing existing work
        ExistingWorkPolicy policy = ExistingWorkPolicy.REPLACE;

        // REPLACE cancels any pending or running "auto_import" work. The 1-hour linear backoff
        // restarts from the first attempt: waits of 1h, 2h, 3h and so on, up to WorkManager's
        // maximum backoff.
        WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_AUTO_IMPORT_WORK,
                policy,
                autoImportRequest
        );

        // The "1h" here is a literal and must be kept in sync with setBackoffCriteria above.
        Log.d(TAG, "Worker scheduled with policy=" + policy + ", backoff=1h");
    }
}
