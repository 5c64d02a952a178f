/*
 * Keeps one low-priority, ongoing notification visible while any named background worker is
 * registered. The set of active worker names is stored in the app preferences. Each register or
 * unregister call reads that set, changes it and writes it back. The notification is posted when
 * the set goes from empty to non-empty and cancelled whenever it ends up empty. Posting,
 * cancelling and the ForegroundInfo all use one notification id, so a worker promoted to
 * foreground replaces the notification rather than adding a second one.
 */
package com.quarolin.lite.workers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;

import com.quarolin.lite.App;
import com.quarolin.lite.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Manages a single notification for background synchronization operations
 */
public class BackgroundSyncNotificationManager {
    private static final String TAG = "BackgroundSyncNotificationManager";
    /**
     * The single id used by notify, cancel, createForegroundInfo and both static helpers; changing
     * it here moves all of them together.
     */
    private static final int NOTIFICATION_ID = 2030;
    private static final String CHANNEL_ID = "dts_background_sync";

    private final Context context;
    private final NotificationManager notificationManager;

    public BackgroundSyncNotificationManager(Context context) {
        // Keeps the application context so this object does not hold on to a caller's activity.
        this.context = context.getApplicationContext();
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8 and later the channel must exist before the first notify, or the
        // notification is not shown.
        createNotificationChannel();
    }

    public synchronized void registerWorker(String workerName) {
        Set<String> workers = getActiveWorkers();
        // Checked before the add, so registering a second name, or the same name again, leaves the
        // visible notification as it is.
        boolean wasEmpty = workers.isEmpty();
        workers.add(workerName);
        saveActiveWorkers(workers);

        if (wasEmpty) {
            showNotification();
        }
    }

    public synchronized void unregisterWorker(String workerName) {
        Set<String> workers = getActiveWorkers();
        workers.remove(workerName);
        saveActiveWorkers(workers);

        // Cancels even if the set was already empty or the name was never registered.
        if (workers.isEmpty()) {
            hideNotification();
        }
    }

    public ForegroundInfo createForegroundInfo() {
        Notification notification = buildNotification();
        // Android 10 and later get the data sync foreground service type; older versions use the
        // two-argument constructor.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return new ForegroundInfo(NOTIFICATION_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            return new ForegroundInfo(NOTIFICATION_ID, notification);
        }
    }

    public synchronized void clearAll(Context context) {
        // Drops every registration at once, so the next registerWorker starts from empty and posts
        // the notification again.
        saveActiveWorkers(new HashSet<>());
        hideNotification();
    }

    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Background Synchronization",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Synchronizes data in the background");
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle("Dreamstime")
                .setContentText("Performing background synchronization")
                .setSmallIcon(R.drawable.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setShowWhen(false)
                .setLocalOnly(true);

        return builder.build();
    }

    private void showNotification() {
        notificationManager.notify(NOTIFICATION_ID, buildNotification());
    }

    private void hideNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private java.util.Set<String> getActiveWorkers() {
        return App.getInstance().getPreferences().getBackgroundSyncActiveWorkers();
    }

    private void saveActiveWorkers(java.util.Set<String> workers) {
        App.getInstance().getPreferences().setBackgroundSyncActiveWorkers(workers);
    }

    /**
     * Cancels by id without changing the stored worker set, so while that set stays non-empty a
     * later registerWorker will not repost.
     */
    public static void clearNotificationStatic(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }

    public static int getNotificationId() {
        return NOTIFICATION_ID;
    }
}
