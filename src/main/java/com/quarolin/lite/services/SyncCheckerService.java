/*
 * Starts the synchronization and suggestion services from the main thread when triggered.
 * handleIntent, or ServiceManager's fallback when the service cannot be started, calls directRun.
 * directRun posts a message to a Handler on the main looper, which starts SynchronizationService
 * and SuggestService and only logs any exception.
 */
package com.quarolin.lite.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.quarolin.lite.App;

public class SyncCheckerService extends BaseIntentService {

    private static final String TAG = SyncCheckerService.class.getCanonicalName();

    public SyncCheckerService() {
        super(SyncCheckerService.TAG);
    }

    public static void startService(Context context)
    {
        Intent serviceIntent = new Intent(context, SyncCheckerService.class);
        // The fallback passes no service, since directRun never uses it.
        ServiceManager.startService(context, serviceIntent, () -> SyncCheckerService.directRun(null));
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        directRun(this);
    }

    private static void directRun(SyncCheckerService service)
    {
        Log.d(TAG, "directRun started");
        // The Handler is bound to the main looper, so handleMessage runs on the main thread
        // whatever thread directRun was called from.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "handleMessage message received");
                try {
                    Context context = App.getInstance().getApplicationContext();
                    SynchronizationService.startService(context);
                    SuggestService.startService(context);
                    Log.d(TAG, "handleMessage SUCCESS");
                } catch(Exception e) {

                    Log.d(TAG, "handleMessage ERROR");
                    e.printStackTrace();
                }
            }
        };
        Log.d(TAG, "directRun obtaining message");
        Message msg = handler.obtainMessage();
        Log.d(TAG, "directRun sending message to target");
        msg.sendToTarget();
        Log.d(TAG, "directRun ended");
    }
}
