/*
 * Starts a bulk import through the app's import manager unless one is already running. Both
 * onStartCommand and the fallback runnable passed to ServiceManager.startService go through
 * directRun. directRun never reads its service argument and only checks and triggers the async
 * import.
 */
package com.quarolin.lite.importimages.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quarolin.lite.App;
import com.quarolin.lite.importimages.manager.ImportManager;
import com.quarolin.lite.services.BaseService;
import com.quarolin.lite.services.ServiceManager;

public class ImportPicturesService extends BaseService {
    public static final String TAG = ImportPicturesService.class.getName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand");
        directRun(this);
        // START_REDELIVER_INTENT asks Android to restart the service with its last intent if the
        // process is killed.
        return START_REDELIVER_INTENT;
    }

    public static void directRun(ImportPicturesService service) {
        Log.d(TAG, "directRun started");
        importPhotos();
        Log.d(TAG, "directRun ended");
    }

    private static void importPhotos(){
        ImportManager importManager = App.getInstance().getImportManager();
        if (!importManager.isImportInProgress()){
            Log.d(TAG, "importPhotos: import all async");
            // Returns right after starting, so the in-progress log line below is written only when
            // an import was already running.
            importManager.importAllAsync();
            return;
        }
        Log.d(TAG, "importPhotos: import in progress");
    }

    public static void startService(Context context) {
        Log.d(TAG, "startService");
        ServiceManager.startService(context, new Intent(context, ImportPicturesService.class), new Runnable() {
            @Override
            public void run() {
                // Passing null is harmless because directRun never reads its parameter.
                directRun(null);
            }
        });
    }

    public static void stopService() {
        Log.d(TAG, "stopService");
        ServiceManager.stopService(ImportPicturesService.class);
    }

}
