package com.quarolin.lite.activity;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.fragments.RegisterFragment;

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
public class ViewWebPageActivityTest {

    @Test
    public void termsWhileSignedOutAndPrivacyWhileSignedIn() throws Exception {
        StandIn.agency();
        // Signed out, on the registration page: the terms link opens the terms page.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quarolin.lite");
        FirstScreenActivity first = Robolectric.buildActivity(FirstScreenActivity.class, launch).setup().get();
        StandIn.idleUntil("registration page", () -> register(first) != null && register(first).isShown());
        register(first).findViewById(R.id.tvTermsOfService).performClick();
        ViewTermsActivity terms = Robolectric.buildActivity(ViewTermsActivity.class,
                shadowOf(first).getNextStartedActivity()).setup().get();
        assertFalse(terms.isFinishing());
        assertEquals("https://www.stockimages.example/terms",
                shadowOf((WebView) terms.findViewById(R.id.wvTerms)).getLastLoadedUrl());

        // Signed in, from the settings: the privacy page, its links go to the browser with the session.
        StandIn.logIn(StandIn.newAccount());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.tvPrivacyPolicy).performClick();
        ViewPrivacyActivity privacy = Robolectric.buildActivity(ViewPrivacyActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        WebView page = privacy.findViewById(R.id.wvTerms);
        assertEquals("https://www.stockimages.example/privacy", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.stockimages.example/cookies"));
        Intent link = shadowOf(privacy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().startsWith("https://www.stockimages.example/cookies?"));
        assertTrue(link.getDataString().endsWith("=" + App.getInstance().getPreferences().getToken()));
    }

    private static View register(FirstScreenActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RegisterFragment) {
                return f.getView();
            }
        }
        return null;
    }
}
