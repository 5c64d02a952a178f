package com.quarolin.lite.sendinreview;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Dispatcher for scheduling SendPictureInReviewWorker.
 */
public final class SendPictureInReviewDispatcher {

    private static final String TAG = "SendPictureInReviewDispatcher";
    /**
     * This is the unique work name. Every enqueue under it replaces pending or running work of the
     * same name.
     */
    private static final String UNIQUE_SEND_REVIEW_WORK = "send_picture_in_review";

    private SendPictureInReviewDispatcher() {
        // Prevent instantiation
    }

    /**
     * Ensure the SendPictureInReviewWorker is scheduled.
     * Safe to call multiple times - uses REPLACE policy.
     *
     * @param context Application context
     */
    public static void ensureScheduled(@NonNull Context context) {
        // Same as runNow(context, false). Each call replaces existing work, so calling it
        // repeatedly can cancel a send already in progress.
        Log.d(TAG, "ensureScheduled() called");
        runNow(context);
    }

    /**
     * Schedule the SendPictureInReviewWorker to run once.
     * Runs immediately if network is available.
     *
     * @param context Application context
     */
    public static void runNow(@NonNull Context context) {
        runNow(context, false);
    }

    /**
     * Schedule the SendPictureInReviewWorker to run once.
     * Runs immediately if network is available.
     * Pending work is always replaced.
     *
     * @param context Application context
     * @param forceRestart only logged
     */
    public static void runNow(@NonNull Context context, boolean forceRestart) {
        // forceRestart changes nothing; REPLACE applies either way. The work waits for a connected
        // network. Retries back off linearly from 10 s, i.e. roughly 10, 20, 30 s.
        Log.d(TAG, "runNow() called, forceRestart=" + forceRestart);

        // Build constraints
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Build work request
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SendPictureInReviewWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .build();

        // Enqueue unique work, replacing any existing one
        WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_SEND_REVIEW_WORK,
                ExistingWorkPolicy.REPLACE,
                request
        );

        Log.d(TAG, "Worker scheduled with policy=REPLACE, backoff=10s");
    }
}
