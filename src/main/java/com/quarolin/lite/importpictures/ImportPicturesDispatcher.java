package com.quarolin.lite.importpictures;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Dispatcher for scheduling and managing picture import operations.
 */
public final class ImportPicturesDispatcher
{
    /**
     * Unique work name. A request enqueued under it takes the place of any earlier request with
     * the same name, so only one import request exists at a time.
     */
    private static final String UNIQUE_IMPORT_WORK = "import_pictures";
    private static final String TAG = "ImportPicturesDispatcher";

    private ImportPicturesDispatcher() {}

    /**
     * Ensure the import worker is scheduled.
     * Delegates to runNow() which uses REPLACE policy to ensure work is always scheduled.
     */
    public static void ensureScheduled(Context context)
    {
        Log.d(TAG, "ensureScheduled() called");
        // REPLACE cancels existing work with this name even when it is running, so this call also
        // restarts an import in progress.
        runNow(context);
    }

    /**
     * Schedule one-time import worker (default behavior).
     */
    public static void runNow(Context context)
    {
        runNow(context, false);
    }

    /**
     * Enqueue a one-time import worker.
     * 
     * Uses REPLACE policy, so any pending import work is replaced by the new request.
     * 
     * @param context Application context
     * @param forceRestart Only logged; the REPLACE policy is always used.
     */
    public static void runNow(Context context, boolean forceRestart)
    {
        Log.d(TAG, "runNow() called, forceRestart=" + forceRestart);
        
        // The worker starts only while a network connection is available.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        
        // After a retry the delay grows linearly: 10 s, then 20 s, then 30 s. 10 seconds is the
        // smallest backoff WorkManager allows.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ImportPicturesWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        10,
                        TimeUnit.SECONDS
                )
                .build();
        
        // Always use REPLACE policy so the new request supersedes any pending one
        WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_IMPORT_WORK,
                ExistingWorkPolicy.REPLACE,
                request
        );
        Log.d(TAG, "Worker scheduled with policy=REPLACE, backoff=10s");
    }
}
