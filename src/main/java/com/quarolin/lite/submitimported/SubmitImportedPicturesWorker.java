/*
 * Background job that submits imported pictures from the local database through the import
 * manager, one fetched batch per run. Each run registers with the sync notification manager and
 * asks to become a foreground service when the app is not in the foreground. It then submits the
 * current batch and asks WorkManager to retry while submittable images remain. The finally block
 * unregisters the worker on every exit path, including the early return for an empty batch.
 */
package com.quarolin.lite.submitimported;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quarolin.lite.App;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.importimages.manager.ImportManager;
import com.quarolin.lite.workers.BackgroundSyncNotificationManager;

import java.util.List;

public class SubmitImportedPicturesWorker extends Worker {

    private static final String TAG = SubmitImportedPicturesWorker.class.getSimpleName();
    private static final String WORKER_ID = "submit_imported_pictures";
    private final DatabaseHandler db;
    private final ImportManager importManager;
    private final BackgroundSyncNotificationManager notificationManager;

    /**
     * The dependencies come from the App singleton, so App must be initialised before WorkManager
     * constructs this worker. The notification manager is created fresh for each worker instance.
     */
    public SubmitImportedPicturesWorker( @NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        db = App.getInstance().getDatabase();
        importManager = App.getInstance().getImportManager();
        notificationManager = new BackgroundSyncNotificationManager(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("Services2WorkersMigrate", getClass().getSimpleName() + " doWork");

        Log.d(TAG, "doWork() started");
        
        // Check if app is in foreground
        boolean appInForeground = App.isInForeground();
        
        // Register this worker with notification manager
        notificationManager.registerWorker(WORKER_ID);
        
        // If app is in background, run as foreground service
        if (!appInForeground) {
            // The returned future is not awaited, so the batch below starts at once, whether or
            // not the switch to foreground has completed.
            setForegroundAsync(notificationManager.createForegroundInfo());
            Log.d(TAG, "Foreground service started (app in background)");
        } else {
            Log.d(TAG, "Running without foreground service (app in foreground)");
        }
        
        try {
            // Check if there are pictures to submit
            List pictures = db.getImportPicturesToSubmit();
            Log.d(TAG, "Found " + pictures.size() + " imported pictures to submit");
            
            if (pictures.isEmpty()) {
                Log.d(TAG, "No pictures to submit, returning SUCCESS");
                return Result.success();
            }
            
            // Submit pictures synchronously through ImportManager
            Log.d(TAG, "Calling ImportManager.setSubmittedSync() for " + pictures.size() + " pictures");
            // Submits the whole fetched list in one synchronous call. Any exception it throws
            // reaches the catch below and becomes a retry rather than a failure.
            importManager.setSubmittedSync(pictures);
            
            Log.d(TAG, "doWork() completed - processed " + pictures.size() + " pictures");

            // Check if there are more to process
            if (db.hasImportImagesToSubmit()) {
                Log.d(TAG, "Still have pictures to submit - will retry soon");
                // Under the backoff set in SubmitImportedPicturesDispatcher, the next batch starts
                // 10 s, 20 s, 30 s and so on later, for as long as images keep remaining.
                return Result.retry();
            }
            
            Log.d(TAG, "No more pictures to submit - stopping");
            return Result.success();
        } catch (Exception e) {
            Log.e(TAG, "doWork() error", e);
            return Result.retry();
        } finally {
            // Unregister this worker from notification manager
            notificationManager.unregisterWorker(WORKER_ID);
            Log.d(TAG, "doWork() finished, worker unregistered");
        }
    }
}
