package com.quarolin.lite.activity;

import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.Person;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.FetchPicturesEvent;
import com.quarolin.lite.events.FetchUnfinishedPicturesEvent;
import com.quarolin.lite.events.ImageSuggestedInfoLoadedEvent;
import com.quarolin.lite.events.LoadedUnfinishedPicturesEvent;
import com.quarolin.lite.events.TitleCharacteristicEvent;
import com.quarolin.lite.modelrelease.models.ModelRelease;
import com.quarolin.lite.modelrelease.repository.ModelReleaseRepository;
import com.quarolin.lite.sendinreview.SendPictureInReviewDispatcher;
import com.quarolin.lite.submitimported.SubmitImportedPicturesDispatcher;
import com.quarolin.lite.suggest.SuggestDispatcher;
import com.quarolin.lite.suggest.SuggestPicturesWorker;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Describes and submits pictures one after another: title, description, keywords (or keymaster
 * comments), categories and model releases. Submitting stores the fields, marks the picture
 * submitted and starts the send-in-review work, then the next picture of the list is shown. After
 * the last one the awaiting list of the main screen opens.
 */
public class ImageDetailsActivity extends ImageAndFieldsActivity implements View.OnClickListener {

    private static final String EXTRA_PICTURES = "pictures";
    private static final String EXTRA_PICTURE_INDEX = "picture_index";
    private static final String EXTRA_PICTURES_NUM = "pictures_num";
    private static final String EXTRA_PREFILL = "prefill";
    private static final String EXTRA_IMAGE_OBJECT = "image_object";
    private static final String EXTRA_AWAITING_IMAGES_PAGE = "awaiting_images_page";

    public static final int REQUEST_MODEL_RELEASES = 2;

    private ArrayList<Picture> mPictures;
    private int mPictureIndex;
    private int mPicturesNum;
    /**
     * Last page of the unfinished list the pictures came from; 0 when the list is not paged.
     */
    private int mAwaitingImagesPage;
    private boolean mLoadingNextPage;
    /**
     * Whether the text fields start from the picture's own values. Otherwise they start empty and
     * offer the previous values and the suggestions.
     */
    private boolean mPrefill;

