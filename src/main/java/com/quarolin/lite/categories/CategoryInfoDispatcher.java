/*
 * Schedules CategoryInfoWorker in two ways: a periodic six-hour sync and an on-demand single run.
 * The two use different unique names, so replacing the one-time request in runNow never cancels or
 * reschedules the periodic one.
 */
package com.quarolin.lite.categories;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class CategoryInfoDispatcher {
    private static final String UNIQUE_WORK_NAME = "CategoryInfoWorker";
    private static final String UNIQUE_ONE_TIME_WORK = "CategoryInfoWorker_onetime";
    private static final long INTERVAL_HOURS = 6;

    /**
     * KEEP makes repeated calls leave an existing schedule and its timing untouched. No
     * constraints are set, so runs have no network requirement.
     */
    public static void ensureScheduled(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                CategoryInfoWorker.class, INTERVAL_HOURS, TimeUnit.HOURS
        ).build();

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP, // don't replace if already exists
                request
        );
    }

    /**
     * Runs the sync once right away, replacing a pending one-time run; the periodic schedule stays.
     */
    public static void runNow(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CategoryInfoWorker.class).build();
        WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_ONE_TIME_WORK,
                ExistingWorkPolicy.REPLACE,
                request
        );
    }
}
