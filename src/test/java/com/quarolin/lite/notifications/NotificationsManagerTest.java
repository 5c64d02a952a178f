package com.quarolin.lite.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.core.app.NotificationCompat;

import com.quarolin.lite.App;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.activity.TransparentActivity;
import com.quarolin.lite.utils.Debug;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void eachEventOpensItsScreenAndClientEventsOnlyForThisClient() throws Exception {
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        String me = account.clientId;
        NotificationsManager.saveNotification(data("E", "RI", "CI", me, "M", "Refused", "II", "50001"));
        NotificationsManager.saveNotification(data("E", "AI", "CI", "999999", "M", "Not yours"));
        NotificationsManager.saveNotification(data("E", "E", "CI", me, "M", "You earned",
                "TF", "{\"C\":0,\"U\":\"https://www.quarolin.com/tax-form\"}"));
        NotificationsManager.saveNotification(data("E", "CTA", "CI", "999999", "M", "Not yours", "A", "S", "ST", "t", "SM", "m"));
        NotificationsManager.saveNotification(data("E", "A", "M", "News", "S", "albums", "IU", agencyImageUrl(account)));
        NotificationsManager.dispatchPushNotifications();

        assertEquals("rejected_files", tap(100).getStringExtra("navigation"));
        assertEquals("50001", tap(100).getStringExtra("II"));
        assertNull(shadowOf(notifications).getNotification(101));
        assertEquals("url", tap(102).getStringExtra("navigation"));
        assertTrue(tap(102).getStringExtra("url").startsWith("https://www.quarolin.com/tax-form?AuthToken="));
        assertEquals("albums", tap(103).getStringExtra("navigation"));
        assertNotNull(new NotificationCompat.WearableExtender(shadowOf(notifications).getNotification(103)).getBackground());
        assertTrue(App.getInstance().getDatabase().getPushNotifications().isEmpty());

        NotificationsManager.saveNotification(data("E", "E", "CI", me, "M", "You earned", "TC", "1", "II", "50002"));
        NotificationsManager.saveNotification(data("E", "CTA", "CI", me, "M", "Tell your friends", "A", "S",
                "ST", "Share", "SM", "I sell my photos"));
        NotificationsManager.dispatchPushNotifications();

        assertEquals("profile_earnings", tap(102).getStringExtra("navigation"));
        assertEquals("50002", tap(102).getStringExtra("II"));
        Intent cta = tap(103);
        assertEquals(TransparentActivity.class.getName(), cta.getComponent().getClassName());
        Robolectric.buildActivity(TransparentActivity.class, cta).create();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I sell my photos", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void offlineMessagesAndDebugRequestsWaitForTheNetwork() throws Exception {
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NotificationsManager.saveNotification(data("E", "DD"));
        NotificationsManager.saveNotification(data("E", "DL"));
        NotificationsManager.saveNotification(data("E", "AI", "CI", account.clientId, "M", "Approved", "II", "50003"));
        NotificationsManager.dispatchPushNotifications();

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(3, App.getInstance().getDatabase().getPushNotifications().size());
    }

    private Intent tap(int id) {
        return shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent();
    }

    /** An image the agency serves, as an announcement's "IU" would name. */
    private static String agencyImageUrl(Agency.Account account) throws Exception {
        File png = File.createTempFile("announcement", ".png");
        ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        int id = StandIn.agency().addImportImage(account.username, "google", "g1", "", png.toPath(), false).importId;
        return Debug.DEBUG_API_URL.replace("/api/", "/files/import/") + id + ".png";
    }

    private static Map<String, String> data(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

}
