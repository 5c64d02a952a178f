package com.quarolin.lite.activity;

import android.Manifest;
import android.content.Intent;

import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void signOutFromTheProfileMenu() throws Exception {
        ActivityController<MainActivity> main = loggedInMain(StandIn.newAccount());
        StandIn.idleUntil("profile menu", () -> shadowOf(main.get()).getOptionsMenu() != null
                && shadowOf(main.get()).getOptionsMenu().findItem(R.id.menu_signout) != null);

        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.menu_signout));
        assertSignedOut(main);
    }

    @Test
    public void signOutWhenTheTokenCannotBeRenewed() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.newAccount();
        ActivityController<MainActivity> main = loggedInMain(account);
        // the password was changed elsewhere and the session ran out
        account.password = "changed elsewhere";
        agency.expireTokens();
        main.pause().resume();

        StandIn.idleUntil("sign out", () -> shadowOf(main.get()).peekNextStartedActivity() != null);
        assertSignedOut(main);
    }

    /** Logs in as LoginFragment and FirstScreenActivity do, then starts MainActivity. */
    private static ActivityController<MainActivity> loggedInMain(Agency.Account account) throws Exception {
        StandIn.logIn(account);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** FirstScreenActivity on a cleared task, and MainActivity goes to the background. */
    private static void assertSignedOut(ActivityController<MainActivity> main) {
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(FirstScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        Preferences prefs = App.getInstance().getPreferences();
        assertFalse(prefs.isLoggedIn());
        assertNull(prefs.getPassword());
        main.pause();
    }
}
