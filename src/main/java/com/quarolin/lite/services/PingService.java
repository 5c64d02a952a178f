/*
 * Runs a 10-second ping loop only while the app process is in the foreground. The service reacts
 * to start commands and also observes ProcessLifecycleOwner. The loop therefore starts when the
 * process reaches STARTED, stops when it goes to the background, and is torn down when the service
 * is destroyed. Each ping result updates App's connection flag and is posted as a
 * PingConnectionEvent. The synchronized start and stop methods keep at most one scheduler alive.
 */
package com.quarolin.lite.services;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.quarolin.lite.App;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.events.PingConnectionEvent;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Service used to ping the server to let know if it's online.
 * Sends back the result to {@link App#setConnectionActive(boolean)} and
 * posts a {@link PingConnectionEvent} on the app bus.
 */
public class PingService extends LifecycleService {

    private static final String TAG = PingService.class.getSimpleName();

    private static final long INTERVAL_MS = 10000;

    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> scheduledFuture;

    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        // processObserver is a field initializer, so it is already set before onCreate. It is
        // removed in onDestroy, so a later foreground transition cannot restart pinging on a
        // destroyed service.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(processObserver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Only ping while the app process is in the foreground
        if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            startPingScheduler();
        }

        // If the system kills the service, it is not recreated until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(processObserver);
        stopPingScheduler();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        return mBinder;
    }

    private synchronized void startPingScheduler() {
        // A new scheduler is built only when no live loop exists, so calls from both
        // onStartCommand and the observer's onStart do not stack pings.
        if (scheduler == null || scheduler.isShutdown() || scheduledFuture == null || scheduledFuture.isCancelled()) {
            Log.d(TAG, "Ping scheduler started.");
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // Pings once immediately, then 10 seconds after each previous ping finishes, so a slow
            // request delays the next one instead of overlapping it.
            scheduledFuture = scheduler.scheduleWithFixedDelay(() -> {
                boolean pingRes = ping();
                App.getInstance().setConnectionActive(pingRes);
                App.getInstance().getBus().post(new PingConnectionEvent(pingRes));
            }, 0, INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void stopPingScheduler() {
        if (scheduledFuture != null) {
            // cancel(true) interrupts a ping in progress. Clearing both fields lets the next start
            // create a fresh executor.
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        Log.d(TAG, "Ping scheduler stopped.");
    }

    private boolean ping() {
        try {
            // When logged out no request is made and the connection is reported as active. A ping
            // result of -1 or an IOException counts as offline.
            if (App.getInstance().getPreferences().isLoggedIn()) {
                return Connection.ping() != -1;
            } else {
                return true;
            }
        } catch (IOException ignored) {
            Log.w(TAG, "Ping failed", ignored);
            return false;
        }
    }

    private final DefaultLifecycleObserver processObserver = new DefaultLifecycleObserver() {
        @Override
        public void onStart(@NonNull LifecycleOwner owner) {
            startPingScheduler();
        }

        @Override
        public void onStop(@NonNull LifecycleOwner owner) {
            stopPingScheduler();
        }
    };

    /**
     * Stops the service through the application context and logs any failure rather than throwing
     * it.
     */
    public static void stopService() {
        try {
            Intent intent = new Intent(App.getInstance().getApplicationContext(), PingService.class);
            App.getInstance().getApplicationContext().stopService(intent);
        } catch (Exception e) {
            Log.w(TAG, "Failed to stop PingService", e);
        }
    }

    // Handles service bindings
    public class LocalBinder extends Binder {
        /**
         * Gives in-process clients this service instance after they bind.
         */
        public PingService getService() {
            return PingService.this;
        }
    }
}
