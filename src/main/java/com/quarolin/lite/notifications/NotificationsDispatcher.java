/*
 * Schedules NotificationsWorker through WorkManager in two ways: an hourly periodic request and an
 * on-demand one-time request that waits for a connected network. Both static methods share nothing
 * but the unique work names. Any failure is printed and swallowed, so callers are never
 * interrupted.
 */
package com.quarolin.lite.notifications;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the notifications worker using WorkManager
 */
public class NotificationsDispatcher {

    private static final String TAG = "NotificationsDispatcher";
    /**
     * Unique names make repeated calls refer to the same job instead of adding new ones.
     */
    private static final String UNIQUE_PERIODIC_WORK = "dts_notifications_periodic";
    private static final String UNIQUE_ONE_TIME_WORK = "dts_notifications_onetime";

    /**
     * Ensures the periodic notifications worker is running
     */
    public static void ensureScheduled(Context context) {
        try {
            Log.d(TAG, "ensureScheduled: scheduling periodic notifications worker");
            // The worker repeats at a one-hour interval.
            PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(NotificationsWorker.class, 1, TimeUnit.HOURS)
                    .build();

            // KEEP leaves an already enqueued periodic job untouched, so calling this on every
            // start does not reset its schedule.
            WorkManager.getInstance(context)
                    .enqueueUniquePeriodicWork(
                            UNIQUE_PERIODIC_WORK,
                            ExistingPeriodicWorkPolicy.KEEP,
                            req);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Enqueue a one-time run requiring network
     */
    public static void runNow(Context context) {
        try {
            Log.d(TAG, "runNow: enqueueing one-time notifications worker with network constraint");
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            OneTimeWorkRequest oneTime = new OneTimeWorkRequest.Builder(NotificationsWorker.class)
                    .setConstraints(constraints)
                    .build();

            // REPLACE cancels a pending one-time run with the same name and enqueues this one, so
            // rapid calls collapse to a single pending run.
            WorkManager.getInstance(context)
                    .enqueueUniqueWork(
                            UNIQUE_ONE_TIME_WORK,
                            ExistingWorkPolicy.REPLACE,
                            oneTime);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
