/*
 * Shows a consent dialog that cannot be cancelled, with a logo and a message naming the app, and
 * reports the user's choice through two callback steps. Each button reports the choice, dismisses
 * the dialog, then signals closing, so the choice is handled before the caller continues.
 */
package com.quarolin.common.consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarolin.lite.R;

public class ConsentDialog {

    public static void show(Activity activity, int logoResId, ConsentCallback callback) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_consent, null);

        ImageView logo = view.findViewById(R.id.logoImage);
        logo.setImageResource(logoResId);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        // Back presses and outside taps cannot close the dialog, so it closes only through the two
        // buttons, and each button calls both callback methods.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();

        // The app name fills the placeholder in the consent message's format string.
        String text = activity.getString(R.string.consent_dialog_text, activity.getString(R.string.app_name));

        ((TextView) view.findViewById(R.id.consentText)).setText(text);

        ((Button) view.findViewById(R.id.buttonAccept)).setOnClickListener(view1 -> {
            callback.onConsentChanged(true);
            dialog.dismiss();
            callback.onConsentClosed();
        });

        ((Button) view.findViewById(R.id.buttonReject)).setOnClickListener(view1 -> {
            callback.onConsentChanged(false);
            dialog.dismiss();
            callback.onConsentClosed();
        });

        dialog.show();
    }

    /**
     * onConsentChanged always runs before onConsentClosed for a single button press.
     */
    public interface ConsentCallback {
        void onConsentChanged(boolean consented);
        void onConsentClosed();
    }
}
