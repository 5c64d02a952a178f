/*
 * Queues one background job that removes pictures marked as deleted on the device, using
 * WorkManager under a single unique work name. All entry points go through the three-argument
 * runNow, which sets the network constraint and retry backoff.
 */
package com.quarolin.lite.delete;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Dispatches DeleteLocalPicturesWorker jobs via WorkManager.
 *
 *   ensureScheduled() / runNow() → KEEP policy — no-op if a worker is already pending.
 *   runNow(context, true)        → REPLACE policy — cancels a pending worker and re-enqueues.
 */
public final class DeleteLocalPicturesDispatcher {

    /**
     * Unique work name that makes WorkManager keep only one delete job at a time.
     */
    private static final String UNIQUE_DELETE_WORK = "delete_local_pictures";

    private DeleteLocalPicturesDispatcher() {}

    /**
     * Has the same effect as runNow(context), so a delete job that is already pending is kept
     * rather than queued again.
     */
    public static void ensureScheduled(Context context) {
        runNow(context);
    }

    public static void runNow(Context context) {
        runNow(context, false);
    }

    public static void runNow(Context context, boolean forceReplace) {
        // The job only starts while a network connection is available.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Each retry waits 10 seconds longer than the one before.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DeleteLocalPicturesWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .build();

        // REPLACE cancels a pending job and queues this request, while KEEP leaves the pending job
        // and drops this one.
        ExistingWorkPolicy policy = forceReplace
                ? ExistingWorkPolicy.REPLACE
                : ExistingWorkPolicy.KEEP;

        WorkManager.getInstance(context)
                .enqueueUniqueWork(UNIQUE_DELETE_WORK, policy, request);
    }
}
