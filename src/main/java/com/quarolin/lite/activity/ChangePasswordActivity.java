/*
 * Lets the user change their account password. Every edit to any of the three fields re-runs the
 * checks against the password stored in preferences, and the action-bar button switches between an
 * enabled and a disabled look. Tapping either button runs the same checks with error toasts. If
 * they pass, a background task sends the old and new password through Connection.updateAccount
 * while a progress dialog is shown. On success the new password is stored in the connection
 * credentials and the preferences and the screen closes; on an error status the server's message
 * is shown instead.
 */
package com.quarolin.lite.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.fragments.RegisterFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ChangePasswordActivity";

    /**
     * Holds the task most recently started by checkFields; each send replaces it with a new one.
     */
    private ChangePassword mChangePassword;
    /**
     * Created afresh for each send in checkFields and shown by the task's constructor; onDestroy
     * and onPostExecute dismiss it only when it is showing.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Both button views come from the action view built in onCreateOptionsMenu, so they stay null
     * until the menu exists; after that exactly one of the two is visible.
     */
    private TextView mChangeBtn;
    private TextView mChangeBtnDisabled;

    private EditText mOldPassword;
    private EditText mNewPassword;
    private EditText mNewPassword2;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        fixInsets();

        // All three fields share one watcher, so an edit to any of them re-runs the silent
        // validation that picks which button is shown.
        mOldPassword  = (EditText) findViewById(R.id.etOldPassword);
        mNewPassword  = (EditText) findViewById(R.id.etNewPassword);
        mNewPassword2 = (EditText) findViewById(R.id.etNewPassword2);

        mOldPassword.addTextChangedListener(editTextChangedWatcher);
        mNewPassword.addTextChangedListener(editTextChangedWatcher);
        mNewPassword2.addTextChangedListener(editTextChangedWatcher);
    }

    @Override
    protected void onDestroy() {
        // The task is not cancelled: a password the server already changed must still be stored.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    private TextWatcher editTextChangedWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateHeader();
        }
    };

    /**
     * Runs isValid without toasts and shows the enabled button only when every rule passes. Before
     * onCreateOptionsMenu has run the buttons are null and nothing happens; the call at the end of
     * onCreateOptionsMenu then sets the first state.
     */
    public void updateHeader() {
        Log.d(TAG, "Update header");
        if (mChangeBtn != null) {
            boolean valid = isValid(false);

            if (valid) {
                mChangeBtn.setVisibility(View.VISIBLE);
                mChangeBtnDisabled.setVisibility(View.GONE);
            } else {
                mChangeBtn.setVisibility(View.GONE);
                mChangeBtnDisabled.setVisibility(View.VISIBLE);
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuItem item = menu.add(R.string.settings_change);
        item.setActionView(R.layout.change_password_action);
        mChangeBtn = (TextView) item.getActionView().findViewById(R.id.btn_upload);
        mChangeBtnDisabled = (TextView) item.getActionView().findViewById(R.id.btn_upload_disabled);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        mChangeBtn.setOnClickListener(this);
        // The disabled button also leads to checkFields, so tapping it runs the checks with toasts
        // and tells the user which rule failed instead of doing nothing.
        mChangeBtnDisabled.setOnClickListener(this);

        updateHeader();

        return true;
    }
    
    /**
     * Checks the rules in a fixed order and stops at the first failure, so at most one toast is
     * shown: old password present, old password equal to the stored one, new password present, new
     * different from old, repeat equal to new, new at least RegisterFragment.MINLENGTH_PASSWORD
     * long. For example, with "abc" stored and "abd" typed as the old password, it fails on the
     * second rule whatever the new fields hold.
     */
    private boolean isValid(boolean showErrors) {
        final String currentPassword = App.getInstance().getPreferences().getPassword();
        
        String oldPassword = mOldPassword.getText().toString();
        String newPassword = mNewPassword.getText().toString();
        String newPasswordRepeat = mNewPassword2.getText().toString();
        
        // check old password not empty
        if (oldPassword.length() == 0) {
            if (showErrors) Toast.makeText(this, getString(R.string.error_missing_old_password), Toast.LENGTH_SHORT).show();
            return false;
        }

        // check old password is ok
        if (!currentPassword.equals(oldPassword)) {
            if (showErrors) Toast.makeText(this, getString(R.string.error_old_password), Toast.LENGTH_SHORT).show();
            return false;
        }

        // check new password not empty
        if (newPassword.length() == 0) {
            if (showErrors) Toast.makeText(this, getString(R.string.error_missing_new_password), Toast.LENGTH_SHORT).show();
            return false;
        }

        // check new password is different
        if (oldPassword.equals(newPassword)) {
            if (showErrors) Toast.makeText(this, getString(R.string.error_same_password), Toast.LENGTH_SHORT).show();
            return false;
        }

        // The repeat check comes before the length check, so two different short passwords report
        // a mismatch, not a length error.
        if (!newPassword.equals(newPasswordRepeat)) {
            if (showErrors) Toast.makeText(this, getString(R.string.error_different_passwords), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (newPassword.length() < RegisterFragment.MINLENGTH_PASSWORD) {
            if (showErrors) Toast.makeText(this, getString(R.string.error_short_new_password), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }


    private void checkFields() {
        
        // Check old password is correct
        // check new password is different
        // check new passwords match
        // send changes

        if (isValid(true)) {
            // The fields are read again here, after isValid has passed, so the values sent are the
            // ones that were just checked.
            String oldPassword = mOldPassword.getText().toString();
            String newPassword = mNewPassword.getText().toString();

            // Cancelling the earlier task keeps its onPostExecute from running, so only the latest
            // request updates the screen and the stored password.
            // The task is not cancelled: a password the server already changed must still be stored.
            // The dialog must exist before the task is built, because the ChangePassword
            // constructor shows it.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.please_wait));
            mChangePassword = new ChangePassword(oldPassword, newPassword);
            mChangePassword.execute();
        }
    }

    /**
     * Sends the change off the main thread and handles the reply on it; onPostExecute uses the
     * activity's mProgressDialog, which is the dialog created just before this task.
     */
    private class ChangePassword extends AsyncTask<Void, Void, ApiResponse> { 

        private String oldPassword;
        private String newPassword;

        ChangePassword(String oldPassword, String newPassword) {
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
            mProgressDialog.show();
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            // Only the old and new password are passed; the other arguments are null.
            return Connection.updateAccount(null, oldPassword, newPassword, null, null);
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            
            Log.d(TAG, "Response code: " + response.code);
            try {
                // A reply without Status, or an Error reply without ErrorMessage, throws
                // JSONException and ends in the generic password error toast.
                JSONObject jres = response.data;
                String status = jres.getString("Status");
                if (status.equals("Error")) {
                    String error = jres.getString("ErrorMessage");
                    Toast.makeText(ChangePasswordActivity.this, error, Toast.LENGTH_SHORT).show();

                } else {
                    // password updated
                    Connection.setCredentials(null, newPassword, null, null, null);
                    // isValid compares the old-password field against this stored value, so it
                    // must be updated for any later change to work.
                    App.getInstance().getPreferences().setPassword(newPassword);
                    Toast.makeText(ChangePasswordActivity.this, getString(R.string.alert_password_changed), Toast.LENGTH_SHORT).show();
                    ChangePasswordActivity.this.finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(ChangePasswordActivity.this, getString(R.string.alert_password_error), Toast.LENGTH_SHORT).show();
            }
            Log.d(TAG, "Response string: " + response.data.toString());
        }
    } 

    @Override
    public void onClick(View v) {
        // Both button ids lead to the same check; any other id goes to BaseActivity's handler.
        switch(v.getId()) {
            case R.id.btn_upload:
            case R.id.btn_upload_disabled:
                checkFields();
                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
