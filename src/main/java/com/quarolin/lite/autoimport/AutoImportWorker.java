/*
 * Polls on a six-hour cadence and starts ImportImagesService when auto-import is enabled and the
 * interval has passed. AutoImportDispatcher enqueues it as unique work with a network constraint
 * and one-hour linear backoff. doWork ends in retry unless auto-import is disabled, so
 * WorkManager's backoff, not a periodic request, drives each next check. The last-run time in
 * Preferences is the only state carried between runs, and each run is bracketed by register and
 * unregister calls on BackgroundSyncNotificationManager.
 */
package com.quarolin.lite.autoimport;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.importimages.models.ImportStatus;
import com.quarolin.lite.importimages.services.ImportImagesService;
import com.quarolin.lite.workers.BackgroundSyncNotificationManager;

public class AutoImportWorker extends Worker {

    private static final String TAG = "AutoImportWorker";
    /**
     * 21,600,000 ms, compared against the stored timestamp, so the import cadence does not depend
     * on how often WorkManager wakes the worker.
     */
    private static final long AUTO_IMPORT_INTERVAL = 6 * 60 * 60 * 1000L; // 6 hours
    private static final String WORKER_ID = "auto_import";
    private final BackgroundSyncNotificationManager notificationManager;
    private final Preferences preferences;

    public AutoImportWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.notificationManager = new BackgroundSyncNotificationManager(context);
        this.preferences = App.getInstance().getPreferences();
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("Services2WorkersMigrate", this.getClass().getSimpleName() + " doWork");

        Log.d(TAG, "doWork() started");

        // Register as active worker
        notificationManager.registerWorker(WORKER_ID);

        // Start as foreground ONLY if app is in background
        if (!App.isInForeground()) {
            ForegroundInfo foregroundInfo = notificationManager.createForegroundInfo();
            setForegroundAsync(foregroundInfo);
            Log.d(TAG, "Foreground service started (app in background)");
        } else {
            Log.d(TAG, "Running without foreground service (app in foreground)");
        }

        try {
            long now = System.currentTimeMillis();
            long lastRun = preferences.getLastAutoImport();

            // Check if auto-import is enabled
            if (!ImportStatus.getInstance().hasAutoImport()) {
                Log.d(TAG, "Auto-import is disabled");
                // Success rather than retry ends the retry chain, so checks stop until the
                // dispatcher enqueues the worker again.
                return Result.success();
            }

            // Check if we should run auto-import (every 6 hours)
            if (lastRun + AUTO_IMPORT_INTERVAL <= now) {
                // The boundary is inclusive: with lastRun 1,000,000 and now 22,600,000, the sum
                // equals now and the import fires.
                Log.d(TAG, "Time to run auto-import (last: " + lastRun + ", now: " + now + ")");

                // Update last run time
                preferences.setLastAutoImport(now);

                // Trigger ImportImagesService
                Log.d(TAG, "Starting ImportImagesService for auto-import");
                // now is already saved above, so an exception from this call still counts as a
                // run, and the catch below turns it into a retry.
                ImportImagesService.startService(getApplicationContext());

                Log.d(TAG, "Auto-import triggered successfully");
            } else {
                // Integer division truncates: 5,400,000 ms left logs 90 minutes, while 59,999 ms
                // left logs 0.
                long minutesUntilNext = (lastRun + AUTO_IMPORT_INTERVAL - now) / 1000 / 60;
                Log.d(TAG, "Not yet time for auto-import. Next run in: " + minutesUntilNext + " minutes");
            }

            // Always return retry for continuous polling (worker will be rescheduled automatically)
            Log.d(TAG, "Scheduling retry to check auto-import again");
            // Each retry waits for the linear backoff set in AutoImportDispatcher, which grows
            // with the attempt count from its one-hour base.
            return Result.retry();

        } catch (Exception e) {
            Log.e(TAG, "doWork() error", e);
            return Result.retry();
        } finally {
            // Runs after either return and after a caught exception, so the worker id is released
            // on every path.
            notificationManager.unregisterWorker(WORKER_ID);
            Log.d(TAG, "doWork() finished, worker unregistered");
        }
    }
}
