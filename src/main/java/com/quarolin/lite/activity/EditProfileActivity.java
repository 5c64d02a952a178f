/*
 * Shows a form for editing the user's profile and keeps a header and a Save action in step with
 * what the form holds. onCreate takes the current profile from App and wires the views. It then
 * fetches account info in the background; on success the result replaces profile and fills the
 * fields. Every text change rebuilds tmpProfile from the fields and compares it with profile to
 * set isModified. updateHeader then picks the header texts and the Save state from isModified,
 * isValid and isProfilePictureChanged. Tapping Save copies the fields into profile and uploads it.
 * A successful upload fetches account info again, which can start the return Intent. linkUI must
 * run before updateUI or isValid, because both read the field views.
 */
package com.quarolin.lite.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.R;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.events.CountriesLoadedEvent;
import com.quarolin.lite.fragments.dialogs.BaseDialogFragment;
import com.quarolin.lite.models.Profile;
import com.quarolin.lite.permissionaware.PermissionAwareActivity;
import com.quarolin.lite.utils.BitmapUtils;
import com.quarolin.lite.utils.LocaleUtils;
import com.quarolin.lite.utils.RealPathUtil;
import com.quarolin.lite.utils.RemoteLog;
import com.quarolin.lite.utils.StringUtils;
import com.quarolin.lite.utils.Utils;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the photo, the country and state fields and the Save action view. It also
 * receives CountriesLoadedEvent from the bus while resumed.
 */
public class EditProfileActivity extends PermissionAwareActivity implements View.OnClickListener {
	public static final String TAG = EditProfileActivity.class.getName();
	/**
	 * Request code for the image picker; onActivityResult matches it to handle the chosen image.
	 */
	public static final int REQUEST_GALLERY = 1;
	/**
	 * Intent extra key for a parcelable Intent that is started after a save, once account info is
	 * complete.
	 */
	public static final String KEY_RETURN_TO = "returnTo";
	private EditText firstNameET;
	private EditText lastNameET;
	private EditText companyET;
	private TextView countryET;
	private EditText cityET;
	private EditText addressET;
	private TextView stateET;
	private EditText zipCodeET;
	private EditText phoneET;
	/**
	 * Profile the form is compared against. onCreate replaces it and so does each successful
	 * account fetch, and Save writes the field values into it.
	 */
	private Profile profile = new Profile();
	private ImageView userImage;
	private Preferences mPrefs = App.getInstance().getPreferences();
	private TextView headerTitle;
	private TextView headerDescription;
	private TextView helloMessageTV;
	private TextView descriptionMessageTV;
	/**
	 * Numeric country code from LocaleUtils, set from the profile or the country dialog. The value
	 * "224" shows the state row and makes state required.
	 */
	private String mSelectedCountryCode;
	
	/**
	 * True when the field snapshot differs from profile, or after a new photo loads.
	 */
	private boolean isModified;
	/**
	 * Scratch profile rebuilt from the fields on each change, used only to compute isModified.
	 */
	private Profile tmpProfile = new Profile();
	private boolean isProfilePictureChanged = false;
	/**
	 * TextView inside the Save menu action view. It stays null until onCreateOptionsMenu runs, so
	 * every use checks for null.
	 */
	private TextView mSaveMenuItem;
	/**
	 * Set when Save is tapped. GetAccountInfoTask reads it to decide whether to open
	 * intentReturnTo and then clears it.
	 */
	private boolean isSaveAction = false;
	private Intent intentReturnTo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isSaveAction = false;
		profile = App.getInstance().getCurrentProfile();
		setContentView(R.layout.activity_edit_profile);
		fixInsets();

		linkUI();
		intentReturnTo = getIntent().getParcelableExtra(KEY_RETURN_TO);
		
