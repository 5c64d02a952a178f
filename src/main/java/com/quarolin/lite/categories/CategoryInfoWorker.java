/*
 * Runs CategoryInfoSync and reports success whenever syncNow returns, even if the server call
 * failed or parsing stopped early, so such a sync is not retried and waits for the next periodic
 * or on-demand run.
 */
package com.quarolin.lite.categories;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class CategoryInfoWorker extends Worker {
    public CategoryInfoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        Log.d("Services2WorkersMigrate", this.getClass().getSimpleName()+" doWork");
        CategoryInfoSync.syncNow(getApplicationContext());
        return Result.success();
    }
}
