/*
 * Uploads model release files that the database marks as new, filling the hooks of
 * BaseClaimWorker. The database supplies candidates and the claim manager claims, releases and
 * expires upload claims. Each claimed model is copied into a private models folder and sent to the
 * server. Its state is then set to ACCEPTED or INVALID in the database, and progress goes to an
 * UploadModelNotificationManager through an adapter.
 */
package com.quarolin.lite.modelrelease;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import androidx.work.WorkerParameters;

import com.quarolin.lite.App;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.entity.Person;
import com.quarolin.lite.utils.RemoteLog;
import com.quarolin.lite.workers.BaseClaimWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class UploadModelReleasesWorker extends BaseClaimWorker {

    private static final String TAG = UploadModelReleasesWorker.class.getSimpleName();
    /**
     * Static, so every instance in the process shares the folder that the first constructor sets
     * up.
     */
    private static File mModelFolder;
    private final UploadModelNotificationManager notificationManager;

    public UploadModelReleasesWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        notificationManager = new UploadModelNotificationManager(context);

        if (null == mModelFolder) {
            mModelFolder = new File(context.getFilesDir(), "models");
            if (!mModelFolder.exists()) {
                mModelFolder.mkdirs();
            }
        }
    }

    @Override
    protected List<Integer> getCandidateResourceIds() {
        return db.getModelsToUploadIds();
    }

    @Override
    protected List<Integer> claimResources(List<Integer> candidateIds, String workerId, long ttlMs) {
        return claimManager.claimModelsForUpload(candidateIds, workerId, ttlMs);
    }

    @Override
    protected void releaseResources(List<Integer> ids, String workerId) {
        claimManager.releaseModelUploadClaims(ids, workerId);
    }

    @Override
    protected void expireStaleClaims(long staleThreshold) {
        claimManager.expireStaleModelUploadClaims(staleThreshold);
    }

    @Override
    protected int processResources(List<Integer> claimedIds, int totalCount) {
        int doneCount = 0;

        for (int i = 0; i < claimedIds.size(); ++i) {
            Integer id = claimedIds.get(i);

            Person model = db.getModel(id);
            // Only models still NEW are uploaded; a missing model or one in another state counts
            // as done without touching the progress notification.
            if (model != null && model.getState() == Person.State.NEW) {
                uploadModel(model);

                // The model is read again because the upload result alone does not show a move to
                // INVALID; both ACCEPTED and INVALID leave NEW and count as done.
                Person updatedModel = db.getModel(id);
                if (updatedModel == null || updatedModel.getState() != Person.State.NEW) {
                    // Model was processed (either success or moved to INVALID)
                    ++doneCount;
                    // Percent of the whole batch, so 3 done of 4 gives 75; uploads that leave the
                    // model NEW are not counted.
                    int progress = doneCount * 100 / totalCount;
                    notificationManager.showProgressNotification(progress);
                }
            } else {
                // Model was already processed by someone else
                ++doneCount;
            }
        }

        return doneCount;
    }

    private boolean uploadModel(Person model) {
        // Both guards return false and leave the model NEW.
        if (model.getState() != Person.State.NEW) {
            return false;
        }

        if (!App.getInstance().isConnectionActive()) {
            return false;
        }

        try {
            Log.d(TAG, "uploading model: " + model.getFilePath());

            // Copy the release file into the local models folder
            File imageFile = new File(model.getFilePath());
            // The copy keeps the source file name and is made only once, so a copy left by an
            // earlier attempt is reused.
            File localImage = new File(mModelFolder, imageFile.getName());
            if (!localImage.exists()) {
                try (FileInputStream inputStream = new FileInputStream(model.getFilePath());
                     FileOutputStream fout = new FileOutputStream(localImage)) {
                    byte[] buffer = new byte[4096];
                    int c;
                    // read returns -1 at end of file, which ends the loop.
                    while ((c = inputStream.read(buffer)) > 0) {
                        fout.write(buffer, 0, c);
                    }
                } catch (IOException e) {
                    // No partial copy stays behind to be uploaded on the next run.
                    localImage.delete();
                    // The rethrown error reaches the outer catch, which logs it and returns false
                    // with the model still NEW.
                    throw e;
                }
            }
            // The local path is set only on this object; the database updates below write just the
            // server id and state columns.
            model.setLocalPath(localImage.getAbsolutePath());

            Log.d("Services2WorkersMigrate", getClass().getSimpleName() + " UploadModelRelease: " + model.getLocalId());
            // Upload to server
            ApiResponse r = Connection.uploadModelRelease(model);
            if (r.isSuccess()) {
                // Get the ID of the model released uploaded
                JSONObject response = r.data;

                // getInt throws if ModelReleaseId is absent, which lands in the outer catch with
                // the state unchanged.
                int serverId = response.getInt("ModelReleaseId");
                Log.d("Services2WorkersMigrate", getClass().getSimpleName() + " UploadModelRelease: server id for " + model.getLocalId() + ": " + serverId);
                model.setServerId(serverId);
                model.setState(Person.State.ACCEPTED);

                Log.d(TAG, "model updated with success: " + model.getServerId());
                db.updateModel(model, "server_id", "state");
                Log.d(TAG, "model upload done");
                return true;
            } else if (r.isConnectionError()) {
                // Connection errors keep the model NEW so a later run can upload it again.
                RemoteLog.d(TAG, String.format("model upload error %d for model %d, will retry", r.code, model.getLocalId()));
                return false;
            } else {
                RemoteLog.d(TAG, String.format("model upload error %d for model %d, will not retry", r.code, model.getLocalId()));
                // Any other error marks the model INVALID, so processResources never uploads it
                // again.
                model.setState(Person.State.INVALID);
                db.updateModel(model, "state");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            RemoteLog.d(TAG, "model upload error");
            RemoteLog.d(TAG, e);
        }

        return false;
    }

    @Override
    protected boolean hasMoreResources() {
        return db.hasModelsToUpload();
    }

    @Override
    protected BaseClaimWorker.BaseNotificationManager getNotificationManager() {
        // A new adapter is built on each call, but each one forwards to the same
        // notificationManager field.
        return new BaseClaimWorker.BaseNotificationManager() {
            @Override
            public void clearNotification() {
                notificationManager.clearNotification();
            }

            @Override
            public Notification buildInitialNotification() {
                return notificationManager.buildInitialNotification();
            }

            @Override
            public void showProgressNotification(int progress) {
                notificationManager.showProgressNotification(progress);
            }

            @Override
            public void scheduleNotificationAutoClear() {
                // Called on the class rather than on this worker's manager instance.
                UploadModelNotificationManager.scheduleNotificationAutoClear();
            }

            @Override
            public int getNotificationId() {
                return UploadModelNotificationManager.getUploadModelNotificationId();
            }
        };
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
