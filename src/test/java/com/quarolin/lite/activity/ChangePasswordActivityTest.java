package com.quarolin.lite.activity;

import android.widget.EditText;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.connection.Connection;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Test
    public void changeThePasswordFromTheSettings() throws Exception {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.logIn(StandIn.newAccount());
        String oldPassword = account.password;

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.tvChangePassword).performClick();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();

        // Empty and mismatched fields are refused on the spot, the change button stays disabled.
        assertTrue(change.findViewById(R.id.btn_upload_disabled).isShown());
        change.findViewById(R.id.btn_upload_disabled).performClick();
        assertEquals(change.getString(R.string.error_missing_old_password), ShadowToast.getTextOfLatestToast());
        type(change, R.id.etOldPassword, oldPassword);
        change.findViewById(R.id.btn_upload_disabled).performClick();
        assertEquals(change.getString(R.string.error_missing_new_password), ShadowToast.getTextOfLatestToast());
        type(change, R.id.etNewPassword, "winter2026");
        type(change, R.id.etNewPassword2, "winter2025");
        change.findViewById(R.id.btn_upload_disabled).performClick();
        assertEquals(change.getString(R.string.error_different_passwords), ShadowToast.getTextOfLatestToast());
        assertEquals(oldPassword, agency.account(account.username).password);

        type(change, R.id.etNewPassword2, "winter2026");
        assertTrue(change.findViewById(R.id.btn_upload).isShown());
        change.findViewById(R.id.btn_upload).performClick();
        StandIn.idleUntil("password changed", change::isFinishing);
        assertEquals(change.getString(R.string.alert_password_changed), ShadowToast.getTextOfLatestToast());
        assertEquals("winter2026", agency.account(account.username).password);
        assertEquals("winter2026", App.getInstance().getPreferences().getPassword());

        // The next sign-in, once the session runs out, is made with the new password.
        agency.expireTokens();
        assertTrue(Connection.getAccountInfo(null).isSuccess());
        assertFalse(Connection.authenticate(account.username, oldPassword).isSuccess());
    }

    private static void type(ChangePasswordActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
