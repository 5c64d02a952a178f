/*
 * Gives ProgressNotificationManager the upload channel, title, notification id and timestamp key,
 * and adds an ongoing waiting-for-WiFi notification. createProgressReceiver turns UploadManager's
 * local broadcasts into notification changes. A waiting-for-WiFi broadcast shows the waiting
 * notification, and sequence progress shows a percentage. Sequence completion leaves the
 * notification as it is.
 */
package com.quarolin.lite.upload;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.quarolin.lite.App;
import com.quarolin.lite.notifications.ProgressNotificationManager;

public class UploadNotificationManager extends ProgressNotificationManager {
    
    private static final String TAG = "UploadPicturesWorker";
    private static final String CHANNEL_ID = "dts_uploads";
    private static final int UPLOAD_NOTIFICATION_ID = 2024;
    private static final String PREF_WAITING_NOTIFICATION_TIMESTAMP = "upload_waiting_notification_timestamp";
    
    public UploadNotificationManager(Context context) {
        super(context);
    }
    
    @Override
    protected String getChannelId() {
        return CHANNEL_ID;
    }
    
    @Override
    protected String getChannelName() {
        return "Uploads";
    }
    
    @Override
    protected String getNotificationTitle() {
        return "Uploading photos";
    }
    
    @Override
    protected String getTimestampPrefKey() {
        return PREF_WAITING_NOTIFICATION_TIMESTAMP;
    }
    
    /**
     * Ongoing, so the user cannot swipe it away; it uses the app's own icon as the small icon.
     */
    public Notification buildWaitingNotification() {
        int icon = App.getInstance().getApplicationInfo().icon;
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle("Uploading photos (waiting for WiFi)")
                .setContentText("Upload will resume when WiFi is available")
                .setSmallIcon(icon)
                .setOngoing(true)
                .build();
    }
    
    /**
     * Posted under the fixed upload id, so showing it again replaces the existing notification
     * instead of adding a second one.
     */
    public void showWaitingNotification() {
        Log.d(TAG, "[NOTIFICATION] SHOWING waiting for WiFi notification (ID: " + UPLOAD_NOTIFICATION_ID + ")");
        Notification notification = buildWaitingNotification();
        notificationManager.notify(UPLOAD_NOTIFICATION_ID, notification);
        updateWorkerTimestamp();
        scheduleNotificationAutoClear();
    }
    
    public static void clearNotificationStatic(Context context) {
        clearNotificationStatic(context, UPLOAD_NOTIFICATION_ID, PREF_WAITING_NOTIFICATION_TIMESTAMP);
    }
    
    /**
     * Runs on the main thread 200 ms later, using a fresh manager built from the given context.
     */
    public static void reshowNotificationAfterWorkerEnds(Context context) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "[NOTIFICATION] RE-SHOWING waiting notification after worker ended (ID: " + UPLOAD_NOTIFICATION_ID + ")");
                UploadNotificationManager manager = new UploadNotificationManager(context);
                manager.showWaitingNotification();
            }
        }, 200);
    }
    

    public BroadcastReceiver createProgressReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                String action = intent.getAction();
                Log.d(TAG, "[NOTIFICATION] Receiver got broadcast: " + action);
                if (UploadManager.ACTION_UPLOAD_WAITING_WIFI.equals(action)) {
                    showWaitingNotification();
                } else if (UploadManager.ACTION_UPLOAD_SEQUENCE_PROGRESS.equals(action)) {
                    // Truncated to a whole percent: 0.567 becomes 56, and a missing extra gives 0.
                    float progress = intent.getFloatExtra(UploadManager.EXTRA_PROGRESS, 0);
                    int progressPercent = (int) (progress * 100);
                    showProgressNotification(progressPercent);
                } else if (UploadManager.ACTION_UPLOAD_SEQUENCE_COMPLETED.equals(action)) {
                    Log.d(TAG, "[NOTIFICATION] Upload completed - NOT clearing (let worker/timeout handle it)");
                }
            }
        };
    }
    
    public static int getUploadNotificationId() {
        return UPLOAD_NOTIFICATION_ID;
    }
    
    /**
     * The same id the waiting notification is posted under.
     */
    @Override
    protected int getNotificationId() {
        return UPLOAD_NOTIFICATION_ID;
    }
}
