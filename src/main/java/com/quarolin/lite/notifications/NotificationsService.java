/*
 * Builds and posts the visible notification for one event. It packs the target activity,
 * navigation screen, optional web link and extras into a PendingIntent, then calls
 * NotificationsManager.buildNotification with a big-text style and the launcher icon as fallback.
 * When an image is given it adds wearable pages, then posts through
 * NotificationsManager.showNotification. The context given at construction is used for every
 * resource lookup and system call.
 */
package com.quarolin.lite.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.utils.Utils;

public class NotificationsService {
    private final Context context;

    public NotificationsService(Context context) {
        this.context = context;
    }

    /**
     * Send notification with the app name as title.
     *
     * @param msg              notification message
     */

    public void sendDefaultNotification(Class activity, int notifyId, String msg, String screen, String url,
                                        Bundle extras, Bitmap image) {
        sendNotification(activity, notifyId, context.getString(R.string.app_name), msg, screen, url, extras, image);
    }

    public void sendNotification(Class activity, int notifyId, String title, String msg, String screen, String url,
                                 Bundle extras, Bitmap image) {

        // build the intent that will be fired up when the notification is clicked
        Intent notificationIntent = new Intent(context, activity);

        //if there's a navigation action set it as extra
        if (screen != null) {
            notificationIntent.putExtra("navigation", screen);
        }

        //if there's an url set it as extra
        if (!TextUtils.isEmpty(url)) {
            // The URL is turned into a web link using the user's token and login state; a null or
            // empty URL adds no "url" extra.
            notificationIntent.putExtra("url", Utils.generateWebLink(App.getInstance().getUserPreferences().getToken(), url, App.getInstance().getUserPreferences().isLoggedIn()));
        }

        //if there are extras set them all
        if (extras != null) {
            notificationIntent.putExtras(extras);
        }

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // notifyId is the request code, so each notification id has its own PendingIntent. With
        // FLAG_UPDATE_CURRENT, a newer notification under the same id overwrites the older one's
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.BigTextStyle longText = new NotificationCompat.BigTextStyle();
        longText.bigText(msg);


        // The value is only used for channels, which exist from API 26 on, so the IMPORTANCE_NONE
        // branch never reaches a channel.
        int priority = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_NONE;


        NotificationCompat.Builder mBuilder = NotificationsManager.buildNotification(context, title, msg, R.drawable.ic_notif_logo,
                image != null ? image : BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher),
                longText, Color.argb(1, 160, 160, 160),
                contentIntent, priority);

        // create a wearable notif if there's an image property set
        if (image != null) {
            // Create a big picture style for the second page
            NotificationCompat.BigPictureStyle secondPageStyle = new NotificationCompat.BigPictureStyle().bigPicture(image);

            // The second wearable page shows only the picture, as background.
            Notification secondPageNotification =
                    new NotificationCompat.Builder(context)
                            .setStyle(secondPageStyle)
                            .extend(new NotificationCompat.WearableExtender().setHintShowBackgroundOnly(true))
                            .build();

            mBuilder.extend(new NotificationCompat.WearableExtender()
                    .setBackground(image)
                    .addPage(secondPageNotification));
        }

        Notification notification = mBuilder.build();
        // Auto-cancel and default sound are set on the built notification as well.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notification.defaults |= Notification.DEFAULT_SOUND;

        // hide the system right icon view
        String rightIconNotifId = "right_icon";
        // Looks up the platform "right_icon" view id; 0 means it was not found, and nothing is
        // hidden.
        int identifierId = context.getResources().getIdentifier(rightIconNotifId, "id", android.R.class.getPackage().getName());
        if(identifierId != 0) {
            // Each layout is handled in its own try and skipped when null, so a failure on one
            // does not stop the others.
            try{
                if(notification.contentView != null) {
                    notification.contentView.setViewVisibility(identifierId, View.INVISIBLE);
                }

            }catch(Exception ex){
                ex.printStackTrace();
            }

            try{
                if(notification.headsUpContentView != null) {
                    notification.headsUpContentView.setViewVisibility(identifierId, View.INVISIBLE);
                }

            }catch(Exception ex){
                ex.printStackTrace();
            }

            try{
                if(notification.bigContentView != null) {
                    notification.bigContentView.setViewVisibility(identifierId, View.INVISIBLE);
                }

            }catch(Exception ex){
                ex.printStackTrace();
            }

        }


        NotificationsManager.showNotification(context, notification, notifyId);
    }
}
