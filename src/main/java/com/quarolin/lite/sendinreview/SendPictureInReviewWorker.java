/*
 * Sends each picture that is queued for review to the server in three steps: model releases,
 * categories, then image data with submission. A picture becomes IN_REVIEW only when all three
 * steps succeed. Any step's API error goes through onProcessImageError, which sets the state back
 * to PROCESSED and may clear the submitted flags. doWork registers with the shared notification
 * manager for the whole run and asks WorkManager to retry while the database still reports
 * pictures to send or when an exception escapes.
 */
package com.quarolin.lite.sendinreview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quarolin.lite.App;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.Person;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.utils.RemoteLog;
import com.quarolin.lite.utils.StringUtils;
import com.quarolin.lite.workers.BackgroundSyncNotificationManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background worker that submits pictures to review.
 *
 * It uses BackgroundSyncNotificationManager to run as a foreground service
 * only when app is in background.
 */
public class SendPictureInReviewWorker extends Worker {

    private static final String TAG = SendPictureInReviewWorker.class.getSimpleName();
    /**
     * Key under which the run is registered with and unregistered from the notification manager.
     */
    private static final String WORKER_ID = "send_picture_in_review";

    private final Context context;
    private final DatabaseHandler db;
    private final BackgroundSyncNotificationManager notificationManager;

    public SendPictureInReviewWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
        // The database comes from the App singleton, not from the context the worker receives.
        this.db = App.getInstance().getDatabase();
        this.notificationManager = new BackgroundSyncNotificationManager(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("Services2WorkersMigrate", getClass().getSimpleName()+" doWork");
        Log.d(TAG, "doWork() started");

         // Register this worker
        notificationManager.registerWorker(WORKER_ID);

        // Only start foreground if app is in background
        if (!App.isInForeground()) {
            // A foreground notification is requested only when the app is not visible. In the
            // foreground the worker runs as plain background work.
            setForegroundAsync(notificationManager.createForegroundInfo());
            Log.d(TAG, "Foreground service started (app in background)");
        } else {
            Log.d(TAG, "Running without foreground service (app in foreground)");
        }

        try {
            // A failing picture does not stop the loop. The others are still attempted, and the
            // result is decided afterwards from the database, not from the counts.
            List<Picture> imagesToSend = db.getPicturesToSendInReview();
            Log.d(TAG, "Found " + imagesToSend.size() + " pictures to send in review");

            // An empty list returns success early. The finally block still unregisters the worker.
            if (imagesToSend.isEmpty()) {
                Log.d(TAG, "No pictures to send, returning SUCCESS");
                return Result.success();
            }

            int sentCount = 0;
            int failedCount = 0;

            for (Picture picture : imagesToSend) {
                Log.d(TAG, "Processing picture: localId=" + picture.getId() + ", serverId=" + picture.getServerId());
                boolean success = sendPictureInReview(picture);
                if (!success) {
                    failedCount++;
                    Log.d(TAG, "[FAILED] Could not send picture to review: localId=" + picture.getId() + ", serverId=" + picture.getServerId());
                } else {
                    sentCount++;
                    Log.d(TAG, "[SUCCESS] Picture sent to review: localId=" + picture.getId() + ", serverId=" + picture.getServerId());
                }
            }

            Log.d(TAG, "doWork() completed: SUCCESS=" + sentCount + ", FAILED=" + failedCount);

            // If pictures remain, for example ones that failed or were not ready, the worker
            // retries with the backoff that the enqueuer set.
            if (db.hasImagesToSendInReview()) {
                Log.d(TAG, "Still have pictures to send - will retry soon");
                return Result.retry();
            } else {
                Log.d(TAG, "No more pictures to send - stopping");
                return Result.success();
            }

        } catch (Exception e) {
            // Any exception, including one from the database reads, ends the run with a retry
            // rather than a failure.
            Log.e(TAG, "doWork() error", e);
            return Result.retry();
        } finally {
            // Unregister this worker
            notificationManager.unregisterWorker(WORKER_ID);
            // Unregistering sits in finally, so it runs after every return path and after an
            // exception.
            Log.d(TAG, "doWork() finished, worker unregistered");
        }
    }

