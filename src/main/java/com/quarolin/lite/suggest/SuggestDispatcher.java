/*
 * Enqueues SuggestPicturesWorker as unique WorkManager work named suggest_pictures, gated on a
 * connected network and retried with a linear 10-second backoff. ensureScheduled and
 * runNow(context) both fall through to runNow(context, false), which keeps existing pending or
 * running work; forceRestart = true cancels that work and puts the new request in its place.
 */
package com.quarolin.lite.suggest;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public final class SuggestDispatcher {
    private static final String UNIQUE_SUGGEST_WORK = "suggest_pictures";

    private SuggestDispatcher() {
    }

    public static void ensureScheduled(Context context) {
        runNow(context);
    }

    public static void runNow(Context context) {
        runNow(context, false);
    }

    public static void runNow(Context context, boolean forceRestart) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SuggestPicturesWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .build();

        // KEEP drops the new request when unfinished work already exists under the name, so
        // repeated calls cannot pile up duplicate suggest jobs.
        ExistingWorkPolicy policy = forceRestart 
            ? ExistingWorkPolicy.REPLACE 
            : ExistingWorkPolicy.KEEP;
        
        WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_SUGGEST_WORK,
                policy,
                request
        );
    }
}
