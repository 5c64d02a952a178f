/*
 * Runs the model info sync as background work.
 */
package com.quarolin.lite.modelrelease;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ModelInfoWorker extends Worker {

    public ModelInfoWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Log.d("Services2WorkersMigrate", getClass().getSimpleName() + " doWork");
        ModelInfoSync.syncNow(getApplicationContext());
        // Success is reported after any normal return, even when nothing was stored, so no retry
        // is requested.
        return Result.success();
    }
}
