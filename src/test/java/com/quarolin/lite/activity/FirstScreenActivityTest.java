package com.quarolin.lite.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Button;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstScreenActivityTest {

    @Test
    public void startLogInAndAnswerTheConsentOnce() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.newAccount();
        Preferences prefs = App.getInstance().getPreferences();
        FirstScreenActivity activity = Device.launch();

        StandIn.idleUntil("anonymous token", () -> !TextUtils.isEmpty(prefs.getAnonymousToken()));
        assertEquals(List.of("Authenticate"), agency.verbs());
        assertNull(prefs.getToken());
        assertTrue(activity.findViewById(R.id.login_message).isShown());

        // what LoginFragment does with a successful Authenticate
        ApiResponse login = Connection.authenticate(account.username, account.password);
        activity.loginDone(login.data, account.username, account.password);
        StandIn.idleUntil("MainActivity and the lists", () -> shadowOf(activity).peekNextStartedActivity() != null
                && agency.verbs().containsAll(List.of("GetModelReleaseLists", "GetCategories")));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(agency.verbs().contains("GetAccountInfo"));
        assertFalse(App.getInstance().getDatabase().getCategoriesByParent("0").isEmpty());

        // the user has allowed access to the photos
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        ((Button) consent.findViewById(R.id.buttonAccept)).performClick();
        assertFalse(consent.isShowing());
        int shown = ShadowDialog.getShownDialogs().size();
        main.pause().resume();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