		// Starts the fetch with the last server date stored in preferences; the result arrives in
		// GetAccountInfoTask.onPostExecute.
		GetAccountInfoTask getAccountInfoTask = new GetAccountInfoTask();
		getAccountInfoTask.execute(mPrefs.getLastServerDate());
		enableNoConnectivityNotif();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registering before refreshCountries means the CountriesLoadedEvent it leads to can reach
		// onCountriesLoaded, which dismisses the loader and refills the form.
		App.getInstance().getBus().register(this);

		if (LocaleUtils.getCountryNames().isEmpty()) {
			showLoadingDialog();
			LocaleUtils.refreshCountries();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Fills the fields from whichever profile is held when the activity becomes visible.
		updateUI();
	}
	
	@Override
	protected void onPause() {
		// Pairs with the register in onResume, so bus events are not delivered while paused.
		App.getInstance().getBus().unregister(this);
		super.onPause();
	}

	private boolean canSaveForm() {
		return isModified;
	}

	private void linkUI() {
		userImage = (ImageView) findViewById(R.id.profile_pic);
		userImage.setOnClickListener(this);
		
		// find the view
		firstNameET = (EditText) findViewById(R.id.firstNameET);
		lastNameET = (EditText) findViewById(R.id.lasyNameET);
		companyET = (EditText) findViewById(R.id.compamyET);
		countryET = (TextView) findViewById(R.id.countryET);
		countryET.setOnClickListener(this);
		cityET = (EditText) findViewById(R.id.cityET);
		addressET = (EditText) findViewById(R.id.addressET);
		stateET = (TextView) findViewById(R.id.stateET);
		stateET.setOnClickListener(this);
		zipCodeET = (EditText) findViewById(R.id.zipcodeET);
		phoneET = (EditText) findViewById(R.id.phoneET);

		headerTitle = (TextView) findViewById(R.id.headerTitle);
		headerDescription = (TextView) findViewById(R.id.headerDescription);

		// assign watcher
		firstNameET.addTextChangedListener(editTextChangedWatcher);
		lastNameET.addTextChangedListener(editTextChangedWatcher);
		companyET.addTextChangedListener(editTextChangedWatcher);
		countryET.addTextChangedListener(editTextChangedWatcher);
		cityET.addTextChangedListener(editTextChangedWatcher);
		
		addressET.addTextChangedListener(editTextChangedWatcher);
		stateET.addTextChangedListener(editTextChangedWatcher);
		zipCodeET.addTextChangedListener(editTextChangedWatcher);
		phoneET.addTextChangedListener(editTextChangedWatcher);

		// Shows the stored photo only when preferences hold one.
		final String userPhotoUrl = mPrefs.getPhoto();
		if (userPhotoUrl != null) {
			BitmapUtils.showImage(this, userImage, mPrefs.getPhoto(), true, true, BitmapUtils.CenterType.CENTER_INSIDE);
		}
	}

	private void setEditText(int viewId, EditText editText) {
		editText = (EditText) findViewById(viewId);
		editText.addTextChangedListener(editTextChangedWatcher);
	}
	
	/**
	 * Copies each non-null profile field into its view, and a null field leaves the view's current
	 * text alone. Each setText also fires the text watcher, so the snapshot is recomputed along
	 * the way. The final updateTmpProfile and updateHeader cover the case where no field was set.
	 */
	private void updateUI() {
		if(profile == null) {
			return;
		}
		
		if (profile.getFirstName() != null) {
			firstNameET.setText(profile.getFirstName());
		}

		if (profile.getLastName() != null) {
			lastNameET.setText(profile.getLastName());
		}

		if (profile.getCompany() != null) {
			companyET.setText(profile.getCompany());
		}

		if (profile.getCity() != null) {
			cityET.setText(profile.getCity());
		}

		if (profile.getZipCode() != null) {
			zipCodeET.setText(profile.getZipCode());
		}
		
		if (profile.getAddress() != null) {
			addressET.setText(profile.getAddress());
		}

		if (profile.getPhone() != null) {
			phoneET.setText(profile.getPhone());
		}

		if(profile.getState() != null) {
			// State is held as a code and displayed as its name; updateTmpProfile and Save convert
			// it back with getStateCode.
			stateET.setText(LocaleUtils.getStateName(profile.getState()));
		}

		if (profile.getCountry() != null) {
			countryET.setText(profile.getCountry());
			// Resolves the country name to its numeric code so the state row can be shown or
			// hidden.
			mSelectedCountryCode = LocaleUtils.getCountryNumericCode(profile.getCountry());
			showHideStateField();
		}
		updateTmpProfile();
		updateHeader();
	}
	
