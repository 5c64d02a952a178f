/*
 * Turns stored push payloads into system notifications. saveNotification serialises an incoming
 * data map to JSON and stores it in the app database. dispatchPushNotifications later loads every
 * stored row and claims them through ResourceClaimManager, so one row is not handled by two
 * workers at once. It passes each claimed row to dispatchPushNotification, which reads the event
 * code and hands display to NotificationsService through createNotification. A row is deleted once
 * handled or when older than 72 hours, and kept for a later run when dispatch returns false or
 * throws.
 */
package com.quarolin.lite.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.activity.FirstScreenActivity;
import com.quarolin.lite.activity.TransparentActivity;
import com.quarolin.lite.utils.BitmapUtils;
import com.quarolin.lite.utils.RemoteLog;
import com.quarolin.lite.utils.StringUtils;
import com.quarolin.lite.utils.Utils;
import com.quarolin.lite.workers.ResourceClaimManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsManager {
    /**
     * Intent extra keys under which a call-to-action's action and share texts are stored.
     */
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_NOTIFICATION_SHARE_TITLE = "share_title";
    public static final String EXTRA_NOTIFICATION_SHARE_MESSAGE = "share_message";

    /**
     * Posting with an id already shown replaces that notification, so announcements and
     * call-to-action notifications, both using 103, replace each other.
     */
    public static final int REJECTED_FILES_NOTIF_ID = 100;
    public static final int APPROVED_IMAGES_NOTIF_ID = 101;
    public static final int EARNINGS_NOTIF_ID = 102;
    public static final int ANNOUNCEMENT_NOTIF_ID = 103;
    public static final int NEW_FILES_NOTIF_ID = 104;
    /**
     * Short keys of the stored JSON payload. Some share a value: KEY_EVENT and KEY_EVENT_EARNINGS
     * are both "E", and KEY_EVENT_ANOUNCEMENT and KEY_ACTION are both "A". Event constants are
     * compared with the value found under KEY_EVENT, while the others name keys.
     */
    public static final String KEY_EVENT = "E";
    public static final String KEY_CLIENT_ID = "CI";
    public static final String KEY_MESSAGE = "M";
    public static final String KEY_COMPLETED = "C";
    public static final String KEY_URL = "U";
    public static final String KEY_EVENT_REFUSED = "RI";
    public static final String KEY_EVENT_APPROVED = "AI";
    public static final String KEY_EVENT_EARNINGS = "E";
    public static final String KEY_TAX_FORM = "TF";
    public static final String KEY_TAX_FORM_COMPLETED = "TC";
    public static final String KEY_TAX_FORM_URL = "TU";
    public static final String KEY_EVENT_ANOUNCEMENT = "A";
    public static final String KEY_SCREEN = "S";
    public static final String KEY_IMAGE_URL = "IU";
    public static final String KEY_EVENT_DUMP_DATABASE = "DD";
    public static final String KEY_EVENT_SEND_LOG = "DL";
    public static final String KEY_ACTION = "A";
    public static final String KEY_EVENT_CALL_TO_ACTION = "CTA";
    public static final String KEY_SHARE_TITLE = "ST";
    public static final String KEY_SHARE_MESSAGE = "SM";
    public static final String KEY_IMAGE_ID = "II";
    public static final String KEY_EVENT_TIME = "ET";
    public static final String TAG = "NotificationsManager";

    /**
     * Build notification
     */
    public static NotificationCompat.Builder buildNotification(Context context, String title, String message, int resIdIcon, Bitmap largeIcon, NotificationCompat.Style style, int color, PendingIntent intent, int priority) {
        // This builder has no channel; on API 26 and later the channel id is set below.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        if (title != null) {
            builder.setContentTitle(title);
        }
        if (message != null) {
            builder.setContentText(message);
        }
        // -1 means "not given" for the small icon and, further down, for the color; null means
        // "not given" for the other optional arguments.
        if (resIdIcon != -1) {
            builder.setSmallIcon(resIdIcon);
        }
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        if (style != null) {
            builder.setStyle(style);
        }
        if (color != -1) {
            builder.setColor(color);
        }
        if (intent != null) {
            builder.setContentIntent(intent);
        }
        // Auto-cancel removes the notification from the shade when it is tapped.
        builder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);

            // The channel id comes from the priority: IMPORTANCE_DEFAULT gives "dts_med",
            // IMPORTANCE_HIGH gives "dts_high", and any other value gives "dts_low", with that
            // value still used as the channel importance.
            String mImportanceChannelName = "dts_low";

            // the channel id follows the requested importance
            if (priority == NotificationManager.IMPORTANCE_DEFAULT) {
                mImportanceChannelName = "dts_med";
            }
            if (priority == NotificationManager.IMPORTANCE_HIGH) {
                mImportanceChannelName = "dts_high";
            }
            NotificationChannel mChannel = new NotificationChannel(mImportanceChannelName, name, priority);
            builder.setChannelId(mImportanceChannelName);

            // Creating a channel whose id already exists does not recreate it, so this can run on
            // every build.
            notificationManager.createNotificationChannel(mChannel);
        }

        return builder;
    }

    /**
     * Show notification
     */
    public static void showNotification(Context context, Notification notification, int notifId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifId, notification);
    }

    public static void saveNotification(Map<String, String> data) {
        // Each map entry becomes a JSON string field; dispatchPushNotification later parses this
        // text back.
        JSONObject json = new JSONObject(data);
        String notification = json.toString();
        RemoteLog.d(TAG, "Save push notification: " + notification);

        App.getInstance().getDatabase().savePushNotification(notification);
    }

    public static void dispatchPushNotifications() {
        List<PushNotification> pushNotifications = App.getInstance().getDatabase().getPushNotifications();
        List<Integer> notificationIds = new ArrayList<>();
        for (PushNotification pushNotification : pushNotifications) {
            notificationIds.add(pushNotification.getId());
        }

        // The thread id makes the worker id, and the same id is used both to claim rows and to
        // release them in this pass.
        String workerId = "NotificationsWorker-" + Thread.currentThread().getId();
        // Claims all loaded ids, passing a time value of 5 * 60 * 1000 = 300000 ms. Only the
        // returned ids are processed; the rest are left to whoever holds them.
        List<Integer> claimedIds = ResourceClaimManager.getInstance().claimPushNotifications(notificationIds, workerId, 5 * 60 * 1000);

        if (claimedIds.isEmpty()) {
            RemoteLog.d(TAG, "No notifications claimed (all being processed by another worker)");
            return;
        }

        RemoteLog.d(TAG, "Claimed " + claimedIds.size() + "/" + notificationIds.size() + " notifications for processing");

        for (PushNotification pushNotification : pushNotifications) {
            if (!claimedIds.contains(pushNotification.getId())) {
                continue;
            }

            RemoteLog.d(TAG, "Dispatch push notification: " + pushNotification.getNotification());
            //delete push notifications older than 72 hours
            if (pushNotification.getReceivedAt().getTime() < (System.currentTimeMillis() - 72*60*60*1000)) {
                App.getInstance().getDatabase().deletePushNotification(pushNotification.getId());
                releaseNotificationClaim(pushNotification.getId(), workerId);
                continue;
            }

            try {
                boolean isSuccess = dispatchPushNotification(pushNotification);
                // False means a condition such as network was missing. The row stays in the
                // database for the next run, and only the claim is released.
                if (!isSuccess) {
                    releaseNotificationClaim(pushNotification.getId(), workerId);
                    continue;
                }
            } catch (Exception e) {
                e.printStackTrace();
                releaseNotificationClaim(pushNotification.getId(), workerId);
                continue;
            }



            // Reached only when dispatch returned true, which includes rows skipped because they
            // were meant for another client.
            App.getInstance().getDatabase().deletePushNotification(pushNotification.getId());
            releaseNotificationClaim(pushNotification.getId(), workerId);
        }
    }

    private static void releaseNotificationClaim(int notificationId, String workerId) {
        List<Integer> notificationIds = new ArrayList<>();
        notificationIds.add(notificationId);
        // The release call takes a list, so the single id is wrapped.
        ResourceClaimManager.getInstance().releasePushNotificationClaims(notificationIds, workerId);
    }

    private static boolean dispatchPushNotification(PushNotification pushNotification) throws JSONException {
        String currentClientId = App.getInstance().getPreferences().getClientId();
        JSONObject notif = new JSONObject(pushNotification.getNotification());
        String event = notif.getString(KEY_EVENT);
        String clientId = notif.has(KEY_CLIENT_ID) ? notif.getString(KEY_CLIENT_ID) : null;
        // Targeted events are shown only when the payload's "CI" equals the stored client id; a
        // missing "CI" never matches.
        boolean forCurrentClientId = clientId != null && clientId.equals(currentClientId);
        String id = notif.has(KEY_IMAGE_ID) ? notif.getString(KEY_IMAGE_ID) : null;

        //image id for app actions
        Bundle imageExtras = null;
        // When present, the image id travels to the opened activity as an extra under the same
        // "II" key.
        if (id != null) {
            RemoteLog.d(TAG,"Got image ID key: " + id);
            imageExtras = new Bundle();
            imageExtras.putString(KEY_IMAGE_ID, id);
        }

        // Return contract: false asks for a retry on a later run, and true lets the caller delete
        // the row. True covers both shown and deliberately skipped rows. The debug events check
        // network but not the client id.
        if (KEY_EVENT_DUMP_DATABASE.equals(event)) {
            if (!Utils.isConnectedToNetwork(App.getInstance().getApplicationContext())) {
                return false;
            }
            App.getInstance()._debugSendDatabase();

        } else if (KEY_EVENT_SEND_LOG.equals(event)) {
            if (!Utils.isConnectedToNetwork(App.getInstance().getApplicationContext())) {
                return false;
            }
            RemoteLog.sendLog();

        } else if (KEY_EVENT_REFUSED.equals(event)) {
            // Rows for another client return true, so they are deleted without showing anything.
            if (!forCurrentClientId) {
                return true;
            }
            String message =  notif.getString(KEY_MESSAGE);
            Bitmap largeIcon = BitmapUtils.getLargeBitmapFromImageId(id, true);

            // Goes ahead offline only if an icon was already obtained; offline with a null icon
            // returns false and the row is retried.
            if (!Utils.isConnectedToNetwork(App.getInstance().getApplicationContext()) && largeIcon == null) {
                return false;
            }

            createNotification(FirstScreenActivity.class, REJECTED_FILES_NOTIF_ID, message, "rejected_files", null, imageExtras, largeIcon);

        } else if (KEY_EVENT_APPROVED.equals(event)) {
            if (!forCurrentClientId) {
                return true;
            }
            String message =  notif.getString(KEY_MESSAGE);
            Bitmap largeIcon = BitmapUtils.getLargeBitmapFromImageId(id, false);

            if (!Utils.isConnectedToNetwork(App.getInstance().getApplicationContext()) && largeIcon == null) {
                return false;
            }

            createNotification(FirstScreenActivity.class, APPROVED_IMAGES_NOTIF_ID, message, "profile_online", null, imageExtras, largeIcon);

        }  else if (KEY_EVENT_EARNINGS.equals(event)) {
            if (!forCurrentClientId) {
                return true;
            }

            String message = notif.getString(KEY_MESSAGE);
            // Tax-form fields are first read at top level, with optInt and optString defaulting to
            // 0 and "". A nested "TF" object, when present, overrides them.
            int taxFormCompleted = notif.optInt(KEY_TAX_FORM_COMPLETED);
            String taxFormUrl = notif.optString(KEY_TAX_FORM_URL);
            if(notif.has(KEY_TAX_FORM)) {
                // getString returns the nested value as JSON text, which is then parsed back into
                // an object.
                JSONObject taxForm = new JSONObject(notif.getString(KEY_TAX_FORM));
                taxFormCompleted = taxForm.optInt(KEY_COMPLETED);
                taxFormUrl = taxForm.optString(KEY_URL);
            }
            Bitmap largeIcon = BitmapUtils.getLargeBitmapFromImageId(id, false);

            if (!Utils.isConnectedToNetwork(App.getInstance().getApplicationContext()) && largeIcon == null) {
                return false;
            }

            // A completed value below 1, including a missing one read as 0, opens the tax form URL
            // without image extras. Otherwise the earnings screen opens with them.
            if(taxFormCompleted < 1) {
                createNotification(FirstScreenActivity.class, EARNINGS_NOTIF_ID, message, "url", taxFormUrl, null, largeIcon);
            } else {
                createNotification(FirstScreenActivity.class, EARNINGS_NOTIF_ID, message, "profile_earnings", null, imageExtras, largeIcon);
            }
        }
        //announcement notification
        else if (KEY_EVENT_ANOUNCEMENT.equals(event)) {
            // Announcements ignore the client id and are shown to every client.
            String message = notif.getString(KEY_MESSAGE);
            String url = notif.has(KEY_URL) ? notif.getString(KEY_URL) : null;
            String screen = notif.has(KEY_SCREEN) ? notif.getString(KEY_SCREEN) : null;
            // A missing or empty screen falls back to "url".
            screen = StringUtils.isEmpty(screen) ? "url" : screen;
            String imageUrl = notif.has(KEY_IMAGE_URL) ? notif.getString(KEY_IMAGE_URL) : null;
            Bitmap largeIcon =  BitmapUtils.getBitmapFromURL(imageUrl);

            if (!Utils.isConnectedToNetwork(App.getInstance().getApplicationContext()) && largeIcon == null) {
                return false;
            }
            createNotification(FirstScreenActivity.class, ANNOUNCEMENT_NOTIF_ID, message, screen, url, imageExtras, largeIcon);
        }
        // call to action notification
        else if (KEY_EVENT_CALL_TO_ACTION.equals(event)) {
            if (!forCurrentClientId) {
                return true;
            }

            // do not create the notification if the rate request is disabled
            if (!App.getInstance().getPreferences().shouldDisplayRateRequest()) {
                return true;
            }

            // Network is required here even though no image is loaded.
            if (!Utils.isConnectedToNetwork(App.getInstance().getApplicationContext())) {
                return false;
            }

            // All four keys are required; a missing one throws, and the caller keeps the row.
            String message = notif.getString(KEY_MESSAGE);
            String action = notif.getString(KEY_ACTION);
            String shareTitle = notif.getString(KEY_SHARE_TITLE);
            String shareMessage = notif.getString(KEY_SHARE_MESSAGE);
            Bundle extras = new Bundle();
            extras.putString(EXTRA_ACTION, action);
            extras.putString(EXTRA_NOTIFICATION_SHARE_TITLE, shareTitle);
            extras.putString(EXTRA_NOTIFICATION_SHARE_MESSAGE, shareMessage);

            // Opens TransparentActivity with extras only and no screen or URL, under the id shared
            // with announcements.
            createNotification(TransparentActivity.class, ANNOUNCEMENT_NOTIF_ID, message, null, null, extras, null);
        }

        return true;
    }

    private static void createNotification(Class activityClass, int notifId, String message, String screen, String url, Bundle extras, Bitmap icon) {
        // Delegates to the app-wide NotificationsService, which uses the app name as the title.
        App.getInstance().getNotificationsService().sendDefaultNotification(activityClass, notifId, message, screen, url, extras, icon);
    }
}
