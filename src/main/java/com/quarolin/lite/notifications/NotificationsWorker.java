/*
 * Runs one dispatch pass over the stored push notifications when WorkManager starts it, reporting
 * success or failure.
 */
package com.quarolin.lite.notifications;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Worker that dispatches stored push notifications
 */
public class NotificationsWorker extends Worker {

    private static final String TAG = "NotificationsWorker";

    public NotificationsWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("Services2WorkersMigrate", this.getClass().getSimpleName() + " doWork");
        try {
            Log.d(TAG, "NotificationsWorker.doWork started");
            NotificationsManager.dispatchPushNotifications();
            Log.d(TAG, "NotificationsWorker.doWork finished");
            // Success is returned even when rows were left for retry; a later run picks them up.
            return Result.success();
        } catch (Throwable ex) {
            ex.printStackTrace();
            // Any throwable marks only this run as failed.
            return Result.failure();
        }
    }
}
