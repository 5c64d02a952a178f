/*
 * Edits the title, description and keywords of a picture passed in through the intent, and its
 * categories when the caller allows it. Form checks come from ImageAndFieldsActivity. Saving
 * writes the fields to the local database, then posts an info update event, plus a category update
 * event when categories are editable, on the bus. Replies come back as Updated events. The screen
 * closes once every required update has succeeded; a failure dismisses the progress dialog and
 * shows the error from that reply.
 */
package com.quarolin.lite.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.events.UpdateImageCategoriesEvent;
import com.quarolin.lite.events.UpdateImageDataEvent;
import com.quarolin.lite.events.UpdatedImageCategoriesEvent;
import com.quarolin.lite.events.UpdatedImageDataEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class EditImageSalesActivity extends ImageAndFieldsActivity implements View.OnClickListener {

    /**
     * Both extras are required; onCreate finishes at once if either is missing.
     */
    public static final String EXTRA_CAN_BE_EDITED = "can_be_edited";
    public static final String EXTRA_PICTURE = "picture";
    /**
     * Set only when a category pick differs from the current one; the form needs it unless a text
     * field changed.
     */
    private boolean mCategoriesChanged;
    /**
     * When false, the bottom layout and category area stay hidden and no category update is sent.
     */
    private boolean mCategoriesCanBeEdited;
    /**
     * Set by either reply handler on failure and cleared as soon as the error is shown, so each
     * failure produces one error dialog.
     */
    private boolean updateFailed;
    private ProgressDialog progressDialog;
    private boolean imageCategoriesUpdated;
    private boolean imageInfoUpdated;
    private boolean mCategoryLayoutVisible;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_image_sales);
        fixInsets();

        App.setupUI(findViewById(R.id.llInputs), viewTouchListener);
        App.setupUI(findViewById(R.id.imgSelected), viewTouchListener);

        Intent data = getIntent();
        if (!data.hasExtra(EXTRA_PICTURE) || !data.hasExtra(EXTRA_CAN_BE_EDITED)) {
            finish();
            // The return keeps the setup below from running without a picture after finish().
            return;
        }

        mPicture = data.getParcelableExtra(EXTRA_PICTURE);
        mCategoriesCanBeEdited = data.getBooleanExtra(EXTRA_CAN_BE_EDITED, false);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));

        // updateLayout needs this for the category area to be shown.
        mShowMore = true;

        createHeaderView();
        populateView();

        applyKeyboardFix();
        updateLayout();
        enableNoConnectivityNotif();
    }

    public void createHeaderView(){
        super.createHeaderView(false);
    }

    /**
     * The fields are filled and validated before the text watchers are added, so filling them does
     * not fire the watchers.
     */
    private void populateView() {
        showImages();
        populateInputLines();
        validateInputLines();
        super.populateCategoryView();
        addTextWatchers();
    }

    private void validateInputLines() {
        validateTitle(mTitle.getText().toString().trim());
        validateDescription(mDescription.getText().toString().trim());
    }

    @Override
    public void setBottomLayoutVisibility(boolean visible) {
        // Requests are ignored when categories cannot be edited, so mBottomLayoutVisible keeps its
        // value.
        if (!mCategoriesCanBeEdited) {
            return;
        }
        mBottomLayoutVisible = visible;
        updateLayout();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuItem item = menu.add(R.string.upload);

        item.setActionView(R.layout.save_changes_edit_image);
        mSubmitButtonEnabled = (TextView) item.getActionView().findViewById(R.id.btn_save_enabled);
        mSubmitButtonDisabled = (TextView) item.getActionView().findViewById(R.id.btn_save_disabled);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        mSubmitButtonEnabled.setOnClickListener(this);
        mSubmitButtonDisabled.setOnClickListener(this);

        validateForm();

        return true;
    }

    /**
     * Starts from the base checks, always with errors on. If those pass, the result becomes the
     * category check, which fails with category_error_no_change unless a category changed. Any
     * change to title, description or keywords then forces it back to valid. So an edited title
     * with unchanged categories is valid, while no change at all is not.
     */
    @Override
    public ImageAndFieldsActivity.FormValidation checkInputsValid(boolean showError) {
        FormValidation f = super.checkInputsValid(true);

        if (f.valid) {
            f = validateCategories();

            if (isTitleTextChanged() || isDescriptionTextChanged() || isKeywordsChanged()) {
                f.valid = true;
            }
        }
        return f;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_save_enabled:
            case R.id.btn_save_disabled:

                // Without a connection nothing is saved locally either; only the error is shown.
                if (!App.getInstance().isConnectionActive()) {
                    showConnectionError();
                } else {
                    saveChanges();
                }
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    private FormValidation validateCategories() {
        FormValidation f = new FormValidation();

        if (mCategoriesChanged) {
            f.valid = true;
        } else {
            f.valid = false;
            f.errorMessageId = R.string.category_error_no_change;
        }

        return f;
    }

    /**
     * Only a valid form copies the extracted text into mPicture, saves the listed columns and
     * starts the server updates; the submit button state is refreshed either way.
     */
    private void saveChanges() {
        
        // Validate fields
        FormValidation f = validateForm(true);

        if (f.valid) {
            ImageAndFieldsActivity.ExtractInputData extractedData = new ImageAndFieldsActivity.ExtractInputData().invoke();
            String title = extractedData.getTitle();
            String description = extractedData.getDescription();
            String keywords = extractedData.getKeywords();
            mPicture.setTitle(title);
            mPicture.setDescription(description);
            mPicture.setKeywords(keywords);

            // These names select the picture fields updatePicture writes; categories are added
            // only when they are editable.
            ArrayList<String> changes = new ArrayList<>();
            changes.add("server_id");
            changes.add("title");
            changes.add("description");
            changes.add("keywords");
            changes.add("photo_url");
            changes.add("submitted");
            changes.add("state");

            if (mCategoriesCanBeEdited) {
                changes.add("categories");
            }

            App.getInstance().getDatabase().updatePicture(false, mPicture, changes);

            updateImageOnServer();
        }
        updateSubmitButtonState(f.valid);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CATEGORY && resultCode == RESULT_OK) {
            String category = data.getStringExtra("selected_category");
            // The row defaults to 0 when missing. The flag is set only when that row had no
            // category or a different one, so picking the same category again is not a change.
            int row = data.getIntExtra("row", 0);

            if (!mPicture.hasCategory(row) || !mPicture.getCategory(row).equals(category)) {
                mPicture.setCategory(row, category);
                mCategoriesChanged = true;
            }

            validateForm();
            super.populateCategoryView();
        }
    }

    private void updateImageOnServer() {
        
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // The replies arrive through onUpdatedImageInfo and onUpdatedImageCategories, each of
        // which calls checkUpdatesSuccessful.
        imageInfoUpdated = false;
        imageCategoriesUpdated = false;
        updateImageInfo();
        if (mCategoriesCanBeEdited) {
            updateImageCategoriesData();
        }
    }

    private void updateImageInfo() {
        getBus().post(new UpdateImageDataEvent(mPicture));
    }

    private void updateImageCategoriesData() {
        getBus().post(new UpdateImageCategoriesEvent(mPicture));
    }

    @Subscribe
    public void onUpdatedImageInfo(UpdatedImageDataEvent event) {
        // Each reply sets only its own success flag or the shared failure flag, then passes its
        // own response on, so the error shown is the one from the reply that failed.
        if (event.result.isSuccess()) {
            imageInfoUpdated = true;
        } else {
            updateFailed = true;
        }
        checkUpdatesSuccessful(event.result);
    }

    @Subscribe
    public void onUpdatedImageCategories(UpdatedImageCategoriesEvent event) {
        if (event.result.isSuccess()) {
            imageCategoriesUpdated = true;
        } else {
            updateFailed = true;
        }
        checkUpdatesSuccessful(event.result);
    }

    private void checkUpdatesSuccessful(ApiResponse response) {
        // The screen closes only after the info update, and the category update when categories
        // are editable, have both succeeded. The success flags are cleared when a save starts, so
        // a success from an earlier attempt does not count.
        if (imageInfoUpdated && (!mCategoriesCanBeEdited || imageCategoriesUpdated)) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            finish();
        }

        // Failure handling runs after the success check, and each failed reply shows its own error
        // dialog.
        if (updateFailed) {
            updateFailed = false;

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showInfoDialog(response.errorMessage);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void updateLayout() {
        super.updateLayout();
        // moreDetails is always hidden here; categories show only when not fullscreen, editable,
        // with the bottom layout visible and mShowMore set.
        setElementVisibility(moreDetails, false);
        setElementVisibility(mLlCategories, !mIsFullscreen && mCategoriesCanBeEdited && mBottomLayoutVisible && mShowMore);
    }
}
