/*
 * Runs the model release cache sync as background work and asks WorkManager to retry when it
 * throws.
 */
package com.quarolin.lite.modelrelease;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quarolin.lite.modelrelease.service.ModelReleaseCacheSync;

public class ModelReleaseCacheWorker extends Worker {

    public ModelReleaseCacheWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Log.d("Services2WorkersMigrate", getClass().getSimpleName() + " doWork");
        try {
            ModelReleaseCacheSync.syncNow(getApplicationContext());
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception; WorkManager reschedules using the request's backoff
        // policy.
        return Result.retry();
    }
}
