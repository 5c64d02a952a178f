/*
 * Drives a form that creates a person record in one of two modes, switched by the mCbNoMr
 * checkbox. When it is checked, the user attaches an existing PDF, and OK saves the record with
 * that file and starts the upload dispatcher. When it is unchecked, the form collects contact,
 * photographer, witness, birthday and photo ID data, plus parent data for a minor. OK then builds
 * a Person, renders it to a PDF through HtmlPdfCreator in a hidden WebView and opens the
 * PdfViewDialog preview. Every edit, selection or picked file runs validateForm, which rebuilds
 * validatedViews and the OK button state. setErrors then reads that list when a tap on OK fails.
 */
package com.quarolin.lite.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.TintableCompoundButton;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.entity.ModelInfo;
import com.quarolin.lite.entity.Person;
import com.quarolin.lite.fragments.dialogs.PdfViewDialog;
import com.quarolin.lite.modelrelease.UploadModelReleasesDispatcher;
import com.quarolin.lite.pdf.HtmlPdfCreator;
import com.quarolin.lite.permissionaware.PermissionAwareActivity;
import com.quarolin.lite.utils.BitmapUtils;
import com.quarolin.lite.utils.RealPathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as its own click listener for every tappable view, as the text watcher for the first and
 * last name fields and as the callback for the birthday DatePickerDialog.
 */
public class NewPersonActivity extends PermissionAwareActivity implements View.OnClickListener, TextWatcher, DatePickerDialog.OnDateSetListener {

    private final static String TAG = NewPersonActivity.class.getCanonicalName();

    /**
     * Prefix of the temporary JPEG that the camera writes into. createTempFile adds a timestamp
     * and random characters after it.
     */
    public final static String MR_CAMERA_PHOTO_FILENAME = "mr_camera_photo";

    /**
     * Request code for the PDF chosen through ACTION_GET_CONTENT in the no-release mode, not for
     * an image.
     */
    private final static int REQUEST_GALLERY = 0;

    /**
     * Request codes for the photo ID picked from the gallery and the photo ID taken with the
     * camera. Codes 1 to 4 are used by the signature buttons and must not collide with these.
     */
    private static final int SELECT_PHOTO = 100;
    private static final int REQUEST_CAMERA = 101;

    /**
     * Compared with a strict greater-than, so a file of exactly 31457280 bytes (30 × 1024 × 1024)
     * is accepted and one byte more is rejected.
     */
    private static final int MAX_FILE_SIZE = 31457280; // 30Mb
    private static final int PHOTO_ID_MAX_HEIGHT = 480;

    /**
     * The presence of EXTRA_MODEL alone switches onCreate into prefill mode. The gender, age,
     * country and ethnicity extras are ids passed to getModelInfo, not display text.
     */
    public final static String EXTRA_MODEL = "model";
    public final static String EXTRA_GENDER = "gender";
    public final static String EXTRA_AGE = "age";
    public final static String EXTRA_COUNTRY = "country";
    public final static String EXTRA_FIRSTNAME = "firstname";
    public final static String EXTRA_LASTNAME = "lastname";
    public final static String EXTRA_ETHNICITY = "ethnicity";
    public static final String EXTRA_LOCAL_ID = "local_id";

    private EditText mEtFirstName;
    private EditText mEtLastName;

    private TextView mTvAge;
    private TextView mTvEthnicity;
    private TextView mTvCountry;

    private TextView photoIdError;

    private AppCompatRadioButton mRbMale;
    private AppCompatRadioButton mRbFemale;

    /**
     * Gender id written by the radio buttons, 0 for male and 1 for female. Its default of 0
     * already passes the >= 0 check in validateForm before any button is tapped.
     */
    private int mGenderId = 0;
    /**
     * -1 means no age group or country has been chosen, and validateForm rejects it. Otherwise
     * these hold the server id of the picked ModelInfo entry.
     */
    private int mAgeId = -1;
    private int mCountryId = -1;
    /**
     * Not initialised, so it starts at 0 and passes the >= 0 check in validateForm even before an
     * ethnicity is picked.
     */
    private int mEthnicsId;

    private AppCompatCheckBox mCbNoMr;
    private Button mBtnUpload;
    private RelativeLayout rlModelExtraInformation;
    private RelativeLayout rlPhotographerInformation;
    private RelativeLayout rlWitnessInformation;
    private RelativeLayout rlParentInformation;

    private RelativeLayout photoIdWrapper;


    private RelativeLayout rlParentContactInformation;
    private RelativeLayout rlModelContactInformation;

    private EditText city;
    private EditText zipCode;
    private EditText streetAddress;
    private EditText phone;
    private EditText email;
    /**
     * Birthday as eight digits in MMddyyyy order, made by formatting MM/dd/yyyy and stripping the
     * slashes. It is sent to Person.setBirthday as it stands.
     */
    private String date;
    private TextView tvBirthday;

    private EditText photographerFirstName;
    private EditText photographerLastName;

    private EditText witnessFirstName;
    private EditText witnessLastName;

    private EditText parentFirstName;
    private EditText parentLastName;

    private EditText parentEmail;
    private EditText parentPhone;
    private EditText parentStreetAddress;

    /**
     * Path of the processed photo ID image. Release-mode validation and setPhotoIdError treat null
     * as "no photo yet".
     */
    private String photoIdPath;

    /**
     * Set only in onDateSet. It chooses whether the parent section or the model contact section is
     * shown and which field set validateForm checks.
     */
    public boolean isMinor;
    private Button okBtn;
    /**
     * Local database row id from EXTRA_LOCAL_ID, or -1 when none was passed. It is used as the
     * "_id" key in syncAndClose and passed to the preview dialog.
     */
    private int mLocalId = -1;
    /**
     * Path of the PDF for this record. It is either the uploaded file from REQUEST_GALLERY or the
     * file generated by generatePDF. Null means neither exists yet.
     */
    private String mFilePath = null;
    private WebView pdfWebView;
    private ProgressDialog progressDialog = null;

    private AlertDialog mAlertDialog;

