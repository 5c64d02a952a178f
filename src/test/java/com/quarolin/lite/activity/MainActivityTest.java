package com.quarolin.lite.activity;

import android.content.Context;
import android.os.Looper;

import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void inAppReviewAfterFiveSecondsOnTheMainScreen() throws Exception {
        StandIn.logIn(StandIn.newAccount());
        Preferences prefs = App.getInstance().getUserPreferences();
        prefs.setAppInstallDate(System.currentTimeMillis() - 6 * DAY);
        prefs.setOpeningAppCount(9);

        // The tenth opening of the main screen, six days after installing.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, reviewRequests());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Play's review flow is asked for; under the test host there is no Play Store to answer.
        StandIn.idleUntil("review request", () -> reviewRequests() == 1);
        assertEquals(10, prefs.getOpeningAppCount());
    }

    /**
     * A review is asked for from the tenth opening, five days after the install date the first check
     * records, and not again within 30 days of the last review.
     */
    @Test
    public void reviewLaunchConditions() throws Exception {
        StandIn.logIn(StandIn.newAccount());
        Preferences prefs = App.getInstance().getUserPreferences();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        long now = System.currentTimeMillis();
        prefs.setOpeningAppCount(10);

        App.getInstance().checkLaunchReview(main);
        assertEquals(now, prefs.getAppInstallDate(), 60000);
        assertRequests(main, 0);

        prefs.setAppInstallDate(now - 5 * DAY + 60000);
        assertRequests(main, 0);
        prefs.setAppInstallDate(now - 5 * DAY - 60000);
        prefs.setOpeningAppCount(9);
        assertRequests(main, 0);
        prefs.setOpeningAppCount(10);
        assertRequests(main, 1);

        prefs.setLastReview();
        assertRequests(main, 1);
        main.getSharedPreferences("preference", Context.MODE_PRIVATE).edit()
                .putLong("pref_last_review", now - 30 * DAY - 60000).commit();
        assertRequests(main, 2);
    }

    private static void assertRequests(MainActivity main, int expected) {
        App.getInstance().checkLaunchReview(main);
        StandIn.idleUntil("review requests", () -> reviewRequests() == expected);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, reviewRequests());
    }

    private static int reviewRequests() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReviewFlow")) {
            if (item.msg.equals("Failed to get ReviewInfo.")) {
                n++;
            }
        }
        return n;
    }
}
