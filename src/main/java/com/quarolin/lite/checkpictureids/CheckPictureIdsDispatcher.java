/*
 * Schedules the picture-id check as a single unique WorkManager job that runs
 * CheckPictureIdsWorker once a network connection is available. Both ensureScheduled and runNow
 * end in the same enqueue call. Each call replaces any pending job under the same name, so at most
 * one check is queued at a time.
 */
package com.quarolin.lite.checkpictureids;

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
 * Dispatcher para o sistema de checagem de IDs de imagens enviadas.
 */
public final class CheckPictureIdsDispatcher {

    private static final String TAG = "CheckPictureIdsDispatcher";
    private static final String UNIQUE_CHECK_WORK = "check_picture_ids";

    private CheckPictureIdsDispatcher() {}

    public static void ensureScheduled(Context context) {
        Log.d(TAG, "ensureScheduled() called");
        runNow(context);
    }

    public static void runNow(Context context) {
        runNow(context, false);
    }

    /**
     * forceRestart is only written to the log; the request and the policy are the same whether it
     * is true or false.
     */
    public static void runNow(Context context, boolean forceRestart) {
        Log.d(TAG, "runNow() called, forceRestart=" + forceRestart);

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // When the worker returns Result.retry, linear backoff adds 60 seconds per attempt: 60 s,
        // then 120 s, then 180 s, and so on.
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(CheckPictureIdsWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 60, TimeUnit.SECONDS)
                .build();

        // Always replaces pending work, whether or not a restart was forced
        ExistingWorkPolicy policy = ExistingWorkPolicy.REPLACE;

        WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_CHECK_WORK,
                policy,
                workRequest
        );

        Log.d(TAG, "Worker scheduled with policy=" + policy);
    }
}
