package com.quarolin.lite.modelrelease;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class ModelReleaseCacheDispatcher {
    /**
     * Separate names for the periodic and the one-time work, so runNow never replaces the
     * periodic schedule.
     */
    private static final String UNIQUE_PERIODIC_WORK = "ModelReleaseCacheWorker";
    private static final String UNIQUE_ONE_TIME_WORK = "ModelReleaseCacheWorker_onetime";
    /**
     * The model release list is refreshed every hour, as the cache service did.
     */
    private static final long INTERVAL_HOURS = 1;

    /**
     * KEEP leaves an existing periodic schedule untouched, so calling this on every start does not
     * reset the period.
     */
    public static void ensureScheduled(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                ModelReleaseCacheWorker.class, INTERVAL_HOURS, TimeUnit.HOURS
        ).build();

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_PERIODIC_WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                request
        );
    }

    /**
     * Runs the sync once right away, replacing a one-time run that is still pending.
     */
    public static void runNow(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ModelReleaseCacheWorker.class).build();
        WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_ONE_TIME_WORK,
                ExistingWorkPolicy.REPLACE,
                request
        );
    }
}