    private boolean sendPictureInReview(Picture picture) {
        // Only a picture that is both PROCESSED and submitted is sent. The three steps below run
        // in order and stop at the first failure.
        if (picture.getState() != Picture.State.PROCESSED
                || !picture.isSubmitted()) {
            Log.d(TAG, "Picture not ready: state=" + picture.getState() + ", submitted=" + picture.isSubmitted());
            return false;
        }

        // Sync model releases
        if (!syncPictureModels(picture)) {
            Log.d(TAG, "Model sync failed for picture " + picture.getServerId());
            return false;
        }

        // Set categories
        if (!setPictureCategories(picture)) {
            Log.d(TAG, "Categories setting failed for picture " + picture.getServerId());
            return false;
        }

        // Update image data & submit picture for review
        if (!updateImageData(picture)) {
            Log.d(TAG, "Image data update failed for picture " + picture.getServerId());
            return false;
        }

        Log.d(TAG, "Picture submitted for review, picture_id: " + picture.getServerId());
        Log.d("IMPORT", "sendPictureInReview: [" + picture.getId() + "]: set submitted false");
        // Clearing both submitted flags and moving to IN_REVIEW keeps this picture from being
        // picked up again. The three fields are persisted together.
        picture.setImportSubmitted(false);
        picture.setSubmitted(false);
        Log.d("IMPORT", "sendPictureInReview: [" + picture.getId() + "]: set state IN_REVIEW");
        picture.setState(Picture.State.IN_REVIEW);
        db.updatePicture(true, picture, "importSubmitted", "submitted", "state");

        Log.d(TAG, String.format("photo %d has been submitted to review", picture.getServerId()));
        return true;
    }

    private boolean syncPictureModels(Picture picture) {
        // All local models must be ACCEPTED before anything is merged or sent. One INVALID model
        // clears the submitted flags and stops the picture. Any other state just returns false and
        // leaves the flags set.
        List<Person> localModels = db.getLocalModels(picture);

        for(Person personModel : localModels) {
            switch (personModel.getState()) {
                case INVALID:
                    RemoteLog.d(TAG, "invalid model for image "+picture.getServerId()+", model: "+personModel.getServerId());
                    RemoteLog.d("IMPORT", "syncPictureModels: ["+picture.getId()+"]: set submitted false");
                    picture.setImportSubmitted(false);
                    picture.setSubmitted(false);
                    db.updatePicture(true, picture, "importSubmitted", "submitted", "local_models", "server_models");
                    return false;

                case ACCEPTED:
                    continue;

                default:
                    Log.d(TAG, "unprocessed model for image "+picture.getServerId()+", model: "+personModel.getServerId());
                    return false;
            }
        }

        // Appends the local models' server ids to the existing list. For example, existing "12"
        // with local ids 34 and 56 becomes "12," then "12,34,56,". The trailing comma is removed,
        // giving "12,34,56".
        StringBuilder serverModels = new StringBuilder();
        if (!TextUtils.isEmpty(picture.getServerModels())) {
            serverModels.append(picture.getServerModels());
            if (!localModels.isEmpty()) {
                serverModels.append(',');
            }
        }

        if (!localModels.isEmpty()) {
            for(Person model : localModels) {
                serverModels.append(model.getServerId());
                serverModels.append(',');
            }
            serverModels.deleteCharAt(serverModels.length()-1);
        }

        // Local models are cleared and the merged list is saved before the API call, so they stay
        // merged even if the call fails. An empty merge leaves the server list unchanged.
        picture.setLocalModels(null);
        if (serverModels.length() > 0) {
            picture.setServerModels(serverModels.toString());
        }

        db.updatePicture(true, picture, "local_models", "server_models");

        try {
            if (!TextUtils.isEmpty(picture.getServerModels())) {
                Log.d("Services2WorkersMigrate", "Set model releases for "+picture.getId()+" to "+picture.getServerModels());
                Log.d(TAG, "Set model releases for "+picture.getServerId()+" to "+picture.getServerModels());
                // Skipped when the picture has no server models, so the step succeeds without a
                // request.
                ApiResponse response = Connection.setPictureModelReleases(picture);

                if (response.code != 0) {
                    RemoteLog.d(TAG, "Error while setting model releases: "+picture.getServerId()+": "+response.code);
                    return onProcessImageError(response, picture);

                } else {
                    JSONObject data = response.data.getJSONObject("ModelReleases");
                    // The pattern allows spaces around commas, so "12 , 34" yields "12" and "34".
                    String[] modelIds = TextUtils.isEmpty(picture.getServerModels()) ? new String[0] : picture.getServerModels().split(" *, *");

                    for(String modelId : modelIds) {
                        // Every id must map to exactly this text in ModelReleases. A missing id
                        // yields an empty string and fails the picture.
                        if (!"Model release attached.".equals(data.optString(modelId))) {
                            RemoteLog.d(TAG, String.format("could not attach model %s reason %s", modelId, data.optString(modelId)));
                            return onProcessImageError(response, picture);
                        }
                    }
                }

            } else {
                Log.d(TAG, "no model releases. updating data");
            }

        } catch (JSONException e) {
            // A malformed response returns false without the state reset that onProcessImageError
            // performs.
            Log.e(TAG, "JSON error while syncing models", e);
            return false;
        }

        return true;
    }

