/*
 * Base for queued background services whose subclasses implement handleIntent, which runs once per
 * started intent. From onStartCommand until onDestroy the instance is tracked by ServiceManager.
 * While it is alive, a receiver for the ServiceManager.TAG broadcast refreshes its notification.
 * An intent with the boolean extra "foreground" set to true updates the notification in foreground
 * mode before the intent is queued.
 */
package com.quarolin.lite.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

abstract public class BaseIntentService extends IntentService {
    public static final String TAG = BaseIntentService.class.getName();

    protected BroadcastReceiver receiver;

    public BaseIntentService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ServiceManager.updateNotification(BaseIntentService.this);
            }
        };

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The three-argument form registers the receiver as not exported. Older API levels use
            // the plain two-argument form.
            registerReceiver(receiver, new IntentFilter(ServiceManager.TAG), Context.RECEIVER_NOT_EXPORTED);
        } else{
            registerReceiver(receiver, new IntentFilter(ServiceManager.TAG));
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService's onStartCommand only queues the intent for its worker thread; the
        // instance stays tracked until onDestroy, after the last queued intent is handled.
        ServiceManager.addInstance(this);
        if(intent != null) {
            if (intent.getBooleanExtra("foreground", false)) {
                ServiceManager.updateNotification(this, true);
            }
        }

        super.onStartCommand(intent, flags, startId);

        // Overrides the start mode IntentService would return, so Android redelivers the last
        // intent if the process is killed mid-work.
        return START_REDELIVER_INTENT;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        handleIntent(intent);
    }

    protected abstract void handleIntent(Intent intent);

    @Override
    public void onDestroy() {
        ServiceManager.removeInstance(this);

        // Pairs with the registration in onCreate; without it the receiver would stay registered
        // after the service is gone.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
