/*
 * Schedules the model release upload worker as unique one-time work that waits for network access.
 */
package com.quarolin.lite.modelrelease;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class UploadModelReleasesDispatcher {

    private static final String UNIQUE_UPLOAD_MODEL_RELEASES_WORK = "upload_model_releases";

    public static void ensureScheduled(Context context) {
        // Same as runNow without replacement, so existing work under this name is kept.
        runNow(context, false);
    }

    public static void runNow(Context context) {
        runNow(context, false);
    }

    public static void runNow(Context context, boolean replaceExisting) {
        Constraints.Builder builder = new Constraints.Builder();

        // Task is only allowed to run when the device has network connectivity
        builder.setRequiredNetworkType(NetworkType.CONNECTED);

        Constraints constraints = builder.build();

        // Under linear backoff each retry waits 10 seconds longer than the last: 10, 20, 30
        // seconds and so on.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadModelReleasesWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .build();

        // KEEP leaves any pending or running work with this name alone; REPLACE cancels it and
        // enqueues this request instead.
        ExistingWorkPolicy workPolicy = replaceExisting ?
                ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP;

        WorkManager.getInstance(context)
                .enqueueUniqueWork(UNIQUE_UPLOAD_MODEL_RELEASES_WORK, workPolicy, request);
    }
}
