package com.quarolin.lite.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quarolin.lite.App;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.workers.ResourceClaimManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Upload Worker - processes all eligible pictures through UploadManager.
 * Uses unique work naming so only one upload runs at a time.
 */
public class UploadPicturesWorker extends Worker {
    private static final String TAG = "UploadPicturesWorker";

    /**
     * A claim lasts 120 s. A run that dies without releasing its claims frees them once this TTL
     * passes.
     */
    private static final long CLAIM_TTL_MS = 120000L;
    private static final long LATCH_TIMEOUT_MS = 180000L;

    private final DatabaseHandler db = App.getInstance().getDatabase();
    private final ResourceClaimManager claimManager = ResourceClaimManager.getInstance();
    private final UploadNotificationManager notificationManager;

    public UploadPicturesWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
        this.notificationManager = new UploadNotificationManager(ctx);
    }

    @NonNull
    @Override
    public Result doWork() {
        android.util.Log.d("Services2WorkersMigrate", this.getClass().getSimpleName() + " doWork");
        Log.d(TAG, "doWork() started");

        final Context ctx = getApplicationContext();
        long now = System.currentTimeMillis();
        // Stale claims are expired before picking candidates, so pictures held by a dead run can
        // be claimed again.
        claimManager.expireStaleUploadClaims(now);

        List<Integer> pictureIds = db.getPicturesEligibleForUploadIds();
        Log.d(TAG, "Found " + pictureIds.size() + " eligible pictures");

        if (pictureIds.isEmpty()) {
            // No work to do - clear notification and return
            Log.d(TAG, "No pictures to upload, clearing notification and returning SUCCESS");
            notificationManager.clearNotification();
            return Result.success();
        }

        // Each run gets its own token, and releases only touch the claims made with this token.
        String workerToken = UUID.randomUUID().toString();

        // Claim pictures — returns only those we successfully claimed
        List<Integer> claimedPictureIds = claimManager.claimPicturesForUpload(pictureIds, workerToken, CLAIM_TTL_MS);
        Log.d(TAG, "Claimed " + claimedPictureIds.size() + " pictures out of " + pictureIds.size());
        
        if (claimedPictureIds.isEmpty()) {
            // Guard: Could not claim any pictures
            // Return retry so we come back after claims expire
            Log.d(TAG, "Could not claim any pictures, returning RETRY");
            // Nothing has been claimed here, so there is nothing to release. Retry reruns after
            // backoff, when the other claims may have expired.
            return Result.retry();
        }

        // Fetch Picture objects only for claimed IDs
        List<Picture> pictures = db.getPicturesByIds(claimedPictureIds, true);
        if (pictures == null || pictures.isEmpty()) {
            // Defensive: if we can't fetch pictures
            Log.d(TAG, "getPicturesByIds returned empty, releasing claims");
            // Claims are released before returning, so the pictures aren't locked until the TTL
            // runs out.
            claimManager.releasePictureUploadClaims(claimedPictureIds, workerToken);
            return Result.success();
        }
        
        Log.d(TAG, "Retrieved " + pictures.size() + " pictures to upload");

        // Calculate total size for all eligible pictures (not just claimed batch)
        // This allows the progress bar to show overall progress across all pictures
        List<Picture> allEligiblePictures = db.getPicturesByIds(pictureIds, true);
        // The total covers every eligible picture, not just this batch. Example: 2 of 5 pictures
        // claimed, 1 MB each, gives 5 MB, so progress spans batches.
        long totalSize = 0;
        if (allEligiblePictures != null) {
            for (Picture p : allEligiblePictures) {
                totalSize += p.getFileSize();
            }
        }
        Log.d(TAG, "Total size for all " + pictureIds.size() + " eligible pictures: " + totalSize + " bytes");
        
        // Ensure all pictures have file_size populated (for claimed batch)
        // If file_size is 0, query from file and update database
        List<Picture> picturesToUpdate = new ArrayList<>();
        for (Picture p : pictures) {
            // These pictures counted as 0 in the total above. Adding their real size here
            // therefore doesn't count them twice.
            if (p.getFileSize() == 0) {
                // Query file size from PictureResource
                PictureResource resource = new PictureResource(p);
                long fileSize = resource.getSize();
                if (fileSize > 0) {
                    // Update picture object with file size
                    p.setFileSize(fileSize);
                    picturesToUpdate.add(p);
                    totalSize += fileSize;
                }
            }
        }
        
        // Update database with file sizes for pictures that needed it
        if (!picturesToUpdate.isEmpty()) {
            for (Picture p : picturesToUpdate) {
                // The size is stored so later runs get it from the database without reading the
                // file again.
                db.updatePicture(false, p, "file_size");
            }
        }

        UploadManager uploadManager = App.getInstance().getUploadManager();
        if (uploadManager.isUploadInProgress()) {
            // Another sequence is running
            Log.d(TAG, "Upload already in progress, releasing claims and returning RETRY");
            // Claims are released so the running sequence or a later run can take these pictures.
            claimManager.releasePictureUploadClaims(claimedPictureIds, workerToken);
            return Result.retry();
        }

        Log.d(TAG, "Starting upload for " + pictures.size() + " pictures, total size: " + totalSize + " bytes");

        // Status is refreshed first, so canUploadNow judges the current network.
        App.getInstance().refreshConnectionStatus();
        if (!App.getInstance().canUploadNow()) {
            App.ConnectionStatus status = App.getInstance().getConnectionStatus();
            Log.d(TAG, "Cannot upload now (status: " + status + "), releasing claims and retrying");
            claimManager.releasePictureUploadClaims(claimedPictureIds, workerToken);
            // Only show "Waiting for Wi-Fi" notification if connection is still active
            if (App.getInstance().isConnectionActive() && status == App.ConnectionStatus.MOBILE) {
                // Network is active but on mobile - show notification with retry button
                notificationManager.showWaitingNotification();
            }
            // Schedule auto-clear for the notification
            UploadNotificationManager.scheduleNotificationAutoClear();
            return Result.retry();
        }

        // Run as foreground work with the upload notification
        ForegroundInfo info = new ForegroundInfo(
            UploadNotificationManager.getUploadNotificationId(),
            notificationManager.buildInitialNotification(),
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        );
        // The worker is promoted to a foreground data-sync job before blocking on the latch for up
        // to three minutes.
        setForegroundAsync(info);

        CountDownLatch latch = new CountDownLatch(1);
        // Register progress + completion + waiting broadcasts
        BroadcastReceiver progressReceiver = notificationManager.createProgressReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("sequence_progress");
        filter.addAction("upload_sequence_completed");
        filter.addAction("upload_waiting_wifi");
        // The receiver is registered before the upload starts, so the first progress broadcast
        // isn't missed.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(progressReceiver, filter);

        try {
            // Kick sequence; the latch is released when it completes
            uploadManager.uploadAllClaimed(pictures, totalSize, latch::countDown);

            // Block worker until sequence completes
            boolean finished = latch.await(LATCH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                // false means the latch timed out. Claims are still released, and the result below
                // becomes retry.
                Log.d(TAG, "Upload sequence finished: " + finished);
            
            // On completion: release claims
            claimManager.releasePictureUploadClaims(claimedPictureIds, workerToken);
            
            // Check if there are more eligible pictures to upload in the background
            int remainingCount = db.getPicturesEligibleForUploadCount();
            Log.d(TAG, "Remaining pictures after batch: " + remainingCount);
            // Retry rather than success, so WorkManager runs the next batch under the same unique
            // name after backoff.
            if (remainingCount > 0) {
                // There are more pictures, return retry to allow rescheduling
                Log.d(TAG, "Batch complete. " + remainingCount + " pictures remain. Will retry soon");
                App.getInstance().refreshConnectionStatus();
                App.ConnectionStatus status = App.getInstance().getConnectionStatus();
                if (App.getInstance().isConnectionActive() && status == App.ConnectionStatus.MOBILE && !App.getInstance().canUploadNow()) {
                    // Mobile with cellular disabled: re-show notification so "Waiting for Wi-Fi" stays visible
                    UploadNotificationManager.reshowNotificationAfterWorkerEnds(ctx);
                } else if (App.getInstance().isConnectionActive()) {
                    // Network is active - start auto-clear timer
                    UploadNotificationManager.scheduleNotificationAutoClear();
                } else {
                    // Connection is DISCONNECTED (e.g., plane mode)
                    UploadNotificationManager.reshowNotificationAfterWorkerEnds(ctx);
                    // Clear the notification if still disconnected after a short delay
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    // This runs on the main looper after the worker has returned. The notification
                    // is cleared only if still offline 2 s later.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!App.getInstance().isConnectionActive()) {
                                UploadNotificationManager.clearNotificationStatic(ctx);
                            }
                        }
                    }, 2000);
                }
                // Return retry to indicate we should continue (WorkManager will reschedule)
                return Result.retry();
            }
            
            // All done - reset tracking
            uploadManager.resetGlobalTracking();
            Log.d(TAG, "All uploads complete");
            // A timed-out sequence with nothing left still returns retry.
            return finished ? Result.success() : Result.retry();

        } catch (InterruptedException e) {
            Log.e(TAG, "Upload interrupted", e);
            // The interrupt flag is restored, and claims are released so the next run can claim
            // these pictures.
            Thread.currentThread().interrupt();
            claimManager.releasePictureUploadClaims(claimedPictureIds, workerToken);
            return Result.retry();
        } finally {
            try {
                // finally runs on every exit after registration, including the early retry returns
                // inside the try.
                LocalBroadcastManager.getInstance(ctx).unregisterReceiver(progressReceiver);
            } catch (Exception ex) {
                // Receiver may already be unregistered
            }
        }
    }

}
