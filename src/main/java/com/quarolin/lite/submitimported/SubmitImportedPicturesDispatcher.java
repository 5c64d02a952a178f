/*
 * Enqueues the imported-picture submit worker as unique WorkManager work that runs only while a
 * network connection is available. Both ensureScheduled and the one-argument runNow end in
 * runNow(context, false), so by default a job that is already pending or running is left alone,
 * and only forceRestart = true replaces it.
 */
package com.quarolin.lite.submitimported;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public final class SubmitImportedPicturesDispatcher {
    /**
     * Unique-work name: each enqueue under it is reconciled with any unfinished job of the same
     * name by the chosen ExistingWorkPolicy, so at most one such job is queued or running at a
     * time.
     */
    private static final String UNIQUE_SUBMIT_WORK = "submit_imported_pictures";
    private static final String TAG = "SubmitImportedPicturesDispatcher";

    private SubmitImportedPicturesDispatcher() {
    }

    public static void ensureScheduled(Context context) {
        Log.d(TAG, "ensureScheduled() called");
        runNow(context);
    }

    public static void runNow(Context context) {
        runNow(context, false);
    }

    public static void runNow(Context context, boolean forceRestart) {
        Log.d(TAG, "runNow() called, forceRestart=" + forceRestart);
        
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // When the worker returns retry, linear backoff waits 10 seconds times the attempt count,
        // for example 10 s, then 20 s, then 30 s.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SubmitImportedPicturesWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .build();

        // REPLACE only when forceRestart is set: any unfinished work under this name is cancelled and
        // this request takes its place. Otherwise KEEP leaves pending or running work untouched.
        ExistingWorkPolicy policy = forceRestart ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP;
        WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_SUBMIT_WORK,
                policy,
                request
        );
        
        Log.d(TAG, "Worker scheduled with policy=" + policy);
    }
}
