/*
 * Forwards claim, release and stale-claim expiry calls to DatabaseHandler, fixing the resource
 * type string for each kind of work. Callers pass only ids, a batch id and a TTL or timestamp. One
 * lazily created instance is shared, and it takes its database handle from App on first use. Push
 * notifications have claim and release methods but no expiry method here.
 */
package com.quarolin.lite.workers;

import com.quarolin.lite.App;
import com.quarolin.lite.db.DatabaseHandler;

import java.util.List;

/**
 * Centralized resource claim management.
 * Singleton wrapper around the DatabaseHandler claim operations.
 */
public class ResourceClaimManager {
    // Resource type constants
    private static final String RESOURCE_TYPE_PUSH_NOTIFICATION = "push_notification";
    /**
     * Each string keys claims in the database, so claim, release and expiry for one kind of work
     * must all use the same constant.
     */
    private static final String RESOURCE_TYPE_DELETE_PICTURE = "delete_picture";
    private static final String RESOURCE_TYPE_UPLOAD_PICTURE = "upload_picture";
    private static final String RESOURCE_TYPE_UPLOAD_MODEL = "upload_model";

    private static ResourceClaimManager instance;

    private final DatabaseHandler db;

    /**
     * Runs on the first getInstance call, so App must already hold its database by then.
     */
    private ResourceClaimManager() {
        this.db = App.getInstance().getDatabase();
    }

    /**
     * Get the singleton instance of ResourceClaimManager.
     */
    public static synchronized ResourceClaimManager getInstance() {
        // Because getInstance is synchronized, concurrent first calls still create only one
        // instance.
        if (instance == null) {
            instance = new ResourceClaimManager();
        }
        return instance;
    }

    // ===============
    // Picture Upload
    // ===============
    public List<Integer> claimPicturesForUpload(List<Integer> candidateIds, String batchId, long ttlMs) {
        // Returns the ids DatabaseHandler reports as claimed under batchId for ttlMs; callers
        // process only those and not the full candidate list.
        return db.claimResources(RESOURCE_TYPE_UPLOAD_PICTURE, candidateIds, batchId, ttlMs);
    }

    public void releasePictureUploadClaims(List<Integer> claimedIds, String batchId) {
        // Takes the same batchId that was used when claiming.
        db.releaseClaims(RESOURCE_TYPE_UPLOAD_PICTURE, claimedIds, batchId);
    }

    public void expireStaleUploadClaims(long now) {
        // now is a time in milliseconds; BaseClaimWorker passes System.currentTimeMillis().
        db.expireStaleClaims(now, RESOURCE_TYPE_UPLOAD_PICTURE);
    }

    // ===============
    // Picture Delete
    // ===============
    public List<Integer> claimPicturesForDelete(List<Integer> candidateIds, String batchId, long ttlMs) {
        return db.claimResources(RESOURCE_TYPE_DELETE_PICTURE, candidateIds, batchId, ttlMs);
    }

    public void releasePictureDeleteClaims(List<Integer> claimedIds, String batchId) {
        db.releaseClaims(RESOURCE_TYPE_DELETE_PICTURE, claimedIds, batchId);
    }

    public void expireStaleDeleteClaims(long now) {
        db.expireStaleClaims(now, RESOURCE_TYPE_DELETE_PICTURE);
    }

    // ===================
    // Push Notifications
    // ===================
    public List<Integer> claimPushNotifications(List<Integer> candidateIds, String batchId, long ttlMs) {
        return db.claimResources(RESOURCE_TYPE_PUSH_NOTIFICATION, candidateIds, batchId, ttlMs);
    }

    public void releasePushNotificationClaims(List<Integer> claimedIds, String batchId) {
        db.releaseClaims(RESOURCE_TYPE_PUSH_NOTIFICATION, claimedIds, batchId);
    }

    // ==============
    // Model Upload
    // ==============
    public List<Integer> claimModelsForUpload(List<Integer> candidateIds, String batchId, long ttlMs) {
        return db.claimResources(RESOURCE_TYPE_UPLOAD_MODEL, candidateIds, batchId, ttlMs);
    }

    public void releaseModelUploadClaims(List<Integer> claimedIds, String batchId) {
        db.releaseClaims(RESOURCE_TYPE_UPLOAD_MODEL, claimedIds, batchId);
    }

    public void expireStaleModelUploadClaims(long now) {
        db.expireStaleClaims(now, RESOURCE_TYPE_UPLOAD_MODEL);
    }
}
