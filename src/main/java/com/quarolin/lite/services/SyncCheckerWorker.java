/*
 * Schedules sync checks through WorkManager. Each run of this worker starts SyncCheckerService and
 * reports success. setNextRun cancels every request tagged WORKER_TAG and then enqueues one
 * delayed request that waits for a network connection, so each call replaces earlier tagged runs
 * with a single new one.
 */
package com.quarolin.lite.services;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quarolin.lite.utils.RemoteLog;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class SyncCheckerWorker extends Worker
{
    final static String WORKER_TAG = "SYNC_CHECKER_WORK";
    /**
     * Lock for resetAllRuns, separate from the class lock held by the synchronized setNextRun
     * methods.
     */
    final static Object sync = new Object();

    private static final String TAG = SyncCheckerWorker.class.getCanonicalName();

    private Context context;

    public SyncCheckerWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public ListenableWorker.Result doWork() {
        SyncCheckerService.startService(context);
        return ListenableWorker.Result.success();
    }

    public synchronized static void setNextRun(long timeoutMillis)
    {
        // Logs the delay in whole seconds and the target time. For example, 90000 ms logs "in
        // 90s".
        RemoteLog.d(TAG, "setNextRun: in "+(timeoutMillis/1000)+"s, on "+(new Date(System.currentTimeMillis()+timeoutMillis)));
        resetAllRuns();

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest syncCheckerWorkRequest = new OneTimeWorkRequest.Builder(SyncCheckerWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(timeoutMillis, TimeUnit.MILLISECONDS)
                .addTag(WORKER_TAG)
                .build();

        // The request carries WORKER_TAG, so the next setNextRun call can find and cancel it.
        WorkManager.getInstance().enqueue(syncCheckerWorkRequest);
    }

    /**
     * Uses SynchronizationService.MIN_NEXT_RUN_SCHEDULE as the delay in milliseconds.
     */
    public synchronized static void setNextRun() {
        setNextRun(SynchronizationService.MIN_NEXT_RUN_SCHEDULE);
    }

    /**
     * Blocks on the future until the tagged work list is available, cancels each entry, then
     * prunes finished work records. If getting the list fails, the error is printed and nothing is
     * cancelled.
     */
    private static void resetAllRuns()
    {
        synchronized (SyncCheckerWorker.sync) {
            ListenableFuture<List<WorkInfo>> workRequests =  WorkManager.getInstance().getWorkInfosByTag(WORKER_TAG);
            try {
                for (WorkInfo workRequest : workRequests.get()) {
                    WorkManager.getInstance().cancelWorkById(workRequest.getId());
                }
                WorkManager.getInstance().pruneWork();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch(InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }
}