    private ArrayList<ModelRelease> mModelReleases = new ArrayList<>();
    private View mLlBottom;
    private TextView mTvModelReleases;
    private TextView mTvModelReleasesValidator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_details);
        fixInsets();

        App.setupUI(findViewById(R.id.llInputs), viewTouchListener);
        App.setupUI(findViewById(R.id.imgSelected), viewTouchListener);

        Intent data = getIntent();
        // ImageRejectedActivity sends one picture; the lists send the pictures and where to start.
        if (data.hasExtra(EXTRA_IMAGE_OBJECT)) {
            mPictures = new ArrayList<>();
            mPictures.add((Picture) data.getParcelableExtra(EXTRA_IMAGE_OBJECT));
        } else {
            mPictures = data.getParcelableArrayListExtra(EXTRA_PICTURES);
        }

        if (mPictures == null || mPictures.isEmpty()) {
            finish();
            return;
        }

        mPictureIndex = data.getIntExtra(EXTRA_PICTURE_INDEX, 0);
        if (savedInstanceState != null) {
            mPictureIndex = savedInstanceState.getInt(EXTRA_PICTURE_INDEX, mPictureIndex);
        }
        mPictureIndex = Math.max(0, Math.min(mPictureIndex, mPictures.size() - 1));
        mPicturesNum = data.getIntExtra(EXTRA_PICTURES_NUM, mPictures.size());
        mAwaitingImagesPage = data.getIntExtra(EXTRA_AWAITING_IMAGES_PAGE, 0);
        // The single picture of ImageRejectedActivity comes without the extra and keeps its values.
        mPrefill = data.getBooleanExtra(EXTRA_PREFILL, true);

        mKeymasterProgram = mPrefs.isKeyMaster();
        mBottomLayoutVisible = true;

        createHeaderView(true);

        mLlBottom = findViewById(R.id.llBottom);
        mTvModelReleases = (TextView) findViewById(R.id.tvModelReleases);
        mTvModelReleases.setOnClickListener(this);
        mTvModelReleasesValidator = (TextView) findViewById(R.id.tvModelReleasesValidator);
        mTvModelReleasesValidator.setOnClickListener(this);
        mSubmitButtonEnabled = (TextView) findViewById(R.id.btn_submit_enabled);
        mSubmitButtonEnabled.setOnClickListener(this);
        mSubmitButtonDisabled = (TextView) findViewById(R.id.btn_submit_disabled);
        mSubmitButtonDisabled.setOnClickListener(this);

        applyKeyboardFix();

        showPicture();

        // The suggest worker serves the pictures of this screen first.
        SuggestDispatcher.runNow(this);

        enableNoConnectivityNotif();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_PICTURE_INDEX, mPictureIndex);
    }

    @Override
    protected void onDestroy() {
        SuggestPicturesWorker.setCurrentPictures(null);
        SuggestPicturesWorker.setCurrentPicture(null);
        super.onDestroy();
    }

    /**
     * Fills the form with the picture at mPictureIndex.
     */
    private void showPicture() {
        // The database copy has the state, server id and suggestions the workers wrote since the
        // list was made.
        Picture picture = mPictures.get(mPictureIndex);
        if (picture.getId() != 0) {
            Picture stored = App.getInstance().getDatabase().getPicture(picture.getId());
            if (stored != null) {
                picture = stored;
                mPictures.set(mPictureIndex, picture);
            }
        }
        mPicture = picture;

        SuggestPicturesWorker.setCurrentPictures(mPictures);
        SuggestPicturesWorker.setCurrentPicture(mPicture);

        clearForm();

        if (mPrefill) {
            populateInputLines();
        } else {
            applySuggestions();
        }

        validateTitle(mTitle.getText().toString());
        validateDescription(mDescription.getText().toString());
        validateKeywords();
        populateCategoryView();
        updateCategoriesValidator(mPicture.getCategories());

        mModelReleases = loadModelReleases(mPicture);
        updateModelReleasesView();

        showImages();
        addTextWatchers();
        validateForm();
        updateLayout();

        if (mTitle.getText().toString().trim().length() > 0) {
            checkTitleOriginality(mTitle.getText().toString().trim());
        }

        int count = mAwaitingImagesPage > 0 ? Math.max(mPicturesNum, mPictures.size()) : mPictures.size();
        setTitle(getString(R.string.image_fields_counter, mPictureIndex + 1, count));
    }

    private void clearForm() {
        removeTextWatchers();

        allKeywords.clear();
        manualKeywords.clear();
        mLlKeywords.removeAllViews();
        mKeywords.setText("");
        updateKeywordsLayout();

        mTitle.setText("");
        mDescription.setText("");
        mKeymasterComments.setText("");
        lastAppliedTitle = null;
        mSuggestedKeywords = false;
        mSuggestedKeymaster = false;
        titleOriginality.setVisibility(View.GONE);
    }

    /**
     * Puts the suggested keywords in the keywords and the keymaster comments, where still empty.
     */
    private void applySuggestions() {
        String suggested = mPicture.getSuggestedKeywords();
        if (TextUtils.isEmpty(suggested) || TextUtils.isEmpty(suggested.trim())) return;

        removeTextWatchers();
        if (allKeywords.isEmpty() && mKeywords.getText().toString().trim().length() == 0) {
            for (String keyword : suggested.trim().split(" +")) {
                addKeyword(keyword, true);
            }
            mSuggestedKeywords = !allKeywords.isEmpty();
            mKeywords.setText(allKeywords.isEmpty() ? "" : " ");
        }
        if (mKeymasterComments.getText().toString().trim().length() == 0) {
            mSuggestedKeymaster = true;
            mKeymasterComments.setText(suggested);
        }
        addTextWatchers();
        scrollKeywords();
        validateKeywords();
    }

    @Subscribe
    public void onImageSuggestedInfoLoaded(ImageSuggestedInfoLoadedEvent event) {
        if (mPicture == null || event.pictureId != mPicture.getId()) return;

        // The worker writes the database before posting.
        Picture stored = App.getInstance().getDatabase().getPicture(mPicture.getId());
        if (stored != null) {
            mPicture.setSuggested(stored.hasSuggested());
            mPicture.setSuggestedKeywords(stored.getSuggestedKeywords());
            mPicture.setSuggestedCategories(new ArrayList<>(stored.getSuggestedCategories()));
        }

        applySuggestions();
        populateCategoryView();
        validateForm();
        updateLayout();
    }

    /**
     * The originality of the title being typed: green when original, pink when common.
     */
    @Subscribe
    public void onTitleCharacteristic(TitleCharacteristicEvent event) {
        if (mPicture == null || event.getImageId() != mPicture.getServerId()) return;
        // An answer for a title that was changed since is dropped.
        if (event.getTitle() != null && !event.getTitle().trim().equals(mTitle.getText().toString().trim())) return;
        if (mTitle.getText().toString().trim().length() == 0 || mTitleValidator.getVisibility() == View.VISIBLE) return;

        ShapeDrawable face = new ShapeDrawable(new OvalShape());
        face.getPaint().setColor(getResources().getColor(event.getOriginality() >= 50 ? R.color.green : R.color.pink));
        titleOriginality.setImageDrawable(face);
        titleOriginality.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the picture's releases from its local model ids and its server model ids.
     */
    private ArrayList<ModelRelease> loadModelReleases(Picture picture) {
        ArrayList<ModelRelease> releases = new ArrayList<>();
        DatabaseHandler db = App.getInstance().getDatabase();

        if (!TextUtils.isEmpty(picture.getLocalModels())) {
            List<Person> persons = App.getInstance().getModelReleaseRepository()
                    .findByIds(Arrays.asList(picture.getLocalModels().split(" *, *")));
            releases.addAll(ModelReleaseRepository.convertPersonsToModelReleases(persons));
        }

        if (!TextUtils.isEmpty(picture.getServerModels())) {
            for (String serverId : picture.getServerModels().split(" *, *")) {
                try {
                    Person person = db.getModelByServerId(Integer.parseInt(serverId));
                    if (person != null) {
                        releases.add(new ModelRelease(person));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        return releases;
    }

    private void updateModelReleasesView() {
        int count = mModelReleases.size();
        if (count == 0) {
            mTvModelReleases.setText(R.string.no_model_release_documents);
        } else if (count == 1) {
            mTvModelReleases.setText(R.string.one_model_release_document);
        } else {
            mTvModelReleases.setText(String.format(getString(R.string.model_release_documents), count));
        }

        // The previous releases are offered while the picture has none.
        if (count == 0 && mLastModelReleaseIds != null && !mLastModelReleaseIds.isEmpty()) {
            mTvModelReleasesValidator.setText(R.string.use_previous);
            mTvModelReleasesValidator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_reload, 0);
            mTvModelReleasesValidator.setVisibility(View.VISIBLE);
        } else {
            mTvModelReleasesValidator.setVisibility(View.GONE);
        }
    }

    private void onUsePreviousModelReleasesClick() {
        List<Person> persons = App.getInstance().getModelReleaseRepository().findByIds(mLastModelReleaseIds);
        mModelReleases = new ArrayList<>(ModelReleaseRepository.convertPersonsToModelReleases(persons));
        mPicture.setModelReleases(mModelReleases);
        updateModelReleasesView();
    }

    private void startSelectModelReleaseActivity() {
        Intent intent = new Intent(this, SelectModelReleaseActivity.class);
        intent.putParcelableArrayListExtra(SelectModelReleaseActivity.EXTRA_MODELS, mModelReleases);
        startActivityForResult(intent, REQUEST_MODEL_RELEASES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || mPicture == null) return;

        if (requestCode == REQUEST_CATEGORY) {
            String category = data.getStringExtra("selected_category");
            int row = data.getIntExtra("row", 0);

            mPicture.setCategory(row, category);
            updateCategoriesValidator(mPicture.getCategories());
            populateCategoryView();
            validateForm();
        } else if (requestCode == REQUEST_MODEL_RELEASES) {
            ArrayList<ModelRelease> releases = data.getParcelableArrayListExtra(SelectModelReleaseActivity.EXTRA_MODELS);
            mModelReleases = releases == null ? new ArrayList<ModelRelease>() : releases;
            mPicture.setModelReleases(mModelReleases);
            updateModelReleasesView();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit_enabled:
            case R.id.btn_submit_disabled:
                submit();
                break;
            case R.id.tvModelReleases:
                startSelectModelReleaseActivity();
                break;
            case R.id.tvModelReleasesValidator:
                onUsePreviousModelReleasesClick();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Stores the form in the picture and marks it submitted. SendPictureInReviewWorker then sends
     * it to review once it is PROCESSED; an imported picture is first submitted to its import by
     * SubmitImportedPicturesWorker.
     */
    private void submit() {
        // Text still typed in the keywords field counts.
        if (mKeywords.getText().toString().trim().length() > 0) {
            addKeywordsOnEvent();
        }

        FormValidation f = validateForm(true);
        if (!f.valid) {
            if (f.errorMessageId != -1) {
                showInfoDialog(getString(f.errorMessageId));
            }
            return;
        }

        ExtractInputData input = new ExtractInputData().invoke();
        String keymasterComments = mKeymasterComments.getText().toString().trim();

        // A refused picture goes back only with a changed title, description or keywords.
        if (mPicture.isRejected() && !mKeymasterProgram
                && !validateRejectedPicture(mPicture, input.getTitle(), input.getDescription(), input.getKeywords())) {
            showInfoDialog(getString(R.string.image_fields_rejected_unchanged));
            return;
        }

        ArrayList<String> changes = new ArrayList<>();
        mPicture.setKeymaster(mKeymasterProgram);
        changes.add("keymaster");
        if (mKeymasterProgram) {
            mPicture.setKeymasterComments(keymasterComments);
            changes.add("keymasterComments");
        } else {
            mPicture.setTitle(input.getTitle());
            mPicture.setDescription(input.getDescription());
            mPicture.setKeywords(input.getKeywords());
            // A copy: the extracted list may be the picture's own list.
            mPicture.setCategories(new ArrayList<>(input.getCategories()));
            changes.add("title");
            changes.add("description");
            changes.add("keywords");
            changes.add("categories");
        }
        changes.add("local_models");
        changes.add("server_models");

        mPicture.setSubmitted(true);
        changes.add("submitted");

        // A refused picture is reviewed again as a PROCESSED, resubmitted one; Picture.fromJson
        // keeps that state while the server still lists it as refused.
        if (mPicture.isRejected()) {
            mPicture.setResubmitted(true);
            mPicture.setState(Picture.State.PROCESSED);
            changes.add("resubmitted");
            changes.add("state");
        }

        App.getInstance().getDatabase().updatePicture(true, mPicture, changes);

        saveLastSubmittedInfo(input, keymasterComments);

        SendPictureInReviewDispatcher.runNow(this);
        if (mPicture.getImportSite() != null) {
            SubmitImportedPicturesDispatcher.runNow(this);
        }

        showNextPicture();
    }

    /**
     * Keeps the submitted values for the "use previous" offers, on this screen and later ones.
     */
    private void saveLastSubmittedInfo(ExtractInputData input, String keymasterComments) {
        if (mKeymasterProgram) {
            lastSubmittedImageInfoProvider.setKeymasterComments(keymasterComments);
            mLastKeymasterComments = keymasterComments;
        } else {
            lastSubmittedImageInfoProvider.setTitle(input.getTitle());
            lastSubmittedImageInfoProvider.setDescription(input.getDescription());
            lastSubmittedImageInfoProvider.setKeywords(input.getKeywords());
            lastSubmittedImageInfoProvider.setCategories(mPicture.getCategories());
            mLastTitle = input.getTitle();
            mLastDescription = input.getDescription();
            mLastKeywords = input.getKeywords();
            mLastCategories = new ArrayList<>(mPicture.getCategories());
        }

        ArrayList<String> modelReleaseIds = new ArrayList<>();
        for (ModelRelease release : mModelReleases) {
            if (release.getLocalId() > 0) {
                modelReleaseIds.add(String.valueOf(release.getLocalId()));
            }
        }
        lastSubmittedImageInfoProvider.setModelReleases(modelReleaseIds);
        mLastModelReleaseIds = modelReleaseIds;
    }

    private void showNextPicture() {
        if (mPictureIndex + 1 < mPictures.size()) {
            mPictureIndex++;
            showPicture();
        } else if (mAwaitingImagesPage > 0 && mPictures.size() < mPicturesNum) {
            // The rest of the unfinished list is loaded page by page.
            mLoadingNextPage = true;
            showLoadingDialog();
            getBus().post(new FetchUnfinishedPicturesEvent(mAwaitingImagesPage + 1, FetchPicturesEvent.DEFAULT_PAGE_SIZE, false));
        } else {
            finishSubmitting();
        }
    }

    @Subscribe
    public void onUnfinishedPicturesLoaded(LoadedUnfinishedPicturesEvent event) {
        if (!mLoadingNextPage) return;
        mLoadingNextPage = false;
        dismissLoadingDialog();

        mAwaitingImagesPage = event.getPage();
        int size = mPictures.size();
        for (Picture picture : event.getPictures()) {
            if (picture != null && !picture.isSubmitted() && !mPictures.contains(picture)) {
                mPictures.add(picture);
            }
        }

        if (mPictures.size() > size && mPictureIndex + 1 < mPictures.size()) {
            mPictureIndex++;
            showPicture();
        } else {
            finishSubmitting();
        }
    }

    private void finishSubmitting() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(Navigation.EXTRA_NAVIGATE, Navigation.EXTRA_NAV_AWAITING_FILES);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void setBottomLayoutVisibility(boolean visible) {
        mBottomLayoutVisible = visible;
        updateLayout();
    }

    @Override
    protected void updateLayout() {
        super.updateLayout();
        if (mLlBottom != null) {
            setElementVisibility(mLlBottom, mBottomLayoutVisible && !mIsFullscreen);
        }
    }
}
