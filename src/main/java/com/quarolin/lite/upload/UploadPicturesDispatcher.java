package com.quarolin.lite.upload;

import android.content.Context;
import android.content.Intent;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.quarolin.lite.activity.MobileDialogActivity;

import java.util.concurrent.TimeUnit;

/**
 * Dispatcher for upload work using WorkManager.
 * 
 * Provides:
 * - Unique upload worker (ensures only one upload runs at a time)
 * - Cellular consent dialog
 */
public final class UploadPicturesDispatcher {
    /**
     * Every enqueue uses this one name, so KEEP and REPLACE act on the same chain and at most one
     * upload request is pending or running.
     */
    private static final String UNIQUE_UPLOAD_WORK = "upload_pictures";

    private UploadPicturesDispatcher() {
    }

    /**
     * Ensure upload worker is scheduled.
     */
    public static void ensureScheduled(Context ctx) {
        // This enqueues with KEEP, so calling it repeatedly never queues a second upload.
        runNow(ctx);
    }

    /**
     * Run upload work immediately.
     */
    public static void runNow(Context ctx) {
        runNow(ctx, false);
    }

    /**
     * Run upload work immediately, optionally forcing a restart.
     *
     * @param ctx            context
     * @param forceRestart   if true, replaces existing work
     */
    public static void runNow(Context ctx, boolean forceRestart) {
        // Require network for uploads
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Linear backoff adds 10 s per attempt (10, 20, 30 s). The worker returns retry often, so
        // this sets how quickly it reruns.
        OneTimeWorkRequest upload = new OneTimeWorkRequest.Builder(UploadPicturesWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .build();

        // KEEP drops this request if one is already enqueued or running. REPLACE cancels that one
        // and starts this request.
        ExistingWorkPolicy policy = forceRestart
                ? ExistingWorkPolicy.REPLACE
                : ExistingWorkPolicy.KEEP;

        WorkManager.getInstance(ctx).enqueueUniqueWork(
                UNIQUE_UPLOAD_WORK,
                policy,
                upload
        );
    }

    /**
     * Shows the dialog asking user to confirm cellular upload.
     */
    public static void showCellularConsentPrompt(Context ctx) {
        Intent intent = new Intent(ctx, MobileDialogActivity.class);
        // NEW_TASK lets this start from a non-Activity context. SINGLE_TOP stops a second dialog
        // stacking on top of the first.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ctx.startActivity(intent);
    }
}