    /**
     * Holds the result of the most recent validateForm call. The OK handler reads it instead of
     * validating again.
     */
    private boolean isButtonOkEnable = false;
    /**
     * Rebuilt from scratch by every validateForm call with the views that the current mode
     * requires. setErrors walks it to mark or clear errors.
     */
    private List<View> validatedViews = new ArrayList<>();
    private Person person;
    /**
     * Temporary file handed to the camera app as EXTRA_OUTPUT. It is kept across recreation
     * through the saved instance state, and set back to null once a gallery image replaces it.
     */
    private File cameraMrPhotoFile;
    /**
     * Last birthday picked, or the debug sample. showDatePicker opens on it instead of guessing a
     * date from the age group.
     */
    private Calendar selectedModelBirthday = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_person);

        // The views are looked up before changeView(false) and the listeners below run, because
        // each of them reads these fields.
        fixInsets();
        mEtFirstName = (EditText) findViewById(R.id.etFirstName);
        mEtFirstName.addTextChangedListener(this);

        mEtLastName = (EditText) findViewById(R.id.etLastName);
        mEtLastName.addTextChangedListener(this);

        mTvAge = (TextView) findViewById(R.id.tvAge);
        okBtn = findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(this);
        mTvAge.setOnClickListener(this);
        mTvEthnicity = (TextView) findViewById(R.id.tvEthnicity);
        mTvEthnicity.setOnClickListener(this);
        mTvCountry = (TextView) findViewById(R.id.tvCountry);
        mTvCountry.setOnClickListener(this);

        findViewById(R.id.tvAgeSelect).setOnClickListener(this);
        findViewById(R.id.tvEthnicitySelect).setOnClickListener(this);
        findViewById(R.id.tvCountrySelect).setOnClickListener(this);
        findViewById(R.id.tvFirstName).setOnClickListener(this);
        findViewById(R.id.tvLastName).setOnClickListener(this);
        findViewById(R.id._cover_wrapper).setOnClickListener(this);

        mRbMale = (AppCompatRadioButton) findViewById(R.id.rbMale);
        mRbMale.setOnClickListener(this);
        mRbFemale = (AppCompatRadioButton) findViewById(R.id.rbFemale);
        mRbFemale.setOnClickListener(this);

        mBtnUpload = (Button) findViewById(R.id.btnUpload);
        mBtnUpload.setOnClickListener(this);

        mCbNoMr = (AppCompatCheckBox) findViewById(R.id.cb_no_mr);
        rlModelExtraInformation = findViewById(R.id._model_extra_informations_wrapper);
        rlPhotographerInformation = findViewById(R.id._photographer_informations);
        rlWitnessInformation = findViewById(R.id._witness_informations);
        rlParentInformation = findViewById(R.id._parent_informations);
        rlParentContactInformation = findViewById(R.id._parent_contact_information);
        rlModelContactInformation = findViewById(R.id._model_contact_information);
        city = findViewById(R.id.tv_city);
        zipCode = findViewById(R.id.tv_zip);
        streetAddress = findViewById(R.id.tv_street_address);
        phone = findViewById(R.id.tv_phone);
        email = findViewById(R.id.tv_email);
        tvBirthday = findViewById(R.id.tv_birthday);
        tvBirthday.setOnClickListener(this);
        photographerFirstName = findViewById(R.id.etPhotographerFirstName);
        photographerLastName = findViewById(R.id.etPhotographerLastName);
        // Prefills the photographer name from stored preferences, so a user who has saved a name
        // only fills in the other sections.
        photographerFirstName.setText(App.getInstance().getPreferences().getFirstName());
        photographerLastName.setText(App.getInstance().getPreferences().getLastName());
        witnessFirstName = findViewById(R.id.etWitnessFirstName);
        witnessLastName = findViewById(R.id.etWitnessLastName);
        parentFirstName = findViewById(R.id.etParentFirstName);
        parentLastName = findViewById(R.id.etParentLastName);
        parentEmail = findViewById(R.id.et_parent_email);
        parentPhone = findViewById(R.id.et_parent_phone);
        parentStreetAddress = findViewById(R.id.et_parent_street_address);
        photoIdError = findViewById(R.id.tv_photoid_error);
        photoIdWrapper = findViewById(R.id._cover_wrapper);
        pdfWebView = findViewById(R.id.pdf_web_view);


        // Starts in release mode with every release section visible, matching the unchecked
        // checkbox.
        changeView(false);
        // Toggling the mode hides or shows sections and changes which rules validateForm applies,
        // so the form is validated again right away.
        mCbNoMr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateCbTint((TintableCompoundButton) buttonView, isChecked);
                changeView(isChecked);
                validateForm();
            }
        });
        mRbMale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateCbTint((TintableCompoundButton) buttonView, isChecked);
            }
        });
        mRbFemale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateCbTint((TintableCompoundButton) buttonView, isChecked);
            }
        });


        // Fills the form with sample values when App.isDebugMode() reports debug mode. These
        // writes fire the listeners that are already attached, but not the shared watcher that is
        // added below.
        if (App.isDebugMode()) {
            _debugFillForm();
        }
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        // Shared watcher that validates after each keystroke, so the OK button colour follows the
        // form while the user types.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                validateForm();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        mEtFirstName.addTextChangedListener(textWatcher);
        mEtLastName.addTextChangedListener(textWatcher);
        city.addTextChangedListener(textWatcher);
        zipCode.addTextChangedListener(textWatcher);
        streetAddress.addTextChangedListener(textWatcher);
        parentStreetAddress.addTextChangedListener(textWatcher);

        // Phone and email fields get watchers that also flag a bad pattern. validateForm itself
        // only checks that these fields are not empty.
        phone.addTextChangedListener(validatePhone(phone));
        parentPhone.addTextChangedListener(validatePhone(parentPhone));

        email.addTextChangedListener(validateEmail(email));
        parentEmail.addTextChangedListener(validateEmail(parentEmail));

        photographerFirstName.addTextChangedListener(textWatcher);
        photographerLastName.addTextChangedListener(textWatcher);
        witnessFirstName.addTextChangedListener(textWatcher);
        witnessLastName.addTextChangedListener(textWatcher);
        parentFirstName.addTextChangedListener(textWatcher);
        parentLastName.addTextChangedListener(textWatcher);


        // Prefill path for an existing model: the ids are resolved to display text through the
        // database, and the server ids are stored for validation and saving.
        final Intent intent = getIntent();

        if (intent.hasExtra(EXTRA_MODEL)) {
            final int genderId = intent.getIntExtra(EXTRA_GENDER, 0);
            final int ageId = intent.getIntExtra(EXTRA_AGE, -1);
            final int countryId = intent.getIntExtra(EXTRA_COUNTRY, -1);
            final int ethnicityId = intent.getIntExtra(EXTRA_ETHNICITY, -1);
            final String firstName = intent.getStringExtra(EXTRA_FIRSTNAME);
            final String lastName = intent.getStringExtra(EXTRA_LASTNAME);
            // EXTRA_LOCAL_ID is read only when EXTRA_MODEL is present. Otherwise mLocalId stays at
            // -1.
            mLocalId = intent.getIntExtra(EXTRA_LOCAL_ID, -1);

            final ModelInfo genderInfo = App.getInstance().getDatabase().getModelInfo(ModelInfo.Type.GENDER, genderId);
            final ModelInfo countryInfo = App.getInstance().getDatabase().getModelInfo(ModelInfo.Type.COUNTRY, countryId);

            ModelInfo ageGroupInfo = App.getInstance().getDatabase().getModelInfo(ModelInfo.Type.AGE_GROUP, ageId);
            final ModelInfo ethnicsInfo = App.getInstance().getDatabase().getModelInfo(ModelInfo.Type.ETHNIC, ethnicityId);


            // Gender keeps the id passed in. Country, age and ethnicity store getServerId() of the
            // looked-up entry, which can differ from the id in the intent.
            mGenderId = genderId;
            final String country = countryInfo.getValue();
            mCountryId = countryInfo.getServerId();

            final String ageGroup = ageGroupInfo.getValue();
            mAgeId = ageGroupInfo.getServerId();

            final String ethnics = ethnicsInfo.getValue();
            mEthnicsId = ethnicsInfo.getServerId();

            mEtFirstName.setText(firstName);
            mEtLastName.setText(lastName);

            // The radio button is chosen by comparing the stored text with "male". Any other
            // value, including a different case, checks Female.
            final ModelInfo gender = App.getInstance().getDatabase().getModelInfo(ModelInfo.Type.GENDER, mGenderId);

            if (gender.getValue().equals("male")) {
                mRbMale.setChecked(true);
            } else {
                mRbFemale.setChecked(true);
            }

            mTvCountry.setText(country);

            mTvAge.setText(ageGroup);

            mTvEthnicity.setText(ethnics);

        }

        // Runs once after any prefill, so the OK button colour matches the starting state.
        validateForm();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera writes into cameraMrPhotoFile while this activity is in the background.
        // Saving the absolute path lets the REQUEST_CAMERA result find the file after recreation.
        if (cameraMrPhotoFile != null) {
            outState.putString("camera_mr_photo_url", cameraMrPhotoFile.getAbsolutePath());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Rebuilds the File from the saved path. A length of 0 means the camera has not written to
        // the empty temp file yet (or the file is gone), so the preview is skipped.
        if (savedInstanceState.getString("camera_mr_photo_url") != null) {
            cameraMrPhotoFile = new File(savedInstanceState.getString("camera_mr_photo_url"));
            final String imagePath = cameraMrPhotoFile.getAbsolutePath();
            if (cameraMrPhotoFile.length() > 0) {
                fillProfilePhoto(imagePath);
            }
        }
    }

    /**
     * A null tint list falls back to the theme's tint, used when the button is checked. An
     * unchecked button is tinted grey_medium.
     */
    private void updateCbTint(TintableCompoundButton compoundButton, boolean isChecked) {
        compoundButton.setSupportButtonTintList(isChecked ? null : ColorStateList.valueOf(ContextCompat.getColor(NewPersonActivity.this, R.color.grey_medium)));
    }

    /**
     * Sample data for debug builds. It sets server ids directly and never sets isMinor, so the
     * parent fields are filled but not required.
     */
    private void _debugFillForm() {
        mEtFirstName.setText("John");
        mEtLastName.setText("Dowe");
        mTvAge.setText("16-20");
        mAgeId = 5;
        mTvEthnicity.setText("Caucasian/White");
        mEthnicsId = 3;
        mTvCountry.setText("Iceland");
        mCountryId = 98;

        // Month index 11 is December in Calendar, which matches the "12/2/" display text. The
        // MMddyyyy string becomes "1202" followed by the year.
        final int year = new GregorianCalendar().get(Calendar.YEAR) - 18;
        final Calendar gregorianCalendar = new GregorianCalendar(year, 11, 2);
        final SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        final String format1 = format.format(gregorianCalendar.getTime());
        date = format1.replace("/", "");
        selectedModelBirthday = gregorianCalendar;
        tvBirthday.setText("12/2/" + year);
        city.setText("Helsinki");
        zipCode.setText("322103");
        streetAddress.setText("Str. Aodfdosf, nr 03, H403");
        phone.setText("0123456789");
        email.setText("model@mail.example");
        photographerFirstName.setText("Photographer");
        photographerLastName.setText("Sample");
        witnessFirstName.setText("Witness");
        witnessLastName.setText("Tester");
        parentFirstName.setText("Parent");
        parentLastName.setText("Example");
        parentStreetAddress.setText("Str. Babadagos nr 14");
        parentPhone.setText("0987654321");
        parentEmail.setText("parent@mail.example");
    }


    /**
     * true means no-release mode: only the upload button appears, and the model extra,
     * photographer, witness and photo ID sections are hidden.
     */
    private void changeView(boolean isChecked) {
        mBtnUpload.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        rlModelExtraInformation.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        rlPhotographerInformation.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        rlWitnessInformation.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        photoIdWrapper.setVisibility(isChecked ? View.GONE : View.VISIBLE);
    }

    /**
     * Flags a malformed address as the user types. The error is never cleared here; setErrors
     * clears it later for any non-empty field.
     */
    private TextWatcher validateEmail(final EditText editText)
    {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!isValidEmail(s)){
                    editText.setError("Invalid e-mail");
                }
                validateForm();
            }
            @Override
            public void afterTextChanged(Editable s) { }
        };
    }

    /**
     * Same pattern as validateEmail, using Patterns.PHONE. The error text is set only when the
     * input does not match.
     */
    private TextWatcher validatePhone(EditText editText)
    {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!isValidPhoneNumber(s)){
                    editText.setError("Invalid phone number");
                }
                validateForm();
            }
            @Override
            public void afterTextChanged(Editable s) { }
        };
    }

    /**
     * Empty or null input is invalid. Otherwise the whole text must match Patterns.EMAIL_ADDRESS,
     * not just a part of it.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Empty input is invalid. Otherwise the whole text must match Patterns.PHONE.
     */
    private boolean isValidPhoneNumber(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.PHONE.matcher(target).matches();
        }
    }


    /**
     * The position of a tapped item is an index into models, which keeps the database order. The
     * server id of that entry is stored, not the position.
     */
    public AlertDialog.Builder selectDialog(Context context, final ModelInfo.Type type) {
        // The list is read once when the builder is made. Every item that setItems shows comes
        // from this snapshot.
        ArrayList<ModelInfo> models = App.getInstance().getDatabase().getModelsInfo(type);

        ArrayList<CharSequence> nameList = new ArrayList<CharSequence>();
        for (ModelInfo info : models) {
            nameList.add(info.getValue());
        }
        final CharSequence[] names = nameList.toArray(new CharSequence[nameList.size()]);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String info = models.get(which).getValue();
                final int infoId = models.get(which).getServerId();
                Log.d(TAG, info + " (serverId: " + infoId + ")");
                switch (type) {
                    case AGE_GROUP:
                        mTvAge.setText(info);
                        mAgeId = infoId;
                        break;
                    case COUNTRY:
                        mTvCountry.setText(info);
                        mCountryId = infoId;
                        break;
                    case ETHNIC:
                        mTvEthnicity.setText(info);
                        mEthnicsId = infoId;
                        break;
                }
                // validateForm rebuilds validatedViews, then setErrors with required=false only
                // clears the errors of fields that now have text. It never adds new errors, and it
                // clears the photo ID error.
                validateForm();
                setErrors(validatedViews, false);
            }
        });

        return alertDialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Results are first forwarded to an open PdfViewDialog, found by the tag that
        // showPreviewPDF uses. The signature request codes 1 to 4 have no case in the switch
        // below, so this forward is their only handling.
        final PdfViewDialog dialog = (PdfViewDialog) getSupportFragmentManager().findFragmentByTag(PdfViewDialog.class.getCanonicalName());
        if (dialog != null && resultCode == RESULT_OK) {
            dialog.onActivityResult(requestCode, resultCode, data);
        }
        switch (requestCode) {
            case REQUEST_GALLERY:
                // A PDF chosen for no-release mode. Its content Uri is turned into a file path,
                // and a null path or an oversize file leaves mFilePath null.
                if (resultCode == RESULT_OK) {

                    mFilePath = RealPathUtil.getRealPath(this, data.getData());

                    if (mFilePath == null) {
                        Toast.makeText(this, R.string.could_not_open, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    File file = new File(mFilePath);
                    if (file.length() > MAX_FILE_SIZE) {
                        mFilePath = null;
                        Toast.makeText(this, R.string.file_too_large, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Once a valid file is accepted, the upload button is disabled so no second
                    // file can be picked.
                    mBtnUpload.setEnabled(false);

                    validateForm();
                }
                break;
            // A gallery image is not used in place. It is copied into the app cache with its EXIF
            // rotation applied, and the copy becomes the photo ID.
            case SELECT_PHOTO:
                if (resultCode == RESULT_OK && data != null) {
                    String picturePath = RealPathUtil.getRealPath(this, data.getData());
                    if (picturePath == null || picturePath.isEmpty()) {
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.could_not_access_image)
                                .setTitle(R.string.error_setting_mr_photo)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                        return;
                    }

                    try {
                        File fileTmp = new File(picturePath);
                        // Uses the source file's name with an "mr_" prefix. Picking the same
                        // gallery file again overwrites the same cache file.
                        File output = createCacheEmptyFile(fileTmp.getName());
                        final String destinationPath = output.getAbsolutePath();
                        photoIdPath = destinationPath;
                        rotateAndCopyProfilePhoto(picturePath, destinationPath); // copy file + rotation for a good orientation of picture in Image view
                        fillProfilePhoto(destinationPath);
                        // The earlier camera photo is deleted and the field cleared, so
                        // onSaveInstanceState stops saving a stale path.
                        deleteCameraMrPhoto();  // delete previous Camera take photo
                        cameraMrPhotoFile = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.could_not_open_profile_image)
                                .setTitle(R.string.error_setting_mr_photo)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                }
                break;
            // The camera returns no file path of its own. The image is in cameraMrPhotoFile, which
            // was set when the capture intent started, so data is not read here.
            case REQUEST_CAMERA:
                if (resultCode == RESULT_OK) {
                    if (cameraMrPhotoFile == null) {
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.could_not_access_image)
                                .setTitle(R.string.error_setting_mr_photo)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                        return;
                    }

                    final String imagePath = cameraMrPhotoFile.getAbsolutePath();
                    try {
                        // Source and destination are the same path. The file is read fully before
                        // it is overwritten (see rotateAndCopyProfilePhoto).
                        rotateAndCopyProfilePhoto(imagePath, imagePath);
                        fillProfilePhoto(imagePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.could_not_open_profile_image)
                                .setTitle(R.string.error_setting_mr_photo)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                }
                break;
        }
    }

    /**
     * photoIdPath is set even when the bitmap cannot be decoded, so validation can pass with an
     * unreadable image. setPhotoIdError(true) clears the error because the path is now non-null.
     */
    private void fillProfilePhoto(String photoPath) {
        if (photoPath != null) {
            final ImageView imageView = (ImageView) findViewById(R.id.photo_id);
            photoIdPath = photoPath;
            final Bitmap bitmap = getScaledBitmap(photoIdPath);
            Bitmap roundedBitmap = null;
            if (bitmap != null) {
                // Rounds the corners with a radius of 30 before display. Only the shown bitmap is
                // rounded; the stored file keeps square corners.
                roundedBitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, 30);
                imageView.setImageBitmap(roundedBitmap);
            }
            validateForm();
            setPhotoIdError(true);
        }
    }

    /**
     * Returns a bitmap scaled by BitmapUtils within a height limit of PHOTO_ID_MAX_HEIGHT, or null
     * for an empty path or a file with non-positive decoded dimensions.
     */
    private Bitmap getScaledBitmap(String imagePath) {
        if (imagePath == null || imagePath.isEmpty()) {
            return null;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds false, decodeFile decodes the whole image and fills outWidth and
        // outHeight. The decoded bitmap is dropped and only those two sizes are used.
        options.inJustDecodeBounds = false;
        BitmapFactory.decodeFile(imagePath, options);

        if ((options.outWidth > 0) && (options.outHeight > 0)) {
            BitmapUtils.Dimensions dim = BitmapUtils.getScaledImageDimensions(options.outWidth, options.outHeight, 0,
                    PHOTO_ID_MAX_HEIGHT);
            return BitmapUtils.getPhotoBitmap(imagePath, dim.width, dim.height);
        }

        return null;
    }

    /**
     * Writes the scaled, EXIF-rotated image to destinationPath as JPEG at quality 100. The saved
     * file is the reduced bitmap, not the original resolution. Returns null without writing
     * anything when the path is empty or the image can't be decoded.
     */
    private Bitmap rotateAndCopyProfilePhoto(String sourcePath, String destinationPath) throws IOException {
        if (sourcePath == null || sourcePath.isEmpty()) {
            return null;
        }

        // The scaled bitmap and the EXIF orientation are both read before the FileOutputStream
        // opens. When the two paths are the same, opening the stream truncates the source, so this
        // order lets the camera file be rewritten in place.
        final Bitmap bitmap = getScaledBitmap(sourcePath);
        if (bitmap != null) {
            final int imageExifOrientation = BitmapUtils.getImageExifOrientation(sourcePath);
            final Bitmap rotatedBitmap = BitmapUtils.rotateBitmap(bitmap, imageExifOrientation);
            // The finally block closes the stream even if compress throws. An IOException from
            // opening or closing reaches the caller, which shows an error dialog.
            final FileOutputStream output = new FileOutputStream(destinationPath);
            try {
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
            } finally {
                output.close();
            }
            return rotatedBitmap;
        }

        return null;
    }

    /**
     * Offers camera, gallery or cancel. The tapped item is identified by comparing its label with
     * the string resources, not by its index.
     */
    private void selectImage() {
        final CharSequence[] items = {getString(R.string.take_photo), getString(R.string.choose_from_library),
                getString(R.string.cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_photo);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Any earlier camera file reference is dropped first, so a failed
                // createCameraImageFile leaves the field null and the else branch shows the error.
                if (items[item].equals(getString(R.string.take_photo))) {
                    cameraMrPhotoFile = null;
                    try {
                        cameraMrPhotoFile = createCameraImageFile();
                    } catch (IOException e) {
                        new AlertDialog.Builder(NewPersonActivity.this)
                                .setMessage(R.string.could_not_initialize_camera)
                                .setTitle(R.string.error_setting_mr_photo)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }

                    if (cameraMrPhotoFile != null) {
                        // FileProvider turns the file into a content Uri that the camera app can
                        // write to. The authority string must match the provider the app declares.
                        final Uri photoURI = FileProvider.getUriForFile(NewPersonActivity.this, "com.quarolin.lite.fileprovider", cameraMrPhotoFile);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // With EXTRA_OUTPUT the full-size image goes to this file, and the
                        // REQUEST_CAMERA case reads it back from cameraMrPhotoFile.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(intent, REQUEST_CAMERA);
                    } else {
                        new AlertDialog.Builder(NewPersonActivity.this)
                                .setMessage(R.string.could_not_initialize_camera)
                                .setTitle(R.string.error_setting_mr_photo)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }

                } else if (items[item].equals(getString(R.string.choose_from_library))) {
                    // The result comes back under SELECT_PHOTO, where RealPathUtil resolves the
                    // picked Uri to a file path.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)), SELECT_PHOTO);
                } else if (items[item].equals(getString(R.string.cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Creates an empty JPEG file in the external cache, named from the prefix and a
     * yyyyMMdd_HHmmss timestamp. createTempFile also adds random characters, so two calls in the
     * same second still give distinct files.
     */
    private File createCameraImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = MR_CAMERA_PHOTO_FILENAME + "_" + timeStamp;
        File storageDir = getExternalCacheDir();
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    /**
     * Returns an existing or newly created file named "mr_" plus filename in the internal cache.
     * The result of createNewFile is not checked, so a failed create still returns the File
     * object.
     */
    private File createCacheEmptyFile(String filename) throws IOException {
        File generatedFile = new File(getCacheDir().getAbsolutePath() + File.separator + "mr_" + filename);
        if (!generatedFile.exists()) {
            generatedFile.createNewFile();
        }

        return generatedFile;
    }

    private void deleteCameraMrPhoto() {
        if (cameraMrPhotoFile != null) {
            cameraMrPhotoFile.delete();
        }
    }

    /**
     * Resolves a content Uri through the MediaStore DATA column. When the column is missing or the
     * query gives no cursor, it falls back to the Uri's own path component. A null Uri gives null.
     */
    public String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }

        String result = null;

        final String[] projection = {MediaStore.Images.Media.DATA};
        final Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            final int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();

            // A column index of -1 means the provider does not expose DATA, so result stays null
            // and the fallback below applies.
            if (columnIndex != -1) {
                result = cursor.getString(columnIndex);
            }

            cursor.close();
        }
        if (result == null) {
            result = uri.getPath();
        }
        return result;
    }

    /**
     * Computes whether OK may proceed, in three steps where each later step replaces the earlier
     * result instead of combining with it. Example: release mode, adult, all fields filled and a
     * photo chosen but no PDF path. The first expression is false because mFilePath is null, the
     * second is true, so OK is enabled.
     */
    private boolean validateForm() {
        validatedViews.clear();
        // Base rule for no-release mode: names, gender, age, country and ethnicity set, and an
        // uploaded PDF path present.
        boolean isValid = !TextUtils.isEmpty(mEtFirstName.getText()) && !TextUtils.isEmpty(mEtLastName.getText()) &&
                mGenderId >= 0 && mAgeId >= 0 && mCountryId >= 0 && mEthnicsId >= 0 && mFilePath != null;

        validatedViews.add(mEtFirstName);
        validatedViews.add(mEtLastName);
        validatedViews.add(mTvEthnicity);
        validatedViews.add(mTvCountry);
        validatedViews.add(mTvAge);

        // Release mode drops the PDF requirement. It adds the model contact data, photographer and
        // witness names, birthday and photo ID.
        if (!mCbNoMr.isChecked()) {
            isValid = !TextUtils.isEmpty(mEtFirstName.getText()) && !TextUtils.isEmpty(mEtLastName.getText()) &&
                    mGenderId >= 0 && mAgeId >= 0 && mCountryId >= 0 && mEthnicsId >= 0 && !TextUtils.isEmpty(city.getText()) && !TextUtils.isEmpty(zipCode.getText())
                    && !TextUtils.isEmpty(streetAddress.getText()) && !TextUtils.isEmpty(phone.getText()) && !TextUtils.isEmpty(email.getText())
                    && !TextUtils.isEmpty(photographerFirstName.getText()) && !TextUtils.isEmpty(photographerLastName.getText()) && !TextUtils.isEmpty(witnessFirstName.getText())
                    && !TextUtils.isEmpty(witnessLastName.getText()) && !TextUtils.isEmpty(tvBirthday.getText()) && photoIdPath != null;

            validatedViews.add(city);
            validatedViews.add(zipCode);
            validatedViews.add(streetAddress);
            validatedViews.add(phone);
            validatedViews.add(email);
            validatedViews.add(photographerFirstName);
            validatedViews.add(photographerLastName);
            validatedViews.add(witnessFirstName);
            validatedViews.add(witnessLastName);
            validatedViews.add(tvBirthday);

        }
        // For a minor in release mode, isValid is recomputed once more. The parent's name, street
        // address, phone and email replace the model's street address, phone and email.
        if (isMinor && !mCbNoMr.isChecked()) {
            isValid = !TextUtils.isEmpty(mEtFirstName.getText()) && !TextUtils.isEmpty(mEtLastName.getText()) &&
                    mGenderId >= 0 && mAgeId >= 0 && mCountryId >= 0 && mEthnicsId >= 0 && !TextUtils.isEmpty(city.getText()) && !TextUtils.isEmpty(zipCode.getText())
                    && !TextUtils.isEmpty(parentStreetAddress.getText()) && !TextUtils.isEmpty(parentPhone.getText()) && !TextUtils.isEmpty(parentEmail.getText())
                    && !TextUtils.isEmpty(photographerFirstName.getText()) && !TextUtils.isEmpty(photographerLastName.getText()) && !TextUtils.isEmpty(witnessFirstName.getText())
                    && !TextUtils.isEmpty(witnessLastName.getText()) && !TextUtils.isEmpty(tvBirthday.getText()) && !TextUtils.isEmpty(parentFirstName.getText())
                    && !TextUtils.isEmpty(parentLastName.getText()) && photoIdPath != null;

            validatedViews.add(city);
            validatedViews.add(zipCode);
            validatedViews.add(parentStreetAddress);
            validatedViews.add(parentPhone);
            validatedViews.add(parentEmail);
            validatedViews.add(photographerFirstName);
            validatedViews.add(photographerLastName);
            validatedViews.add(witnessFirstName);
            validatedViews.add(witnessLastName);
            validatedViews.add(tvBirthday);
            validatedViews.add(parentFirstName);
            validatedViews.add(parentLastName);
        }
        // The button is always clickable. Only its colour shows validity, and onClick checks
        // isButtonOkEnable to choose between saving and marking errors.
        isButtonOkEnable = isValid;
        okBtn.setBackgroundColor(getResources().getColor(isButtonOkEnable ? R.color.white : R.color.grey_light));
        return isValid;
    }

    /**
     * Casts each view to TextView, so only text views may be added to validatedViews. With
     * required true, empty fields get the empty-field error. In every case, filled fields have
     * their error cleared, which also removes pattern errors set by the phone and email watchers.
     */
    public void setErrors(List<View> validatedViews, boolean required) {
        for (View view : validatedViews) {
            TextView editText = (TextView) view;
            // Views added twice in validateForm (such as city in minor mode) are just handled
            // twice, with the same result.
            if (TextUtils.isEmpty(editText.getText().toString())) {
                if (required) {
                    editText.setError(getString(R.string.empty_field));
                }
            } else {
                editText.setError(null);
            }
        }
        setPhotoIdError(required);
    }

    /**
     * The photo ID error only appears when errors are required and no photo has been chosen. Any
     * other call clears it.
     */
    public void setPhotoIdError(boolean required) {
        final boolean hasError = photoIdPath == null && required;
        // An empty string still shows the error icon on the label, without a message. Null removes
        // it.
        photoIdError.setError(hasError ? "" : null);
    }

    @Override
    public void onClick(View v) {
        // One switch serves every registered view. Each case either opens a picker or dialog,
        // changes a field and validates again, or submits.
        switch (v.getId()) {
            case R.id.btnUpload:
                Intent intentUpload = new Intent();
                intentUpload.setType("application/pdf");
                intentUpload.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intentUpload, null), REQUEST_GALLERY);
                break;
            // Each signature button starts CaptureSignatureActivity with a signatureId that equals
            // its request code. The results arrive in onActivityResult.
            case R.id.btn_model_signature:
                Intent intentModel = new Intent(this, CaptureSignatureActivity.class);
                intentModel.putExtra("signatureId", 3);
                startActivityForResult(intentModel, 3);
                break;
            case R.id.btn_parent_signature:
                Intent intentParent = new Intent(this, CaptureSignatureActivity.class);
                intentParent.putExtra("signatureId", 4);
                startActivityForResult(intentParent, 4);
                break;
            case R.id.btn_witness_signature:
                Intent intentWitness = new Intent(this, CaptureSignatureActivity.class);
                intentWitness.putExtra("signatureId", 2);
                startActivityForResult(intentWitness, 2);
                break;
            case R.id.btn_photographer_signature:
                Intent intentPhotographer = new Intent(this, CaptureSignatureActivity.class);
                intentPhotographer.putExtra("signatureId", 1);
                startActivityForResult(intentPhotographer, 1);
                break;
            case R.id.btn_ok:
                // A valid form builds a new Person from the shared fields, then branches on the
                // mode. An invalid one marks the empty required fields listed by the last
                // validateForm call.
                if (isButtonOkEnable) {
                    final String firstName = mEtFirstName.getText().toString();
                    final String lastName = mEtLastName.getText().toString();
                    person = new Person();
                    person.setLocalId(mLocalId);
                    person.setFirstName(firstName);
                    person.setLastName(lastName);
                    person.setGender(mGenderId);
                    person.setAgeGroups(mAgeId);
                    person.setCountry(mCountryId);
                    person.setEthnics(mEthnicsId);
                    // Every record made here starts in the NEW state, and the minor flag comes
                    // from the last birthday picked.
                    person.setState(Person.State.NEW);
                    person.setMinor(isMinor);

                    // In release mode, the witness and parent objects are always attached. The
                    // parent fields may be empty for an adult, since validation only requires them
                    // for a minor.
                    if (!mCbNoMr.isChecked()) {
                        final Person.Photographer photographer = new Person.Photographer();
                        final Person.Witness witness = new Person.Witness();
                        final Person.Parent parent = new Person.Parent();

                        photographer.setFirstName(photographerFirstName.getText().toString());
                        photographer.setLastName(photographerLastName.getText().toString());

                        person.setPhotographer(photographer);


                        witness.setFirstName(witnessFirstName.getText().toString());
                        witness.setLastName(witnessLastName.getText().toString());

                        parent.setFirstName(parentFirstName.getText().toString());
                        parent.setLastName(parentLastName.getText().toString());
                        parent.setEmail(parentEmail.getText().toString());
                        parent.setPhone(parentPhone.getText().toString());
                        parent.setStreetAddress(parentStreetAddress.getText().toString());



                        person.setCity(city.getText().toString());
                        person.setPhone(phone.getText().toString());
                        person.setStreetAddress(streetAddress.getText().toString());
                        person.setZipCode(zipCode.getText().toString());
                        person.setEmail(email.getText().toString());
                        person.setBirthday(date);
                        person.setWitness(witness);
                        person.setParent(parent);

                        if (photoIdPath != null) {
                            person.setPhotoIdPath(photoIdPath);
                        }
                        // Generates the release PDF and opens the preview. The record is not saved
                        // in this branch.
                        generatePDF(false, false);
                    } else {
                        // No-release mode saves the record with the uploaded PDF path and closes
                        // the screen right away.
                        person.setFilePath(mFilePath);
                        syncAndClose();
                    }

                } else {
                    // validatedViews still holds the list built by the last validateForm, which
                    // matches the current mode and minor state.
                    setErrors(validatedViews, true);
                }
                break;
            case R.id.tvAge:
            case R.id.tvAgeSelect:
                mAlertDialog = selectDialog(this, ModelInfo.Type.AGE_GROUP)
                        .setTitle(R.string.person_age)
                        .create();
                mAlertDialog.show();

                break;
            case R.id.tvCountry:
            case R.id.tvCountrySelect:
                mAlertDialog = selectDialog(this, ModelInfo.Type.COUNTRY)
                        .setTitle(R.string.person_country)
                        .create();
                mAlertDialog.show();
                break;
            case R.id.tvEthnicity:
            case R.id.tvEthnicitySelect:
                mAlertDialog = selectDialog(this, ModelInfo.Type.ETHNIC)
                        .setTitle(R.string.person_ethnicity)
                        .create();
                mAlertDialog.show();

                break;
            case R.id.btn_cancel:
                onBackPressed();
                break;
            // Gender ids are fixed here, 0 and 1, unlike age and country, which come from the
            // database.
            case R.id.rbMale:
                mGenderId = 0;
                validateForm();
                break;
            case R.id.rbFemale:
                mGenderId = 1;
                validateForm();
                break;
            // Tapping a label moves focus to its field and asks for the soft keyboard.
            case R.id.tvFirstName:
                mEtFirstName.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEtFirstName, InputMethodManager.SHOW_IMPLICIT);

                break;
            case R.id.tvLastName:
                mEtLastName.requestFocus();
                imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEtLastName, InputMethodManager.SHOW_IMPLICIT);

                break;
            // The whole photo ID area opens the camera or gallery chooser.
            case R.id._cover_wrapper:
                selectImage();
                break;
            case R.id.tv_birthday:
                showDatePicker();
                break;
        }
    }

    /**
     * Chooses the picker's first date. A previous pick wins. Otherwise January 1 of (current year
     * minus the first number in the age group label) is used, or 18 years back when no age group
     * is set. Future dates are blocked.
     */
    private void showDatePicker() {
        final Calendar instance = Calendar.getInstance();
        int year;
        int month;
        int day;
        if (selectedModelBirthday != null) {
            year = selectedModelBirthday.get(Calendar.YEAR);
            month = selectedModelBirthday.get(Calendar.MONTH);
            day = selectedModelBirthday.get(Calendar.DATE);
        } else {
            if (mAgeId != -1) {
                final String ageGroup = App.getInstance().getDatabase().getModelInfo(ModelInfo.Type.AGE_GROUP, mAgeId).getValue();
                // first number found in the age group label, 0 if none
                int firstNumber = 0;
                if (ageGroup != null) {
                    // Splitting on runs of non-digits leaves only digit groups. For example,
                    // "16-20" gives ["16", "20"], so firstNumber is 16 and the picker opens on
                    // January 1, sixteen years back.
                    final String[] ageArray = ageGroup.split("(\\D)+");
                    for (int i = 0; i < ageArray.length; i++) {
                        if (StringUtils.isNumeric(ageArray[i])) {
                            firstNumber = Integer.valueOf(ageArray[i]);
                            break;
                        }
                    }
                }
                // A label without digits leaves firstNumber at 0, which keeps the current year.
                instance.add(Calendar.YEAR, 0 - firstNumber);
                year = instance.get(Calendar.YEAR);
            } else {
                instance.add(Calendar.YEAR, -18);
                year = instance.get(Calendar.YEAR);
            }

            // Both fallbacks open on January 1 of the chosen year, because Calendar months are
            // zero-based.
            month = 0;
            day = 1;
        }
        final DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, year, month, day);
        // The latest selectable date is now, so a future birthday can't be picked. That keeps
        // setAgeGroup and the minor check on past dates.
        datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * With isPermanentSave false, it renders the current person to a PDF, stores the path and
     * previews it once rendering ends. With true, it only previews the existing mFilePath.
     * needSignature is passed to both the creator and the preview.
     */
    public void generatePDF(boolean isPermanentSave, boolean needSignature) {
        if (!isPermanentSave) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            // show() comes before setContentView so the dialog has built its own layout first; the
            // custom progress layout then replaces it.
            progressDialog.setContentView(R.layout.progress_dialog);
            final HtmlPdfCreator htmlPdfCreator = new HtmlPdfCreator(this, person, needSignature);
            htmlPdfCreator.setWebView(pdfWebView);
            // The WebView used for rendering skips its cache, so a second render shows the current
            // person data, not a cached page.
            pdfWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            htmlPdfCreator.setCallbacks(new HtmlPdfCreator.Callbacks() {
                @Override
                public void onFinish(File pdfFile) {
                    // The preview is posted to the main looper with a 1500 ms delay. Because
                    // postDelayed always queues, mFilePath and the person's file path below are
                    // set before the preview reads them, even if generatePdf reports completion at
                    // once.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            showPreviewPDF(needSignature);
                        }
                    }, 1500);

                }

                @Override
                public void onError() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    new AlertDialog.Builder(NewPersonActivity.this)
                            .setMessage(R.string.error_creating_pdf)
                            .setTitle(R.string.error)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            });
            htmlPdfCreator.generatePdf();
            // The path is taken from the creator right after generatePdf returns and copied to the
            // person, which the preview dialog receives.
            mFilePath = htmlPdfCreator.getFileLocation();
            person.setFilePath(mFilePath);
        } else {
            showPreviewPDF(needSignature);
        }
    }

    /**
     * Nothing opens while mFilePath is empty. The dialog gets the person's file path, local id,
     * the person as a parcel and the signed flag, under the tag that onActivityResult uses to
     * forward results.
     */
    private void showPreviewPDF(boolean isSigned) {
        if (!TextUtils.isEmpty(mFilePath)) {
            final PdfViewDialog pdfViewDialog = new PdfViewDialog();
            final Bundle args = new Bundle();
            args.putString("pdf_file_path", person.getFilePath());
            args.putInt("pdf_local_id", mLocalId);
            args.putParcelable("pdf_person", person);
            args.putBoolean("pdf_signed", isSigned);
            pdfViewDialog.setArguments(args);
            pdfViewDialog.show(getSupportFragmentManager(), PdfViewDialog.class.getCanonicalName());
        }
    }

    /**
     * Reuses one progress dialog if it exists. A new one is already shown inside
     * createProgressDialog, so the extra show() has no further effect.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = createProgressDialog(this);
            progressDialog.show();
        } else {
            progressDialog.show();
        }
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows the dialog before changing it, so setContentView replaces the built layout. The
     * transparent window background leaves only the custom progress layout visible.
     */
    private ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.show();
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.progress_dialog);

        return dialog;
    }

    /**
     * Saves the person to the row whose "_id" is mLocalId (as text), starts the release upload at
     * once, then closes with the same slide animation as back.
     */
    public void syncAndClose() {
        App.getInstance().getDatabase().updateModel("_id", mLocalId + "", person, null);
        Log.d("Services2WorkersMigrate", "Start UploadModelReleasesDispatcher from add MR");
        UploadModelReleasesDispatcher.runNow(this);
        finish();
        overridePendingTransition(R.anim.in_right, R.anim.out_left);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Registered only on the first and last name fields, so name edits are validated again after
     * each change.
     */
    @Override
    public void afterTextChanged(Editable s) {
        validateForm();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.in_right, R.anim.out_left);
    }

    @Override
    public void onPermissionGranted(String permission) {

    }

    /**
     * Stores the birthday, works out the minor flag and the MMddyyyy string, fills in the age
     * group, switches the parent and contact sections, and then validates again.
     */
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        final Calendar gregorianCalendar = new GregorianCalendar(year, month, dayOfMonth);
        final Calendar eighteen = new GregorianCalendar();
        eighteen.add(Calendar.YEAR, -18);
        // The birthday is at midnight, while the threshold keeps the current time of day. A
        // birthday exactly 18 years ago today counts as an adult; one a day later counts as a
        // minor.
        isMinor = eighteen.before(gregorianCalendar);
        final SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        final String format1 = format.format(gregorianCalendar.getTime());
        // For example, March 5 formats as "03/05/" plus the year, which becomes "0305" followed by
        // the year.
        date = format1.replace("/", "");
        selectedModelBirthday = gregorianCalendar;
        // The display text uses the zero-based month plus one and no padding, so the same March 5
        // shows as "3/5/" plus the year.
        tvBirthday.setText((month + 1) + "/" + dayOfMonth + "/" + year);
        view.updateDate(year, month, dayOfMonth);

        // The age group is picked automatically from the birthday, overwriting any earlier manual
        // choice.
        setAgeGroup(gregorianCalendar);
        setupMinorView(isMinor);
        validateForm();
        setErrors(validatedViews, false);

    }

    /**
     * A minor sees the parent section instead of the model contact section, which matches the two
     * field sets checked in validateForm.
     */
    private void setupMinorView(boolean minor) {
        if (minor) {
            rlParentInformation.setVisibility(View.VISIBLE);
            rlModelContactInformation.setVisibility(View.GONE);
        } else {
            rlParentInformation.setVisibility(View.GONE);
            rlModelContactInformation.setVisibility(View.VISIBLE);
        }
        validateForm();

    }

    /**
     * Maps the birthday to age group ids 1 to 9 using boundaries at 1, 4, 9, 15, 20, 30, 45 and 65
     * years before now. It then shows that group's value and stores the id in mAgeId.
     */
    private void setAgeGroup(Calendar userAgeCalendar) {

        final Calendar oneYearAgo = new GregorianCalendar();
        oneYearAgo.add(Calendar.YEAR, -1);
        final Calendar fourYearsAgo = new GregorianCalendar();
        fourYearsAgo.add(Calendar.YEAR, -4);
        final Calendar nineYearsAgo = new GregorianCalendar();
        nineYearsAgo.add(Calendar.YEAR, -9);
        final Calendar fifteenYearsAgo = new GregorianCalendar();
        fifteenYearsAgo.add(Calendar.YEAR, -15);
        final Calendar twentyYearsAgo = new GregorianCalendar();
        twentyYearsAgo.add(Calendar.YEAR, -20);
        final Calendar thirtyYearsAgo = new GregorianCalendar();
        thirtyYearsAgo.add(Calendar.YEAR, -30);
        final Calendar fortyFiveYearsAgo = new GregorianCalendar();
        fortyFiveYearsAgo.add(Calendar.YEAR, -45);
        final Calendar sixtyFiveYearsAgo = new GregorianCalendar();
        sixtyFiveYearsAgo.add(Calendar.YEAR, -65);
        // Every range uses strict before/after, so the ranges don't overlap. Example: a birthday
        // 25 years ago is after thirtyYearsAgo and before twentyYearsAgo, which gives 6. The id
        // stays 0 only if the birthday equals a boundary instant exactly.
        int ageID = 0;
        if (oneYearAgo.before(userAgeCalendar)) {
            ageID = 1;
        }
        if (fourYearsAgo.before(userAgeCalendar) && oneYearAgo.after(userAgeCalendar)) {
            ageID = 2;
        }

        if (nineYearsAgo.before(userAgeCalendar) && fourYearsAgo.after(userAgeCalendar)) {
            ageID = 3;
        }

        if (fifteenYearsAgo.before(userAgeCalendar) && nineYearsAgo.after(userAgeCalendar)) {
            ageID = 4;
        }

        if (twentyYearsAgo.before(userAgeCalendar) && fifteenYearsAgo.after(userAgeCalendar)) {
            ageID = 5;
        }

        if (thirtyYearsAgo.before(userAgeCalendar) && twentyYearsAgo.after(userAgeCalendar)) {
            ageID = 6;
        }

        if (fortyFiveYearsAgo.before(userAgeCalendar) && thirtyYearsAgo.after(userAgeCalendar)) {
            ageID = 7;
        }

        if (sixtyFiveYearsAgo.before(userAgeCalendar) && fortyFiveYearsAgo.after(userAgeCalendar)) {
            ageID = 8;
        }
        // Anything older than 65 years is group 9, with no upper limit.
        if (sixtyFiveYearsAgo.after(userAgeCalendar)) {
            ageID = 9;
        }
        // The computed id is looked up directly as an AGE_GROUP id, so database entries 1 to 9
        // must exist for this lookup to find a value.
        final String age = App.getInstance().getDatabase().getModelInfo(ModelInfo.Type.AGE_GROUP, ageID).getValue();
        mTvAge.setText(age);
        mAgeId = ageID;
    }
}
