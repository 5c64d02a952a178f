package com.quarolin.lite.workers;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quarolin.lite.App;
import com.quarolin.lite.db.DatabaseHandler;

import java.util.List;
import java.util.UUID;

/**
 * Base class for claim-based workers.
 * <p>
 * Implements the common doWork() flow:
 * 1. Expire stale claims
 * 2. Claim resources BEFORE showing foreground notification
 * 3. If nothing to claim, skip notification and exit immediately
 * 4. If claimed resources, show foreground notification and process
 * 5. Release claims after processing, or when processing fails
 * 6. Return Result.retry() if more resources remain, success() if done
 * <p>
 * Subclasses implement abstract methods for resource-specific logic.
 */
public abstract class BaseClaimWorker extends Worker {

    /**
     * 2 * 60 * 1000 = 120000 ms, passed to claimResources. A batch that runs longer than this
     * risks its claims counting as stale at the next expireStaleClaims.
     */
    protected static final long CLAIM_TTL_MS = 2 * 60 * 1000; // 2 minutes

    protected final DatabaseHandler db;
    protected final ResourceClaimManager claimManager;

    public BaseClaimWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.db = App.getInstance().getDatabase();
        this.claimManager = ResourceClaimManager.getInstance();
    }

    /**
     * Get the log tag for this worker.
     */
    protected abstract String getTag();

    /**
     * Get the notification manager for this worker type.
     */
    protected abstract BaseNotificationManager getNotificationManager();

    /**
     * Get the foreground service type (e.g., FOREGROUND_SERVICE_TYPE_DATA_SYNC).
     */
    protected int getForegroundServiceType() {
        return android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
    }

    /**
     * Expire stale claims for this worker's resource type.
     */
    protected abstract void expireStaleClaims(long now);

    /**
     * Get candidate resource IDs to process.
     */
    protected abstract List<Integer> getCandidateResourceIds();

    /**
     * Claim resources with the given batch ID and TTL.
     * @return List of successfully claimed resource IDs
     */
    protected abstract List<Integer> claimResources(List<Integer> ids, String batchId, long ttlMs);

    /**
     * Release claims for the given resources.
     */
    protected abstract void releaseResources(List<Integer> ids, String batchId);

    /**
     * Process the claimed resources (upload, delete, send push, etc.).
     * Progress updates should be done via getNotificationManager().showProgressNotification().
     * @return Number of successfully processed items
     */
    protected abstract int processResources(List<Integer> ids, int total);

    /**
     * Check if there are more resources to process after this batch.
     */
    protected abstract boolean hasMoreResources();

    /**
     * Final, so subclasses cannot change the order of expire, claim, foreground, process and
     * release.
     */
    @NonNull
    @Override
    public final Result doWork() {
        String tag = getTag();
        Log.d("Services2WorkersMigrate", this.getClass().getSimpleName() + " doWork");
        Log.d(tag, "doWork() started");

        // 1. Expire stale claims
        long now = System.currentTimeMillis();
        // Runs first, so claims left by a run that never released them stop blocking candidates
        // once their TTL has passed.
        expireStaleClaims(now);

        // 2. Get candidates BEFORE claiming (need to know if there's work)
        List<Integer> candidates = getCandidateResourceIds();
        Log.d(tag, "Found " + candidates.size() + " candidate resources");

        // An idle run never calls setForegroundAsync, so no foreground notification appears.
        if (candidates.isEmpty()) {
            Log.d(tag, "No resources to process, clearing notification and returning SUCCESS");
            getNotificationManager().clearNotification();
            return Result.success();
        }

        // 3. Claim BEFORE showing notification
        String batchId = UUID.randomUUID().toString();
        // The random batchId ties release to this run's claims only. The result may be a subset of
        // candidates when other runs hold some of them.
        List<Integer> claimed = claimResources(candidates, batchId, CLAIM_TTL_MS);
        Log.d(tag, "Claimed " + claimed.size() + " resources out of " + candidates.size());

        // Every candidate is held elsewhere. Retrying lets WorkManager's backoff try again after
        // those claims are released or expire.
        if (claimed.isEmpty()) {
            Log.d(tag, "Could not claim any resources, returning RETRY");
            return Result.retry();
        }

        // 4. Show foreground notification AFTER claiming
        ForegroundInfo foregroundInfo = new ForegroundInfo(
                getNotificationManager().getNotificationId(),
                getNotificationManager().buildInitialNotification(),
                getForegroundServiceType()
        );
        // Not awaited; processing starts at once, while the foreground request is still pending.
        setForegroundAsync(foregroundInfo);

        try {
            // 5. Process claimed resources
            int total = claimed.size();
            Log.d(tag, "Starting processing for " + total + " resources");

            int processed = processResources(claimed, total);

            // 100% is shown only when every claimed item succeeded. A partial batch leaves the
            // last reported progress visible.
            if (processed == total) {
                // Final 100% progress
                getNotificationManager().showProgressNotification(100);
                Log.d(tag, "Processing complete for batch of " + total + " resources");
            } else {
                Log.d(tag, "Processing incomplete: " + processed + "/" + total + " resources processed");
            }

            // 6. Release claims
            releaseResources(claimed, batchId);

            // 7. Check for more work
            if (hasMoreResources()) {
                // Fetched only for the log count.
                List<Integer> remaining = getCandidateResourceIds();
                Log.d(tag, "Batch complete. " + remaining.size() + " resources remain. Will retry soon");
                getNotificationManager().scheduleNotificationAutoClear();
                // Returning retry hands the next batch to WorkManager's backoff instead of looping
                // here. Each batch then gets a fresh batchId and TTL.
                return Result.retry();
            } else {
                Log.d(tag, "All processing complete");
                getNotificationManager().scheduleNotificationAutoClear();
                return Result.success();
            }
        } catch (Exception e) {
            Log.e(tag, "Processing failed", e);
            // Releasing on failure makes the items claimable at once rather than after the TTL.
            // This also runs when the release inside the try threw, so release is called twice
            // with the same ids and batchId.
            releaseResources(claimed, batchId);
            return Result.retry();
        }
    }

    /**
     * Interface for notification management - implemented by each worker's NotificationManager.
     */
    public interface BaseNotificationManager {
        /**
         * Used as the ForegroundInfo ID, so it must match the ID the other methods post and
         * cancel.
         */
        int getNotificationId();
        Notification buildInitialNotification();
        void showProgressNotification(int progress);
        void scheduleNotificationAutoClear();
        void clearNotification();
    }
}
