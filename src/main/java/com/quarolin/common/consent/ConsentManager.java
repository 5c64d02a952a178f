/*
 * Asks once for analytics consent, keeps the answer in private preferences, and applies it to
 * Firebase Analytics collection on every call before resuming the caller. Whether the key exists,
 * not its value, decides if the dialog appears, so a stored refusal still counts as answered.
 */
package com.quarolin.common.consent;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ConsentManager {

    private static final String PREFS_NAME = "consent_prefs";
    private static final String KEY_CONSENT = "analytics_consent";

    public static void requestIfNeeded(Activity activity, int logoResId, ResumeCallback callback) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);

        if (!prefs.contains(KEY_CONSENT)) {
            ConsentDialog.show(activity, logoResId, new ConsentDialog.ConsentCallback() {
                @Override
                public void onConsentChanged(boolean consented) {
                    // The choice is saved before collection is switched, so a later call takes the
                    // else branch and applies the same value.
                    prefs.edit().putBoolean(KEY_CONSENT, consented).apply();
                    FirebaseAnalytics.getInstance(activity).setAnalyticsCollectionEnabled(consented);
                }

                @Override
                public void onConsentClosed() {
                    callback.resume();
                }
            });
        } else {
            boolean consented = prefs.getBoolean(KEY_CONSENT, false);
            FirebaseAnalytics.getInstance(activity).setAnalyticsCollectionEnabled(consented);
            // Here resume runs at once, while on the dialog path it waits for a button press.
            callback.resume();
        }
    }

    public interface ResumeCallback {
        void resume();
    }
}
