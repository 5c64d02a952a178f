package com.quarolin.lite.services;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class CheckNewImagesDispatcher {
    private static final String UNIQUE_WORK_NAME = "CheckNewImagesWorker";
    /**
     * The worker runs daily; it posts a reminder at most once per CheckNewImagesWorker.CHECK_DELAY
     * and checks that itself.
     */
    private static final long INTERVAL_HOURS = 24;

    /**
     * KEEP leaves an existing periodic schedule untouched, so calling this on every start does not
     * reset the period.
     */
    public static void ensureScheduled(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                CheckNewImagesWorker.class, INTERVAL_HOURS, TimeUnit.HOURS
        ).build();

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
        );
    }
}
