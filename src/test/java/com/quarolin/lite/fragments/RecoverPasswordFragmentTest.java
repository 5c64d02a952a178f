package com.quarolin.lite.fragments;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.quarolin.lite.Device;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.activity.FirstScreenActivity;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecoverPasswordFragmentTest {

    @Test
    public void unknownAccountShowsTheErrorKnownOneGoesBackToLogin() {
        Agency.Account account = StandIn.newAccount();
        FirstScreenActivity activity = Device.launch();
        ViewPager pager = activity.findViewById(R.id.pager);
        activity.findViewById(R.id.login_message).performClick();
        activity.findViewById(R.id.forgot_password).performClick();
        StandIn.idleUntil("recover page", () -> Device.view(activity, RecoverPasswordFragment.class) != null
                && Device.view(activity, RecoverPasswordFragment.class).isShown());
        View page = Device.view(activity, RecoverPasswordFragment.class);
        EditText input = page.findViewById(R.id.edit_email);

        input.setText("nobody@example.com");
        page.findViewById(R.id.btn_reset_password).performClick();
        StandIn.idleUntil("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No account matches this email address or username.", shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(FirstScreenActivity.PAGE_RECOVER, pager.getCurrentItem());

        input.setText(account.email);
        page.findViewById(R.id.btn_reset_password).performClick();
        StandIn.idleUntil("info", () -> ShadowAlertDialog.getLatestAlertDialog() != error);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_recover_user), shadowOf(info).getMessage().toString());
        assertEquals(1, account.passwordRecoveries.size());
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.idleUntil("login page", () -> pager.getCurrentItem() == FirstScreenActivity.PAGE_LOGIN);
    }
}
