/*
 * Supplies the channel, title, notification id and timestamp preference key that
 * ProgressNotificationManager uses to show model release upload progress.
 */
package com.quarolin.lite.modelrelease;

import android.content.Context;

import com.quarolin.lite.notifications.ProgressNotificationManager;

/**
 * Notification manager for model releases upload progress
 */
public class UploadModelNotificationManager extends ProgressNotificationManager {

    /**
     * Shared by the instance methods and the static helpers, so both act on the same notification.
     */
    private static final int UPLOAD_MODEL_NOTIFICATION_ID = 2027;
    private static final String CHANNEL_ID = "dts_model_upload";
    private static final String PREF_UPLOAD_MODEL_NOTIFICATION_TIMESTAMP = "upload_model_notification_timestamp";

    public UploadModelNotificationManager(Context context) {
        super(context);
    }

    @Override
    protected String getChannelId() {
        return CHANNEL_ID;
    }

    @Override
    protected String getChannelName() {
        return "Model Uploads";
    }

    @Override
    protected String getNotificationTitle() {
        return "Uploading model releases";
    }

    @Override
    protected String getTimestampPrefKey() {
        return PREF_UPLOAD_MODEL_NOTIFICATION_TIMESTAMP;
    }

    @Override
    protected int getNotificationId() {
        return UPLOAD_MODEL_NOTIFICATION_ID;
    }

    public static void clearNotificationStatic(Context context) {
        // Passes the same id and timestamp key an instance would use, so the notification can be
        // cleared without constructing a manager.
        clearNotificationStatic(context, UPLOAD_MODEL_NOTIFICATION_ID, PREF_UPLOAD_MODEL_NOTIFICATION_TIMESTAMP);
    }

    /**
     * The upload worker's notification adapter reads the id from here.
     */
    public static int getUploadModelNotificationId() {
        return UPLOAD_MODEL_NOTIFICATION_ID;
    }
}
