package com.quarolin.lite.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.db.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsWorkerTest {

    @Test
    public void hourlyRunPostsSavedMessagesAndDropsThoseOlderThan72Hours() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotificationsManager.saveNotification(Map.of("E", "A", "M", "News", "S", "awaiting_files"));
        NotificationsManager.saveNotification(Map.of("E", "A", "M", "Old news", "S", "albums"));
        String hoursAgo73 = new SimpleDateFormat(DatabaseHandler.DATE_FORMAT)
                .format(new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(73)));
        App.getInstance().getDatabase().getWritableDatabase().execSQL("UPDATE push_notifications SET received_at = ? WHERE _id = ?",
                new Object[]{hoursAgo73, App.getInstance().getDatabase().getPushNotifications().get(1).getId()});

        Device.runPeriodicWork("dts_notifications_periodic");

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(NotificationsManager.ANNOUNCEMENT_NOTIF_ID);
        assertEquals("News", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("awaiting_files", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("navigation"));
        assertTrue(App.getInstance().getDatabase().getPushNotifications().isEmpty());
    }
}
