/*
 * Keeps a queue of pictures and uploads them one at a time over FTP, reporting each stage through
 * local broadcasts and database updates. A run starts in uploadAllClaimed, which refills the
 * queue, opens a sequence and calls doContinueUploads. uploadNext then checks connectivity and the
 * picture's stored state and launches an FtpUploadTask, whose listener callbacks come back to this
 * object. onCompleted, onAborted and onFailed each call doContinueUploads again, so the chain runs
 * until the queue empties or uploads are stopped. endUploadSequence then broadcasts completion and
 * runs the stored callback, while byte counters for the file, the queue and the whole run feed the
 * progress broadcasts.
 */
package com.quarolin.lite.upload;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.entity.UploadAttempt;
import com.quarolin.lite.events.SetImportImageFileNameEvent;
import com.quarolin.lite.manager.PictureManager;
import com.quarolin.lite.utils.RemoteLog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UploadManager implements ITransferListener {

    private static final String TAG = UploadManager.class.getName();
    
    public final static String ACTION_UPLOAD_PHOTO_STARTED = "upload_photo_started";
    public final static String ACTION_UPLOAD_PHOTO_PROGRESS = "upload_photo_progress";
    public final static String ACTION_UPLOAD_PHOTO_COMPLETED = "upload_photo_completed";
    public final static String ACTION_UPLOAD_PHOTO_FAILED = "upload_photo_failed";
    public final static String ACTION_UPLOAD_PHOTO_CANCELLED = "upload_photo_cancelled";
    public final static String ACTION_UPLOAD_WAITING_WIFI = "upload_waiting_wifi";
    public final static String ACTION_UPLOAD_SEQUENCE_STARTED = "upload_sequence_started";
    public final static String ACTION_UPLOAD_SEQUENCE_PROGRESS = "sequence_progress";
    public final static String ACTION_UPLOAD_SEQUENCE_COMPLETED = "upload_sequence_completed";

    public final static String EXTRA_PICTURE = "picture";
    public final static String EXTRA_CURRENT_PICTURE_NUM = "ftp_current_picture_num";
    public final static String EXTRA_TOTAL_PICTURE_NUM = "ftp_total_picture_num";
    public final static String EXTRA_CURRENT_FILE_SIZE = "ftp_current_file_size";
    public final static String EXTRA_CURRENT_BYTES_TRANSFERRED = "ftp_bytes_transferred";
    public final static String EXTRA_FILE_PATH = "path";
    public final static String EXTRA_FILE_SIZES = "ftp_photo_sizes";
    public final static String EXTRA_PROGRESS = "progress";

    /**
     * Static, so shared by every instance; incremented when uploadAllClaimed starts a sequence,
     * reset when doContinueUploads finds nothing left, and read only by the start log message.
     */
    private static int _startCount = 0;

    private Context mContext;
    private DatabaseHandler mDbH;
    private LocalBroadcastManager broadcastManager;
    private UploadQueue queue;

    /**
     * Kept after its transfer ends, so callers test isRunning and not just null to know whether an
     * upload is active.
     */
    private FtpUploadTask uploadTask;

    /**
     * Fraction of the current file last saved and broadcast; onProgress reports again only once
     * progress exceeds it by more than 0.005.
     */
    private float lastProgress = 0;
    /**
     * Bytes sent for the current file; reset in onStart and subtracted from queueBytesTransferred
     * when that file is aborted.
     */
    private long currentBytesTransferred = 0;
    private boolean sequenceStarted;
    /**
     * Run once by endUploadSequence and then cleared, whether or not it throws.
     */
    private Runnable onSequenceCompleteCallback;
    /**
     * Gate read by doContinueUploads; cleared when the connection drops, cellular upload is
     * refused or upload conditions change mid-transfer.
     */
    private boolean continueUploads;
    /**
     * Keyed by picture id, so a new attempt for the same picture replaces the earlier entry and
     * later callbacks update the newest one.
     */
    private HashMap<Integer, UploadAttempt> uploadAttemptRegistry = new HashMap<>();

    /**
     * Denominator of sequence progress; set from the whole queue at sequence start, then adjusted
     * by add, cancel, skipped pictures and aborts.
     */
    private long queueInitialSize;
    private long queueBytesTransferred;
    
    /**
     * Set only on the first batch after resetGlobalTracking; each finished sequence folds its
     * queueBytesTransferred into globalBytesUploaded.
     */
    private long globalTotalSizeBytes = 0;
    private long globalBytesUploaded = 0;
    private boolean isFirstBatch = true;

    public UploadManager(Context context) {
        mContext = context;
        broadcastManager = LocalBroadcastManager.getInstance(mContext);
        mDbH = App.getInstance().getDatabase();
        queue = new UploadQueue();
    }

    /**
     * Returns null for invalid pictures and for pictures already queued. Valid pictures are reset
     * to NEW with zero progress before the duplicate check, so a queued picture is still reset.
     * Only a newly queued resource adds its size to queueInitialSize.
     */
    public PictureResource add(Picture picture){

        if (!PictureManager.isPictureValid(picture).equals(PictureManager.ImageValidationState.VALID)){
            return null;
        }

        markPictureAsUploadable(picture);
        
        if (queue.has(picture)){
            return null;
        }

        PictureResource res = queue.add(picture);
        this.queueInitialSize += res.getSize();
        return res;
    }

    public void addAll(List<Picture> pictures){
        for (Picture p : pictures){
            add(p);
        }
    }

    /**
     * When the picture is the one being sent, only the transfer is aborted and onAborted later
     * handles the queue and size bookkeeping. Otherwise the picture leaves the queue and its size
     * comes off queueInitialSize if it was found there.
     */
    public void cancel(final Picture picture){
        final PictureResource uploadedResource = (PictureResource) getResourceInProgress();
        PictureResource pictureResource = queue.getByPictureId(picture.getId());

        Log.d(TAG, "Canceling picture " + picture.getId());
        if (uploadedResource != null && uploadedResource.getPicture().getId() == picture.getId()) {
            Log.d("IMPORT", "cancel Picture");
            cancelCurrentUpload();
        } else {
            queue.remove(picture);
            if (pictureResource != null) {
                this.queueInitialSize -= pictureResource.getSize();
            }
        }
    }

    /**
     * Recomputes queueInitialSize from the full queue, replacing whatever add had accumulated
     * before the sequence began.
     */
    private void startUploadSequence(){

        sequenceStarted = true;
        currentBytesTransferred = 0;
        queueBytesTransferred = 0;

        queueInitialSize = queue.totalContentSize();

        Intent i = new Intent(ACTION_UPLOAD_SEQUENCE_STARTED);
        broadcastManager.sendBroadcast(i);
        Log.d(TAG, "Upload sequence started " + _startCount +" time(s)");
    }

    /**
     * The sequenceStarted guard makes repeated calls harmless: bytes are folded in, the broadcast
     * sent and the callback run only once per sequence. For example, 3 MB sent by this queue on
     * top of 5 MB from earlier sequences leaves globalBytesUploaded at 8 MB.
     */
    private void endUploadSequence(){
        if (!sequenceStarted) {
            return;
        }
        sequenceStarted = false;
        
        globalBytesUploaded += queueBytesTransferred;

        Intent i = new Intent(ACTION_UPLOAD_SEQUENCE_COMPLETED);
        broadcastManager.sendBroadcast(i);

        if (onSequenceCompleteCallback != null) {
            try {
                onSequenceCompleteCallback.run();
            } catch (Exception ex) {
                Log.w(TAG, "onSequenceComplete callback error", ex);
            } finally {
                onSequenceCompleteCallback = null;
            }
        }
        
        Log.d(TAG, "Upload sequence ended. Global bytes uploaded: " + globalBytesUploaded + "/" + globalTotalSizeBytes);
    }

    public Resource getResourceInProgress(){
        return uploadTask != null && uploadTask.isRunning()
                ? uploadTask.getResource()
                : null;
    }

    public void cancelCurrentUpload(){
        if (isUploadInProgress()){
            Log.d(TAG, "Canceling current upload.");
            Log.d("IMPORT", "cancelCurrentUpload");
            uploadTask.abortCurrentTransfer(false);
        }
    }

    public boolean hasUploads(){
        return queue.hasItems();
    }

    /**
     * Synchronized entry point; null or empty lists are ignored. When an upload is already
     * running, this only re-enables continueUploads: the given pictures are not queued and
     * onComplete is not stored.
     */
    public synchronized void uploadAllClaimed(List<Picture> claimedPictures, long totalSizeBytes, Runnable onComplete) {
        if (claimedPictures == null || claimedPictures.isEmpty()) {
            return;
        }

        // A sequence flagged as started with no running task is treated as finished, so a new run
        // can begin.
        if (!isUploadInProgress() && isSequenceStarted()) {
            sequenceStarted = false;
        }
        
        // Later batches do not change the global total until resetGlobalTracking sets isFirstBatch
        // again.
        if (isFirstBatch) {
            globalTotalSizeBytes = totalSizeBytes;
            globalBytesUploaded = 0;
            isFirstBatch = false;
        }

        continueUploads = true;
        if (!isUploadInProgress() && !isSequenceStarted()) {
            _startCount++;
            // Leftover items from an earlier run are dropped so the queue holds exactly the
            // claimed pictures.
            queue.clear();
            queue.addAll(claimedPictures);
            startUploadSequence();

            // Assigned before doContinueUploads because that call can end the sequence at once (no
            // connection, empty queue), and the callback must already be in place to run.
            onSequenceCompleteCallback = onComplete;
            doContinueUploads();
        }
    }

    /**
     * The next uploadAllClaimed call takes its totalSizeBytes as the new global total and restarts
     * global byte counting.
     */
    public synchronized void resetGlobalTracking() {
        isFirstBatch = true;
        globalTotalSizeBytes = 0;
        globalBytesUploaded = 0;
    }

    /**
     * Returns the resource it started, or null when uploads stop, the queue is empty or a task is
     * already running. When the head picture is skipped, it moves on through doContinueUploads and
     * returns the new head.
     */
    private PictureResource uploadNext(){

        // Refreshed first so the status checks below see the current network.
        App.getInstance().refreshConnectionStatus();
        App.ConnectionStatus connectionStatus = App.getInstance().getConnectionStatus();
        Preferences prefs = App.getInstance().getPreferences();

        if (!App.getInstance().isConnectionActive()) {
            Log.d(TAG, "uploadNext: No connection, stopping");
            continueUploads = false;
            endUploadSequence();
            return null;
        }

        // On mobile data without cellular permission, the run stops, the wait-for-WiFi broadcast
        // goes out, and the consent prompt appears only while its preference is active.
        if (connectionStatus == App.ConnectionStatus.MOBILE && !prefs.isCellularUpload()) {
            Log.d(TAG, "uploadNext: Mobile connection but cellular upload disabled, stopping");
            continueUploads = false;
            Intent i = new Intent(ACTION_UPLOAD_WAITING_WIFI);
            broadcastManager.sendBroadcast(i);

            endUploadSequence();
            
            if (prefs.isCellularUploadPopUpActive()) {
                UploadPicturesDispatcher.showCellularConsentPrompt(mContext);
            }
            return null;
        }

        PictureResource res = queue.peekFirst();
        if (res == null) {
            return null;
        }

        // Re-read from the database because the queued copy can be stale: the picture may have
        // been deleted or left the NEW state after queueing.
        Picture picture = mDbH.getPicture(res.getPicture().getId());
        
        if (picture == null || picture.getState() != Picture.State.NEW) {
            Log.d(TAG, "Picture " + res.getPicture().getId() + " no longer eligible for upload (deleted or cancelled), skipping");
            queue.remove(res.getPicture());
            this.queueInitialSize -= res.getSize();
            
            if (doContinueUploads()) {
                return queue.peekFirst();
            }
            return null;
        }

        // Keeps at most one FtpUploadTask running at a time from this manager.
        if (!isUploadInProgress()){
            Log.d("Services2WorkersMigrate", getClass().getSimpleName() + " upload picture to FTP: " + res.getPicture().getId());

            Log.d(TAG, "Starting picture upload with id: " + res.getPicture().getId());
            uploadTask = new FtpUploadTask(res);
            uploadTask.setTransferListener(this);
            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            Intent intent = new Intent(ACTION_UPLOAD_PHOTO_STARTED);
            intent.putExtra(EXTRA_PICTURE, res.getPicture());
            intent.putExtra(EXTRA_CURRENT_FILE_SIZE, res.getSize());
            broadcastManager.sendBroadcast(intent);
        } else {
            Log.d(TAG, "uploadNext(): Upload already in progress, skipping.");
            res = null;
        }

        return res;
    }

    /**
     * Returns true when it handed off to uploadNext, which may still stop without starting a task.
     * On the false path, it clears the gate, resets _startCount and ends the sequence.
     */
    private boolean doContinueUploads(){
        if (!continueUploads || !queue.hasMoreUploads()){
            Log.d(TAG, "doContinueUploads(): No more uploads, skipping.");
            continueUploads = false;
            _startCount = 0;

            endUploadSequence();
            return false;
        } else {
            Log.d(TAG, "doContinueUploads(): Has pending uploads (" + queue.getCount() + ") , performing next upload.");
            uploadNext();
            return true;
        }
    }

    public boolean has(Picture picture) {
        return queue != null && queue.has(picture);
    }

    public boolean isUploadInProgress() {
        return uploadTask != null && uploadTask.isRunning();
    }

    /**
     * Builds the remote name from the device id, the timestamp and the file name; for example,
     * timestamp 12345 and "a.jpg" give "mobileupload_<device id>_12345_a.jpg". A null filename
     * yields null.
     */
    public static String generateUploadedFilename(long timestamp, String filename) {
        if (filename == null) {
            return null;
        }
        
        return String.format("mobileupload_%s_%s_%s", App.getInstance().getUniqueDeviceId(), timestamp, filename);
    }

    /**
     * Fills a zero file size from a PictureResource built for the picture. An id of 0 is treated
     * as not yet stored, so only the in-memory object changes.
     */
    private void markPictureAsUploadable(Picture picture) {
        Log.d("IMPORT", "markPictureAsUploadable: [" + picture.getId() +"]: set state NEW");
        picture.setState(Picture.State.NEW);
        picture.setUploadProgress(0);

        if (picture.getFileSize() == 0){
            picture.setFileSize((new PictureResource(picture)).getSize());
        }

        if (picture.getId() != 0){
            mDbH.updatePicture(picture, "state", "upload_progress", "file_size");
        }
    }

    // Upload transfer listener

    @Override
    public void onStart(Resource resource, String remoteFilename) {
        Log.d(TAG, formatLogMessage("onStart: received onStart FTP event", (PictureResource) resource));

        PictureResource res = (PictureResource) resource;
        Picture picture = res.getPicture();

        // The remote file name is stored, and an attempt row created, only for pictures still in
        // the database.
        boolean deleted = isPictureDeleted(picture);
        if (!deleted) {
            picture.setUploadedFilename(remoteFilename);
            mDbH.updatePicture(picture, "uploaded_filename");
            
            createUploadAttempt(picture);
        }
        
        // Per-file counters restart so progress for this file begins at zero.
        lastProgress = 0;
        currentBytesTransferred = 0;
    }

    @Override
    public void onProgress(int bytesTransferred, Resource resource) {
        // Checked before any bytes are counted. abortAllUploads already ends the sequence, so the
        // later endUploadSequence call returns at its guard.
        if (!App.getInstance().canUploadNow()) {
            Log.d(TAG, "Upload conditions changed, aborting");
            abortAllUploads();
            continueUploads = false;
            if (App.getInstance().getConnectionStatus() == App.ConnectionStatus.MOBILE) {
                Intent i = new Intent(ACTION_UPLOAD_WAITING_WIFI);
                broadcastManager.sendBroadcast(i);
                if (App.getInstance().getPreferences().isCellularUploadPopUpActive()) {
                    UploadPicturesDispatcher.showCellularConsentPrompt(mContext);
                }
            }
            endUploadSequence();
            return;
        }

        // bytesTransferred is a delta since the last callback, added to both the queue and file
        // totals.
        queueBytesTransferred += bytesTransferred;
        currentBytesTransferred += bytesTransferred;

        PictureResource res = (PictureResource) resource;
        Picture picture = res.getPicture();
        long totalSize = res.getSize();

        // For example, 2 MB sent of an 8 MB file gives 0.25, and 6 MB sent of a 24 MB queue also
        // gives 0.25.
        float progress = (float) currentBytesTransferred / (float) totalSize;
        float sequenceProgress = (float) queueBytesTransferred / (float) queueInitialSize;
        
        long currentGlobalBytes = globalBytesUploaded + queueBytesTransferred;
        // With a 10 MB global total, 4 MB from earlier sequences and 1 MB in this queue, global
        // progress is 0.5. Without a global total it falls back to queue progress.
        float globalProgress = globalTotalSizeBytes > 0 
            ? (float) currentGlobalBytes / (float) globalTotalSizeBytes 
            : sequenceProgress;

        UploadAttempt uploadAttempt = getUploadAttemptFor(picture);

        // Throttles database writes and broadcasts to steps larger than half a percent: from
        // 0.100, a value of 0.104 is skipped and 0.106 is reported.
        if (progress - lastProgress > 0.005) {
            lastProgress = progress;

            Picture p = mDbH.getPicture(picture.getId());
            boolean deleted = p == null;

            if (!deleted) {
                picture.setUploadProgress(progress);

                if (!isPictureDeleted(picture)) {
                    mDbH.updatePicture(false, picture,"upload_progress");
                }

                if (uploadAttempt != null) {
                    uploadAttempt.setStatus(4);
                    mDbH.updateUploadAttempt(uploadAttempt, "status");
                }

                Intent i = new Intent(ACTION_UPLOAD_PHOTO_PROGRESS);
                i.putExtra(EXTRA_PICTURE, picture);
                i.putExtra(EXTRA_PROGRESS, progress);
                i.putExtra(EXTRA_CURRENT_FILE_SIZE, totalSize);
                broadcastManager.sendBroadcast(i);

                Intent i2 = new Intent(ACTION_UPLOAD_SEQUENCE_PROGRESS);
                i2.putExtra(EXTRA_PROGRESS, globalProgress);
                broadcastManager.sendBroadcast(i2);

                Log.d(TAG, "onProgress: Global progress: " + (new DecimalFormat("#.##")).format(globalProgress * 100f) + 
                      "%, queue progress: " + (new DecimalFormat("#.##")).format(sequenceProgress * 100f) + 
                      "%, global bytes: " + currentGlobalBytes + "/" + globalTotalSizeBytes + ", queue bytes: " + queueBytesTransferred + "/" + queueInitialSize);
                Log.d(TAG, formatLogMessage("onProgress: Upload in progress " + Math.round(progress*100) + "%", res));
            }
        }
    }

    @Override
    public void onCompleted(Resource resource, String remoteFilename) {
        PictureResource res = (PictureResource) resource;
        Picture picture = res.getPicture();

        ArrayList<String> updatedFields = new ArrayList<>();
        
        Log.d("IMPORT", "onCompleted: [" + picture.getId() + "]: set state UPLOADED");
        // Fields are collected in a list so that photo_path joins the database update only when it
        // was actually changed.
        picture.setState(Picture.State.UPLOADED);
        updatedFields.add("state");
        
        picture.setUploadedFilename(remoteFilename);
        updatedFields.add("uploaded_filename");
        
        picture.setUploadProgress(1);
        updatedFields.add("upload_progress");

        String localPathFragment = picture.getLocalPath();
        // When the photo file sits inside the app's private files directory, photoPath is pointed
        // at the local cache file for localPath and the private copy is deleted. If the cache
        // lookup throws, photo_path stays unchanged but the delete still runs.
        if (localPathFragment != null) {
            File imageTemporaryFileInPrivateFilesDir = new File(picture.getPhotoPath());
            if (imageTemporaryFileInPrivateFilesDir.isFile() && imageTemporaryFileInPrivateFilesDir.exists()) {
                File privateFilesDir = App.getInstance().getApplicationContext().getFilesDir();
                if (imageTemporaryFileInPrivateFilesDir.getAbsolutePath().contains(privateFilesDir.getAbsolutePath())) {
                    try {
                        picture.setPhotoPath(App.getInstance().getLocalCache().getFile(localPathFragment).getAbsolutePath());
                        updatedFields.add("photo_path");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    imageTemporaryFileInPrivateFilesDir.delete();
                }
            }
        }

        // Only the database write depends on the picture still existing; the attempt update,
        // broadcast and queue removal happen either way.
        if (!isPictureDeleted(picture)) {
            mDbH.updatePicture(picture, updatedFields);
        }

        UploadAttempt uploadAttempt = getUploadAttemptFor(picture);
        if (uploadAttempt != null) {
            uploadAttempt.setStatus(2);
            mDbH.updateUploadAttempt(uploadAttempt, "status");
        }

        Intent i = new Intent(ACTION_UPLOAD_PHOTO_COMPLETED);
        i.putExtra(EXTRA_FILE_PATH, picture.getLocalPath());
        i.putExtra(EXTRA_PICTURE, picture);
        broadcastManager.sendBroadcast(i);

        String site = picture.getImportSite();
        String siteImageId = picture.getImportSiteImageId();

        if (site != null && siteImageId != null) {
            Log.d(TAG, "onCompleted: set import image file name: " + site + "/" + siteImageId + "/" + remoteFilename);
            App.getInstance().getPictureManager().setImportImageFileName(new SetImportImageFileNameEvent(site, siteImageId, remoteFilename));
        }

        Log.d(TAG, formatLogMessage("onCompleted: Upload completed", res) + ", uploaded filename: " + remoteFilename);

        // Removed before continuing so that doContinueUploads and uploadNext see the next picture
        // rather than this one again.
        queue.remove(picture);
        doContinueUploads();
    }

    @Override
    public void onAborted(Resource resource, String remoteFilename) {
        PictureResource res = (PictureResource) resource;
        Picture picture = res.getPicture();

        // The picture goes back to NEW so that it can be queued again later.
        picture.setUploadProgress(0);
        Log.d("IMPORT", "onAborted: [" + picture.getId() + "]: set state NEW");
        picture.setState(Picture.State.NEW);
        picture.setUploadedFilename(remoteFilename);

        if (!isPictureDeleted(picture)) {
            mDbH.updatePicture(picture, "state", "upload_progress", "uploaded_filename");
        }

        RemoteLog.d(TAG, formatLogMessage("onAborted: Upload aborted", res));

        // Pops only when this picture is still at the head, then removes its sent bytes from queue
        // progress; for example, after 3 MB of a 5 MB file, queueBytesTransferred falls by 3 MB.
        PictureResource top = queue.peekFirst();
        if (top != null && top.getPicture().getId() == picture.getId()) {
            queue.pop();
            queueBytesTransferred -= currentBytesTransferred;
        }

        // The aborted file's size always leaves the queue total, so the sequence percentage is
        // measured against what remains.
        queueInitialSize -= resource.getSize();

        UploadAttempt uploadAttempt = getUploadAttemptFor(picture);
        if (uploadAttempt != null) {
            uploadAttempt.setStatus(5);
            mDbH.updateUploadAttempt(uploadAttempt, "status");
        }

        Intent intent = new Intent(ACTION_UPLOAD_PHOTO_FAILED);
        intent.putExtra(EXTRA_FILE_PATH, picture.getLocalPath());
        intent.putExtra(EXTRA_PICTURE, picture);
        broadcastManager.sendBroadcast(intent);

        doContinueUploads();
    }

    @Override
    public void onFailed(int errorCode, Resource resource, String remoteFilename) {
        PictureResource res = (PictureResource) resource;
        Picture picture = res.getPicture();

        // State is not reset here, unlike onAborted. The picture leaves the queue below, so it is
        // not retried within this sequence.
        if (!isPictureDeleted(picture)) {
            picture.setUploadProgress(0);
            picture.setUploadedFilename(remoteFilename);
            mDbH.updatePicture(picture, "upload_progress", "uploaded_filename");
        }

        // Error code 4: the picture's input stream could not be opened
        if (errorCode == 4) {
            picture.setInvalidReason(PictureManager.ImageValidationState.CANNOT_OPEN.getValue());
            mDbH.updatePicture(picture, "invalid_reason");
        }

        UploadAttempt uploadAttempt = getUploadAttemptFor(picture);
        if (uploadAttempt != null) {
            uploadAttempt.setStatus(3);
            uploadAttempt.setErrorCode(errorCode);
            mDbH.updateUploadAttempt(uploadAttempt, "status", "error_code");
        }

        Intent intent = new Intent(ACTION_UPLOAD_PHOTO_FAILED);
        intent.putExtra(EXTRA_FILE_PATH, picture.getLocalPath());
        intent.putExtra(EXTRA_PICTURE, picture);
        broadcastManager.sendBroadcast(intent);

        RemoteLog.d(TAG, formatLogMessage("onFailed: Photo upload failed", res));
        queue.remove(picture);
        doContinueUploads();
    }

    private String formatLogMessage(String message, PictureResource res) {
        return String.format(
                "%s, picture_id: %s, source: %s",
                message,
                res.getPicture().getId(),
                res.getPath()
        );
    }

    /**
     * A picture counts as deleted when its id finds no database row; each call queries the
     * database.
     */
    private boolean isPictureDeleted(Picture picture) {
        Picture p = mDbH.getPicture(picture.getId());
        return p == null;
    }

    public boolean isSequenceStarted() {
        return sequenceStarted;
    }

    /**
     * Cancels the running transfer, empties the queue and closes the sequence, in that order.
     */
    public void abortAllUploads() {
        Log.d("IMPORT", "abortAllUploads");
        cancelCurrentUpload();
        if (queue.hasItems()) {
            queue.clear();
        }
        endUploadSequence();
    }
    
    /**
     * Saves the new attempt through updateUploadAttempt and registers it under the picture id so
     * progress and result callbacks can update its status.
     */
    private UploadAttempt createUploadAttempt(Picture picture) {
        UploadAttempt uploadAttempt = new UploadAttempt();
        uploadAttempt.setPicture(picture);
        uploadAttempt.setFilePath(picture.getPhotoPath());
        uploadAttempt.setStatus(1);
        mDbH.updateUploadAttempt(uploadAttempt);
        uploadAttemptRegistry.put(picture.getId(), uploadAttempt);
        return uploadAttempt;
    }
    
    private UploadAttempt getUploadAttemptFor(Picture picture) {
        return uploadAttemptRegistry.get(picture.getId());
    }
    
    /**
     * Counts attempts in the order the database returns them, up to and including the first one
     * carrying the status that onCompleted writes (2). For example, statuses 3, 5, 2, 3 give 3.
     */
    public int countPictureAttempts(Picture picture) {
        int count = 0;
        List<UploadAttempt> attempts = mDbH.getPictureUploadAttempts(picture);

        for (UploadAttempt attempt : attempts) {
            ++count;
            if (attempt.getStatus() == 2) {
                break;
            }
        }

        return count;
    }

}
