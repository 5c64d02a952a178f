/*
 * Starts with no screen content of its own and, when launched with a "share" extra, records an
 * analytics event before passing the supplied message to the system share chooser. It then
 * finishes itself whether or not sharing was requested.
 */
package com.quarolin.lite.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.models.FirebaseItemData;

import java.util.HashMap;
import java.util.Map;

public class TransparentShareActivity extends AppCompatActivity {

    public static final String TAG = TransparentShareActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            Intent intent = getIntent();
            // Without the "share" extra, nothing is sent and the activity simply closes.
            if(intent.hasExtra("share")) {

                /*
                 * Send Firebase Analytics
                 * */
                Map<String, String> properties = new HashMap<>();
                String clientId = new Preferences(this).getClientId();
                properties.put(FirebaseItemData.Id.toString(), clientId);
                properties.put(FirebaseItemData.Category.toString(), "UX");
                properties.put(FirebaseItemData.Action.toString(), "Share Milestone");
                App.getInstance().sendFirebaseAnalytics(properties);

                String sharedTitle = intent.getStringExtra("share_title");
                String sharedMsg = intent.getStringExtra("share_message");

                // Only the message becomes the shared text; the title serves solely as the
                // chooser's heading.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, sharedMsg);
                Intent shareIntent = Intent.createChooser(share, sharedTitle);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(shareIntent);
            }

            // Finishing right after launching the chooser keeps this activity off the back stack.
            finish();

        } catch (Exception e) {
            // Failures are only logged at debug level; the user sees nothing.
            Log.d(TAG, "onCreate Exception: "+e.getMessage());
        }
    }
}
