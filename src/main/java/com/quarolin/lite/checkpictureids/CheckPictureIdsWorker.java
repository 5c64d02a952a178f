/*
 * Checks with the server whether pictures the database marks as uploaded have finished processing,
 * and records the outcome locally. doWork reads the uploaded ids and walks them in chunks. For
 * each chunk, checkUploadedInfo sends batched combined requests, matches every single response
 * back to a picture and sorts the results into a CheckedPictures. handleResponse then writes
 * processed or failed state through updatePictureProcessed and updatePictureFailed, and a
 * PicturesReceivedIdsEvent is posted on the bus. A rate-limit reply stops the chunk loop, and the
 * worker asks WorkManager to retry for as long as uploaded pictures remain.
 */
package com.quarolin.lite.checkpictureids;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quarolin.lite.App;
import com.quarolin.lite.connection.ApiCombinedResponse;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.PicturesReceivedIdsEvent;
import com.quarolin.lite.importimages.events.FetchImportingImagesEvent;
import com.quarolin.lite.manager.LocalCache;
import com.quarolin.lite.manager.PictureManager;
import com.quarolin.lite.utils.RemoteLog;
import com.quarolin.lite.utils.StringUtils;
import com.quarolin.lite.workers.BackgroundSyncNotificationManager;
import com.squareup.otto.Bus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CheckPictureIdsWorker  extends Worker {


    private static final String TAG = CheckPictureIdsWorker.class.getSimpleName();
    private static final String WORKER_ID = "check_picture_ids";
    /**
     * Registered under WORKER_ID at the start of each run and unregistered in the finally block,
     * so the pair stays balanced on every exit path.
     */
    private final BackgroundSyncNotificationManager notificationManager;

    /**
     * A batch of file names or import pairs is sent as one combined request as soon as its list
     * reaches this size.
     */
    private static final int MAXIMUM_COMBINED_REQUESTS = 10;
    /**
     * Ids loaded from the database per iteration. For example, 23 ids are handled as [0,10),
     * [10,20) and [20,23).
     */
    private static final int CHUNK_SIZE = 10;
    private final DatabaseHandler db = App.getInstance().getDatabase();
    private final Bus bus;

    public CheckPictureIdsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.bus = App.getInstance().getBus();
        this.notificationManager = new BackgroundSyncNotificationManager(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("Services2WorkersMigrate", this.getClass().getSimpleName() + " doWork");

        boolean isAppInForeground = App.isInForeground();
        Log.d(TAG, "doWork() started - App is " + (isAppInForeground ? "FOREGROUND" : "BACKGROUND"));

        // The finally block also runs for the early success return and for the catch branch, so
        // this registration is always undone.
        notificationManager.registerWorker(WORKER_ID);

        // Only a run that starts while the app is in the background is promoted to a foreground
        // service with a notification; in the foreground it runs as a plain worker.
        if (!isAppInForeground) {
            setForegroundAsync(notificationManager.createForegroundInfo());
            Log.d(TAG, "Foreground service started (app in background)");
        } else {
            Log.d(TAG, "Running without foreground service (app in foreground)");
        }

        try {
            List<Integer> uploadedPictureIds = db.getUploadedPictureIds();
            Log.d(TAG, "Found " + uploadedPictureIds.size() + " uploaded pictures to check");

            if (uploadedPictureIds.isEmpty()) {
                Log.d(TAG, "No pictures to check, returning SUCCESS");
                return Result.success();
            }

            int totalProcessed = 0;
            int totalFailed = 0;

            for (int i = 0; i < uploadedPictureIds.size(); i += CHUNK_SIZE) {
                int endIndex = Math.min(i + CHUNK_SIZE, uploadedPictureIds.size());
                List<Integer> chunkIds = uploadedPictureIds.subList(i, endIndex);

                Log.d(TAG, "----------------------------------------");
                Log.d(TAG, "Processing chunk [" + i + "-" + endIndex + "] (" + chunkIds.size() + " pictures)");

                // subList is a view on the id list and is passed straight into the query for this
                // chunk's pictures.
                List<Picture> chunkPictures = db.getPicturesByIds(chunkIds, false);
                Log.d(TAG, "Retrieved " + chunkPictures.size() + " pictures from DB for chunk");

                CheckedPictures items = checkUploadedInfo(chunkPictures);
                if (items == null) {
                    Log.w(TAG, "API check returned null, stopping");
                    break;
                }

                Log.d(TAG, "API Response - Processed: " + items.getProcessed().size() + 
                           ", Failed: " + items.getFailedToProcess().size() + 
                           ", TooManyRequests: " + items.isTooManyRequests());

                // handleResponse changes the same Picture objects that the event below carries, so
                // listeners receive pictures whose state is already updated.
                handleResponse(items);

                totalProcessed += items.getProcessed().size();
                totalFailed += items.getFailedToProcess().size();

                // The casts succeed because both getters build ArrayList instances.
                bus.post(new PicturesReceivedIdsEvent(
                        (ArrayList<Picture>) items.getProcessedPictures(),
                        (ArrayList<Picture>) items.getRejectedPictures()
                ));

                // The throttled chunk's results are saved and posted before the loop stops; the
                // remaining chunks wait for the retry.
                if (items.isTooManyRequests()) {
                    Log.w(TAG, "Too many requests from API, stopping at chunk " + i);
                    break;
                }
            }

            Log.d(TAG, "doWork() completed: TOTAL processed=" + totalProcessed + ", TOTAL failed=" + totalFailed);

            // Pictures the server is still processing stay marked uploaded, so the job keeps
            // retrying, using the dispatcher's linear backoff, until none are left.
            if (db.hasUploadedPictures()) {
                Log.d(TAG, "Still have pictures to check - will retry soon");
                return Result.retry();
            }

            Log.d(TAG, "No more pictures to check - stopping");
            return Result.success();

        } catch (Exception e) {
            // Any exception, such as a failed request or database error, ends the run with a retry
            // rather than a failure.
            Log.e(TAG, "doWork() error", e);
            return Result.retry();

        } finally {
            notificationManager.unregisterWorker(WORKER_ID);
            Log.d(TAG, "doWork() finished, worker unregistered");
        }
    }

    /**
     * Returns a result for every chunk, even an empty one; the caller reads its lists and its
     * tooManyRequests flag. Pictures not flagged as uploaded, and those with neither a file name
     * nor a full import pair, produce no request.
     */
    private CheckedPictures checkUploadedInfo(List<Picture> pictures) {
        Log.d(TAG, "[API] Starting to check " + pictures.size() + " pictures");

        CheckedPictures checkedPictures = new CheckedPictures();
        List<List<String>> importedSites = new ArrayList<>();
        List<String> uploadedFileNames = new ArrayList<>();
        List<ApiResponse> singleResponses = new ArrayList<>();

        boolean tooManyRequests = false;

        int uploadedFileNamesCount = 0;
        int importSitesCount = 0;

        for (Picture picture : pictures) {
            // A picture with an uploaded file name is checked by that name; otherwise it needs
            // both import site and site image id to be checked as an import.
            if (picture.isUploaded()) {
                if (picture.getUploadedFileName() != null) {
                    Log.d("Services2WorkersMigrate", this.getClass().getSimpleName() + " GetUploadedFileInfo: " + picture.getId());
                    uploadedFileNames.add(picture.getUploadedFileName());
                    uploadedFileNamesCount++;

                    // Flushes a full batch inside the loop, so no combined request ever carries
                    // more than MAXIMUM_COMBINED_REQUESTS entries.
                    if (uploadedFileNames.size() == MAXIMUM_COMBINED_REQUESTS) {
                        Log.d(TAG, "[API] Calling getUploadedFilesInfo for " + uploadedFileNames.size() + " files");
                        ApiCombinedResponse response = Connection.getUploadedFilesInfo(uploadedFileNames);
                        Log.d(TAG, "[API] Response code: " + response.code + ", responses: " + response.getAllResponses().size());

                        // A throttled reply only sets the flag; whatever responses it did carry
                        // are still collected and evaluated.
                        if (Connection.tooManyRequests(response.code)) {
                            Log.w(TAG, "[API] Too many requests error");
                            tooManyRequests = true;
                        }
                        singleResponses.addAll(response.getAllResponses());
                        uploadedFileNames.clear();
                    }

                } else if (picture.getImportSite() != null && picture.getImportSiteImageId() != null) {
                    // Each import check is a two-element list: the site, then the image id on that
                    // site.
                    ArrayList<String> check = new ArrayList<>();
                    check.add(picture.getImportSite());
                    check.add(picture.getImportSiteImageId());
                    importedSites.add(check);
                    importSitesCount++;

                    if (importedSites.size() == MAXIMUM_COMBINED_REQUESTS) {
                        Log.d(TAG, "[API] Calling checkImportImages for " + importedSites.size() + " images");
                        ApiCombinedResponse response = Connection.checkImportImages(importedSites);
                        Log.d(TAG, "[API] Response code: " + response.code + ", responses: " + response.getAllResponses().size());

                        if (Connection.tooManyRequests(response.code)) {
                            Log.w(TAG, "[API] Too many requests error");
                            tooManyRequests = true;
                        }
                        singleResponses.addAll(response.getAllResponses());
                        importedSites.clear();
                    }
                }
            }
        }

        Log.d(TAG, "[API] Prepared " + uploadedFileNamesCount + " uploaded files, " + importSitesCount + " import images");

        // Sends the partial batches left after the loop. For example, 13 file names give one call
        // of 10 inside the loop and one call of 3 here.
        if (uploadedFileNames.size() > 0) {
            Log.d(TAG, "[API] Calling getUploadedFilesInfo for remaining " + uploadedFileNames.size() + " files");
            ApiCombinedResponse response = Connection.getUploadedFilesInfo(uploadedFileNames);
            Log.d(TAG, "[API] Response code: " + response.code + ", responses: " + response.getAllResponses().size());

            if (Connection.tooManyRequests(response.code)) {
                Log.w(TAG, "[API] Too many requests error");
                tooManyRequests = true;
            }
            singleResponses.addAll(response.getAllResponses());
        }

        if (importedSites.size() > 0) {
            Log.d(TAG, "[API] Calling checkImportImages for remaining " + importedSites.size() + " images");
            ApiCombinedResponse response = Connection.checkImportImages(importedSites);
            Log.d(TAG, "[API] Response code: " + response.code + ", responses: " + response.getAllResponses().size());

            if (Connection.tooManyRequests(response.code)) {
                Log.w(TAG, "[API] Too many requests error");
                tooManyRequests = true;
            }
            singleResponses.addAll(response.getAllResponses());
        }

        Log.d(TAG, "[API] Total responses received: " + singleResponses.size());

        List<String> fetchImagesSites = new ArrayList<>();
        int processedCount = 0;
        int rejectedCount = 0;
        int stillProcessingCount = 0;

        for (ApiResponse response : singleResponses) {
            try {
                Picture picture = null;
                // Linear search over the chunk, where the first match wins. A picture matches by
                // FileName against its uploaded file name, or by Site and SiteId against its
                // import fields. A picture whose file name does not match is still tested by its
                // import fields.
                for (Picture checkPicture : pictures) {
                    if (checkPicture.getUploadedFileName() != null && response.data != null
                            && response.data.has("FileName")
                            && checkPicture.getUploadedFileName().equals(response.data.getString("FileName"))) {
                        picture = checkPicture;
                        break;
                    }
                    if (checkPicture.getImportSite() != null) {
                        if (checkPicture.getImportSiteImageId() == null) {
                            continue;
                        }
                        if (response.data == null) {
                            continue;
                        }
                        if (!response.data.has("Site")) {
                            continue;
                        }
                        if (!response.data.has("SiteId")) {
                            continue;
                        }
                        if (checkPicture.getImportSite().equals(response.data.getString("Site"))
                                && checkPicture.getImportSiteImageId().equals(response.data.getString("SiteId"))) {
                            picture = checkPicture;
                            break;
                        }
                    }
                }

                // Responses that match no picture in this chunk are dropped.
                if (picture == null) {
                    continue;
                }

                // Code 0 means the server has the image. A missing ImageId throws JSONException,
                // which the catch below turns into skipping this response.
                if (response.code == 0) {
                    int imageId = response.data.getInt("ImageId");
                    Log.d("Services2WorkersMigrate", this.getClass().getSimpleName() + " GetUploadedFileInfo: server id for " + picture.getId() + ": " + imageId);

                    // A missing FileSize is treated as 0, which later makes areFileSizesEqual
                    // return false and sends the picture back for upload.
                    long fileSize = response.data.has("FileSize") ? response.data.getLong("FileSize") : 0;

                    Log.d(TAG, "[DECISION] PROCESSED - localId=" + picture.getId() + 
                               ", fileName=" + picture.getUploadedFileName() + 
                               ", serverId=" + imageId + 
                               ", fileSize=" + fileSize + "KB");
                    processedCount++;

                    CheckedPictureItem cpi = new CheckedPictureItem(picture, response.code, response.errorMessage, imageId);

                    // fileSize is not a constructor argument, so it is set on the item after
                    // construction.
                    if (response.data.has("FileSize")) {
                        cpi.fileSize = response.data.getLong("FileSize");
                    }

                    checkedPictures.add(cpi);

                } else if (response.code == Connection.ERR_CODE_UPLOADED_IMAGE_NOT_PROCESSED || response.code == Connection.ERR_CODE_IMPORT_IMAGE_NOT_PROCESSED) {
                    Log.d(TAG, "[DECISION] STILL PROCESSING - localId=" + picture.getId() + 
                               ", fileName=" + picture.getUploadedFileName() + 
                               ", code=" + response.code);
                    // CheckedPictures.add keeps this item in neither of its lists, so the picture
                    // stays uploaded and is checked again on the next run.
                    stillProcessingCount++;

                    CheckedPictureItem cpi = new CheckedPictureItem(picture, response.code, response.errorMessage, 0);
                    checkedPictures.add(cpi);

                    if (picture.getImportSite() != null) {
                        // Skips the fetch unless the import status is NEW, or the picture is
                        // submitted but not yet import-submitted.
                        if (!Picture.ImportStatus.NEW.equals(picture.getImportStatus()) && (!picture.isSubmitted() || picture.getImportSubmitted())) {
                            continue;
                        }

                        // Each site is queued once, however many of its pictures are still
                        // processing.
                        if (!fetchImagesSites.contains(picture.getImportSite())) {
                            fetchImagesSites.add(picture.getImportSite());
                        }
                    }

                } else {
                    Log.w(TAG, "[DECISION] REJECTED - localId=" + picture.getId() + 
                               ", fileName=" + picture.getUploadedFileName() + 
                               ", code=" + response.code + 
                               ", error=" + response.errorMessage);
                    rejectedCount++;

                    // Any other code counts as a rejection and goes to failedToProcess, where
                    // handleResponse resets the picture.
                    CheckedPictureItem cpi = new CheckedPictureItem(picture, response.code, response.errorMessage);
                    checkedPictures.add(cpi);
                }

            } catch (JSONException e) {
                // A malformed response costs only that one response; the rest of the chunk is
                // still evaluated.
                Log.e(TAG, "Error processing response", e);
            }
        }

        Log.d(TAG, "[SUMMARY] Processed: " + processedCount + 
                   ", StillProcessing: " + stillProcessingCount + 
                   ", Rejected: " + rejectedCount);

        for (String site : fetchImagesSites) {
            Log.d(TAG, "[IMPORT] Fetching importing images for site: " + site);
            // Fetches the first page of 20 importing images per site synchronously, on the worker
            // thread.
            PictureManager.getImportImagesSync(new FetchImportingImagesEvent(site, 1, 20));
        }

        // Set last, so it covers every combined call made for this chunk.
        checkedPictures.setTooManyRequests(tooManyRequests);
        return checkedPictures;
    }

    /**
     * Applies the chunk's outcome to the database: processed items are confirmed or, after a size
     * check, reset; rejected items are always reset.
     */
    private void handleResponse(CheckedPictures checkedPictures) {
        for (CheckedPictureItem item : checkedPictures.getProcessed()) {
            Picture picture = item.picture;

            try {
                // Only pictures with an uploaded file name get the size check. A size mismatch, a
                // null or http(s) photo path, or a server size of 0 all lead to
                // updatePictureFailed. Import pictures go straight to processed.
                if (picture.getUploadedFileName() != null && !areFileSizesEqual(item.fileSize, picture)) {
                    Log.d(TAG, "File sizes are not equal, re-uploading image...");
                    updatePictureFailed(picture, item.apiErrorCode);
                } else {
                    updatePictureProcessed(picture, item.serverImageId);
                }
            } catch (IOException e) {
                Log.e(TAG, "Could not compare file sizes", e);
                int pictureId = updatePictureProcessed(picture, item.serverImageId);
                Log.d(TAG, "Image processed without size comparison: serverId=" + pictureId + ", localId=" + picture.getId());
            }
        }

        for (CheckedPictureItem item : checkedPictures.getFailedToProcess()) {
            updatePictureFailed(item.picture, item.apiErrorCode);
        }
    }

    /**
     * Stores the server id, sets state PROCESSED and clears resubmitted. It passes only the
     * changed column names to the database and returns the server id it was given.
     */
    private int updatePictureProcessed(Picture picture, int serverImageId) {
        ArrayList<String> changedFields = new ArrayList<>();
        changedFields.add("server_id");
        picture.setServerId(serverImageId);

        changedFields.add("state");
        Log.d("IMPORT", "updatePictureProcessed: [" + picture.getId() + "]: set state PROCESSED");
        picture.setState(Picture.State.PROCESSED);

        changedFields.add("resubmitted");
        picture.setResubmitted(false);

        // Must run before updatePicture so the names of any copied fields are in changedFields and
        // are written too.
        fixDuplicateImages(serverImageId, picture, changedFields);

        db.updatePicture(picture, changedFields);
        Log.d(TAG, "Picture processed: localId=" + picture.getId() + ", serverId=" + serverImageId);

        return serverImageId;
    }

    /**
     * Another local row that already carries this server id is merged into this picture: each of
     * its fields fills this picture's field only where that one is empty. The other row is then
     * deleted.
     */
    private void fixDuplicateImages(int serverImageId, Picture picture, ArrayList<String> changedFields) {
        Picture imagePicture = db.getPictureByServerId(serverImageId);

        // Nothing to merge when no row has this server id, or when the row found is this picture
        // itself.
        if (imagePicture == null || picture.getId() == imagePicture.getId()) {
            return;
        }

        if (!StringUtils.isEmpty(imagePicture.getTitle()) && StringUtils.isEmpty(picture.getTitle())) {
            RemoteLog.d(TAG, "Copy title from existing picture");
            changedFields.add("title");
            picture.setTitle(imagePicture.getTitle());
        }

        if (!StringUtils.isEmpty(imagePicture.getDescription()) && StringUtils.isEmpty(picture.getDescription())) {
            RemoteLog.d(TAG, "Copy description from existing picture");
            changedFields.add("description");
            picture.setDescription(imagePicture.getDescription());
        }

        if (!StringUtils.isEmpty(imagePicture.getKeywords()) && StringUtils.isEmpty(picture.getKeywords())) {
            RemoteLog.d(TAG, "Copy keywords from existing picture");
            changedFields.add("keywords");
            picture.setKeywords(imagePicture.getKeywords());
        }

        // Keymaster comments are copied only from a keymaster picture, and the keymaster flag is
        // set together with them.
        if (imagePicture.isKeymaster() && !StringUtils.isEmpty(imagePicture.getKeymasterComments()) && StringUtils.isEmpty(picture.getKeymasterComments())) {
            RemoteLog.d(TAG, "Copy keymaster comments from existing picture");
            changedFields.add("keymaster");
            picture.setKeymaster(true);
            changedFields.add("keymasterComments");
            picture.setKeymasterComments(imagePicture.getKeymasterComments());
        }

        if (!imagePicture.getCategories().isEmpty() && picture.getCategories().isEmpty()) {
            RemoteLog.d(TAG, "Copy categories from existing picture");
            changedFields.add("categories");
            picture.setCategories(imagePicture.getCategories());
        }

        // Submitted is only ever raised from false to true here, never lowered.
        if (imagePicture.isSubmitted() && !picture.isSubmitted()) {
            RemoteLog.d(TAG, "Copy submitted from existing picture");
            changedFields.add("submitted");
            picture.setSubmitted(true);
        }

        RemoteLog.d(TAG, "Delete existing picture, id: " + imagePicture.getId() + ", title: " + imagePicture.getTitle());
        // The caller writes this picture's new server id only after this delete, so the delete by
        // server id targets the other row.
        db.deletePictureByServerId(serverImageId);
    }

    /**
     * Resets the picture so it is uploaded again: state NEW, not submitted, progress 0.
     */
    private void updatePictureFailed(Picture picture, int code) {
        Log.d(TAG, "Image check error: code=" + code + ", localId=" + picture.getId());

        picture.setUploadProgress(0.0f);

        Log.d("IMPORT", "updatePictureFailed: [" + picture.getId() + "]: set state NEW");
        picture.setState(Picture.State.NEW);

        Log.d("IMPORT", "updatePictureFailed: [" + picture.getId() + "]: set submitted false");
        picture.setSubmitted(false);

        // Import pictures also get their import-submitted flag cleared and their status set to
        // ERRORED, and the column list names those extra fields.
        if (picture.getImportSite() != null) {
            picture.setImportSubmitted(false);
            Log.d("IMPORT", "updatePictureFailed: [" + picture.getId() + "]: set import status ERRORED");
            picture.setImportStatus(Picture.ImportStatus.ERRORED);

            db.updatePicture(picture, "state", "importSubmitted", "submitted", "importStatus", "upload_progress");
        } else {
            db.updatePicture(picture, "state", "submitted", "upload_progress");
        }
    }

    /**
     * Returns true only when both sizes are known and agree to within 2 KB. It throws IOException
     * when the local source file cannot be found.
     */
    private static boolean areFileSizesEqual(long apiFileSize, Picture image) throws IOException {
        String photoPath = image.getPhotoPath();
        if (photoPath == null) {
            return false;
        } else if (photoPath.startsWith("http://") || photoPath.startsWith("https://")) {
            return false;
        }

        File file = new File(photoPath);
        if (!file.exists()) {
            // Falls back to the local cache, keyed by the picture's local path, when no file
            // exists at the photo path.
            LocalCache localCache = App.getInstance().getLocalCache();
            if (localCache.hasKey(image.getLocalPath()))
                file = localCache.getFile(image.getLocalPath());
        }

        if (!file.exists()) {
            throw new IOException("The source of the uploaded file was not found.");
        }

        if (apiFileSize > 0) {
            // Rounds the local length to kilobytes so it can be compared with the server value.
            // For example, 204800 bytes gives 200 KB: a server value of 198 differs by 2 and
            // counts as equal, while 197 does not.
            long localFileSize = Math.round((float)file.length() / 1024.0f);

            Log.d("IMPORT", "areFileSizesEqual: " + apiFileSize + " vs " + localFileSize);

            return Math.abs(apiFileSize - localFileSize) <= 2;
        }

        // A server size of 0 or below never counts as equal.
        return false;
    }


}
