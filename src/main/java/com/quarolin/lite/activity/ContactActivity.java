/*
 * Sends a free-text message tied to the email stored in preferences. The description shows that
 * email in bold, and the action-bar send button is enabled once the message is non-empty. A send
 * is refused unless the text has at least one ASCII letter or digit and is not just a greeting.
 * The message is prefixed with OS, device and app version lines and posted by a background task
 * behind a progress dialog. While resumed, the screen listens on the event bus and asks for
 * community stats; a loaded ContactMessage is saved and shown in a notice that a tap hides.
 */
package com.quarolin.lite.activity;

import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.events.FetchCommunityStatsEvent;
import com.quarolin.lite.events.LoadedCommunityStatsEvent;
import com.quarolin.lite.utils.DeviceInformationUtils;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "Contact Activity";

    /**
     * The most recent send task; cancelled when a new send starts or the activity is destroyed.
     */
    private SendMessage mSendMessage;
    private ProgressDialog mProgressDialog;

    /**
     * Read once in onCreate; checkFields refuses to send and shows an invalid email toast when it
     * is null.
     */
    private String email;

    private EditText mMessage;
    private TextView mTopRightBtn;
    private LinearLayout mNoticeLayout;
    private TextView mNoticeText;
    private TextView mTapToCloseText;

    private static final int MINLENGTH_COMMENT = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        fixInsets();

        mNoticeLayout = (LinearLayout) findViewById(R.id.noticeLayout);
        mNoticeLayout.setOnClickListener(this);
        mNoticeText = (TextView) findViewById(R.id.noticeText);

        email = App.getInstance().getPreferences().getEmail();

        // The email is wrapped in bold tags, passed as a format argument to the string resource,
        // and the result is parsed as HTML.
        Spanned sp = Html.fromHtml( getString(R.string.contact_message_description, "<b>" + email + "</b>"));

        TextView tvDescription = (TextView) findViewById(R.id.tvDescription);
        tvDescription.setText(sp);

        mMessage = (EditText) findViewById(R.id.etMessage);
        mMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkForm();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so this screen only receives
        // stats replies while it is resumed; the fetch is posted after registering.
        App.getInstance().getBus().register(this);
        getBus().post(new FetchCommunityStatsEvent());
    }

    @Override
    protected void onPause() {
        App.getInstance().getBus().unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // cancel(false) lets a running request finish, but AsyncTask then skips onPostExecute, so
        // no toast or finish() reaches the destroyed activity.
        if (mSendMessage != null) mSendMessage.cancel(false);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The stats are both persisted in preferences and used right away for the notice.
     */
    @Subscribe
    public void onCommunityStatsLoaded(LoadedCommunityStatsEvent event) {
        App.getInstance().getPreferences().setCommunityStats(event.getStats());
        updateNoticeLayout(event.getStats());
    }

    /**
     * optString returns an empty string for a missing key, so the notice then stays hidden. This
     * method only ever shows the notice; hiding it happens on a tap.
     */
    private void updateNoticeLayout(JSONObject object) {
        String contactMessage = object.optString("ContactMessage");

        if (contactMessage != null && !contactMessage.isEmpty()) {
            mNoticeText.setText(contactMessage);
            mNoticeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false until the menu is built, because the send button is created in
     * onCreateOptionsMenu. Otherwise it enables the button for any non-empty text, including
     * whitespace only; the stricter content check happens in isAlphaNumeric at send time.
     */
    private boolean checkForm() {

        if (mTopRightBtn == null) return false;
        
        CharSequence message = mMessage.getText();

        String[] words = message.toString().split("\\s");

        if (message.length() == 0 || words.length <= 0) {
            mTopRightBtn.setEnabled(false);
            return false;
        }

        mTopRightBtn.setEnabled(true);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        MenuItem item = menu.add(R.string.send);

        item.setActionView(R.layout.upload_action);
        mTopRightBtn = (TextView) item.getActionView().findViewById(R.id.btn_upload);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        mTopRightBtn.setText(R.string.send);
        mTopRightBtn.setOnClickListener(this);
        
        // Sets the button's first state, since the watcher may have run while the button was still
        // null.
        checkForm();

        return true;
    }

    private void checkFields() {

        // Order of checks: non-empty text, then a known email, then real content; only then is a
        // task started.
        if (checkForm()) {

            if (email == null) {
                Toast.makeText(this, getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
                return;
            }

            if (isAlphaNumeric(mMessage.getText().toString())) {

                // Cancelling the previous task keeps its onPostExecute from running, so only the
                // newest send can close the screen.
                if (mSendMessage != null) mSendMessage.cancel(true);
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getString(R.string.please_wait));
                // The dialog is created before the task because SendMessage's constructor shows
                // it.
                mSendMessage = new SendMessage(email, mMessage.getText().toString());
                mSendMessage.execute();
            }
            else {
                Toast.makeText(this, R.string.looks_like_you_didnt_complete_your_message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Strips everything except ASCII letters and digits, then requires something left that is not
     * a greeting. For example, "Hello!" becomes "Hello" and is rejected, "¿?" becomes empty and is
     * rejected, and "Hi there" becomes "Hithere" and passes.
     */
    public boolean isAlphaNumeric(String s){
        s = s.replaceAll("[^A-Za-z0-9]","");

        return s.length() > 0 && !isHello(s);
    }

    /**
     * Matches the whole string only, case-insensitively letter by letter, so "HeLLo" matches but
     * "hellohello" does not.
     */
    public boolean isHello(String s) {
        return s.matches("[hH][eE][lL][lL][oO]");
    }

    private class SendMessage extends AsyncTask<Void, Void, ApiResponse> {

        private String email;
        private String message;

        SendMessage(String email, String message) {

            // Stays empty if the package lookup fails, so the message is then sent without the app
            // version line.
            String appVersion = "";

            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion += "App version: " + pInfo.versionName + "\n";

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String deviceData = "";

            deviceData += DeviceInformationUtils.getOsAndVersion() + "\n";
            deviceData += DeviceInformationUtils.getDeviceName() + "\n";
            deviceData += appVersion;
            
            // The sent text is the OS line, the device line, the optional app version line, then
            // the user's own text.
            message = deviceData + message; 
            
            this.message = message;
            this.email = email;

            mProgressDialog.show();
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            return Connection.sendMessage(email, message);
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            Log.d(TAG, "Response code: " + response.code);
            // A non-success response shows nothing; the dialog is already dismissed and the screen
            // stays open.
            if (response.isSuccess()) {
                try {
                    JSONObject jres = response.data;
                    String status = jres.getString("Status");
                    if (status.equals("Error")) {
                        // A missing ErrorCode throws JSONException, which is caught below, so in
                        // that case no error toast is shown.
                        jres.getInt("ErrorCode");
                        Toast.makeText(ContactActivity.this, getString(R.string.error_bad_response), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ContactActivity.this, getString(R.string.alert_contact_message_sent), Toast.LENGTH_SHORT).show();
                        ContactActivity.this.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "Response string: " + response.data.toString());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_upload:
                checkFields();
                break;

            case R.id.noticeLayout:
                // Only a tap hides the notice; it reappears only when stats are loaded again.
                mNoticeLayout.setVisibility(View.GONE);
                break;

            default:
                super.onClick(v);
                break;
        }
    }
}
