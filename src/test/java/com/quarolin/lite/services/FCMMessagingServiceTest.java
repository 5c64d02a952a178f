package com.quarolin.lite.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RadioGroup;

import com.google.firebase.messaging.RemoteMessage;
import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.activity.FirstScreenActivity;
import com.quarolin.lite.activity.MainActivity;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FCMMessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pushOpensTheScreenItNames() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.POST_NOTIFICATIONS);
        Agency.Account account = StandIn.logIn(StandIn.newAccount());

        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("quarolin@fcm.googleapis.com")
                .addData("E", "AI").addData("CI", account.clientId).addData("M", "Your image is online").build());
        Device.runWork("dts_notifications_onetime");

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(101);
        assertEquals("Your image is online", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("dts_high", shown.getChannelId());
        assertEquals(R.drawable.ic_notif_logo, shown.getSmallIcon().getResId());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        FirstScreenActivity first = Robolectric.buildActivity(FirstScreenActivity.class, tap).setup().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        StandIn.idleUntil("the online files on the profile tab", () ->
                ((RadioGroup) main.findViewById(R.id.menu_group)).getCheckedRadioButtonId() == R.id.btn_profile
                        && ((RadioGroup) main.findViewById(R.id.type_group)).getCheckedRadioButtonId() == R.id.type_online);
    }

    @Test
    public void registersTheDeviceTokenOfALoggedInUser() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        FCMMessagingService.register(context, "device-token-1");
        StandIn.idleUntil("RegisterDevice", () -> agency.deviceRegistrations().containsKey("device-token-1"));
        assertEquals(account.username, agency.deviceRegistrations().get("device-token-1").account.username);
        assertTrue(App.getInstance().getPreferences().getGcmLastRegistered() != null);

        // Unregistering the device clears only the temporary token; the user stays logged in.
        String token = App.getInstance().getPreferences().getToken();
        FCMMessagingService.unregister(context, "device-token-1");
        StandIn.idleUntil("UnregisterDevice", () -> !agency.deviceRegistrations().containsKey("device-token-1")
                && App.getInstance().getPreferences().getTemporarilyAuthToken() == null);
        assertEquals(token, App.getInstance().getPreferences().getToken());
    }

}
