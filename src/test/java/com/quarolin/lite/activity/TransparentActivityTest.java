package com.quarolin.lite.activity;

import android.content.Intent;

import com.quarolin.lite.App;
import com.quarolin.lite.notifications.NotificationsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransparentActivityTest {

    /** The call-to-action notification's tap: R rates the app in the Play Store, S shares a milestone. */
    @Test
    public void rateAndShareActions() {
        assertTrue(App.getInstance().getPreferences().shouldDisplayRateRequest());
        TransparentActivity rate = Robolectric.buildActivity(TransparentActivity.class, tap("R")).setup().get();
        Intent store = shadowOf(rate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.quarolin.lite", store.getDataString());
        assertTrue(rate.isFinishing());
        // No further rate requests for a month.
        assertFalse(App.getInstance().getPreferences().shouldDisplayRateRequest());

        TransparentActivity share = Robolectric.buildActivity(TransparentActivity.class, tap("S")).setup().get();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share your milestone", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("My 100th photo is online!", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.isFinishing());
    }

    /** The extras the call-to-action notification puts on TransparentActivity. */
    private static Intent tap(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), TransparentActivity.class)
                .putExtra(NotificationsManager.EXTRA_ACTION, action)
                .putExtra(NotificationsManager.EXTRA_NOTIFICATION_SHARE_TITLE, "Share your milestone")
                .putExtra(NotificationsManager.EXTRA_NOTIFICATION_SHARE_MESSAGE, "My 100th photo is online!");
    }
}
