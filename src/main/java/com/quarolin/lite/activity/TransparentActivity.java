/*
 * Handles notification actions without showing any UI, and calls finish on every path. The
 * "action" extra chooses the work: "S" logs an analytics event and opens a share chooser with the
 * given text. "R" logs a different event, opens the app's store listing and records the rate
 * request in preferences. Any exception from either branch is logged and swallowed.
 */
package com.quarolin.lite.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.quarolin.lite.App;
import com.quarolin.lite.models.FirebaseItemData;

import java.util.HashMap;
import java.util.Map;

/**
 * This activity is responsible for managing transparent action from notifications.
 */
public class TransparentActivity extends AppCompatActivity {

    public final static String TAG = TransparentActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            // Calling equals on the literal handles a missing extra, which is null.
            if ("S".equals(intent.getStringExtra("action"))) {
                Map<String, String> params = new HashMap<>();
                String clientId = App.getInstance().getPreferences().getClientId();
                // Each event carries the client id, the category and an action label, keyed by
                // FirebaseItemData names.
                params.put(FirebaseItemData.Id.toString(), clientId);
                params.put(FirebaseItemData.Category.toString(), "UX");
                params.put(FirebaseItemData.Action.toString(), "Share Milestone");
                App.getInstance().sendFirebaseAnalytics(params);
                String title = intent.getStringExtra("share_title");
                String text = intent.getStringExtra("share_message");
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, text);
                // The chooser title comes from share_title, and the shared text from
                // share_message.
                Intent intentShare = Intent.createChooser(send, title);
                // Sets the new-task flag on the chooser intent before it is started.
                intentShare.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentShare);
            }
            // A separate if, but the extra holds one value, so at most one branch runs.
            if ("R".equals(intent.getStringExtra("action"))) {
                Map<String, String> params = new HashMap<>();
                String clientId = App.getInstance().getPreferences().getClientId();
                params.put(FirebaseItemData.Id.toString(), clientId);
                params.put(FirebaseItemData.Category.toString(), "UX");
                params.put(FirebaseItemData.Action.toString(), "Review App - Push");
                App.getInstance().sendFirebaseAnalytics(params);
                Intent intentPlayStore = new Intent(Intent.ACTION_VIEW);
                intentPlayStore.setData(Uri.parse("market://details?id=com.quarolin.lite"));
                startActivity(intentPlayStore);
                // Runs after startActivity, so if no app can open the market Uri, the thrown
                // exception skips this update.
                App.getInstance().getPreferences().updateLastRateRequest();
            }
        }catch (Exception e){
            Log.d(TAG, "onCreate Exception: " + e.getMessage());
        }
        // Reached after any branch or exception, so the activity always closes.
        finish();
    }
}
