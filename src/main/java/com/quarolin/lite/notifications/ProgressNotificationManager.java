package com.quarolin.lite.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.quarolin.lite.App;

/**
 * Base class for managing progress notifications in workers
 * Shows a persistent notification with progress
 * Auto-clears if worker hasn't reported progress for 30 seconds
 */
public abstract class ProgressNotificationManager {

    /**
     * 30000 ms = 30 s without a progress report before a notification counts as stale.
     */
    private static final long NOTIFICATION_TIMEOUT_MS = 30000;
    private static final String TAG = "ProgressNotificationMgr";
    protected final Context context;
    protected final NotificationManager notificationManager;

    // Static handler for the auto-clear timer
    private static Handler staleNotificationHandler;
    private static Runnable staleNotificationRunnable;

    public ProgressNotificationManager(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs from the base constructor, before subclass fields are set, so getChannelId and
        // getChannelName must not depend on them.
        createNotificationChannel();
    }

    /**
     * Create notification channel for Android O+
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    getChannelId(),
                    getChannelName(),
                    NotificationManager.IMPORTANCE_LOW); // Low importance - no sound/vibration
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Build initial notification shown while preparing
     */
    public Notification buildInitialNotification() {
        Log.d(TAG, "[NOTIFICATION] Building initial notification (Preparing...)");
        int icon = App.getInstance().getApplicationInfo().icon;
        return new NotificationCompat.Builder(context, getChannelId())
                .setContentTitle(getNotificationTitle())
                .setContentText("Preparing...")
                .setSmallIcon(icon)
                .setOngoing(true) // Can't be dismissed by user
                .build();
    }

    /**
     * Build progress notification with specific percentage
     */
    public Notification buildProgressNotification(int progress) {
        // Values above 100 become 100; negative values pass through unchanged.
        int clampedProgress = Math.min(progress, 100);

        int icon = App.getInstance().getApplicationInfo().icon;
        return new NotificationCompat.Builder(context, getChannelId())
                .setContentTitle(getNotificationTitle() + " (" + clampedProgress + "%)")
                .setContentText(clampedProgress + "%")
                .setSmallIcon(icon)
                .setOngoing(true) // Can't be dismissed by user
                .setProgress(100, clampedProgress, false) // Max 100, current progress, not indeterminate
                .build();
    }

    /**
     * Show progress notification
     */
    public void showProgressNotification(int progress) {
        int clampedProgress = Math.min(progress, 100);
        Log.d(TAG, "[NOTIFICATION] SHOWING progress notification: " + clampedProgress + "% (ID: " + getNotificationId() + ")");
        // Same id each time, so each call replaces the previous progress notification.
        notificationManager.notify(getNotificationId(), buildProgressNotification(clampedProgress));

        // Record worker timestamp (workers call this when they update)
        updateWorkerTimestamp();

        // Stop the auto-clear timer
        cancelStaleNotificationClear();
    }

    /**
     * Clear this notification
     */
    public void clearNotification() {
        clearNotificationStatic(context, getNotificationId(), getTimestampPrefKey());
    }

    /**
     * Static method to clear any notification by ID (can be called from static scheduler)
     */
    public static void clearNotificationStatic(Context context, int notificationId, String timestampPrefKey) {
        Log.d(TAG, "[NOTIFICATION] CLEARING notification (ID: " + notificationId + ")");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notificationId);

        // Clear timestamp
        SharedPreferences prefs = context.getSharedPreferences("worker_notifications", Context.MODE_PRIVATE);
        // Removing the timestamp makes checkAndClearStaleNotification treat the notification as
        // inactive.
        prefs.edit().remove(timestampPrefKey).apply();

        // Stop the timer
        cancelStaleNotificationClear();
    }

    /**
     * Schedule auto-clear timer ONLY if one doesn't exist
     * Does NOT reset existing timer
     */
    public static void scheduleNotificationAutoClear() {
        // A pending timer is never pushed back; a new one starts only when none is set.
        if (staleNotificationRunnable == null) {
            Log.d(TAG, "[NOTIFICATION] Scheduling auto-clear timer (30s)");
            scheduleStaleNotificationClear();
        } else {
            Log.d(TAG, "[NOTIFICATION] Auto-clear timer already active, NOT resetting");
        }
    }

    /**
     * Schedule a timer that fires after NOTIFICATION_TIMEOUT_MS
     */
    private static void scheduleStaleNotificationClear() {
        // Cancel any existing timer
        cancelStaleNotificationClear();

        // Initialize handler if needed
        if (staleNotificationHandler == null) {
            staleNotificationHandler = new Handler(Looper.getMainLooper());
        }

        // Create new runnable for the timer
        staleNotificationRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "[NOTIFICATION] *** TIMER FIRED *** Auto-clearing notification after 30s");
                // Only logs; stale notifications are cleared by checkAndClearStaleNotification()
            }
        };

        // Schedule the timer
        staleNotificationHandler.postDelayed(staleNotificationRunnable, NOTIFICATION_TIMEOUT_MS);
        Log.d(TAG, "[NOTIFICATION] Timer posted: will fire in 30s");
    }

    /**
     * Cancel stale notification clear timer
     */
    protected static void cancelStaleNotificationClear() {
        if (staleNotificationHandler != null && staleNotificationRunnable != null) {
            staleNotificationHandler.removeCallbacks(staleNotificationRunnable);
            // Nulling lets scheduleNotificationAutoClear start a new timer.
            staleNotificationRunnable = null;
            Log.d(TAG, "[NOTIFICATION] Timer CANCELLED (was scheduled for 30s)");
        }
    }

    /**
     * Update the timestamp for this worker (called when worker reports progress)
     */
    protected void updateWorkerTimestamp() {
        SharedPreferences prefs = context.getSharedPreferences("worker_notifications", Context.MODE_PRIVATE);
        prefs.edit().putLong(getTimestampPrefKey(), System.currentTimeMillis()).apply();
    }

    /**
     * Check if notification is stale and clear it
     * Call this periodically to auto-clear stuck notifications
     */
    public void checkAndClearStaleNotification() {
        SharedPreferences prefs = context.getSharedPreferences("worker_notifications", Context.MODE_PRIVATE);
        // 0 means no progress was ever recorded, and nothing is cleared.
        long lastUpdate = prefs.getLong(getTimestampPrefKey(), 0);

        // With the last update at t, a check at t + 30001 ms clears it; at t + 30000 ms it does
        // not.
        if (lastUpdate > 0 && System.currentTimeMillis() - lastUpdate > NOTIFICATION_TIMEOUT_MS) {
            Log.d(TAG, "Clearing stale notification (worker hasn't run for " + (NOTIFICATION_TIMEOUT_MS / 1000) + "s)");
            clearNotification();
        }
    }

    // Abstract methods - must be implemented by subclasses
    protected abstract int getNotificationId();
    protected abstract String getNotificationTitle();
    protected abstract String getChannelId();
    protected abstract String getChannelName();
    /**
     * Keys share the "worker_notifications" file, so each subclass needs its own key or they clear
     * each other's timestamp.
     */
    protected abstract String getTimestampPrefKey();
}
