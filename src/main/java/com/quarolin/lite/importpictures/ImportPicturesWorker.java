/*
 * Runs one background pass of picture import. The worker registers itself with the shared
 * notification manager and becomes a foreground job only when the app is not visible. It hands the
 * import itself to the app's ImportManager unless an import is already running. Afterwards it
 * queries the database again and asks WorkManager to retry while eligible pictures remain, so
 * repeated runs drain the backlog.
 */
package com.quarolin.lite.importpictures;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quarolin.lite.App;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.importimages.manager.ImportManager;
import com.quarolin.lite.workers.BackgroundSyncNotificationManager;

public class ImportPicturesWorker extends Worker
{
    private static final String TAG = "ImportPicturesWorker";
    private static final String WORKER_ID = "import_pictures";

    private final DatabaseHandler db;
    private final BackgroundSyncNotificationManager notificationManager;

    public ImportPicturesWorker(Context context, WorkerParameters params)
    {
        super(context, params);
        this.db = App.getInstance().getDatabase();
        this.notificationManager = new BackgroundSyncNotificationManager(context);
    }

    @Override
    public Result doWork()
    {
        Log.d("Services2WorkersMigrate", getClass().getSimpleName() + " doWork");
        Log.d(TAG, "doWork() started");
        // Registration happens before anything that can throw, and the finally block always undoes
        // it with the same id.
        notificationManager.registerWorker(WORKER_ID);
        
        // Start as foreground service ONLY if app is in background
        if (!App.isInForeground()) {
            setForegroundAsync(notificationManager.createForegroundInfo());
            Log.d(TAG, "Foreground service started (app in background)");
        } else {
            Log.d(TAG, "Running without foreground service (app in foreground)");
        }
        
        try {
            // Check if there are pictures eligible for import
            if (db.hasPicturesEligibleForImport()) {
                Log.d(TAG, "Found pictures eligible for import - delegating to ImportManager");
                
                ImportManager importManager = App.getInstance().getImportManager();
                
                // Skipping avoids a second concurrent import; because pictures remain eligible,
                // the recheck below then returns retry and this worker runs again later.
                if (!importManager.isImportInProgress()) {
                    Log.d(TAG, "Starting import process via ImportManager.importAllSync()");
                    importManager.importAllSync();
                    Log.d(TAG, "Import process completed");
                } else {
                    Log.d(TAG, "Import already in progress, skipping");
                }
            } else {
                Log.d(TAG, "No pictures eligible for import");
            }
            
            // Check if we still have eligible pictures after processing
            if (db.hasPicturesEligibleForImport()) {
                Log.d(TAG, "Still have pictures to import - will retry soon");
                return Result.retry();
            }
            
            Log.d(TAG, "No more pictures to import - stopping");
            return Result.success();
            
        } catch (Exception e) {
            // Any exception also yields retry, so a failed pass is rescheduled rather than
            // dropped.
            Log.e(TAG, "doWork() error", e);
            return Result.retry();
            
        } finally {
            // Always unregister worker when done (even on exception)
            notificationManager.unregisterWorker(WORKER_ID);
            Log.d(TAG, "doWork() finished, worker unregistered");
        }
    }
}
