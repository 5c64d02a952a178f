/*
 * Hands checked pictures to the upload pipeline. Valid pictures are queued with the upload
 * manager, and pictures to import again are reset to NEW and written back to the database. The
 * unfinished-picture counter is then adjusted and saved. Finally the upload and import dispatchers
 * are both started at once, so queued work begins without waiting for a schedule.
 */
package com.quarolin.lite.upload;

import android.util.Log;

import com.quarolin.lite.App;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.importpictures.ImportPicturesDispatcher;
import com.quarolin.lite.models.UnfinishedPicturesOfflineManager;

import java.util.Date;
import java.util.List;

public class ImageUploadManager {

    public static void doProcessPictures(List<Picture> validPictures, List<Picture> importPictures, int numberOfInvalidImages) {
        // Recorded before anything is queued, so the timestamp is saved even if a later step
        // throws.
        App.getInstance().getPreferences().setLastTimestampForNewImagesCheck(); //save the check time of the import

        //send to upload
        App.getInstance().getUploadManager().addAll(validPictures);
        preparePicsForReupload(importPictures);//import images

        //save the unfinished pictures count
        UnfinishedPicturesOfflineManager unfinishedManager = UnfinishedPicturesOfflineManager.getInstance();
        DatabaseHandler db = App.getInstance().getDatabase();
        int unSubmittedPicturesWithoutServerIdCount = db.getUnSubmittedPicturesWithoutServerIdCount();
        // Adds the database count of unsubmitted pictures without a server id and subtracts the
        // invalid images. For example, a stored count of 3, a database count of 5 and 2 invalid
        // images give 3 + 5 - 2 = 6.
        unfinishedManager.setListCount(unfinishedManager.getListCount() + unSubmittedPicturesWithoutServerIdCount - numberOfInvalidImages);
        unfinishedManager.saveList();

        Log.d("Services2WorkersMigrate", "Start UploadPicturesDispatcher after uploading image");
        // Both dispatchers start only after the counter is saved.
        UploadPicturesDispatcher.runNow(App.getInstance().getApplicationContext());

        Log.d("Services2WorkersMigrate", "Start ImportPicturesDispatcher after uploading image");
        ImportPicturesDispatcher.runNow(App.getInstance().getApplicationContext());
    }

    /**
     * Prepares specified pictures for re-upload.
     *
     * @param pictures The collection with pictures to be re-uploaded.
     */
    public static void preparePicsForReupload(List<Picture> pictures) {
        DatabaseHandler db = App.getInstance().getDatabase();

        // An empty list leaves the database untouched.
        for (Picture picture : pictures) {
            Log.d("IMPORT", "preparePicsForReupload: ["+picture.getId()+"]: set state NEW");
            picture.setState(Picture.State.NEW);
            // The current date as the creation date and a progress of 0 make each picture look
            // like a fresh upload.
            picture.setCreationDate(new Date());
            picture.setUploadProgress(0);

            // Only pictures with an import error get their import status reset, yet the
            // importStatus column is written for every picture.
            if (picture.isImportError()) {
                Log.d("IMPORT", "preparePicsForReupload: ["+picture.getId()+"]: set import status NEW");
                picture.setImportStatus(Picture.ImportStatus.NEW);
            }

            // Names the four columns that this loop changes.
            db.updatePicture(picture, "state", "created_at", "upload_progress", "importStatus");
        }
    }
}