	/**
	 * Picks one of four header states. Example: fields edited to leave city empty, with a new
	 * photo loaded. isModified is true, isValid is false and isProfilePictureChanged is true, so
	 * the second branch applies and Save is enabled. With no new photo, the fourth branch applies
	 * and Save stays disabled.
	 */
	public void updateHeader() {
		if(mSaveMenuItem != null)
			mSaveMenuItem.setVisibility(View.VISIBLE);
		Log.d(TAG, "Update header");
		if (!isModified && !isValid()) {
			// state 1 - no modification & invalid info
			if(headerTitle != null)
				headerTitle.setText(R.string.profile_title_1);
			if(headerDescription != null)
				headerDescription.setText(R.string.profile_description_1);
			if(mSaveMenuItem!= null) {
				mSaveMenuItem.setText(R.string.save);
				mSaveMenuItem.setEnabled(false);
			}
		} else if(isModified && (isValid() || isProfilePictureChanged)) {
			// state 2 - modification & valid info
			if(headerTitle != null)
				headerTitle.setText(R.string.profile_title_2);
			if(headerDescription != null)
				headerDescription.setText(R.string.profile_description_2);
			if(mSaveMenuItem!= null) {
				mSaveMenuItem.setText(R.string.save);
				mSaveMenuItem.setEnabled(true);
			}
		} else if(!isModified && isValid()) {
			// state 3 - no modification & valid info
			if(profile.isTaxFormCompleted()) {
				if(headerTitle != null)
					headerTitle.setText(R.string.profile_title_4);
				if(headerDescription != null)
					headerDescription.setText(R.string.profile_description_4);
			} else {
				// state 3 - no modification & valid info
				if(headerTitle != null)
					headerTitle.setText(R.string.profile_title_3);
				try {
					// Builds the description around a link made from the user token, the tax
					// form's "Url" field and the login state. If "Url" is missing, getString
					// throws and the description is left as it was.
					String webLink = getString(R.string.profile_description_3, Utils.generateWebLink(App.getInstance().getUserPreferences().getToken(), profile.getTaxForm().getString("Url"), App.getInstance().getUserPreferences().isLoggedIn()));
					// Html.fromHtml turns the markup into spans, and LinkMovementMethod below
					// makes the link tappable.
					Spanned descriptionText = Html.fromHtml(webLink);
					if(headerDescription != null)
						headerDescription.setText(descriptionText);
					if(headerDescription != null)
						headerDescription.setMovementMethod(LinkMovementMethod.getInstance());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if(mSaveMenuItem!= null) {
				mSaveMenuItem.setText(R.string.saved);
				mSaveMenuItem.setEnabled(false);
			}
		} else if(isModified && !isValid()) {
			// state 4 - modification & invalid info
			if(headerTitle != null)
				headerTitle.setText(R.string.profile_title_1);
			if(headerDescription != null)
				headerDescription.setText(R.string.profile_description_1);
			if(mSaveMenuItem!= null) {
				mSaveMenuItem.setText(R.string.save);
				mSaveMenuItem.setEnabled(false);
			}
		}
	}
	
	/**
	 * Builds a throwaway Profile from the current field text without touching profile or
	 * tmpProfile. First name, last name, city, address, phone, country and zip code must all be
	 * non-empty, while company is never checked. Example: every field filled, country code "224"
	 * and state empty gives false. With the same input and the country list not yet loaded, the
	 * state check is skipped and the result is true.
	 */
	private boolean isValid() {
		Profile p = new Profile();
		p.setCompany(companyET.getText().toString());
		p.setAddress(addressET.getText().toString());
		p.setCity(cityET.getText().toString());
		p.setFirstName(firstNameET.getText().toString());
		p.setLastName(lastNameET.getText().toString());
		p.setZipCode(zipCodeET.getText().toString());
		p.setPhone(phoneET.getText().toString());
		p.setState(stateET.getText().toString());
		p.setCountry(countryET.getText().toString());
		p.setCountryCode(mSelectedCountryCode);
		
		if(StringUtils.isEmpty(p.getFirstName()) || StringUtils.isEmpty(p.getLastName()) ||
				StringUtils.isEmpty(p.getCity()) || StringUtils.isEmpty(p.getAddress()) ||
				StringUtils.isEmpty(p.getPhone()) || StringUtils.isEmpty(p.getCountry()) ||
				StringUtils.isEmpty(p.getZipCode())) {
			return false;
		}
		
		if(!LocaleUtils.getCountryNames().isEmpty()) {
			if("224".equals(LocaleUtils.getCountryNumericCode(p.getCountry())) && StringUtils.isEmpty(p.getState()))
				return false;				
		}
		
		return true;
	}

	/**
	 * A null code hides the row, the same as any code other than "224".
	 */
	public void showHideStateField() {
		if (mSelectedCountryCode != null && mSelectedCountryCode.equals("224")) {
			findViewById(R.id.tableRowState).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.tableRowState).setVisibility(View.GONE);
		}
	}

	/**
	 * Adds a single Save item shown as an action with a custom view. Clicks on its btn_upload
	 * TextView go to onClick. It starts disabled, and updateHeader then sets its real text and
	 * enabled state, because the header may have been computed before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem item = menu.add(R.string.save);
		item.setActionView(R.layout.profile_save_action);
		
		View uploadBtnView = item.getActionView();
		mSaveMenuItem = (TextView) uploadBtnView
				.findViewById(R.id.btn_upload);
		mSaveMenuItem.setText(getResources().getString(R.string.save));
		
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mSaveMenuItem.setOnClickListener(this);
		mSaveMenuItem.setEnabled(false);
		updateHeader();
		return true;
	}
	
	/**
	 * Rebuilds the snapshot from the views and sets isModified from Profile.equals against
	 * profile. The state name is converted to a code so it matches how profile stores state. The
	 * client id is copied from profile so the snapshot carries the same id. The result overwrites
	 * any value earlier set through setModified.
	 */
	private void updateTmpProfile() {
		if(tmpProfile == null) {
			tmpProfile = new Profile();
		}
		tmpProfile.setClientId(profile.getClientId());
		tmpProfile.setCompany(companyET.getText().toString());
		tmpProfile.setAddress(addressET.getText().toString());
		tmpProfile.setCity(cityET.getText().toString());
		tmpProfile.setFirstName(firstNameET.getText().toString());
		tmpProfile.setLastName(lastNameET.getText().toString());
		tmpProfile.setZipCode(zipCodeET.getText().toString());
		tmpProfile.setPhone(phoneET.getText().toString());
		tmpProfile.setState(LocaleUtils.getStateCode(stateET.getText().toString()));
		tmpProfile.setCountry(countryET.getText().toString());
		tmpProfile.setCountryCode(mSelectedCountryCode);
		
		isModified = !tmpProfile.equals(profile);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_upload:
			// When offline, shows the connection error and returns before any field is copied into
			// profile.
			if(!App.getInstance().isConnectionActive()) {
				showConnectionError();
				return;
			}
			
			isSaveAction = true;
			// Writes the form straight into profile. State goes into both state and stateCode as a
			// code, and the country code comes from the last selection.
			profile.setCompany(companyET.getText().toString());
			profile.setAddress(addressET.getText().toString());
			profile.setCity(cityET.getText().toString());
			profile.setFirstName(firstNameET.getText().toString());
			profile.setLastName(lastNameET.getText().toString());
			profile.setZipCode(zipCodeET.getText().toString());
			profile.setPhone(phoneET.getText().toString());
			profile.setState(LocaleUtils.getStateCode(stateET.getText().toString()));
			profile.setStateCode(profile.getState());
			profile.setCountry(countryET.getText().toString());
			profile.setCountryCode(mSelectedCountryCode);
			
			// The upload runs off the main thread; UpdateProfileTask.onPostExecute handles the
			// result.
			UpdateProfileTask t = new UpdateProfileTask();
			t.execute(profile);
			break;
		case R.id.profile_pic:
			// Opens a content picker for any image type; the result returns through
			// REQUEST_GALLERY.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_GALLERY);
			break;
		case R.id.countryET:
		case R.id.countryTV:
			// Shows the country list and scrolls to the current country's position, which is -1
			// when the code is not found.
			buildCountriesDialog().show().getListView().setSelection(getCountryPositionByCountryCode(mSelectedCountryCode));
			break;
		case R.id.stateET:
        case R.id.stateTV:
			buildStatesDialog().show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_GALLERY:
			if (resultCode == RESULT_OK && data != null) {

				// Resolves the returned content URI to a file path. A null or empty path shows an
				// error dialog and stops before any image load.
				String selectImagePath = RealPathUtil.getRealPath(this, data.getData());
				if(selectImagePath == null || selectImagePath.isEmpty()) {
					
					new AlertDialog.Builder(this)
							.setMessage(getString(R.string.error_invalid_path))
							.setTitle(getString(R.string.error_profile_photo))
							.setPositiveButton(R.string.ok,null).show();
					
					return;
				}
				// Picks the image to restore if loading fails. That is the preference photo when
				// profile has no photo URL, otherwise a file URI for the profile's photo path.
				final String userPhotoUrl = profile.getPhotoUrl();
				PicassoCallback callback;
				if (userPhotoUrl == null) {
					final Object userPhotoPathUrl = mPrefs.getPhoto();
					callback = new PicassoCallback(userImage, this, selectImagePath, userPhotoPathUrl, profile);
				} else {
					final Object userPhotoPathUrl = Uri.fromFile(new File(userPhotoUrl));
					callback = new PicassoCallback(userImage, this, selectImagePath, userPhotoPathUrl, profile);
				}
				// Loads the picked file into the view; PicassoCallback then marks the form
				// modified or restores the old image.
				BitmapUtils.showImageCallback(this, userImage, Uri.fromFile(new File(selectImagePath)), true, true, BitmapUtils.CenterType.CENTER_INSIDE, callback);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Fetches account info in the background and, on success, refreshes profile, the form and the
	 * stored preferences. isSaveAction is cleared whether the task finishes or is cancelled.
	 */
	private class GetAccountInfoTask extends AsyncTask<Date, Void, ApiResponse> {
		
		/**
		 * When set before execute, no loading dialog is shown. UpdateProfileTask uses it because
		 * it manages its own loader.
		 */
		public boolean hideLoader;

		@Override
		protected void onPreExecute() {
			// The loading dialog appears only when preferences show zero uploads and zero sales,
			// and it is made non-cancelable. Otherwise the fetch runs without a dialog.
			if(mPrefs.getUploads() == 0 && mPrefs.getSales() == 0) {
				BaseDialogFragment loadingDialog = null;
				if (!hideLoader) {
					loadingDialog = showLoadingDialog();
				}
				if (loadingDialog != null) {
					loadingDialog.setCancelable(false);
				}
			}	
		}
		
		@Override
		protected ApiResponse doInBackground(Date... params) {
			ApiResponse response = Connection.getAccountInfo(params[0]);
			return response;
		}
		
		@Override
		protected void onCancelled() {
			dismissLoadingDialog();
			isSaveAction = false;
		}

		@Override
		protected void onPostExecute(ApiResponse response) {
			dismissLoadingDialog();
			// Only code 0 is handled as success here; any other code just clears isSaveAction
			// below.
			if (response.code == 0){
				try {
					JSONObject accountObject = response.data;
					profile = new Profile(accountObject);
					if(LocaleUtils.getCountryNames() != null) {
						updateUI();
					}					
					// Stores the account JSON together with the server date from the response.
					App.getInstance().getUserService().updateProfilePreferences(accountObject, response.serverDate);
					Log.d(TAG, "profile.getMessageId()" + profile.getMessageId());
					// The return Intent starts only after a save-triggered fetch and only when the
					// user service reports the account info as complete.
					if(isSaveAction && intentReturnTo != null && App.getInstance().getUserService().isAccountInfoComplete()) {
						startActivity(intentReturnTo);
					}
					showNoticeLayout();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			isSaveAction = false;
		}
	}
	
	/**
	 * Lists the loaded country names. Choosing one stores its numeric code and sets the country
	 * text, which fires the watcher, then updates the state row. It returns the builder so the
	 * caller can show it and set the list selection.
	 */
	public AlertDialog.Builder buildCountriesDialog() {
		final ArrayList<String> countries = LocaleUtils.getCountryNames();
		final CharSequence[] charArray = countries.toArray(new CharSequence[countries.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_country);

		builder.setItems(charArray, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				 mSelectedCountryCode = LocaleUtils.getCountryNumericCode(countries.get(which));
				 countryET.setText(countries.get(which));
				 showHideStateField();
			}
		});
		return builder;
	}

	public AlertDialog.Builder buildStatesDialog() {
		ArrayList<String> states = LocaleUtils.getStateNames();
		final CharSequence[] charArray = states.toArray(new CharSequence[states.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_state);

		builder.setItems(charArray, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Writes the state name into the field and fires the watcher; the name is
				// converted to a code only in updateTmpProfile and on Save.
				stateET.setText(charArray[which]);
			}
		});
		return builder;
	}

	/**
	 * Linear case-insensitive search of the country names; returns the index of the first match or
	 * -1.
	 */
	private int getCountryPosition(String country) {
		int pos = 0;
		for (String c : LocaleUtils.getCountryNames()) {
			if (c.equalsIgnoreCase(country)) {
				return pos;
			}
			pos++;
		}
		return -1;
	}
	
	/**
	 * Finds the code entry whose "code" matches ignoring case, then the index of its "name" in the
	 * names list by exact match. Example: a matching entry whose name sits at index 3 of the names
	 * list returns 3. Entries that fail to parse are skipped, and a null code matches nothing,
	 * giving -1.
	 */
	private int getCountryPositionByCountryCode(String countryCode) {
		JSONArray countryCodes = LocaleUtils.getCountryCodes();
		ArrayList<String> countries = LocaleUtils.getCountryNames();
		for (int i = 0; i < countryCodes.length(); i++) {
			try {
				JSONObject currentCountryObject = (JSONObject) countryCodes.get(i);
				String currentCountryCode = currentCountryObject.getString("code");
				if (currentCountryCode.equalsIgnoreCase(countryCode)) {
					for (int j=0; j< countries.size(); j++) {
						if (countries.get(j).equals(currentCountryObject.getString("name"))) {
							return j;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * Called through the bus once the country refresh finishes.
	 */
	@Subscribe
	public void onCountriesLoaded(CountriesLoadedEvent e) {
		dismissLoadingDialog();
		updateUI();
	}

	/**
	 * Uploads the given profile. A positive error code shows the server's message in a dialog,
	 * while zero means success. On success it fetches account info again without a loader and
	 * clears the photo and modified flags. updateTmpProfile then recomputes isModified from the
	 * fields against the saved profile.
	 */
	public class UpdateProfileTask extends AsyncTask<Profile, Void, ApiResponse>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog();
		}
		
		@Override
		protected ApiResponse doInBackground(Profile... params) {
			return Connection.updateProfile(params[0]);
		}
		
		@Override
		protected void onPostExecute(ApiResponse response) {
			super.onPostExecute(response);
			// Dismisses only when the loader is still visible.
			if (isLoadingDialogVisible()) {
				dismissLoadingDialog();
			}
			if(response.code != 0){
				isSaveAction = false;
				if(response.code >0){
					new AlertDialog.Builder(EditProfileActivity.this)
							.setMessage(response.errorMessage)
							.setTitle(getString(R.string.error_update_profile))
							.setPositiveButton(R.string.ok,null).show();
				}
			} else {
				try {
					GetAccountInfoTask t = new GetAccountInfoTask();
					t.hideLoader = true;
					t.execute(mPrefs.getLastServerDate());
					if(LocaleUtils.getCountryNames() != null) {
						updateUI();
					}					
					isProfilePictureChanged = false;
					isModified = false;
					updateTmpProfile();
					updateHeader();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	/**
	 * Only afterTextChanged does work. It fires for typed edits and for the country and state
	 * TextViews when a dialog sets their text.
	 */
	private TextWatcher editTextChangedWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {					
		}

		@Override
		public void afterTextChanged(Editable s) {
			updateTmpProfile();
			updateHeader();
		}
	};

	/**
	 * Ties an image load to the profile it updates and the image to restore if the load fails.
	 */
	public class PicassoCallback implements Callback {
		private ImageView mProfilePhotoView;
		private String mNewImagePath;
		private EditProfileActivity mActivity;
		private Object mOldImagePath;
		private Profile mUserProfile;

		public PicassoCallback(ImageView profilePhotoView, EditProfileActivity activity, String newImagePath, Object oldImagePath, Profile userProfile) {
			this.mProfilePhotoView = profilePhotoView;
			this.mOldImagePath = oldImagePath;
			this.mActivity = activity;
			this.mNewImagePath = newImagePath;
			this.mUserProfile = userProfile;
		}

		@Override
		public void onSuccess() {
			// Records the new path as the profile's photo URL and forces the modified and
			// picture-changed flags. updateHeader can then enable Save even while the fields are
			// invalid.
			mUserProfile.setPhotoUrl(mNewImagePath);
			mActivity.setModified(true);
			mActivity.setProfilePictureChanged(true);
			updateHeader();			
		}

		@Override
		public void onError(Exception e) {
			RemoteLog.d(TAG, e);
			new AlertDialog.Builder(mActivity)
					.setMessage(getString(R.string.error_access_image))
					.setTitle(getString(R.string.error_profile_photo))
					.setPositiveButton(R.string.ok, null)
					.show();
			// Restores the previous image after the error dialog is shown.
			BitmapUtils.showImage(mActivity, mProfilePhotoView, mOldImagePath, true, false, BitmapUtils.CenterType.CENTER_INSIDE);
		}
	}
	
	public void showNoticeLayout() {
		// The notice appears only for message id 7, and tapping it hides it again.
		if (profile.getMessageId() == 7) {
			final LinearLayout noticeLayout = (LinearLayout) findViewById(R.id.noticeLayout);
			TextView noticeText = (TextView) findViewById(R.id.noticeText);
			noticeText.setText(profile.getProfileMessage());
			noticeLayout.setVisibility(View.VISIBLE);

			noticeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					noticeLayout.setVisibility(View.GONE);
				}
			});
		}
	}
	
	public void setModified(boolean isApplicationModified) {
		isModified = isApplicationModified;
	}
	
	public void setProfilePictureChanged(boolean isProfilePictureChanged) {
		this.isProfilePictureChanged = isProfilePictureChanged;
	}

	/**
	 * Overrides the base class hook with no action.
	 */
	@Override
	public void onPermissionGranted(String permission) {
	}
}
