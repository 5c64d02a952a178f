/*
 * Starts a bulk upload through the app's UploadManager, either as a started service or, when
 * ServiceManager falls back, by calling directRun directly. The upload is skipped while another
 * one is already in progress.
 */
package com.quarolin.lite.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quarolin.lite.App;
import com.quarolin.lite.upload.UploadManager;

public class UploadPicturesService extends BaseService {
    public static final String TAG = UploadPicturesService.class.getName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand");
        directRun(this);
        // Asks the system to restart the service and deliver the same intent again if the process
        // is killed.
        return START_REDELIVER_INTENT;
    }

    public static void directRun(UploadPicturesService service) {
        Log.d(TAG, "directRun started");
        uploadPhotosToFTP();
        Log.d(TAG, "directRun ended");
    }

    private static void uploadPhotosToFTP() {
        UploadManager uploadManager = App.getInstance().getUploadManager();
        // The in-progress check keeps repeated sync passes from starting overlapping uploads.
        if (!uploadManager.isUploadInProgress()) {
            Log.d(TAG, "uploadPhotosToFTP: uploadAll");
            uploadManager.uploadAll();
        } else {
            Log.d(TAG, "uploadPhotosToFTP: upload in progress");
        }
    }
    
    public static void startService(final Context context) {
        Log.d(TAG, "startService");
        Intent intent = new Intent(context, UploadPicturesService.class);
        // The fallback calls directRun with no service instance, which the upload path does not
        // use.
        ServiceManager.startService(context, intent, () -> directRun(null));
    }

    public static void stopService() {
        Log.d(TAG, "stopService");
        ServiceManager.stopService(UploadPicturesService.class);
    }

}
