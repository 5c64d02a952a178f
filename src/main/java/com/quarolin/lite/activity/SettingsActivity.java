/*
 * Shows the account's name and the app version, and lets the user change options that are stored
 * in Preferences. Each switch writes its preference as soon as it changes, and tapping a row
 * toggles its switch, so both paths run the same listener. The KeyMaster switch only stays on when
 * the cached earnings reach a threshold; otherwise a dialog turns it back off. Other items open
 * further screens or web pages. A gallery result is checked by isProfilePictureValid and then
 * shown, and UpdateAccount uploads it in the background and reports the outcome in a toast.
 */
package com.quarolin.lite.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.R;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.utils.Utils;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is responsible for displaying settings options.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Also used by UpdateAccount's log lines.
     */
    public static final String TAG = "Settings Activity";

    /**
     * Only REQUEST_GALLERY is handled in onActivityResult.
     */
    public static final int REQUEST_CAMERA = 0;
    public static final int REQUEST_GALLERY = 1;

    /**
     * These values are read from Preferences once in onCreate and are used to seed the switches.
     */
    private boolean mKeyMasterEnabled;
    private boolean mCellularUploadEnabled;
    private boolean mCheckNewImages;

    /**
     * Used for the KeyMaster budget check and never re-read while the activity is open.
     */
    private double mEarningsValue;

    private CompoundButton mCbCellular;
    private CompoundButton mCbCheckNewImages;
    private CompoundButton mCbKeyMaster;
    private CompoundButton mReferral;

    private Preferences mPref;

    /**
     * The latest upload task, kept so that a newer pick can cancel it.
     */
    private UpdateAccount mUpdateAccount;

    private ProgressDialog mProgressDialog;

    /**
     * Alias of this activity, used to build the progress dialog.
     */
    private Context context;

    private EditText mFullName;
    private EditText mWebsite;
    private ImageView mProfilePicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        fixInsets();
        context = this;
        mPref = App.getInstance().getPreferences();
        mCellularUploadEnabled = mPref.isCellularUpload();
        mCheckNewImages = mPref.isCheckNewImages();
        mKeyMasterEnabled = mPref.isKeyMaster();
        mEarningsValue = mPref.getEarnings();

        String username = App.getInstance().getPreferences().getUsername();
        TextView tvUsername = (TextView) findViewById(R.id.tvUsername);
        // Upper-cased with the device's default locale.
        tvUsername.setText(username.toUpperCase(Locale.getDefault()));

        TextView tvSectionOptions = (TextView) findViewById(R.id.tvSectionOptions);
        String sectionOptions = tvSectionOptions.getText().toString();
        tvSectionOptions.setText(sectionOptions.toUpperCase(Locale.getDefault()));

        TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
        // If the package lookup fails, the label keeps its layout text.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = "Version " + packageInfo.versionName;
            tvVersion.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // The row containers forward their taps to the matching switches in onClick.
        findViewById(R.id.llCellular).setOnClickListener(this);
        findViewById(R.id.llCheckNewImages).setOnClickListener(this);
        findViewById(R.id.rlKeyMaster).setOnClickListener(this);
        findViewById(R.id.tvChangePassword).setOnClickListener(this);
        findViewById(R.id.tvTermsOfService).setOnClickListener(this);
        findViewById(R.id.tvPrivacyPolicy).setOnClickListener(this);
        findViewById(R.id.tvPricingStructure).setOnClickListener(this);
        findViewById(R.id.tvJoinBeta).setOnClickListener(this);
        findViewById(R.id.btn_edit_profile).setOnClickListener(this);

        mCbCellular = (CompoundButton) findViewById(R.id.cbCellular);
        // The checked state is set before the listener is attached, so loading the saved value
        // does not write it back.
        mCbCellular.setChecked(mCellularUploadEnabled);
        mCbCellular.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPref.setCellularUpload(isChecked);
            }
        });

        mCbCheckNewImages = (CompoundButton) findViewById(R.id.cbCheckNewImages);
        mCbCheckNewImages.setChecked(mCheckNewImages);
        mCbCheckNewImages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPref.setCheckNewImages(isChecked);
            }
        });

        mCbKeyMaster = (CompoundButton) findViewById(R.id.cbKeyMaster);
        mCbKeyMaster.setChecked(mKeyMasterEnabled);
        mCbKeyMaster.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Enabling needs earnings of at least 0.6. For example, with 0.75 the
                    // preference is saved as true, while with 0.5 the dialog opens and nothing is
                    // saved.
                    if (mEarningsValue >= 0.6f) {
                        mPref.setKeyMaster(true);
                    } else {
                        AlertDialog.Builder adb = new AlertDialog.Builder(SettingsActivity.this);
                        adb.setTitle(R.string.alert_keymaster_low_budget_title);
                        adb.setMessage(R.string.alert_keymaster_low_budget_message);
                        adb.setPositiveButton(R.string.alert_keymaster_low_budget_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Unchecking re-enters this listener with false, which saves
                                // KeyMaster as off. The dialog cannot be cancelled, so OK is the
                                // only way out and the switch always ends up off.
                                mCbKeyMaster.setChecked(false);
                            }
                        });
                        adb.setCancelable(false);
                        adb.show();
                    }
                } else {
                    mPref.setKeyMaster(false);
                }
            }
        });

        mReferral = (CompoundButton) findViewById(R.id.cbReferral);
        mReferral.setChecked(mPref.isReferralProgramActive());
        // Referral changes go to the activity's own onCheckedChanged.
        mReferral.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        switch (view.getId()) {
            case R.id.tvChangePassword:
                startActivity(new Intent(getApplicationContext(), ChangePasswordActivity.class));
                break;
            case R.id.llCheckNewImages:
                // toggle() fires the switch's listener, so a row tap saves the preference just as
                // a direct tap does.
                mCbCheckNewImages.toggle();
                break;
            case R.id.llCellular:
                mCbCellular.toggle();
                break;
            case R.id.rlKeyMaster:
                // Toggling on runs the same budget check as tapping the switch.
                mCbKeyMaster.toggle();
                break;
            case R.id.tvTermsOfService:
                startActivity(new Intent(this, ViewTermsActivity.class));
                break;
            case R.id.tvPrivacyPolicy:
                startActivity(new Intent(SettingsActivity.this, ViewPrivacyActivity.class));
                break;
            case R.id.tvPricingStructure:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The link is built by Utils.generateWebLink from the user token and login state.
                intent.setData(Uri.parse(Utils.generateWebLink(App.getInstance().getUserPreferences().getToken(),
                        "https://www.stockimages.example/sell-stock-photos-images", App.getInstance().getUserPreferences().isLoggedIn())));
                startActivity(intent);
                break;
            case R.id.tvJoinBeta:
                Intent playstoreIntent = new Intent(Intent.ACTION_VIEW);
                playstoreIntent.setData(Uri.parse("https://play.google.com/apps/testing/com.quarolin.lite"));
                startActivity(playstoreIntent);
                break;
            case R.id.btn_edit_profile:
                startActivity(new Intent(this,EditProfileActivity.class));
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and non-OK results are ignored.
        if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
            Uri imageUri = data.getData();
            // Resolves the picked content Uri to a file path through the DATA column. The path
            // stays null if the cursor is null, the column is missing or there are no rows.
            String[] projection = { MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(imageUri, projection, null, null, null);
            String selectedImage = null;
            if (cursor != null) {
                try {
                    int columnIndex = cursor.getColumnIndex(projection[0]);
                    if (columnIndex != -1 && cursor.moveToFirst()) {
                        selectedImage = cursor.getString(columnIndex);
                    }
                } finally {
                    // Closed in finally, so the cursor is released even if reading throws.
                    cursor.close();
                }
            }
            // On failure the validator has already shown a toast, so nothing else happens here.
            if (isProfilePictureValid(selectedImage, this)) {
                // The dialog is created here but only shown by the UpdateAccount constructor.
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setMessage(getString(R.string.please_wait));
                Bitmap bitmap;
                // A decode that runs out of memory returns early, so no upload is started.
                try {
                    bitmap = BitmapFactory.decodeFile(selectedImage);
                }catch (OutOfMemoryError error){
                    error.printStackTrace();
                    return;
                }
                if (mProfilePicture != null) {
                    mProfilePicture.setImageBitmap(bitmap);
                }
                if(mUpdateAccount != null) {
                    // A cancelled AsyncTask skips onPostExecute, so only the newest pick reports a
                    // result.
                    mUpdateAccount.cancel(true);
                }
                // Name and website are null, so only the image path is sent.
                mUpdateAccount = new UpdateAccount(this, mProgressDialog, null, null, selectedImage);
                mUpdateAccount.execute();
            }
        }
    }

    public static boolean isProfilePictureValid(String path, Context context) {
        int errorId = -1;
        if (path != null) {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                errorId = R.string.error_not_local;
            } else {
                File file = new File(path);
                if (!file.exists()) {
                    errorId = R.string.error_file_not_found;
                }
            }
        } else {
            errorId = R.string.error_file_not_found;
        }
        if (errorId != -1) {
            Toast.makeText(context, context.getString(errorId), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the referral switch is routed to this listener.
        switch (buttonView.getId()) {
            case R.id.cbReferral:
                mPref.setReferralProgramActive(isChecked);
                break;
        }
    }

    /**
     * Sends an account update off the main thread. The constructor shows the dialog, so it must be
     * built on the UI thread.
     */
    public static class UpdateAccount extends AsyncTask<Void, Void, ApiResponse> {

        private final BaseActivity mActivity;
        private String website;
        private String name;
        private ProgressDialog mProgressDialog;
        private String image;

        public UpdateAccount(BaseActivity activity, ProgressDialog progressDialog, String name, String website, String image) {
            this.name = name;
            this.website = website;
            this.image = image;
            progressDialog.show();
            mProgressDialog = progressDialog;
            mActivity = activity;
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            // Passes the stored name, website and image, with null for the two middle arguments.
            return Connection.updateAccount(name, null, null, website, image);
        }

        @Override
        protected void onPostExecute(ApiResponse apiResponse) {
            // The dismiss is guarded because the dialog may already be gone.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            String message = "";
            Log.d(TAG, "Response code: " + apiResponse.code);
            // A successful response can still carry Status "Error"; then the server's ErrorMessage
            // is shown, otherwise the "info updated" text. If the JSON lacks either key, no toast
            // is shown.
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject jObject = apiResponse.data;
                    if (jObject.getString("Status").equals("Error")) {
                        message = jObject.getString("ErrorMessage");
                    } else message = mActivity.getString(R.string.alert_info_updated);
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "Response string: " + apiResponse.data.toString());
            }else if (apiResponse.isConnectionError()) {
                Toast.makeText(mActivity, mActivity.getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(mActivity, mActivity.getString(R.string.error_bad_response), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
