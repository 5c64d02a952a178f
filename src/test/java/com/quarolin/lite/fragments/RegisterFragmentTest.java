package com.quarolin.lite.fragments;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.activity.FirstScreenActivity;
import com.quarolin.lite.activity.MainActivity;
import com.quarolin.lite.activity.ViewTermsActivity;
import com.quarolin.standin.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterFragmentTest {

    @Test
    public void checksWhileTypingThenCreatesTheAccount() {
        Agency agency = StandIn.agency();
        Agency.Account taken = StandIn.newAccount();
        FirstScreenActivity activity = Device.launch();
        View form = Device.view(activity, RegisterFragment.class);
        EditText email = form.findViewById(R.id.edit_email);
        EditText username = form.findViewById(R.id.edit_username);
        TextView emailCheck = form.findViewById(R.id.edit_email_check);
        TextView userCheck = form.findViewById(R.id.edit_username_check);

        // a taken e-mail: its error, and the name made from it is taken too, so the suggestion
        email.setText(taken.email);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        String emailTaken = activity.getString(R.string.error_email_taken);
        StandIn.idleUntil("checks", () -> emailTaken.equals(emailCheck.getText().toString())
                && activity.getString(R.string.suggested_username).equals(userCheck.getText().toString()));
        assertNotEquals(taken.username, username.getText().toString());
        assertEquals(null, agency.account(username.getText().toString()));

        form.findViewById(R.id.tvTermsOfService).performClick();
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewTermsActivity.class.getName(), terms.getComponent().getClassName());
        WebView page = Robolectric.buildActivity(ViewTermsActivity.class, terms).setup().get().findViewById(R.id.wvTerms);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/terms"));

        String name = "newcomer" + System.nanoTime() % 100000;
        email.setText(name + "@example.com");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        StandIn.idleUntil("checks", () -> name.equals(username.getText().toString())
                && emailCheck.getText().length() == 0 && userCheck.getText().length() == 0);
        ((EditText) form.findViewById(R.id.edit_password)).setText("secret99");
        form.findViewById(R.id.btn_create_account).performClick();

        StandIn.idleUntil("MainActivity", () -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        Agency.Account created = agency.account(name);
        assertNotNull(created);
        assertEquals(name + "@example.com", created.email);
        assertTrue(agency.verbs().containsAll(java.util.List.of("CheckEmail", "CheckUsername", "CreateAccount", "GetAccountInfo")));
        assertEquals(name, App.getInstance().getPreferences().getUsername());
    }
}
