package com.quarolin.lite;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.quarolin.lite.activity.FirstScreenActivity;
import com.quarolin.lite.activity.MainActivity;
import com.quarolin.lite.fragments.LoginFragment;
import com.quarolin.standin.Agency;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a new stand-in account logged in through the first screen's login page, as a user
 * does, until the app moves on to MainActivity.
 */
public final class SignedIn {

    private SignedIn() {
    }

    public static Agency.Account newAccount() {
        StandIn.agency();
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
        return account;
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
