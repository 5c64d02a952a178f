package com.quarolin.lite.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class SettingsActivityTest {

    @Test
    public void switchesPersistAndTakeEffectAndLinksOpen() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        agency.recordSale(StandIn.online(account, "Frozen lake"), "RF", 2, 0.75, "");
        StandIn.refreshAccountInfo();
        Preferences prefs = App.getInstance().getPreferences();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(account.username.toUpperCase(), text(settings, R.id.tvUsername));
        assertEquals("Version " + settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName,
                text(settings, R.id.tvVersion));

        settings.findViewById(R.id.llCellular).performClick();
        settings.findViewById(R.id.llCheckNewImages).performClick();
        settings.findViewById(R.id.rlKeyMaster).performClick();
        settings.findViewById(R.id.cbReferral).performClick();
        assertFalse(prefs.isCellularUpload());
        assertFalse(prefs.isCheckNewImages());
        assertTrue(prefs.isKeyMaster());
        assertTrue(prefs.isReferralProgramActive());

        // Upload on mobile data now waits for Wi-Fi; the daily new-images check asks nothing.
        shadowOf((ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                        true, NetworkInfo.State.CONNECTED));
        App.getInstance().refreshConnectionStatus();
        assertFalse(App.getInstance().canUploadNow());
        runNewImagesCheck();
        assertFalse(agency.verbs().contains("GetAutoSubmittableImages"));

        // A new screen shows the stored choices; switched back, they take effect again.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(Arrays.asList(false, false, true, true), Arrays.asList(checked(again, R.id.cbCellular),
                checked(again, R.id.cbCheckNewImages), checked(again, R.id.cbKeyMaster), checked(again, R.id.cbReferral)));
        again.findViewById(R.id.llCellular).performClick();
        again.findViewById(R.id.llCheckNewImages).performClick();
        assertTrue(App.getInstance().canUploadNow());
        runNewImagesCheck();
        assertTrue(agency.verbs().contains("GetAutoSubmittableImages"));

        assertEquals(ChangePasswordActivity.class.getName(), click(again, R.id.tvChangePassword).getComponent().getClassName());
        assertEquals(ViewTermsActivity.class.getName(), click(again, R.id.tvTermsOfService).getComponent().getClassName());
        assertEquals(ViewPrivacyActivity.class.getName(), click(again, R.id.tvPrivacyPolicy).getComponent().getClassName());
        assertEquals(EditProfileActivity.class.getName(), click(again, R.id.btn_edit_profile).getComponent().getClassName());
        Intent pricing = click(again, R.id.tvPricingStructure);
        assertEquals(Intent.ACTION_VIEW, pricing.getAction());
        assertTrue(pricing.getDataString().startsWith("https://www.stockimages.example/sell-stock-photos-images?"));
        assertTrue(pricing.getDataString().endsWith("=" + prefs.getToken()));
        assertEquals("https://play.google.com/apps/testing/com.quarolin.lite", click(again, R.id.tvJoinBeta).getDataString());
    }

    /** KeyMaster can be switched on with earnings of at least 0.6; below, a notice and it stays off. */
    @Test
    public void keyMasterNeedsEarningsOfSixtyCents() throws Exception {
        StandIn.logIn(StandIn.newAccount());
        Preferences prefs = App.getInstance().getPreferences();
        for (float earnings : new float[]{0.59f, 0f, 0.6f, 12f}) {
            prefs.setEarnings(earnings);
            prefs.setKeyMaster(false);
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            settings.findViewById(R.id.rlKeyMaster).performClick();
            AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
            if (earnings >= 0.6f) {
                assertTrue(prefs.isKeyMaster());
                assertNull(notice);
            } else {
                assertEquals(settings.getString(R.string.alert_keymaster_low_budget_message),
                        shadowOf(notice).getMessage().toString());
                notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertFalse(checked(settings, R.id.cbKeyMaster));
                assertFalse(prefs.isKeyMaster());
            }
            ShadowAlertDialog.reset();
        }
    }

    /** Runs the scheduled daily check of new images as the system's job scheduler would. */
    private static void runNewImagesCheck() throws Exception {
        Device.runPeriodicWork("CheckNewImagesWorker");
        StandIn.idleUntil("new-images check", () -> true);
    }

    private static Intent click(SettingsActivity settings, int id) {
        settings.findViewById(id).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    private static boolean checked(SettingsActivity settings, int id) {
        return ((CompoundButton) settings.findViewById(id)).isChecked();
    }

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }
}
