package com.quarolin.lite.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.robolectric.RuntimeEnvironment;

import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.activity.FirstScreenActivity;
import com.quarolin.lite.activity.MainActivity;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    @Test
    public void logInFromTheFirstScreen() {
        Agency agency = StandIn.agency();
        Agency.Account account = StandIn.newAccount();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quarolin.lite");
        FirstScreenActivity activity = Robolectric.buildActivity(FirstScreenActivity.class, launch).setup().get();
        activity.findViewById(R.id.login_message).performClick();
        StandIn.idleUntil("login page", () -> loginView(activity) != null && loginView(activity).isShown());

        View login = loginView(activity);
        ((EditText) login.findViewById(R.id.edit_username)).setText(account.username);
        ((EditText) login.findViewById(R.id.edit_password)).setText(account.password);
        login.findViewById(R.id.btn_login).performClick();

        StandIn.idleUntil("MainActivity", () -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertTrue(agency.verbs().contains("GetAccountInfo"));
        assertEquals(account.username, com.quarolin.lite.App.getInstance().getPreferences().getUsername());
    }

    private static View loginView(FirstScreenActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LoginFragment) {
                return f.getView();
            }
        }
        return null;
    }
}