    private boolean setPictureCategories(Picture picture) {
        // Only pictures with at least one category send a request. Otherwise the step succeeds.
        if (picture.getCategoriesCount() > 0) {
            Log.d("Services2WorkersMigrate", "Set file categories, id: "+picture.getId());
            ApiResponse response = Connection.setFileCategories(picture);

            if (response.code != 0) {
                RemoteLog.d(TAG, String.format("error setting picture categories error: %d, error code: %d, message: %s",
                        picture.getServerId(),
                        response.code,
                        response.errorMessage));

                return onProcessImageError(response, picture);
            }
        }

        return true;
    }

    private boolean updateImageData(Picture picture) {
        Log.d("Services2WorkersMigrate", getClass().getSimpleName()+" UploadFileInfo: "+picture.getId());
        Log.d(TAG, "Update image data, id: "+picture.getServerId());
        // This is the final request, which per the step comment above also submits the picture for
        // review. A non-zero code is an error.
        ApiResponse response = Connection.updateImageData(picture);
        if (response.code != 0) {
            RemoteLog.d(TAG, String.format("error sending picture in review photo: %d, error code: %d, message: %s",
                    picture.getServerId(),
                    response.code,
                    response.errorMessage));

            return onProcessImageError(response, picture);
        }

        return true;
    }

    /**
     * Handles an error for any step and always returns false, so callers can return its result
     * directly.
     */
    private boolean onProcessImageError(ApiResponse response, Picture picture) {
        if (!response.isConnectionError() && response.data != null) {
            // Any value other than "1", including a missing key, counts as not retriable. The
            // pending image is then cancelled and the submitted flags are cleared. Connection
            // errors and responses without data keep the flags.
            if (!"1".equals(response.data.optString("IsRetriable"))) {
                Connection.cancelPendingImage(picture.getServerId());
                Log.d("IMPORT", "onProcessImageError: ["+picture.getId()+"]: set submitted false");
                picture.setImportSubmitted(false);
                picture.setSubmitted(false);
            }

            if (!StringUtils.isEmpty(response.errorMessage)) {
                // Prefixes the server id only when it is positive. For example, id 57 with message
                // "Bad" shows "57: Bad".
                postToast((picture.getServerId() > 0 ? (picture.getServerId()+": ") : "")+response.errorMessage);
            }
        }

        Log.d(TAG, "image process error: " + picture.getServerId());
        Log.d("IMPORT", "onProcessImageError: ["+picture.getId()+"]: set state PROCESSED");
        // A failed picture always goes back to PROCESSED. The flags above are saved with it in one
        // update.
        picture.setState(Picture.State.PROCESSED);
        db.updatePicture(true, picture, "importSubmitted", "submitted", "state");
        return false;
    }

    private void postToast(final String message) {
        // Toasts must be shown on the main thread, and doWork runs off it, so the toast is posted
        // to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

}
