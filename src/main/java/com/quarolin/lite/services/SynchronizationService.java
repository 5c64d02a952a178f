/*
 * Runs one synchronization pass and decides how long to wait before the next one. getNextRun reads
 * pending work from the database and timestamps from Preferences, and returns a delay in
 * milliseconds: zero means a pass is due now. startService uses that delay either to start the
 * service, whose pass is directRun, or only to schedule SyncCheckerWorker. directRun sends locally
 * deleted picture ids on the event bus, checks picture ids and review status on an interval, and
 * pushes each submitted picture into review through syncPictureModels, setPictureCategories and
 * updateImageData. When the network type allows, it also starts the upload and import services and
 * uploads new models. The last-sync, last-id-check and last-auto-import timestamps are shared
 * between getNextRun and directRun, so the two must keep the same window rules.
 */
package com.quarolin.lite.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.activity.MobileDialogActivity;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.Person;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.DeleteImagesEvent;
import com.quarolin.lite.importimages.models.ImportStatus;
import com.quarolin.lite.importimages.services.ImportImagesService;
import com.quarolin.lite.importimages.services.ImportPicturesService;
import com.quarolin.lite.notifications.NotificationsManager;
import com.quarolin.lite.utils.RemoteLog;
import com.quarolin.lite.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SynchronizationService extends BaseIntentService {
    private static final String TAG = SynchronizationService.class.getSimpleName();

    /**
     * Checks kinds of pending work in a fixed order and returns at the first match. Pending local
     * work waits only for the throttle window, images to sync or in review wait for the id-check
     * interval, and auto import waits for its own interval. With nothing pending it returns the
     * six-hour maximum.
     */
    public static long getNextRun() {
        Preferences prefs = App.getInstance().getPreferences();
        long now = System.currentTimeMillis();

        // Clamped at zero once the window has passed. For example, a last run 4000 ms ago gives
        // 10000 - 4000 = 6000 ms, and one 12000 ms ago gives 0.
        long throttle = Math.max(0, prefs.getLastSyncRun() + THROTTLE_INTERVAL - now);
        if (mDbH.hasPushNotifications()) {
            RemoteLog.d(TAG, "getNextRun: has push notifications");
            return throttle;
        }

        if (mDbH.hasLocallyDeletedPictures()) {
            RemoteLog.d(TAG, "getNextRun: has push notifications");
            return throttle;
        }

        if (mDbH.hasModelsToUpload()) {
            RemoteLog.d(TAG, "getNextRun: has models to upload");
            return throttle;
        }

        if (mDbH.hasPicturesEligibleForUpload()) {
            RemoteLog.d(TAG, "getNextRun: has pictures eligible for upload");
            return throttle;
        }

        if (mDbH.hasPicturesEligibleForImport()) {
            RemoteLog.d(TAG, "getNextRun: has pictures eligible for import");
            return throttle;
        }

        if (mDbH.hasImportImagesToSubmit()) {
            RemoteLog.d(TAG, "getNextRun: has images to submit");
            return throttle;
        }

        if (mDbH.hasImagesToSendInReview()) {
            RemoteLog.d(TAG, "getNextRun: has images to send in review");
            return throttle;
        }

        long idCheckInterval = App.isInForeground() ? ID_CHECK_INTERVAL_FOREGROUND : ID_CHECK_INTERVAL_BACKGROUND;

        // For example, in the background with the last check 5 minutes ago: 900000 - 300000 =
        // 600000 ms until the next id check.
        long nextIdCheck = Math.max(0, prefs.getLastIdCheck() + idCheckInterval - now);
        if (mDbH.hasImagesToSync()) {
            RemoteLog.d(TAG, "getNextRun: has images to sync");
            return nextIdCheck;
        }

        if (mDbH.hasImagesInReview()) {
            RemoteLog.d(TAG, "getNextRun: has images in review");
            return nextIdCheck;
        }

        // Only used when auto import is enabled. For example, a last auto import 2 hours ago gives
        // 21600000 - 7200000 = 14400000 ms.
        long nextAutoImport = Math.max(0, prefs.getLastAutoImport() + AUTO_IMPORT_INTERVAL - now);
        if (ImportStatus.getInstance().hasAutoImport()) {
            return nextAutoImport;
        }

        return MAX_NEXT_RUN_SCHEDULE;
    }

    /**
     * Resolved once, at class initialization, from the App singleton, so App must already be set
     * up when this class is first touched. The static methods and the fallback path share these
     * values.
     */
    private static final DatabaseHandler mDbH = App.getInstance().getDatabase();
    private static final File mModelFolder = App.getInstance().getModelFolder();
    /**
     * Bound to the main looper so that postToast can be called from the worker thread that runs
     * the pass.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    public static long AUTO_IMPORT_INTERVAL = (1000 * 60 * 60 * 6); // 6 hours  = 21600000

    public static long THROTTLE_INTERVAL = 1000 * 10; // 10 seconds - don't accept synchronization request made less than 10 seconds apart
    public static long ID_CHECK_INTERVAL_BACKGROUND = 1000 * 60 * 15; // 15 minutes
    public static long ID_CHECK_INTERVAL_FOREGROUND = 1000 * 60; // 1 minute
    public static long MIN_NEXT_RUN_SCHEDULE = 1000 * 60; // 1 minute
    public static long MAX_NEXT_RUN_SCHEDULE = 1000 * 60 * 60 * 6; // 6 hours

    /**
     * A zero delay starts the service now. The fallback lambda runs directRun with no service,
     * which skips the upload/import and dialog branch. The worker is rescheduled in both cases.
     */
    public static void startService(final Context context) {
        long nextRun = getNextRun();
        if (nextRun == 0) {
            Intent intent = new Intent(context, SynchronizationService.class);
            ServiceManager.startService(context, intent, () -> directRun(null));
            SyncCheckerWorker.setNextRun();
        } else {
            SyncCheckerWorker.setNextRun(nextRun);
        }
    }

    /**
     * Posts the toast to the main thread, because Toast must be shown from a looper thread and
     * directRun runs in the background.
     */
    private static void postToast(final String message) {
        mHandler.post(() -> Toast.makeText(App.getInstance()
                .getApplicationContext(), message, Toast.LENGTH_LONG)
                .show());
    }

    public SynchronizationService() {
        super(TAG);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // A null intent is ignored, so no pass runs for it.
        if (intent == null) {
            return;
        }
        directRun(this);
    }

    /**
     * A null service means the call came from the ServiceManager fallback. Steps that need a
     * Context to start an activity, or that start the upload and import services, are then
     * skipped.
     */
    private static void directRun(SynchronizationService service) {
        Log.d(TAG, "directRun started");

        Preferences prefs = App.getInstance().getPreferences();
        long now = System.currentTimeMillis();

        // Uses the same ten-second window as getNextRun, so a run scheduled with a zero delay
        // always passes this check.
        if ((prefs.getLastSyncRun() + THROTTLE_INTERVAL) > now) {
            // sync has been attempted too soon after last sync
            Log.d(TAG, "directRun ended");
            return;
        }
        // Recorded before the connectivity and credential checks, so a pass that ends early still
        // counts toward the throttle window.
        prefs.setLastSyncRun(now);

        // Runs even when offline or when no credentials are stored, because it comes before those
        // checks.
        NotificationsManager.dispatchPushNotifications();

        if (!App.getInstance().isConnectionActive()) {
            Log.d(TAG, "directRun ended");
            return;
        }

        // A missing username or password ends the pass. Nothing below this point runs without
        // stored credentials.
        if (TextUtils.isEmpty(prefs.getUsername()) || TextUtils.isEmpty(prefs.getPassword())) {
            Log.d(TAG, "directRun ended");
            return;
        }

        syncLocallyDeletedPictures();

        long idCheckInterval = App.isInForeground() ? ID_CHECK_INTERVAL_FOREGROUND : ID_CHECK_INTERVAL_BACKGROUND;

        // The timestamp is written before the checks run, so a failed check is not retried until
        // the next interval.
        if (prefs.getLastIdCheck() + idCheckInterval <= now) {
            prefs.setLastIdCheck(now);
            checkPictureIds();
            checkImagesInReview();
        }

        // The import manager receives the current list of submitted import pictures on every pass
        // that reaches this point.
        List<Picture> submitted = mDbH.getImportPicturesToSubmit();
        App.getInstance().getImportManager()
                .setSubmittedSync(submitted);

        // send submitted pictures for review

        List<Picture> sendInReview = mDbH.getPicturesToSendInReview();
        // Return values are ignored. A picture that fails keeps its state and submitted flags,
        // unless it was cancelled, and is tried again on a later pass.
        for (Picture picture : sendInReview) {
            sendPictureInReview(picture);
        }

        App.ConnectionStatus status = App.getInstance()
                .getConnectionStatus();
        if (service != null && App.getInstance()
                .isConnectionActive()) {

            // Uploads run on Wi-Fi, or on mobile data only when the cellular upload preference is
            // on.
            if ((status == App.ConnectionStatus.WIFI) || (status == App.ConnectionStatus.MOBILE && prefs.isCellularUpload())) {
                startUploadAndImportProcess();
            } else {
                if (prefs.isCellularUploadPopUpActive() && status != App.ConnectionStatus.NONE) {
                    Log.d(TAG, "Show Cellular Upload DialogBox");
                    // The pop-up flag is cleared before the dialog is launched, so the dialog
                    // appears at most once until something sets the flag again.
                    App.getInstance()
                            .getPreferences()
                            .setCellularUploadPopUpActive(false);
                    Intent showDialogIntent = new Intent(service, MobileDialogActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service
                    // context. SINGLE_TOP avoids stacking a second copy on top of one already
                    // shown.
                    showDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    service.startActivity(showDialogIntent);
                }
            }

        }

        // periodic auto import

        if (prefs.getLastAutoImport() + AUTO_IMPORT_INTERVAL <= now && ImportStatus.getInstance()
                .hasAutoImport()) {
            // The timestamp is set before the import service starts, so a failed import waits a
            // full interval before the next automatic attempt.
            prefs.setLastAutoImport(now);
            ImportImagesService.startService(App.getInstance()
                    .getApplicationContext());
        }

        Log.d(TAG, "directRun ended");
    }

    private static void syncLocallyDeletedPictures() {
        List<Integer> imageIds = mDbH.getLocallyDeletedPictureIds();

        // No event is posted when the list is empty.
        if (imageIds.size() == 0) {
            return;
        }

        App.getInstance()
                .getBus()
                .post(new DeleteImagesEvent(imageIds));
    }

    private static void checkPictureIds() {
        App.getInstance()
                .getUploadedPictureInfoManager()
                .startSequence();
    }

    private static void checkImagesInReview() {
        // The server is queried only when the database holds images in review.
        if (mDbH.hasImagesInReview()) {
            Connection.getPendingImages(1, 200, false);
        }
    }

    /**
     * The upload and import services are started first. Models are then uploaded one after another
     * on the calling thread, and failures are only logged.
     */
    private static void startUploadAndImportProcess() {
        if (App.getInstance()
                .isConnectionActive()) {
            UploadPicturesService.startService(App.getInstance()
                    .getApplicationContext());
            ImportPicturesService.startService(App.getInstance()
                    .getApplicationContext());

            List<Person> newModels = mDbH.getModelsToUpload();
            for (Person newModel : newModels) {
                if (!uploadModel(newModel)) {
                    RemoteLog.d(TAG, String.format(
                            "Failed to upload model: %s %s %s",
                            newModel.getFirstName(),
                            newModel.getLastName(),
                            newModel.getFilePath()));
                }
            }
        }
    }

    /**
     * Always returns false, so callers can return its result directly. A non-connection error that
     * has a response body and is not marked IsRetriable "1" cancels the pending image on the
     * server and clears both submitted flags. The error message, if any, is toasted with the
     * server id in front, such as "1234: message". In every case the state goes back to PROCESSED
     * and is saved. A picture that is still submitted therefore qualifies again for
     * sendPictureInReview.
     */
    private static boolean onProcessImageError(final ApiResponse process, Picture picture) {
        if (!process.isConnectionError() && process.data != null) {
            if (!"1".equals(process.data.optString("IsRetriable"))) {
                Connection.cancelPendingImage(picture.getServerId());
                Log.d("IMPORT", "onProcessImageError: [" + picture.getId() + "]: set submitted false");
                picture.setImportSubmitted(false);
                picture.setSubmitted(false);
            }

            if (!StringUtils.isEmpty(process.errorMessage)) {
                StringBuilder sb = new StringBuilder();
                if (picture.getServerId() > 0) {
                    sb.append(picture.getServerId())
                            .append(": ");
                }
                sb.append(process.errorMessage);
                postToast(sb.toString());
            }
        }

        Log.d(TAG, "image process error: " + picture.getServerId());
        Log.d("IMPORT", "onProcessImageError: [" + picture.getId() + "]: set state PROCESSED");
        picture.setState(Picture.State.PROCESSED);
        mDbH.updatePicture(true, picture,
                "importSubmitted",
                "submitted",
                "state");
        return false;
    }

    /**
     * Every local model must be ACCEPTED before anything is sent. An INVALID model clears the
     * picture's submitted flags. Any other state, such as a model not yet uploaded, returns false
     * with no change, so the picture waits for a later pass.
     */
    private static boolean syncPictureModels(Picture picture) {
        List<Person> models = mDbH.getLocalModels(picture);
        for (Person model : models) {
            switch (model.getState()) {
                case INVALID: {
                    RemoteLog.d(TAG, "invalid model for image " + picture.getServerId() + ", model: " + model.getServerId());
                    RemoteLog.d("IMPORT", "syncPictureModels: [" + picture.getId() + "]: set submitted false");
                    picture.setImportSubmitted(false);
                    picture.setSubmitted(false);
                    mDbH.updatePicture(true, picture,
                            "importSubmitted",
                            "submitted",
                            "local_models",
                            "server_models");
                    return false;
                }
                case ACCEPTED:
                    break;
                default:
                    Log.d(TAG, "unprocessed model for image " + picture.getServerId() + ", model: " + model.getServerId());
                    return false;
            }
        }

        // Appends the accepted local model server ids to the existing server list. For example,
        // "12,15" plus models 20 and 21 builds "12,15," then "20,21," and, after the trailing
        // comma is removed, gives "12,15,20,21".
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(picture.getServerModels())) {
            builder.append(picture.getServerModels());
            if (models.isEmpty() == false) {
                builder.append(',');
            }
        }

        if (models.isEmpty() == false) {
            for (Person model : models) {
                builder.append(model.getServerId());
                builder.append(',');
            }
            builder.deleteCharAt(builder.length() - 1);
        }

        picture.setLocalModels(null);
        if (builder.length() > 0) {
            picture.setServerModels(builder.toString());
        }

        // The merge is saved before the network call and local models are cleared. If the release
        // call fails, the ids are not merged a second time on retry.
        mDbH.updatePicture(true, picture,
                "local_models",
                "server_models");

        try {
            if (!TextUtils.isEmpty(picture.getServerModels())) {
                Log.d(TAG, "Set model releases for " + picture.getServerId() + " to " + picture.getServerModels());
                ApiResponse process = Connection.setPictureModelReleases(picture);
                if (process.code != 0) {
                    RemoteLog.d(TAG, "Error while setting model releases: " + picture.getServerId() + ": " + process.code);
                    return onProcessImageError(process, picture);
                }

                // A response without a ModelReleases object throws JSONException. That path
                // returns false without calling onProcessImageError, so the picture's state is
                // left unchanged.
                JSONObject releases = process.data.getJSONObject("ModelReleases");

                String[] keys;
                if (TextUtils.isEmpty(picture.getServerModels())) {
                    keys = new String[0];
                } else {
                    // The regex allows spaces around commas, so "12 , 15" splits into "12" and
                    // "15".
                    keys = picture.getServerModels()
                            .split(" *, *");
                }
                for (String key : keys) {
                    String message = releases.optString(key);
                    // Each id needs exactly this confirmation text. Any other text, or a missing
                    // key (optString returns an empty string), fails the whole picture.
                    if (!"Model release attached.".equals(message)) {
                        RemoteLog.d(TAG, String.format("could not attach model %s reason %s", key, releases.optString(key)));
                        return onProcessImageError(process, picture);
                    }
                }
            } else {
                Log.d(TAG, "no model releases. updating data");
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private static boolean setPictureCategories(Picture picture) {
        // When the picture has no categories, this step succeeds without a server call.
        if (picture.getCategoriesCount() > 0) {
            RemoteLog.d(TAG, "Set picture categories, id: " + picture.getServerId());
            ApiResponse process = Connection.setFileCategories(picture);
            if (process.code != 0) {
                RemoteLog.d(TAG, String.format(
                        "error setting picture categories error: %d, error code: %d, message: %s",
                        picture.getServerId(), process.code, process.errorMessage));
                return onProcessImageError(process, picture);
            }
        }
        return true;
    }

    private static boolean updateImageData(Picture picture) {
        Log.d(TAG, "Update image data, id: " + picture.getServerId());
        ApiResponse process = Connection.updateImageData(picture);
        if (process.code != 0) {
            RemoteLog.d(TAG, String.format(
                    "error sending picture in review photo: %d, error code: %d, message: %s",
                    picture.getServerId(), process.code, process.errorMessage));
            return onProcessImageError(process, picture);
        }
        return true;
    }

    /**
     * Only PROCESSED pictures that are marked submitted are handled. Categories are set even when
     * the model step fails, but updateImageData runs only when both earlier steps succeed. On
     * success the picture moves to IN_REVIEW with its submitted flags cleared, which keeps it out
     * of later passes.
     */
    private static boolean sendPictureInReview(Picture picture) {
        boolean modelsProcessed = true;
        boolean categoriesProcessed = true;

        if (picture.getState() != Picture.State.PROCESSED) {
            return false;
        }

        if (!picture.isSubmitted()) {
            return false;
        }

        modelsProcessed = syncPictureModels(picture);
        categoriesProcessed = setPictureCategories(picture);

        if (!(modelsProcessed && categoriesProcessed && updateImageData(picture))) {
            return false;
        }
        Log.d(TAG, "Picture submitted for review, picture_id: " + picture.getServerId());

        Log.d("IMPORT", "sendPictureInReview: [" + picture.getId() + "]: set submitted false");
        picture.setImportSubmitted(false);
        picture.setSubmitted(false);

        Log.d("IMPORT", "sendPictureInReview: [" + picture.getId() + "]: set submitted in review");
        picture.setState(Picture.State.IN_REVIEW);
        mDbH.updatePicture(true, picture,
                "importSubmitted",
                "submitted",
                "state");

        Log.d(TAG, String.format("photo %d has been submitted to review", picture.getServerId()));
        return true;
    }

    private static boolean uploadModel(Person model) {
        // Only NEW models are uploaded, and only while the connection is active.
        if (model.getState() != Person.State.NEW) {
            return false;
        }
        if (!App.getInstance()
                .isConnectionActive()) {
            return false;
        }
        try {
            Log.d(TAG, "uploading model: " + model.getFilePath());

            File imageFile = new File(model.getFilePath());
            // The file is copied into the model folder under its own name. An existing file with
            // that name is reused as-is, without copying.
            File nfile = new File(mModelFolder, imageFile.getName());

            if (!nfile.exists()) {
                try (FileInputStream fis = new FileInputStream(model.getFilePath());
                     FileOutputStream fos = new FileOutputStream(nfile)) {

                    // Copies in 4 KB chunks until read returns no more bytes. On failure the
                    // partial copy is deleted and the exception is rethrown to the outer catch,
                    // which returns false.
                    byte[] chunk = new byte[4 * 1024];
                    int len;
                    while ((len = fis.read(chunk)) > 0) {
                        fos.write(chunk, 0, len);
                    }
                } catch (Exception e) {
                    nfile.delete();
                    throw e;
                }
            }

            model.setLocalPath(nfile.getAbsolutePath());

            ApiResponse upload = Connection.uploadModelRelease(model);
            // Success stores the returned ModelReleaseId and marks the model ACCEPTED, which lets
            // syncPictureModels attach it. A connection error leaves the model NEW for retry. Any
            // other error marks it INVALID, and any picture using it then has its submission
            // cleared.
            if (upload.isSuccess()) {
                model.setServerId(upload.data.getInt("ModelReleaseId"));
                model.setState(Person.State.ACCEPTED);
                Log.d(TAG, "model updated with success: " + model.getServerId());
                mDbH.updateModel(model, "server_id", "state");
                Log.d(TAG, "model upload done");
                return true;
            } else {
                if (upload.isConnectionError()) {
                    RemoteLog.d(TAG, String.format("model upload error %d for model %d, will retry", upload.code, model.getLocalId()));
                    return false;
                }
                RemoteLog.d(TAG, String.format("model upload error %d for model %d, will not retry", upload.code, model.getLocalId()));
                model.setState(Person.State.INVALID);
                mDbH.updateModel(model, "state");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            RemoteLog.d(TAG, "model upload error");
            RemoteLog.d(TAG, e);
            return false;
        }
    }
}
