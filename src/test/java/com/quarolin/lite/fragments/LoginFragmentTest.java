package com.quarolin.lite.fragments;

import android.app.AlertDialog;
import android.content.Intent;

import org.robolectric.shadows.ShadowAlertDialog;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.activity.FirstScreenActivity;
import com.quarolin.lite.activity.MainActivity;
import com.quarolin.lite.utils.Debug;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    @Test
    public void logInFromTheFirstScreen() {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.newAccount();
        FirstScreenActivity activity = Device.launch();
        Device.logInOnTheFirstScreen(activity, account.username, account.password);

        StandIn.idleUntil("MainActivity", () -> startedMain(activity));
        assertTrue(agency.verbs().contains("GetAccountInfo"));
        assertEquals(account.username, App.getInstance().getPreferences().getUsername());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        Agency.Account account = StandIn.newAccount();
        FirstScreenActivity activity = Device.launch();
        Device.logInOnTheFirstScreen(activity, account.username, account.password + "x");

        StandIn.idleUntil("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wrong username or password.", shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void offlineLoginWithTheEmailOfAnEarlierLogin() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.newAccount();
        FirstScreenActivity online = Device.launch();
        Device.logInOnTheFirstScreen(online, account.username, account.password);
        StandIn.idleUntil("MainActivity", () -> startedMain(online));
        App.signOut(online);

        try (ServerSocket closed = new ServerSocket(0)) {
            Debug.DEBUG_API_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/api/";
        }
        int verbs = agency.verbs().size();
        FirstScreenActivity offline = Device.launch();
        Device.logInOnTheFirstScreen(offline, account.email, account.password);

        StandIn.idleUntil("MainActivity", () -> startedMain(offline));
        assertEquals(verbs, agency.verbs().size());
        assertTrue(App.getInstance().getPreferences().isLoggedIn());
    }

    private static boolean startedMain(FirstScreenActivity activity) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
    }
}
