/*
 * Receives Firebase push messages and manages this device's push registration with the back-end.
 * Incoming non-empty payloads are stored through NotificationsManager, and the
 * NotificationsDispatcher worker is started to handle them. register and unregister each start a
 * single-threaded scheduled executor that calls the back-end every 10 seconds until it succeeds or
 * runs out of retries. Starting one shuts down the other's executor, so the two loops exclude each
 * other. The static flags and executor references are changed under the class lock, which both the
 * static synchronized methods and the retry tasks use.
 */
package com.quarolin.lite.services;

import android.content.Context;
import android.util.Log;

import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.notifications.NotificationsDispatcher;
import com.quarolin.lite.notifications.NotificationsManager;
import com.quarolin.lite.utils.RemoteLog;
import com.quarolin.lite.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Handles receiving push notifications from Firebase
 */
public class FCMMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMMessagingService";

    /**
     * Executor of the current registration retry loop; the flag says whether that loop is still
     * running.
     */
    private static ScheduledExecutorService registrationExecutor;
    private static boolean registrationExecutorStarted;

    /**
     * Same pairing for the unregistration retry loop.
     */
    private static ScheduledExecutorService unregistrationExecutor;
    private static boolean unregistrationExecutorStarted;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        RemoteLog.d(TAG, "Received notification: " + message.getData());
        Map<String, String> payload = message.getData();

        // Don't do anything if the payload is empty
        if (payload == null || payload.size() == 0) {
            return;
        }

        // Save notification in database
        NotificationsManager.saveNotification(payload);

        // We start the NotificationsDispatcher Worker
        Log.d("Services2WorkersMigrate", "Start " + NotificationsDispatcher.class.getSimpleName() + " after receiving notification");
        NotificationsDispatcher.runNow(getApplicationContext());
    }

    /**
     * After the device has been registered for push notifications, use this method to register the
     * device information with the back-end.
     *
     * @param context The Activity
     */
    public static synchronized void register(final Context context, final String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        final Preferences pref = App.getInstance().getPreferences();
        // The last-registered date is recorded right away, before the back-end has confirmed
        // anything.
        pref.setGcmLastRegistered(Utils.getDate());

        // Registering cancels a pending unregistration, so the two loops never call the back-end
        // at the same time.
        if (unregistrationExecutorStarted) {
            unregistrationExecutor.shutdownNow();
            unregistrationExecutorStarted = false;
        }

        // If a registration loop is already running this call does nothing, and that loop keeps
        // sending the registrationId it captured.
        if (!registrationExecutorStarted) {
            registrationExecutorStarted = true;
            final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
            registrationExecutor = executor;
            // The first attempt runs immediately. Each later one starts 10 seconds after the
            // previous finishes, because the delay is fixed rather than the rate.
            executor.scheduleWithFixedDelay(new Runnable() {
                // Retry counter owned by this Runnable, so each new executor starts again from 0.
                private int count;

                @Override
                public void run() {
                    try {
                        Log.d(TAG, "registration executor started");
                        final String authToken = pref.getToken();
                        final ApiResponse response = Connection.registerPushNotification(registrationId, authToken);
                        // Stop after a successful registration or after 10 retries
                        if (response.code == 0 || this.count++ == 10) {
                            executor.shutdownNow();
                            synchronized (FCMMessagingService.class) {
                                // The identity check keeps an older executor that finishes late
                                // from clearing the flag of a newer loop started since.
                                if (registrationExecutor == executor) {
                                    registrationExecutorStarted = false;
                                }
                            }
                        }
                        Log.d(TAG, "registration attempt: " + this.count);
                    } catch (final Throwable e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 10, TimeUnit.SECONDS);
        }
    }

    /**
     * After the device has been unregistered from push notifications, use this method to unregister the
     * device from the back-end.
     *
     * @param context The Activity
     */
    public static synchronized void unregister(final Context context, final String registrationId) {
        Log.i(TAG, "Device unregistered");
        final Preferences pref = App.getInstance().getPreferences();

        if (registrationExecutorStarted) {
            registrationExecutor.shutdownNow();
            registrationExecutorStarted = false;
        }

        if (!unregistrationExecutorStarted) {
            unregistrationExecutorStarted = true;
            final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
            unregistrationExecutor = executor;
            executor.scheduleWithFixedDelay(new Runnable() {
                private int count;

                @Override
                public void run() {
                    try {
                        Log.d(TAG, "unregistration executor started");
                        // Unregistration authenticates with the temporary token. With none stored,
                        // the loop stops at once without calling the back-end and leaves the
                        // last-registered date as is.
                        final String authToken = pref.getTemporarilyAuthToken();
                        if (authToken == null) {
                            executor.shutdownNow();
                            synchronized (FCMMessagingService.class) {
                                if (unregistrationExecutor == executor) {
                                    unregistrationExecutorStarted = false;
                                }
                            }
                            return;
                        }
                        final ApiResponse response = Connection.unregisterPushNotification(registrationId, authToken);
                        // On success or after 10 retries, clear the temporary token and stop
                        if (response.code == 0 || this.count++ == 10) {
                            pref.removeTemporarilyAuthToken();
                            pref.setGcmLastRegistered(null);
                            executor.shutdownNow();
                            synchronized (FCMMessagingService.class) {
                                if (unregistrationExecutor == executor) {
                                    unregistrationExecutorStarted = false;
                                }
                            }
                        }
                        Log.d(TAG, "unregistration attempt: " + this.count);
                    } catch (final Throwable e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 10, TimeUnit.SECONDS);
        }
    }
}
