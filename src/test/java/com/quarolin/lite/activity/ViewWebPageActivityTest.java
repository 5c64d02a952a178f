package com.quarolin.lite.activity;

import android.content.Intent;
import android.webkit.WebView;

import com.quarolin.lite.App;
import com.quarolin.lite.Device;
import com.quarolin.lite.R;
import com.quarolin.lite.StandIn;
import com.quarolin.lite.fragments.RegisterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        FirstScreenActivity first = Device.launch();
        StandIn.idleUntil("registration page", () -> Device.view(first, RegisterFragment.class) != null
                && Device.view(first, RegisterFragment.class).isShown());
        Device.view(first, RegisterFragment.class).findViewById(R.id.tvTermsOfService).performClick();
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
}
