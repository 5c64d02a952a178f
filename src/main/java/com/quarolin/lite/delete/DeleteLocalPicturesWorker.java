/*
 * Background worker that deletes pictures whose stored state is LOCALLY_DELETED, one at a time. It
 * supplies the hooks of its claim-based base class: finding candidate ids, claiming and releasing
 * them, expiring stale claims, and checking for more work, all backed by the picture table and the
 * claim manager. Progress is reported through a shared background-sync notification; this worker
 * registers itself under its tag when the first notification is built and unregisters when that
 * notification is cleared.
 */
package com.quarolin.lite.delete;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import androidx.work.WorkerParameters;

import com.quarolin.lite.App;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.manager.PictureManager;
import com.quarolin.lite.workers.BackgroundSyncNotificationManager;
import com.quarolin.lite.workers.BaseClaimWorker;

import java.util.Collections;
import java.util.List;

public class DeleteLocalPicturesWorker extends BaseClaimWorker {

    private static final String TAG = "DeleteLocalPicturesWorker";
    /**
     * Notification manager shared with other background workers, which this worker joins and
     * leaves by its tag.
     */
    private final BackgroundSyncNotificationManager notificationManager;

    public DeleteLocalPicturesWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        notificationManager = new BackgroundSyncNotificationManager(context);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected List<Integer> getCandidateResourceIds() {
        // Candidates are the ids of every picture whose state is LOCALLY_DELETED.
        return db.getLocallyDeletedPictureIds();
    }

    @Override
    protected List<Integer> claimResources(List<Integer> resourceIds, String claimOwner, long ttlMs) {
        // Returns only the ids that this owner actually claimed, so ids that another worker
        // already holds are left out.
        return claimManager.claimPicturesForDelete(resourceIds, claimOwner, ttlMs);
    }

    @Override
    protected void releaseResources(List<Integer> claimedIds, String claimOwner) {
        claimManager.releasePictureDeleteClaims(claimedIds, claimOwner);
    }

    @Override
    protected void expireStaleClaims(long now) {
        claimManager.expireStaleDeleteClaims(now);
    }

    @Override
    protected int processResources(List<Integer> claimedIds, int totalToProcess) {
        int processed = 0;
        for (Integer item : claimedIds) {
            // Each id gets its own synchronous delete call, so a picture that does not finish
            // deleting does not affect the count for the others.
            PictureManager.deleteImagesSync(Collections.singletonList(item));

            // Only count pictures that are no longer pending deletion
            Picture p = db.getPicture(item);
            // A picture that is missing from the database after the delete counts as processed,
            // just like one whose state has changed.
            if (p != null && p.getState() == Picture.State.LOCALLY_DELETED) {
                continue;
            }

            processed++;
        }
        return processed;
    }

    @Override
    protected boolean hasMoreResources() {
        // True while any picture is still in the LOCALLY_DELETED state.
        return db.hasLocallyDeletedPictures();
    }

    @Override
    protected BaseNotificationManager getNotificationManager() {
        // Each call returns a new adapter, but every adapter works with the same shared
        // notification manager field.
        return new BaseNotificationManager() {
            @Override
            public Notification buildInitialNotification() {
                // Joins the shared notification and returns its notification rather than building
                // a notification for this worker alone.
                notificationManager.registerWorker(TAG);
                boolean isInForeground = App.isInForeground();
                Log.d(TAG, "Registered with BackgroundSyncNotificationManager (app is " + 
                      (isInForeground ? "FOREGROUND" : "BACKGROUND") + ")");
                return notificationManager.createForegroundInfo().getNotification();
            }

            @Override
            public void showProgressNotification(int progress) {
                // No per-worker progress updates
            }

            // clearNotification and scheduleNotificationAutoClear both just unregister this
            // worker, so the shared notification decides when it goes away.
            @Override
            public void clearNotification() {
                notificationManager.unregisterWorker(TAG);
                Log.d(TAG, "Unregistered from BackgroundSyncNotificationManager");
            }

            @Override
            public void scheduleNotificationAutoClear() {
                notificationManager.unregisterWorker(TAG);
                Log.d(TAG, "Unregistered from BackgroundSyncNotificationManager (auto-clear)");
            }

            @Override
            public int getNotificationId() {
                // Uses the shared notification's id so that this worker updates that notification
                // and does not post its own.
                return BackgroundSyncNotificationManager.getNotificationId();
            }
        };
    }
}
