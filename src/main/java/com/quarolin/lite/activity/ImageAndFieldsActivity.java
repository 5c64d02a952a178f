/*
 * Drives the picture-details form: the title, description and keyword fields, the keymaster
 * comments, three category rows and a preview image that can go full screen. Title and description
 * edits go through throttled watchers. Each edit re-validates at once, and after a quiet second
 * the keywords are rebuilt on the main thread from the title and description, so allKeywords,
 * manualKeywords and the bubble views in mLlKeywords stay in step. Every check feeds validateForm,
 * which toggles the enabled or disabled submit view. "Use previous" validators restore values
 * saved from the last submission. Category rows open SelectCategoryActivity. onCreate must run
 * before createHeaderView, and createHeaderView before any populate or validate call, because
 * those read the views it binds.
 */
package com.quarolin.lite.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.R;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.CategoryInfo;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.DismissLoadingDialogEvent;
import com.quarolin.lite.events.TitleOriginalityCheckEvent;
import com.quarolin.lite.glide.ImageLoaderFactory;
import com.quarolin.lite.manager.LastSubmittedImageInfoProvider;
import com.quarolin.lite.permissionaware.PermissionAwareActivity;
import com.quarolin.lite.utils.StringUtils;
import com.quarolin.lite.utils.Utils;
import com.quarolin.lite.views.TouchImageView;
import com.github.florent37.viewtooltip.ViewTooltip;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Suppresses deprecation warnings for calls such as Resources.getColor(int),
 * Resources.getDrawable(int) and Html.fromHtml(String) used throughout the class.
 */
@SuppressWarnings("deprecation")
abstract public class ImageAndFieldsActivity extends PermissionAwareActivity implements View.OnClickListener {

    /**
     * Logcat tag for the keyword and category debug messages.
     */
    public static final String TAG = ImageAndFieldsActivity.class.getSimpleName();

    // Common words which are never accepted as keywords
    protected static String[] mValidatorString = "IN FOR ABOUT ON AT AND WITH BY WITHOUT AMONG BEFORE BETWEEN AFTER DURING SINCE WITHIN INSTEAD FROM BESIDE UPON THROUGH INTO IS AM ARE HE SHE THEY THAT THIS IT WE THOSE THESE SO BY BUT OF ALTHOUGH UNTIL WHEN WHILE BECAUSE SINCE BUT NOR YET OR THE AN A ALMOST ALWAYS DAILY REALLY LESS ONLY AMONG"
            .toLowerCase().split(" ");

    /**
     * Length in milliseconds of the fade played before a deleted keyword bubble is removed.
     */
    public static final int KEYWORD_FADE_OUT_DURATION = 200;

    /**
     * Holds every keyword now shown as a bubble, in insertion order, whether generated or typed;
     * addKeyword uses it to reject duplicates.
     */
    protected ArrayList<String> allKeywords = new ArrayList<>();
    /**
     * Keywords the user entered or restored; they survive regeneration from title and description,
     * while generated ones are dropped once no longer produced.
     */
    protected ArrayList<String>	manualKeywords = new ArrayList<>();

    /**
     * Set on each enabled description edit and never reset in this class; read through
     * isDescriptionTextChanged.
     */
    private boolean mDescriptionTextChanged;

    /**
     * The title as last written into the description, kept in StringUtils.ucFirst form;
     * applyKeywordsFromTitle strips it from the description start when the title changes.
     */
    protected String		lastAppliedTitle;

    /**
     * Per-row views for the three category rows, bound in setupCategoriesViewItems and grouped
     * into mCategoriesList by row index.
     */
    private ImageButton     mFirstSuggestedCategory;
    private ImageButton     mSecondSuggestedCategory;
    private ImageButton     mThirdSuggestedCategory;

    private View            mFirstArrow;
    private View            mSecondArrow;
    private View            mThirdArrow;

    private TextView        mTvFirstSubcategory;
    private TextView        mTvSecondSubcategory;
    private TextView        mTvThirdSubcategory;

    private TextView        mTvFirstCategory;
    private TextView        mTvSecondCategory;
    private TextView        mTvThirdCategory;

    private LinearLayout	mLLFirstCategoryRow;
    private LinearLayout    mLLSecondCategoryRow;
    private LinearLayout    mLLThirdCategoryRow;

    /**
     * Created while the activity is constructed, so its posted keyword tasks run on the main
     * thread even when posted from the throttling timer thread.
     */
    protected Handler		typingHandler = new Handler();
    /**
     * True when createHeaderView finds any saved previous title, description, keywords or
     * keymaster comments.
     */
    protected boolean		isUsePreviousAvailable = false;

    private boolean mTitleTextChanged;

    /**
     * Called from the global layout listener with true when the soft keyboard is judged hidden and
     * false when shown.
     */
    public abstract void setBottomLayoutVisibility(boolean isSoftKeyboardActive);

    /**
     * The picture being edited; many methods return early or report an error when it is null.
     */
    protected Picture			mPicture;
    protected Preferences		mPrefs;

    protected ImageView			mImgPicture;
    protected EditText			mTitle;
    protected TextView			mTitleValidator;
    protected EditText			mDescription;
    protected TextView			mDescriptionValidator;
    protected HorizontalScrollView scrollDescription;
    protected HorizontalScrollView scrollTitle;
    protected LinearLayout		mLlCategories;
    protected LinearLayout		mLlKeywords;
    protected LinearLayout		mLlKeymasterComments;
    protected HorizontalScrollView	mHorizontalScrollView;
    protected EditText			mKeywords;
    protected EditText			mKeymasterComments;
    protected TextView			mKeywordsValidator;
    protected TextView			mKeymasterCommentsValidator;
    protected ImageButton		btnKeywordsDeleteAll;
    protected ImageButton          btnSuggestedKeywords;
    protected ImageButton          btnSuggestedKeymaster;
    protected TextView			mSubmitButtonEnabled;
    protected TextView			mSubmitButtonDisabled;
    protected RelativeLayout       mLlTitle;
    protected RelativeLayout       mLlDescription;
    protected RelativeLayout       mLlKeywordsRow;
    protected LinearLayout        optionalContainer;
    protected TextView             moreDetails;
    protected TextView             mTvCategoriesValidator;
    protected LastSubmittedImageInfoProvider lastSubmittedImageInfoProvider;
    protected String			mLastTitle;
    protected String			mLastDescription;
    protected String			mLastKeywords;
    protected String			mLastKeymasterComments;
    /**
     * Categories of the last submission, loaded once in onCreate; drives the "use previous
     * categories" offer.
     */
    protected ArrayList<String>	mLastCategories;
    protected ArrayList<String>	mLastModelReleaseIds;
    /**
     * Expanded mode: shows the optional container and categories and stops the description from
     * being rewritten from the title.
     */
    protected boolean               mShowMore;
    /**
     * When true, only the keymaster comments section is shown and checkInputsValid validates only
     * that field.
     */
    protected boolean		mKeymasterProgram;
    /**
     * True when the picture's categories are its suggested ones; category reads then use the
     * suggested list.
     */
    protected boolean		mSuggestedCategories;
    /**
     * True when the picture's keywords match its suggested keywords; hides the initial "use
     * previous" keyword offer and shows the suggested-keywords icon.
     */
    protected boolean		mSuggestedKeywords;
    private boolean mKeywordsChanged;
    protected boolean		mSuggestedKeymaster;

    /**
     * Full-screen preview state; updateLayout hides every form section while it is set.
     */
    protected boolean		mIsFullscreen;
    protected boolean		mBottomLayoutVisible;
    protected TouchImageView    mfullImage;
    protected ImageView            titleOriginality;
    /**
     * Hides the soft keyboard when a view it is set on is touched outside full screen; returning
     * false lets the touch continue to the view.
     */
    protected View.OnTouchListener	viewTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent arg1) {

            if (mIsFullscreen == false) {
                App.hideSoftKeyboard(ImageAndFieldsActivity.this);
            }

            return false;
        }
    };
    /**
     * Updated by the global layout listener from applyKeyboardFix.
     */
    protected boolean mIsSoftKeyboardActive = false;

    /**
     * Accepts digits with an optional decimal part: "12" and "3.5" match, while "-1", ".5" and
     * "1e3" do not.
     */
    public static boolean isNumeric(String str) {
        return str.matches("\\d+(?:\\.\\d+)?");
    }

    /**
     * Joins the bubble texts, then appends the text still being typed and collapses runs of
     * spaces; bubbles "sea", "sky" and field " sun" give "sea sky sun". Each child must be a
     * LinearLayout whose first child is the TextView.
     */
    protected String getKeywords() {
        LinearLayout keywordBubble;
        String keywords = "";
        for (int i = 0; i < mLlKeywords.getChildCount(); i++) {
            keywordBubble = (LinearLayout) mLlKeywords.getChildAt(i);
            keywords += ((TextView)keywordBubble.getChildAt(0)).getText().toString() + " ";
        }
        keywords += mKeywords.getText();
        return keywords.replaceAll(" +", " ").trim();
    }

    /**
     * Counts only bubbles, not pending text, and updates the validator label; returns true only
     * when the count lies between MINLENGTH_KEYWORDS and MAXLENGTH_KEYWORDS inclusive.
     */
    protected boolean validateKeywords() {
        int count = mLlKeywords.getChildCount();
        int currentKwLength = mKeywords.getText().length();

        mKeywordsValidator.setTextColor(getResources().getColor(R.color.white));
        // An empty field with no bubbles offers "use previous" when saved keywords exist,
        // otherwise hides the label; either way the form stays invalid.
        if (currentKwLength < 1 && count == 0) {
            mKeywordsValidator.setTypeface(null, Typeface.NORMAL);
            if (mLastKeywords != null && mLastKeywords.trim().length() > 0) {
                mKeywordsValidator.setText(getResources().getString(R.string.use_previous));
                mKeywordsValidator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_reload, 0);
                mKeywordsValidator.setVisibility(View.VISIBLE);
            } else {
                mKeywordsValidator.setVisibility(View.GONE);
            }

            return false;
        } else if (count == 0) {
            mKeywordsValidator.setVisibility(View.GONE);
            return false;
        } else if (count < Picture.MINLENGTH_KEYWORDS) {
            mKeywordsValidator.setTypeface(null, Typeface.BOLD);
            mKeywordsValidator.setTextColor(getResources().getColor(R.color.pink));
            mKeywordsValidator.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // Shows how many more keywords are needed; with 2 bubbles the label reads
            // MINLENGTH_KEYWORDS minus 2.
            mKeywordsValidator.setText("" + (Picture.MINLENGTH_KEYWORDS - count));
            mKeywordsValidator.setVisibility(View.VISIBLE);

            return false;
        } else if (count > Picture.MAXLENGTH_KEYWORDS) {
            mKeywordsValidator.setTypeface(null, Typeface.BOLD);
            mKeywordsValidator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
            mKeywordsValidator.setText("");
            mKeywordsValidator.setVisibility(View.VISIBLE);

            return false;
        } else {
            mKeywordsValidator.setVisibility(View.GONE);
            return true;
        }
    }

    /**
     * Shorthand that validates without collecting an error message.
     */
    protected FormValidation validateForm() {
        return validateForm(false);
    }

    /**
     * Runs the field checks first, so the delete-all button is updated even when the picture check
     * below fails, then sets the submit view from the combined result.
     */
    protected FormValidation validateForm(boolean validateOnError) {
        FormValidation validationState = checkInputsValid(validateOnError);
        boolean isFormValid = validationState.valid;

        // With no picture, returns an error and leaves the submit view unchanged.
        if (mPicture == null) return new FormValidation(R.string.err_upload_source_image_missing,false);

        // An upload candidate whose image is invalid forces the submit view off whatever the field
        // results were.
        if (mPicture.isEligibleForUpload() && !mPicture.isValid()) {
            updateSubmitButtonState(false);
            return new FormValidation(R.string.err_upload_source_image_missing,false);
        }
        updateSubmitButtonState(isFormValid);
        return validationState;
    }

    /**
     * Returns validity plus, when validateOnError is true, a message for the first failing field
     * in the order title, description, keywords; errorMessageId is -1 when no message was chosen.
     */
    public FormValidation checkInputsValid(boolean validateOnError) {
        int errorMsg = -1;
        boolean isValid;
        boolean allFieldsAreValid = true;

        // Keymaster mode checks only the comments: 1 to 1500 space-separated words.
        if (mKeymasterProgram == true) {
            if (mKeymasterComments == null) return new FormValidation(-1,false);
            String[] words = mKeymasterComments.getText().toString().trim().split(" +");
            // Trimming first makes blank input split into [""], so words[0] is empty and the
            // comments are rejected.
            allFieldsAreValid = (words.length >= 1 && words.length <= 1500 && words[0].length() != 0);
        } else {
            // Returns invalid with no message while the header views are not bound yet.
            if (mTitle == null
                    || mDescription == null
                    || mLlKeywords == null
                    || btnKeywordsDeleteAll == null)
                return new FormValidation(-1,false);


            String currentText = mTitle.getText().toString().trim();

            // A title fails when it is empty after trimming, longer than MAXLENGTH_TITLE, or
            // purely numeric such as "2024".
            isValid = (currentText.length() < 1 ||
                    currentText.length() > Picture.MAXLENGTH_TITLE ||
                    isNumeric(mTitle.getText().toString().trim()) ) ? false : true;

            if (!isValid) {
                allFieldsAreValid = false;

                if (validateOnError) {
                    if (mTitle.getText().toString().trim().length() < 1) {
                        errorMsg = R.string.validation_error_no_title;
                    } else if (mTitle.getText().toString().trim().length() > Picture.MAXLENGTH_TITLE)
                    {
                        errorMsg = R.string.validation_error_title_too_long;
                    } else if (isNumeric(mTitle.getText().toString().trim()))
                    {
                        errorMsg = R.string.validation_error_title_numeric;
                    }
                }
            }

            currentText = mDescription.getText().toString().trim();
            // Words are runs split on spaces after trimming; "a  b" gives 2 words, too few, and
            // whitespace-only text gives [""], 1 word.
            String[] words = currentText.split(" +");
            isValid = (TextUtils.isEmpty(mDescription.getText()) ||
                    words.length < 3 ||
                    words.length > 1500) ? false : true;

            if (!isValid) {
                allFieldsAreValid = false;

                // The errorMsg == -1 guard keeps an earlier title message from being overwritten.
                if (validateOnError && errorMsg == -1) {
                    if (TextUtils.isEmpty(mDescription.getText())) {
                        errorMsg = R.string.validation_error_no_description;
                    } else if (words.length < 3) {
                        errorMsg = R.string.validation_error_description_not_enough_words;
                    } else if (words.length > 1500) {
                        errorMsg = R.string.validation_error_description_too_many_words;
                    }
                }
            }

            int count = mLlKeywords.getChildCount();

            // Valid only when the bubble count lies between MINLENGTH_KEYWORDS and
            // MAXLENGTH_KEYWORDS inclusive; text still in the field is not counted.
            isValid = (count < Picture.MINLENGTH_KEYWORDS || count > Picture.MAXLENGTH_KEYWORDS) ? false : true;
            if (!isValid) {
                allFieldsAreValid = false;
                if (validateOnError && errorMsg == -1) {
                    if (count == 0) {
                        errorMsg = R.string.validation_error_no_keywords;
                    } else if (count < Picture.MINLENGTH_KEYWORDS) {
                        errorMsg = R.string.validation_error_keywords_not_enough_words;
                    } else if (count > Picture.MAXLENGTH_KEYWORDS) {
                        errorMsg = R.string.validation_error_keywords_too_many_words;
                    }
                }
            }
        }

        // Delete-all is offered only while at least one bubble exists.
        if (mLlKeywords.getChildCount() > 0) {
            btnKeywordsDeleteAll.setVisibility(View.VISIBLE);
        }
        else {
            btnKeywordsDeleteAll.setVisibility(View.GONE);
        }

        return new FormValidation(errorMsg,allFieldsAreValid);
    }

    /**
     * Result holder: errorMessageId is a string resource or -1, and valid is the overall result.
     */
    protected class FormValidation {
        public int errorMessageId;
        public boolean valid;

        public FormValidation(int errorMessageId, boolean valid) {
            this.errorMessageId = errorMessageId;
            this.valid = valid;
        }

        public FormValidation() {
        }
    }

    /**
     * Order-insensitive equality that counts duplicates: ["a","b"] equals ["b","a"], but
     * ["a","a","b"] does not equal ["a","b","b"]. Both nulls are equal; one null is not equal to a
     * list.
     */
    public boolean equalLists(List<String> a, List<String> b){
        // Check for sizes and nulls

        if (a == null && b == null) return true;
        if ((a == null && b != null) || (a != null && b == null) || (a.size() != b.size())){
            return false;
        }

        // Sort and compare the two lists
        List<String> aCopy = new ArrayList<String>(a);
        List<String> bCopy = new ArrayList<String>(b);
        // Sorting the copies leaves the callers' lists in their original order.
        Collections.sort(aCopy);
        Collections.sort(bCopy);
        return aCopy.equals(bCopy);
    }

    /**
     * Ignored until the submit views are bound.
     */
    protected void updateSubmitButtonState(boolean enabled) {
        if (mSubmitButtonEnabled == null) return;

        setButtonEnabled(enabled);
    }

    /**
     * Exactly one of the two submit views is visible at a time; both must be bound.
     */
    protected void setButtonEnabled(boolean enabled) {
        if (enabled) {
            mSubmitButtonEnabled.setVisibility(View.VISIBLE);
            mSubmitButtonDisabled.setVisibility(View.GONE);
        }
        else {
            mSubmitButtonEnabled.setVisibility(View.GONE);
            mSubmitButtonDisabled.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when any of the three values differs from the picture's by exact, case-sensitive
     * comparison with no trimming.
     */
    public boolean validateRejectedPicture(Picture pic, String title, String description, String keywords) {
        return !pic.getTitle().equals(title) ||
                !pic.getDescription().equals(description) ||
                !pic.getKeywords().equals(keywords);
    }

    /**
     * Removes every bubble whose text matches, ignoring case, not just the first.
     */
    public void removeKeywordBubble(String keywords) {
        if (mLlKeywords != null) {
            for (int i = 0; i < mLlKeywords.getChildCount(); i++) {
                View view = mLlKeywords.getChildAt(i);
                if (((TextView) view.findViewById(R.id.tvKeyword)).getText().toString().equalsIgnoreCase(keywords)) {
                    mLlKeywords.removeViewAt(i);
                    // Stepping back rechecks the index the next child shifted into after the
                    // removal.
                    i--;
                }
            }
        }
    }

    /**
     * Empty state: the hint template is filled with 5 and the field gets full padding on all
     * sides.
     */
    protected void updateKeywordsLayoutForNoKeywords() {
        mKeywords.setHint(getString(R.string.image_keyworkds_hint_template, 5));
        mKeywords.setPadding((int)getResources().getDimension(R.dimen.image_input_padding_h),
                (int)getResources().getDimension(R.dimen.image_input_padding_v),
                (int)getResources().getDimension(R.dimen.image_input_padding_h),
                (int)getResources().getDimension(R.dimen.image_input_padding_v));
    }

    /**
     * With bubbles present, the hint is cleared and left padding dropped.
     */
    protected void updateKeywordsLayoutForKeywords() {
        mKeywords.setHint("");
        mKeywords.setPadding(0,
                (int)getResources().getDimension(R.dimen.image_input_padding_v),
                (int)getResources().getDimension(R.dimen.image_input_padding_h),
                (int)getResources().getDimension(R.dimen.image_input_padding_v));
    }

    /**
     * Chooses the field layout from allKeywords rather than from the bubble views.
     */
    protected void updateKeywordsLayout() {
        if (allKeywords.isEmpty()) {
            updateKeywordsLayoutForNoKeywords();
        }
        else {
            updateKeywordsLayoutForKeywords();
        }
    }

    /**
     * Updates only the lists and field layout; the caller has already removed the bubble view.
     */
    protected void removeKeywordFromLists(String keyword) {
        // Remove from internal arrays
        StringUtils.removeFromList(keyword, allKeywords, true);
        StringUtils.removeFromList(keyword, manualKeywords, true);

        updateKeywordsLayout();
    }

    /**
     * Removes bubbles case-insensitively, then the entries from both lists.
     */
    protected void removeKeyword(String keyword) {
        // Remove layout
        removeKeywordBubble(keyword);

        StringUtils.removeFromList(keyword, allKeywords, true);
        StringUtils.removeFromList(keyword, manualKeywords, true);

        updateKeywordsLayout();
    }

    /**
     * Used after the delete-button fade, with the bubble view itself.
     */
    private void removeKeyword(final View keywordBubble, final String keyword) {
        mLlKeywords.removeView(keywordBubble);
        removeKeywordFromLists(keyword);
    }

    /**
     * Used by the backspace handling in mKeywordsWatcher to pop the last bubble by index.
     */
    private void removeKeyword(int pos, String skipKeyword) {
        mLlKeywords.removeViewAt(pos);
        removeKeywordFromLists(skipKeyword);
    }

    /**
     * Normalizes the word, drops stop words, empties and duplicates (returning null), records it
     * in allKeywords and, when manual, in manualKeywords, then appends a bubble with tap and
     * delete handlers and returns it. The bubble is inflated before these checks, so a rejected
     * word leaves it unused.
     */
    protected View addKeyword(CharSequence words, boolean manual) {
        // Inflate bubble
        final LinearLayout keywordBubble = (LinearLayout) getLayoutInflater().
                inflate(R.layout.keyword_bubble_item, mLlKeywords, false);
        final TextView title = (TextView) keywordBubble.findViewById(R.id.tvKeyword);

        String w = StringUtils.normalizeKeyword(words.toString());
        // The normalized word must equal a lower-cased stop-word entry exactly to be dropped.
        for (int i = 0; i < mValidatorString.length; i++) {
            if (w.equals(mValidatorString[i])) {
                w = ""; // invalid keyword, ignore
                break;
            }
        }

        // Stop words and empty input end here, before any list is touched.
        if (w.length() == 0) return null;

        // Skip existing
        if (StringUtils.isInList(w, allKeywords, false)) return null;

        // allKeywords must be updated before updateKeywordsLayout, which decides the hint and
        // padding from it.
        allKeywords.add(w);
        if (manual && !StringUtils.isInList(w, manualKeywords, false)) {
            manualKeywords.add(w);
        }

        updateKeywordsLayout();

        title.setText(w);

        // Tapping a bubble moves focus to the typing field.
        keywordBubble.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mKeywords.requestFocus();
            }
        });


        // Close button
        keywordBubble.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Animate bubble disappearing
                Animation fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
                // fillAfter keeps the bubble transparent until it is removed, so it does not flash
                // back for a frame.
                fadeOutAnim.setDuration(KEYWORD_FADE_OUT_DURATION);
                fadeOutAnim.setFillAfter(true);
                keywordBubble.startAnimation(fadeOutAnim);

                fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removal is posted so it happens after the animation callback returns,
                        // followed by keyword and form re-validation.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                removeKeyword(keywordBubble, title.getText().toString());
                                validateKeywords();
                                validateForm();
                            }
                        });
                    }
                });
            }
        });

        // Remove any existing bubble with the same text
        removeKeywordBubble(words.toString());

        // Before this append, any bubble whose text equals the raw input, ignoring case, has been
        // removed.
        mLlKeywords.addView(keywordBubble);

        return keywordBubble;
    }

    /**
     * Snapshot of the form for submission; call invoke() before the getters, which return null
     * until then.
     */
    protected class ExtractInputData {
        private String title;
        private String description;
        private String keywords;
        private List<String> categories;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getKeywords() {
            return keywords;
        }

        public List<String> getCategories() {
            return categories;
        }

        /**
         * Reads trimmed title and description and joins only the bubble texts, so pending text in
         * the keyword field is left out, unlike getKeywords.
         */
        public ExtractInputData invoke() {
            title = mTitle.getText().toString().trim();
            description = mDescription.getText().toString().trim();
            keywords = "";
            LinearLayout keywordBubble;
            for (int i = 0; i < mLlKeywords.getChildCount(); i++) {
                keywordBubble = (LinearLayout) mLlKeywords.getChildAt(i);
                keywords += ((TextView) keywordBubble.getChildAt(0)).getText().toString() + " ";
            }
            keywords = keywords.trim();

            // Takes the suggested or chosen category list according to mSuggestedCategories.
            categories = mSuggestedCategories ? mPicture.getSuggestedCategories()
                    : mPicture.getCategories();

            return this;
        }
    }

    /**
     * Scrolls the keyword strip to its end and gives focus back to whichever of title, description
     * or keywords had it.
     */
    protected void scrollKeywords() {
        View toScroll = null;
        if (mTitle.isFocused()) toScroll = mTitle;
        else if (mDescription.isFocused()) toScroll = mDescription;
        else toScroll = mKeywords;

        // Detaching first matters: clearing focus from the keyword field would otherwise fire
        // mKeywordsFocusChangeListener, which calls addKeywordsOnEvent, which calls back into this
        // method.
        removeTextWatchers();
        mHorizontalScrollView.fullScroll(View.FOCUS_RIGHT);
        mHorizontalScrollView.clearFocus();
        toScroll.requestFocusFromTouch();
        // Places the cursor after any pending keyword text.
        if (toScroll.equals(mKeywords)) {
            try {
                mKeywords.setSelection(mKeywords.getText().length());
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        addTextWatchers();
    }

    /**
     * Rebuilds generated keywords after a description edit. For example, if title "red car" and
     * description "red car on road" had produced "road" and the description becomes "red car",
     * then "road" is removed unless it is in manualKeywords.
     */
    public void applyKeywordsFromDescription() {
        // Remove autogenerated keywords and rebuild keywords
        String description = mDescription.getText().toString().trim();
        String currentTitle = mTitle.getText().toString().trim();
        // extract description words
        ArrayList<String> descriptionKeywords = StringUtils.generateKeywords(description);
        ArrayList<String> titleKeywords = StringUtils.generateKeywords(currentTitle);
        ArrayList<String> allGenerated = new ArrayList<>();
        allGenerated.addAll(titleKeywords);
        allGenerated.addAll(descriptionKeywords);

        // Remove autogenerated keywords not existing anymore in title or description
        ArrayList<String> toRemove = new ArrayList<>();
        // Collects removals first because removeKeyword changes allKeywords, and changing it
        // inside this loop would throw ConcurrentModificationException.
        for (String s : allKeywords) {
            // Check if keyword is no longer generated and it's not manual

            if (!StringUtils.isInList(s, allGenerated, false) &&
                    !StringUtils.isInList(s, manualKeywords, false)) {
                toRemove.add(s);
            }
        }

        // Also removes the matching bubble views.
        for (String w : toRemove) {
            removeKeyword(w);
        }

        // Insert description keywords
        for (String s : descriptionKeywords) {
            addKeyword(s, false);
        }

        scrollKeywords();
    }

    /**
     * Same rebuild as applyKeywordsFromDescription, but driven by the title. Outside expanded mode
     * it may also rewrite the description from the new title before adding the title keywords as
     * generated ones.
     */
    public void applyKeywordsFromTitle() {
        // Remove autogenerated keywords and rebuild keywords
        String currentTitle = mTitle.getText().toString().trim();
        String description = mDescription.getText().toString().trim();
        ArrayList<String> descriptionKeywords = StringUtils.generateKeywords(description);
        ArrayList<String> titleKeywords = StringUtils.generateKeywords(currentTitle);
        ArrayList<String> allGenerated = new ArrayList<>();
        allGenerated.addAll(titleKeywords);
        allGenerated.addAll(descriptionKeywords);

        // Remove autogenerated keywords not existing anymore in title or description
        ArrayList<String> toRemove = new ArrayList<>();
        for (String s : allKeywords) {
            // Check if keyword is no longer generated and it's not manual

            if (!StringUtils.isInList(s, allGenerated, false) &&
                    !StringUtils.isInList(s, manualKeywords, false)) {
                toRemove.add(s);
            }
        }

        for (String w : toRemove) {
            removeKeyword(w);
        }

        // Check if we should synthesize description from title
        boolean shouldSynthesizeDescription = false;

        // should not synthesize if user is on large version
        if (!mShowMore) {
            // Rewriting is allowed when the description still starts with the previously applied
            // title.
            shouldSynthesizeDescription = lastAppliedTitle != null && lastAppliedTitle.length() > 0
                    && description.startsWith(lastAppliedTitle);

            // Edge case for description which misses one or more words showing in title
            // In this case, synthesize also description to match title
            if (!shouldSynthesizeDescription) {
                // Also rewrite when any title keyword is missing from the description, by
                // case-insensitive substring test.
                for (String s : titleKeywords) {
                    if (!description.toLowerCase().contains(s.toLowerCase())) {
                        shouldSynthesizeDescription = true;
                        break;
                    }
                }
            }

            // Description is the last submitted one, keep it
            if (description.equals(mLastDescription)) {
                // A description equal to the last submitted one is kept.
                shouldSynthesizeDescription = false;
            }

            // Generate description from title if description is empty
            if (description.length() == 0 && currentTitle.length() > 0) {
                // Runs last, so an empty description with a non-empty title is always filled,
                // overriding the rule above.
                shouldSynthesizeDescription = true;
            }
        }

        if (shouldSynthesizeDescription) {
            // Strip any occurences of last title from description and place actual title there
            String descWithoutTitle = description.trim();

            // Strip last title from description
            if (lastAppliedTitle != null && lastAppliedTitle.length() > 0) {
                // Example: lastAppliedTitle "Red car", description "Red car. Near beach" leaves ".
                // Near beach", then "Near beach" after the dot is stripped; because that is
                // non-empty the description is kept. A bare "Red car" would be replaced with the
                // new title.
                descWithoutTitle = descWithoutTitle.replaceFirst(Pattern.quote(lastAppliedTitle), "").trim();
            }

            // Strip "." from beginning of description
            if (descWithoutTitle.startsWith(".")) {
                descWithoutTitle = descWithoutTitle.replaceFirst(Pattern.quote("."), "").trim();
            }

            // Strip ", " from beginning of description
            if (descWithoutTitle.startsWith(",")) {
                descWithoutTitle = descWithoutTitle.replaceFirst(Pattern.quote(","), "").trim();
            }

            String currentTitleUCFirst = StringUtils.ucFirst(currentTitle).trim();
            // Only a description left empty after stripping is replaced; extra user text blocks
            // the rewrite.
            if (descWithoutTitle.length() == 0) {
                synthesizeDescription(currentTitleUCFirst);
            }

            // Updated even when the description was not rewritten, so the next title change strips
            // the newest title.
            lastAppliedTitle = currentTitleUCFirst;
        }

        // Insert title keywords
        for (String s : titleKeywords) {
            addKeyword(s, false);
        }

        scrollKeywords();
    }

    /**
     * Updates only the title label and the originality icon; validity itself comes from
     * checkInputsValid.
     */
    public void validateTitle(String titleText) {
        titleText = titleText.trim();

        int len = titleText.length();

        // An empty title offers "use previous" when a saved title exists; too long or numeric
        // shows the error icon and hides the originality face.
        if (len == 0) {
            if (mLastTitle != null && mLastTitle.trim().length() > 0) {
                mTitleValidator.setText(getResources().getString(R.string.use_previous));
                mTitleValidator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_reload, 0);
                mTitleValidator.setVisibility(View.VISIBLE);
            } else {
                mTitleValidator.setVisibility(View.GONE);
            }
        } else if (len < 1) {
            mTitleValidator.setVisibility(View.GONE);
        } else if (len > Picture.MAXLENGTH_TITLE) {
            mTitleValidator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
            mTitleValidator.setText("");
            mTitleValidator.setVisibility(View.VISIBLE);
            titleOriginality.setVisibility(View.GONE);
        } else if (isNumeric(titleText)) {
            mTitleValidator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
            mTitleValidator.setText("");
            mTitleValidator.setVisibility(View.VISIBLE);
            titleOriginality.setVisibility(View.GONE);
        } else {
            mTitleValidator.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the description label only. With text present, fewer than 3 words shows the missing
     * count in pink bold, and more than 1500 words shows the error icon.
     */
    public void validateDescription(String desc) {
        desc = desc.trim();
        String[] words = desc.split(" +");
        String[] titleWords = mTitle.getText().toString().trim().split(" +");
        // Compares description words with title words as unordered lists.
        boolean sameTitle = equalLists(new ArrayList<String>(Arrays.asList(words)),new ArrayList<String>(Arrays.asList(titleWords)));
        int len = desc.length();
        mDescriptionValidator.setTextColor(getResources().getColor(R.color.white));

        if (len == 0) {
            mDescriptionValidator.setTypeface(null, Typeface.NORMAL);
            if (mLastDescription != null && mLastDescription.trim().length() > 0) {
                mDescriptionValidator.setText(R.string.use_previous);
                mDescriptionValidator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_reload, 0);
                mDescriptionValidator.setVisibility(View.VISIBLE);
            } else {
                mDescriptionValidator.setVisibility(View.GONE);
            }
            return;
        } else {
            if (TextUtils.isEmpty(desc) || words.length < 3) {
                mDescriptionValidator.setTextColor(getResources().getColor(R.color.pink));
                mDescriptionValidator.setTypeface(null, Typeface.BOLD);
                mDescriptionValidator.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                // "two words" gives 3 - 2, so the label reads "1".
                mDescriptionValidator.setText("" + (3 - words.length));
                mDescriptionValidator.setVisibility(View.VISIBLE);
                return;
            } else if (words.length > 1500) {
                mDescriptionValidator.setTypeface(null, Typeface.BOLD);
                mDescriptionValidator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                mDescriptionValidator.setText("");
                mDescriptionValidator.setVisibility(View.VISIBLE);
                return;
            } else if (sameTitle) {
                mDescriptionValidator.setVisibility(View.GONE);
            } else {
                mDescriptionValidator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Title watcher: instant validation on each edit, then a keyword rebuild and an originality
     * check after typing pauses.
     */
    class TitleTextWatcher extends ThrottledTextWatcher {
        @Override
        public void afterTextChangedNonThrottled(String text) {
            if (!enabled) return;

            // Update instant UI
            validateTitle(text);
            validateForm();
            mTitleTextChanged = true;
        }

        @Override
        public void afterTextChangedThrottled(String text, boolean enabled) {
            // wasEnabled is false for text set while watchers were disabled, so programmatic
            // titles do not trigger a keyword rebuild, though the originality check still runs on
            // the timer thread.
            if (enabled) {
                // Reapply keywords in new title
                reapplyTitleKeywordTask();
            }

            checkTitleOriginality(text);
        }

    }

    /**
     * Description watcher: instant validation, then a keyword rebuild from the description after
     * typing pauses.
     */
    class DescTextWatcher extends ThrottledTextWatcher {
        @Override
        public void afterTextChangedNonThrottled(String text) {
            if (!enabled) return;

            // Update instant UI
            validateDescription(text);
            validateForm();
            mDescriptionTextChanged = true;
        }

        @Override
        public void afterTextChangedThrottled(String text, boolean enabled) {
            if (enabled) {
                // Reapply keywords in new description
                reapplyDescKeywordTask();
            }
        }

    }

    protected TitleTextWatcher mTitleTextWatcher = new TitleTextWatcher();
    protected DescTextWatcher mDescTextWatcher = new DescTextWatcher();

    /**
     * Splits each edit into an immediate callback on the UI thread and a delayed one on a Timer
     * thread. The delayed one fires only after DELAY ms without further edits: typing "a", "b",
     * "c" 300 ms apart gives one call with "abc" about a second after "c".
     */
    abstract class ThrottledTextWatcher implements TextWatcher {
        private final long DELAY = 1000;
        /**
         * Replaced on every edit; cancelling a Timer discards its pending task and ends its
         * thread.
         */
        private Timer timer = new Timer();
        /**
         * Starts false, so nothing reacts until addTextWatchers enables it; subclasses check it in
         * the non-throttled callback.
         */
        protected boolean enabled = false;

        public void disable() {
            enabled = false;
        }

        public void enable() {
            enabled = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            final String text = s.toString();

            afterTextChangedNonThrottled(text);

            // Cancelling the previous timer drops the pending delayed call, which is what
            // throttles the edits.
            timer.cancel();
            timer = new Timer();
            // The enabled state is captured at edit time, not at fire time, so disabling watchers
            // around a setText suppresses that edit's delayed work.
            final boolean wasEnabled = enabled;
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            afterTextChangedThrottled(text, wasEnabled);
                        }
                    },
                    DELAY
            );
        }

        public abstract void afterTextChangedNonThrottled(String text);

        public abstract void afterTextChangedThrottled(String text, boolean wasEnabled);
    }

    /**
     * Runs on the main thread via typingHandler; rebuilds from the title, then re-validates
     * keywords and the form in that order.
     */
    protected Runnable applyTitleKeywordsTask = new Runnable() {
        public void run() {
            applyKeywordsFromTitle();
            validateKeywords();
            validateForm();
        }
    };

    /**
     * Removing before posting keeps at most one pending run of this task.
     */
    protected void reapplyTitleKeywordTask() {
        typingHandler.removeCallbacks(applyTitleKeywordsTask);
        typingHandler.post(applyTitleKeywordsTask);
    }

    protected Runnable applyDescKeywordsTask = new Runnable() {
        public void run() {
            applyKeywordsFromDescription();
            validateKeywords();
            validateForm();
        }
    };

    protected void reapplyDescKeywordTask() {
        typingHandler.removeCallbacks(applyDescKeywordsTask);
        typingHandler.post(applyDescKeywordsTask);
    }

    /**
     * Publishes the title with the picture's server id on the bus; it is called from the
     * throttling timer thread.
     */
    protected void checkTitleOriginality(String title) {
        if (mPicture == null) return;

        getBus().post(new TitleOriginalityCheckEvent(title,mPicture.getServerId()));
    }

    /**
     * Groups one category row's views; mCategoriesList holds these at indices 0 to 2 in row order.
     */
    private class CategoryAndSubcategory {
        public TextView category;
        public TextView subcategory;
        public View middleArrow;
        public ImageButton suggestedCategories;

        public CategoryAndSubcategory(TextView category, TextView subcategory, View middleArrow, ImageButton suggested) {
            this.category = category;
            this.subcategory = subcategory;
            this.middleArrow = middleArrow;
            this.suggestedCategories = suggested;
        }
    }
    /**
     * Filled by setupCategoriesViewItems; populateCategoryView and setRowState index it by row.
     */
    private ArrayList<CategoryAndSubcategory> mCategoriesList = new ArrayList<> ();


    @Override
    public void onPermissionGranted(String permission) {
        // stub
    }

    /**
     * Iterates a copy because removeKeyword mutates allKeywords; also clears pending text and
     * re-validates the keyword label.
     */
    protected void removeAllKeywords() {
        for (String s : new ArrayList<>(allKeywords)) {
            removeKeyword(s);
        }

        mKeywords.setText("");

        validateKeywords();
    }

    /**
     * Loads the last submission's values once; the "use previous" labels and handlers read these
     * fields.
     */
    private void initLastImageInfo(Preferences prefs) {
        lastSubmittedImageInfoProvider = new LastSubmittedImageInfoProvider(prefs);
        mLastTitle = lastSubmittedImageInfoProvider.getTitle();
        mLastDescription = lastSubmittedImageInfoProvider.getDescription();
        mLastKeywords = lastSubmittedImageInfoProvider.getKeywords();
        mLastKeymasterComments = lastSubmittedImageInfoProvider.getKeymasterComments();
        mLastCategories = lastSubmittedImageInfoProvider.getCategories();
        mLastModelReleaseIds = lastSubmittedImageInfoProvider.getModelReleases();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefs = App.getInstance().getPreferences();
        // Must run before createHeaderView, which reads the mLast fields to decide which "use
        // previous" labels to show.
        initLastImageInfo(mPrefs);
    }

    /**
     * Detects the soft keyboard from the height difference between the root view and the layout.
     */
    public void applyKeyboardFix(){
        final View activityRootView = findViewById(R.id.rlLayout);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                // The keyboard counts as shown when the root view is shorter than the window by
                // more than 40% of the display height; on a 2000 px display that means a
                // difference above 800 px.
                mIsSoftKeyboardActive = heightDiff > App.getInstance().getDisplayMetrics().heightPixels * 0.40;

                setBottomLayoutVisibility(mIsSoftKeyboardActive == false);

                if(mIsSoftKeyboardActive)
                    closeTooltip();
            }
        });
    }

    /**
     * Binds every form view, shows the "use previous" labels for saved values and wires click, key
     * and dialog handlers. Title, description and keyword watchers are attached separately by
     * addTextWatchers.
     */
    public void createHeaderView(boolean focusOnTitle) {
        mImgPicture = (ImageView) findViewById(R.id.imgSelected);
        mImgPicture.setOnClickListener(this);
        mfullImage = (TouchImageView) findViewById(R.id.fullscreenImage);
        mfullImage.setOnClickListener(this);
        mfullImage.setType(TouchImageView.PhotoScreen.IMAGE_DETAILS);

        moreDetails = (TextView) findViewById(R.id.optional_text_details);
        moreDetails.setOnClickListener(this);
        optionalContainer = (LinearLayout) findViewById(R.id.optional_container);

        mLlTitle = (RelativeLayout) findViewById(R.id.llTitle);

        mLlDescription = (RelativeLayout) findViewById(R.id.llDescription);
        mLlKeywordsRow = (RelativeLayout) findViewById(R.id.llKeywordsRow);
        mLlKeymasterComments = (LinearLayout) findViewById(R.id.llKeymasterComments);
        mKeymasterComments = (EditText) findViewById(R.id.etKeymasterComments);
        // The keymaster watcher is attached at once and is not affected by add/removeTextWatchers.
        mKeymasterComments.addTextChangedListener(mKeymasterTextWatcher);
        mKeymasterComments.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mKeymasterCommentsValidator = (TextView) findViewById(R.id.tvKeymasterCommentsValidator);
        mKeymasterCommentsValidator.setOnClickListener(this);

        if (mLastKeymasterComments != null && mLastKeymasterComments.trim().length() > 0) {
            mKeymasterCommentsValidator.setText(R.string.use_previous);
            mKeymasterCommentsValidator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_reload, 0);
            mKeymasterCommentsValidator.setVisibility(View.VISIBLE);
        }

        mLlCategories = (LinearLayout) findViewById(R.id.ll_categories);

        mTitle = (EditText) findViewById(R.id.etTitle);

        titleOriginality = (ImageView) findViewById(R.id.title_originality_face);

        mTitleValidator = (TextView) findViewById(R.id.tvTitleValidator);
        mTitleValidator.setOnClickListener(this);

        if (mLastTitle != null && mLastTitle.trim().length() > 0) {
            mTitleValidator.setText(R.string.use_previous);
            mTitleValidator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_reload, 0);
            mTitleValidator.setVisibility(View.VISIBLE);
        }

        mTvCategoriesValidator = (TextView) findViewById(R.id.tvCategoriesValidator);
        mTvCategoriesValidator.setOnClickListener(this);
        // With saved categories, the offer is hidden while suggested categories are in use.
        if(mLastCategories != null && mLastCategories.size()>0) {
            if (mSuggestedCategories) {
                mTvCategoriesValidator.setVisibility(View.GONE);
            } else {
                mTvCategoriesValidator.setText(getResources().getText(R.string.use_previous_cat));
                mTvCategoriesValidator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_reload, 0);
                mTvCategoriesValidator.setVisibility(View.VISIBLE);
            }
        }

        mDescription = (EditText) findViewById(R.id.etDescription);

        mDescriptionValidator = (TextView) findViewById(R.id.tvDescriptionValidator);
        mDescriptionValidator.setOnClickListener(this);
        if (mLastDescription != null && mLastDescription.trim().length() > 0) {
            mDescriptionValidator.setText(R.string.use_previous);
            mDescriptionValidator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_reload, 0);
            mDescriptionValidator.setVisibility(View.VISIBLE);
        }

        mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.header);
        mHorizontalScrollView.fullScroll(View.FOCUS_RIGHT);

        scrollDescription = (HorizontalScrollView) findViewById(R.id.descriptionScroll);


        scrollTitle = (HorizontalScrollView) findViewById(R.id.titleScroll);
        scrollTitle.fullScroll(View.FOCUS_RIGHT);

        mLlKeywords = (LinearLayout) findViewById(R.id.llKeywords);

        mKeywords = (EditText) findViewById(R.id.etKeywords);

        // mKeywords and mLlKeywords must be bound before this runs, and updateKeywordsLayout only
        // touches mKeywords.
        updateKeywordsLayout();
        mKeywords.setHintTextColor(getResources().getColor(R.color.white_half_transparent));

        mKeywords.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Enter on key-down commits the typed keywords and closes the keyboard; returning true
        // consumes the key.
        mKeywords.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    addKeywordsOnEvent();
                    App.hideSoftKeyboard(ImageAndFieldsActivity.this);
                    return true;
                }
                return false;
            }
        });
        mKeywordsValidator = (TextView) findViewById(R.id.tvKeywordsValidator);
        mKeywordsValidator.setOnClickListener(this);
        // The previous-keywords offer is skipped when suggested keywords are in use.
        if (!mSuggestedKeywords && mLastKeywords != null && mLastKeywords.trim().length() > 0) {
            mKeywordsValidator.setText(R.string.use_previous);
            mKeywordsValidator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_reload, 0);
            mKeywordsValidator.setVisibility(View.VISIBLE);
        }

        btnKeywordsDeleteAll = (ImageButton) findViewById(R.id.tvKeywordsDeleteAll);
        btnKeywordsDeleteAll.setVisibility(View.GONE);
        // Asks for confirmation, then clears every keyword, including manual ones, and
        // re-validates the form.
        btnKeywordsDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ImageAndFieldsActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.delete_all_keywords)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Set last focused to keywords
                                mKeywords.requestFocus();
                                removeAllKeywords();

                                validateForm();
                            }

                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });

        btnSuggestedKeywords = (ImageButton) findViewById(R.id.tvSuggestedKeywords);
        btnSuggestedKeywords.setOnClickListener(this);

        btnSuggestedKeymaster = (ImageButton) findViewById(R.id.tvSuggestedKeywmaster);
        btnSuggestedKeymaster.setOnClickListener(this);

        // Set if any text field has a non-blank saved value; categories are not counted.
        if(mLastTitle != null && mLastTitle.trim().length()>0 || mLastDescription != null && mLastDescription.trim().length()>0 ||
                mLastKeywords != null && mLastKeywords.trim().length()>0 || mLastKeymasterComments != null && mLastKeymasterComments.trim().length()>0)
            isUsePreviousAvailable = true;

        // Must run before populateCategoryView, which reads mCategoriesList.
        setupCategoriesViewItems();

        if (focusOnTitle) {
            mTitle.requestFocus();
        }
    }

    /**
     * Strips non-word characters at both ends and splits on runs of them: "  sea, sky!! " gives
     * ["sea", "sky"]. \W is ASCII-only here, so accented letters act as separators.
     */
    private String[] splitKeywords(String curKeywords) {
        curKeywords = curKeywords.replaceAll("^\\W+", "");
        curKeywords = curKeywords.replaceAll("\\W+$", "");

        return curKeywords.split("\\W+");
    }

    /**
     * Turns the typed text into manual keywords, skipping words shorter than MINLENGTH_KEYWORD,
     * then resets the field.
     */
    protected void addKeywordsOnEvent() {
        String[] words = splitKeywords(mKeywords.getText().toString().trim());

        for (int i = 0; i < words.length; i++) {
            String w = words[i];

            // Skip small
            if (w.length() < Picture.MINLENGTH_KEYWORD) continue;

            addKeyword(w, true);
        }

        scrollKeywords();

        // With keywords present the field is set to a single space and the cursor goes after it.
        // mKeywordsWatcher treats deleting that space as a request to pull the last bubble back
        // for editing.
        if(allKeywords.isEmpty() || (allKeywords.size() == 1 && allKeywords.get(0).trim().equals(""))) {
            mKeywords.setText("");
        } else {
            mKeywords.setText(" ");
            try {
                mKeywords.setSelection(1);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        validateKeywords();
    }

    /**
     * Keymaster comments label logic, re-validating the whole form on every change.
     */
    protected TextWatcher mKeymasterTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            // Split without trimming: whitespace-only text like "   " splits to an empty array,
            // giving the "1" hint below, while a leading space adds an empty first word.
            String[] words = text.split(" +");
            int len = s.length();
            mKeymasterCommentsValidator.setTextColor(getResources().getColor(R.color.white));
            if(len == 0) {
                mKeymasterCommentsValidator.setTypeface(null, Typeface.NORMAL);
                if (mLastKeymasterComments != null && mLastKeymasterComments.trim().length() > 0) {
                    mKeymasterCommentsValidator.setText(R.string.use_previous);
                    mKeymasterCommentsValidator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_reload, 0);
                    mKeymasterCommentsValidator.setVisibility(View.VISIBLE);
                } else {
                    mKeymasterCommentsValidator.setVisibility(View.GONE);
                }
            } else {
                // Only whitespace-only text reaches here; the label shows 1 - 0 = 1.
                if(words.length < 1) {
                    mKeymasterCommentsValidator.setTypeface(null, Typeface.BOLD);
                    mKeymasterCommentsValidator.setTextColor(getResources().getColor(R.color.pink));
                    mKeymasterCommentsValidator.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    mKeymasterCommentsValidator.setText("" + (1 - words.length));
                    mKeymasterCommentsValidator.setVisibility(View.VISIBLE);
                } else if (words.length > 1500) {
                    mKeymasterCommentsValidator.setTypeface(null, Typeface.BOLD);
                    mKeymasterCommentsValidator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
                    mKeymasterCommentsValidator.setText("");
                    mKeymasterCommentsValidator.setVisibility(View.VISIBLE);
                } else {
                    mKeymasterCommentsValidator.setVisibility(View.GONE);
                }
            }
            validateForm();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }
    };

    /**
     * Handles the keyword field: a trailing space commits words as bubbles, and deleting the
     * leading space pops the last bubble back into the field.
     */
    protected TextWatcher mKeywordsWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Replacing the single leading space with a space is ignored.
            if (start == 0 && before == 1 && count == 1 && s.charAt(0) == ' ') {
                // String " " add another word separator => ignore
                return;
            } else {
                // One character removed at position 0 with nothing inserted, typically backspace
                // over the leading space. With bubbles "sea" and "sky", the field becomes " sky"
                // with the cursor at the end and the "sky" bubble is gone.
                if (start == 0 && before == 1 && count == 0) {
                    int len = mLlKeywords.getChildCount();

                    if (len > 0) {
                        View v = mLlKeywords.getChildAt(len - 1);
                        TextView valueTV = (TextView) ((LinearLayout) v).getChildAt(0);
                        String val = valueTV.getText().toString();

                        // The popped keyword also leaves both lists, so it can be re-added when
                        // the user commits it again.
                        removeKeyword(len-1, val);

                        // put value in edit
                        mKeywords.setText(" " + val);
                        // Cursor after " " plus the value, at the end of the field.
                        try {
                            mKeywords.setSelection(val.length() + 1);
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }

                    return;
                }
            }
            // matches tests the whole string, so the quote check returns only when the field holds
            // exactly one double quote.
            String str = s.toString();

            // Ignore big quoted words
            if (str.matches("^\"")) {
                return;
            }

            // User typed a word
            if (str.matches(".* $")) {
                // A trailing space commits: "sea sky " adds "sea" and "sky" as manual keywords,
                // skipping words shorter than MINLENGTH_KEYWORD.
                String[] words = splitKeywords(str);

                for (int i = 0; i < words.length; i++) {
                    String w = words[i];

                    // Skip small
                    if (w.length() < Picture.MINLENGTH_KEYWORD) continue;

                    Log.d(TAG, "Add keyword " + w);
                    addKeyword(w, true);
                }
                scrollKeywords();

                // Same reset as addKeywordsOnEvent; the setText calls re-enter this watcher but
                // end with no trailing space, so nothing more is committed.
                if(allKeywords.isEmpty() || (allKeywords.size() == 1 && allKeywords.get(0).trim().equals(""))) {
                    mKeywords.setText("");
                } else {
                    mKeywords.setText(" ");
                    try {
                        mKeywords.setSelection(1);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
                validateKeywords();
                validateForm();
            }

        }

        // Also fires for programmatic setText while attached, so the changed flag is not limited
        // to user typing.
        public void afterTextChanged(Editable s) {
            validateForm();
            mKeywordsChanged = true;
        }
    };

    /**
     * No-op title focus listener; setting it replaces any earlier listener.
     */
    private View.OnFocusChangeListener mTitleFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
        }
    };

    // if you click on keywords but not in the edittext
    private View.OnFocusChangeListener mKeywordsFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Leaving the keyword field commits whatever was typed.
            if (!hasFocus) addKeywordsOnEvent();
        }
    };

    /**
     * No-op description focus listener.
     */
    private View.OnFocusChangeListener mDescFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
        }
    };

    /**
     * Hides the label when categories are present; otherwise offers previous categories unless the
     * empty list counts as the picture's suggested ones.
     */
    protected void updateCategoriesValidator(List<String> categories) {
        if(categories!=null && categories.size()>0){
            mTvCategoriesValidator.setVisibility(View.GONE);
        } else {
            if(mLastCategories != null && mLastCategories.size()>0) {
                boolean suggested = mPicture.isSuggestedCategories(categories);
                if (suggested) {
                    mTvCategoriesValidator.setVisibility(View.GONE);
                } else {
                    mTvCategoriesValidator.setText(getResources().getText(R.string.use_previous_cat));
                    mTvCategoriesValidator.setVisibility(View.VISIBLE);
                    mTvCategoriesValidator.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_reload, 0);
                }
            } else {
                mTvCategoriesValidator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets all three rows to placeholder labels and hides suggested icons, so rows beyond the
     * current count show defaults.
     */
    private void setDefaultCategoriesView() {
        mTvFirstCategory.setText(R.string.category_first);
        mTvSecondCategory.setText(R.string.category_second);
        mTvThirdCategory.setText(R.string.category_third);

        mTvFirstSubcategory.setText(R.string.subcategory);
        mTvSecondSubcategory.setText(R.string.subcategory);
        mTvThirdSubcategory.setText(R.string.subcategory);

        mFirstSuggestedCategory.setVisibility(View.GONE);
        mSecondSuggestedCategory.setVisibility(View.GONE);
        mThirdSuggestedCategory.setVisibility(View.GONE);
    }

    /**
     * Fills each row i from the i-th chosen or suggested category id, looked up in the database,
     * showing the parent name on the left and the category name on the right, then restyles the
     * rows. Each looked-up category is marked selected and written back.
     */
    protected void populateCategoryView() {

        setDefaultCategoriesView();

        if (mPicture == null) return;

        String categoryName = "";
        String subcategoryName = "";

        boolean isSuggestedCategories = false;
        boolean isCategoriesListEmpty = mPicture.isCategoriesListEmpty();
        boolean isSuggestedCategoriesListEmpty = mPicture.isSuggestedCategoriesListEmpty();

        // Decides which list drives the rows and records that choice for updateRowStates and the
        // category screen.
        isSuggestedCategories = mPicture.isSuggestedCategories(mPicture.getCategories());
        mSuggestedCategories = isSuggestedCategories;
        if (!isCategoriesListEmpty || !isSuggestedCategoriesListEmpty) {
            // populate categories text views
            DatabaseHandler db = App.getInstance().getDatabase();
            CategoryInfo category;
            int categoriesCount = (isSuggestedCategories) ? mPicture.getSuggestedCategoriesCount() : mPicture.getCategoriesCount();
            Log.d(TAG, "mPicture.getCategoriesCount(): " + categoriesCount);
            // Each row is wrapped on its own, so an unknown id or missing parent leaves that row
            // at its defaults while later rows still fill.
            for (int i = 0; i < categoriesCount; i++) {
                try {
                    category = db.getCategoryInfo((isSuggestedCategories) ? mPicture.getSuggestedCategory(i) : mPicture.getCategory(i));
                    category.setSelected(true);
                    subcategoryName = category.getCategoryName();
                    categoryName = category.getParentCategory().getCategoryName();
                    // Persists the selected flag before the row labels are set.
                    db.updateCategoryInfo(category);

                    Log.d(TAG, "categoryName: " + categoryName);
                    Log.d(TAG, "subcategoryName: " + subcategoryName);
                    CategoryAndSubcategory catModel = mCategoriesList.get(i);
                    catModel.subcategory.setText(subcategoryName);
                    catModel.category.setText(categoryName);

                    catModel.suggestedCategories.setVisibility(isSuggestedCategories ? View.VISIBLE : View.GONE);

                } catch (IndexOutOfBoundsException e) {
                    // More than three categories makes mCategoriesList.get throw here; the row is
                    // skipped.
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Throws IllegalStateException if the count is outside 0 to 3.
        updateRowStates();
    }

    /**
     * Enables the filled rows plus the next empty one, capped at three: 0 categories enable row 0,
     * 1 enables rows 0 and 1, and 2 or 3 enable all rows.
     */
    private void updateRowStates() {
        // Default all rows to disabled state
        for (int i = 0; i < mCategoriesList.size(); ++i) {
            setRowState(RowState.DISABLED, i);
        }

        int categoryCount = (mSuggestedCategories) ? mPicture.getSuggestedCategoriesCount() : mPicture.getCategoriesCount();
        // Uses the same chosen-or-suggested source as populateCategoryView via
        // mSuggestedCategories.
        switch (categoryCount) {
            case 3: case 2:
                enableByRowCount(3);
                break;
            case 1:
                enableByRowCount(2);
                break;
            case 0:
                enableByRowCount(1);
                break;
            default:
                throw new IllegalStateException(categoryCount + " must be between 0 and 3");
        }
    }

    /**
     * Enables rows 0 to numRows-1; numRows must not exceed mCategoriesList.size().
     */
    private void enableByRowCount(int numRows) {
        for (int i = 0; i < numRows; ++i) {
            setRowState(RowState.ENABLED, i);
        }
    }

    /**
     * Associate each row in the screen with a number
     */
    private void setRowState(RowState rowState, int row) {
        // row is an index into mCategoriesList, 0 to 2.
        setRowState(rowState, mCategoriesList.get(row));
    }

    /**
     * Applies the arrow drawable, backgrounds and text colors for one state; the selected states
     * mark the category cell green on the left or the subcategory cell green on the right.
     */
    private void setRowState(RowState rowState, CategoryAndSubcategory catAndSub) {
        int backgroundDrawable;
        int category, subCategory;
        View middleCategoryArrow;

        switch (rowState) {
            case DISABLED:
                middleCategoryArrow = catAndSub.middleArrow;
                backgroundDrawable = R.drawable.grey_grey_arrow_dark;

                category = subCategory = R.color.category_text_disabled;
                middleCategoryArrow.setBackground(getResources().getDrawable(backgroundDrawable));

                catAndSub.category.setBackgroundColor(getResources().getColor(R.color.category_unselected_dark_grey));
                catAndSub.subcategory.setBackgroundColor(getResources().getColor(R.color.category_unselected_light_grey));
                catAndSub.suggestedCategories.setBackgroundColor(getResources().getColor(R.color.category_unselected_dark_grey));
                catAndSub.category.setTextColor(getResources().getColor(category));
                catAndSub.subcategory.setTextColor(getResources().getColor(subCategory));

                break;
            case ENABLED:
                middleCategoryArrow = catAndSub.middleArrow;
                backgroundDrawable = R.drawable.grey_grey_arrow_light;

                category = subCategory = R.color.category_text_enabled;
                middleCategoryArrow.setBackground(getResources().getDrawable(backgroundDrawable));

                catAndSub.category.setBackgroundColor(getResources().getColor(R.color.category_selected_dark_grey));
                catAndSub.subcategory.setBackgroundColor(getResources().getColor(R.color.category_selected_light_grey));
                catAndSub.suggestedCategories.setBackgroundColor(getResources().getColor(R.color.category_selected_dark_grey));

                catAndSub.category.setTextColor(getResources().getColor(category));
                catAndSub.subcategory.setTextColor(getResources().getColor(subCategory));
                break;
            // Green category cell and green suggested-icon background, grey subcategory cell.
            case LEFT_SELECTED:
                middleCategoryArrow = catAndSub.middleArrow;
                backgroundDrawable = R.drawable.green_grey_arrow;

                category = subCategory = R.color.category_text_enabled;
                middleCategoryArrow.setBackground(getResources().getDrawable(backgroundDrawable));

                catAndSub.category.setBackgroundColor(getResources().getColor(R.color.category_green));
                catAndSub.subcategory.setBackgroundColor(getResources().getColor(R.color.category_selected_light_grey));
                catAndSub.suggestedCategories.setBackgroundColor(getResources().getColor(R.color.category_green));
                catAndSub.category.setTextColor(getResources().getColor(category));
                catAndSub.subcategory.setTextColor(getResources().getColor(subCategory));

                break;
            case RIGHT_SELECTED:
                middleCategoryArrow = catAndSub.middleArrow;
                backgroundDrawable = R.drawable.grey_green_arrow;

                category = subCategory = R.color.category_text_enabled;
                middleCategoryArrow.setBackground(getResources().getDrawable(backgroundDrawable));

                catAndSub.category.setBackgroundColor(getResources().getColor(R.color.category_selected_dark_grey));
                catAndSub.subcategory.setBackgroundColor(getResources().getColor(R.color.category_green));
                catAndSub.suggestedCategories.setBackgroundColor(getResources().getColor(R.color.category_selected_dark_grey));
                catAndSub.category.setTextColor(getResources().getColor(category));
                catAndSub.subcategory.setTextColor(getResources().getColor(subCategory));
                break;
            default:
                throw new IllegalArgumentException();
        }

    }

    /**
     * Visual states of a category row.
     */
    private enum RowState {
        ENABLED,
        DISABLED,
        LEFT_SELECTED,
        RIGHT_SELECTED
    }

    /**
     * Enables the title and description watchers and attaches all three; removing before adding
     * keeps a watcher from being registered twice.
     */
    public void addTextWatchers() {
        mTitleTextWatcher.enable();
        mTitle.removeTextChangedListener(mTitleTextWatcher);
        mTitle.addTextChangedListener(mTitleTextWatcher);
        mTitle.setOnFocusChangeListener(mTitleFocusChangeListener);

        mKeywords.removeTextChangedListener(mKeywordsWatcher);
        mKeywords.addTextChangedListener(mKeywordsWatcher);
        mKeywords.setOnFocusChangeListener(mKeywordsFocusChangeListener);

        mDescTextWatcher.enable();
        mDescription.removeTextChangedListener(mDescTextWatcher);
        mDescription.addTextChangedListener(mDescTextWatcher);
        mDescription.setOnFocusChangeListener(mDescFocusChangeListener);
    }

    /**
     * Title and description watchers stay attached but disabled, so their callbacks skip work. The
     * keywords watcher is detached outright and all three focus listeners are cleared; call
     * addTextWatchers to restore them.
     */
    public void removeTextWatchers() {
        mTitleTextWatcher.disable();
        mTitle.setOnFocusChangeListener(null);

        mKeywords.removeTextChangedListener(mKeywordsWatcher);
        mKeywords.setOnFocusChangeListener(null);

        mDescTextWatcher.disable();
        mDescription.setOnFocusChangeListener(null);
    }

    /**
     * Leaving full screen resets the preview scale type; entering hides the keyboard. updateLayout
     * then swaps the preview and full-screen views.
     */
    public void toggleImageFullscreen() {
        if (mIsFullscreen) {
            mImgPicture.setScaleType(ImageView.ScaleType.FIT_CENTER);

            mIsFullscreen = false;
        } else {
            App.hideSoftKeyboard(this);

            mIsFullscreen = true;
        }
        updateLayout();
    }

    /**
     * Binds the row views and fills mCategoriesList in row order; every label and suggested icon
     * routes clicks to onClick.
     */
    protected void setupCategoriesViewItems() {
        mLLFirstCategoryRow = (LinearLayout) findViewById(R.id.llFirstCategoryRow);
        mLLSecondCategoryRow = (LinearLayout) findViewById(R.id.llSecondCategoryRow);
        mLLThirdCategoryRow = (LinearLayout) findViewById(R.id.llThirdCategoryRow);

        mTvFirstCategory = (TextView) findViewById(R.id.category_first);
        mTvFirstSubcategory = (TextView) findViewById(R.id.subcategory_first);
        mTvSecondCategory = (TextView) findViewById(R.id.category_second);
        mTvSecondSubcategory = (TextView) findViewById(R.id.subcategory_second);
        mTvThirdCategory = (TextView) findViewById(R.id.category_third);
        mTvThirdSubcategory = (TextView) findViewById(R.id.subcategory_third);

        mFirstArrow = findViewById(R.id.category_first_row_middle_arrow);
        mSecondArrow = findViewById(R.id.category_second_row_middle_arrow);
        mThirdArrow = findViewById(R.id.category_third_row_middle_arrow);

        mFirstSuggestedCategory = (ImageButton) findViewById(R.id.suggested_category_first);
        mSecondSuggestedCategory = (ImageButton) findViewById(R.id.suggested_category_second);
        mThirdSuggestedCategory = (ImageButton) findViewById(R.id.suggested_category_third);

        mCategoriesList.add(new CategoryAndSubcategory(mTvFirstCategory, mTvFirstSubcategory, mFirstArrow, mFirstSuggestedCategory));
        mCategoriesList.add(new CategoryAndSubcategory(mTvSecondCategory, mTvSecondSubcategory, mSecondArrow, mSecondSuggestedCategory));
        mCategoriesList.add(new CategoryAndSubcategory(mTvThirdCategory, mTvThirdSubcategory, mThirdArrow, mThirdSuggestedCategory));

        mTvFirstCategory.setOnClickListener(this);
        mTvSecondCategory.setOnClickListener(this);
        mTvThirdCategory.setOnClickListener(this);

        mTvFirstSubcategory.setOnClickListener(this);
        mTvSecondSubcategory.setOnClickListener(this);
        mTvThirdSubcategory.setOnClickListener(this);

        mFirstSuggestedCategory.setOnClickListener(this);
        mSecondSuggestedCategory.setOnClickListener(this);
        mThirdSuggestedCategory.setOnClickListener(this);
    }

    /**
     * Copies the picture's values into the form, preferring suggested keywords and suggested
     * keymaster comments where they apply, then rebuilds bubbles and refreshes validation and
     * layout.
     */
    public void populateInputLines() {
        if (mPicture == null) return;

        String title = mPicture.getTitle();
        String description = mPicture.getDescription();
        String keywords = mPicture.getKeywords();
        String sugKeywords = mPicture.getSuggestedKeywords();
        // Suggested keywords replace the stored string when the picture reports they match.
        mSuggestedKeywords = mPicture.isSuggestedKeywords(keywords);

        if (mSuggestedKeywords) keywords = mPicture.getSuggestedKeywords();

        String keymasterComments = mPicture.getKeymasterComments();

        // Display suggested keywords as comments from keymaster
        mSuggestedKeymaster = !TextUtils.isEmpty(sugKeywords) && (TextUtils.isEmpty(keymasterComments) || keymasterComments.equals(sugKeywords));
        if (mSuggestedKeymaster) {
            keymasterComments = mPicture.getSuggestedKeywords();
        }

        mTitle.setText(title);

        // Seeds lastAppliedTitle so later title edits can replace a description that starts with
        // this title.
        lastAppliedTitle = (title == null) ? null : StringUtils.ucFirst(title.trim());
        mDescription.setText(description);
        mKeymasterComments.setText(keymasterComments);

        if (!TextUtils.isEmpty(keywords)) {
            // Convert keywords string to keywordParts array
            String[] keywordParts = keywords.split(" +");

            // Loaded keywords are marked manual, so title or description regeneration never
            // removes them.
            for (String keyword : keywordParts) {
                addKeyword(keyword, true);
            }

            scrollKeywords();

            // Leaves the single-space marker only when at least one non-blank part exists.
            if (keywordParts.length != 0 && (keywordParts.length != 1 || !keywordParts[0].trim().equals(""))) {
                mKeywords.setText(" ");
                try {
                    mKeywords.setSelection(1);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            } else {
                mKeywords.setText("");
            }

            validateKeywords();
        }

        validateForm();
        updateLayout();
    }

    /**
     * Column 0 opens the parent category picker for a row; column 1 opens the subcategory picker
     * with return_at_cancel set.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.category_first:
                startSelectCategoryActivity(0, 0);
                break;
            case R.id.subcategory_first:
                startSelectCategoryActivity(0, 1, true);
                break;
            case R.id.category_second:
                startSelectCategoryActivity(1, 0);
                break;
            case R.id.subcategory_second:
                startSelectCategoryActivity(1, 1, true);
                break;
            case R.id.category_third:
                startSelectCategoryActivity(2, 0);
                break;
            case R.id.subcategory_third:
                startSelectCategoryActivity(2, 1, true);
                break;

            case R.id.suggested_category_first:
            case R.id.suggested_category_second:
            case R.id.suggested_category_third:
            case R.id.tvSuggestedKeywords:
            case R.id.tvSuggestedKeywmaster:
                // Every suggested-item icon shows the same about dialog.
                showPhotoEyeAboutDialog();
                break;

            case R.id.fullscreenImage:
                // While zoomed in, taps on the full-screen image do not leave full screen.
                if(!mfullImage.isZoomedIn()) {
                    toggleImageFullscreen();
                }
                break;
            case R.id.imgSelected:
                toggleImageFullscreen();
                break;
            case R.id.optional_text_details:
                onMoreDetailsClick();
                break;
            case R.id.tvKeymasterCommentsValidator:
                onUsePreviousKeymasterCommentsClick();
                break;
            case R.id.tvTitleValidator:
                onUsePreviousTitleClick();
                break;
            case R.id.tvDescriptionValidator:
                onUsePreviousDescriptionClick();
                break;
            case R.id.tvCategoriesValidator:
                onUsePreviousCategoriesClick();
                break;
            case R.id.tvKeywordsValidator:
                onUsePreviousKeywordsClick();
                break;
            default:
                // Unhandled ids go to the parent activity's click handler.
                super.onClick(view);
        }
    }

    /**
     * Writes the description with watchers disabled, so the set text triggers neither validation
     * nor a description keyword rebuild; does nothing in expanded mode.
     */
    private void synthesizeDescription(String description) {
        // Check for "more" parameter
        if (mShowMore) return;

        removeTextWatchers();
        mDescription.setText(description);
        addTextWatchers();
    }

    /**
     * Toggles expanded mode; the label and arrow icon flip and the layout updates.
     */
    protected void onMoreDetailsClick() {
        mShowMore = !mShowMore;
        showMore();
    }

    protected void showMore() {
        if (mShowMore) {
            moreDetails.setText(getResources().getString(R.string.less));
            moreDetails.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_black_24dp, 0);
        }
        else {
            moreDetails.setText(getResources().getString(R.string.more));
            moreDetails.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);
        }
        updateLayout();
    }

    /**
     * Shows the HTML string resource in a dialog whose OK button closes it.
     */
    protected void showPhotoEyeAboutDialog() {

        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.photoeye_about_dialog);

        TextView textView = (TextView) dialog.findViewById(R.id.tvText);
        String strInfo = getString(R.string.photoeye_about);
        Spanned html = Html.fromHtml(strInfo);
        textView.setText(html);

        Button okButton = (Button) dialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Restores the saved title with watchers disabled, so no keyword rebuild runs, though the
     * delayed originality check still does. Outside expanded mode it also restores description and
     * categories.
     */
    protected void onUsePreviousTitleClick() {
        if (mLastTitle != null && mLastTitle.trim().length() > 0) {
            removeTextWatchers();
            mTitle.setText(mLastTitle);
            lastAppliedTitle = (mLastTitle == null) ? null : StringUtils.ucFirst(mLastTitle.trim());

            updateTextViewValidatorAfterUsingPrevInfo(mTitleValidator);

            addTextWatchers();
            validateForm();

            // Each restore method checks its own saved value, so missing ones are skipped.
            if (mShowMore == false) {
                onUsePreviousDescriptionClick();
                onUsePreviousCategoriesClick();
            }
        }
    }

    /**
     * Restores the saved description without triggering the description watcher, then scrolls to
     * its end and re-validates.
     */
    protected void onUsePreviousDescriptionClick() {
        if (mLastDescription != null && mLastDescription.trim().length() > 0) {
            removeTextWatchers();
            mDescription.setText(mLastDescription);
            updateTextViewValidatorAfterUsingPrevInfo(mDescriptionValidator);

            scrollDescription.fullScroll(View.FOCUS_RIGHT);
            addTextWatchers();
            validateForm();
        }
    }

    /**
     * Adds the saved keywords as manual bubbles alongside existing ones; addKeyword skips
     * duplicates.
     */
    protected void onUsePreviousKeywordsClick() {
        removeTextWatchers();
        if (mLastKeywords != null && mLastKeywords.trim().length() > 0) {
            updateKeywordsLayoutForNoKeywords();

            String[] keywordParts = mLastKeywords.split(" +");

            for (String keyword : keywordParts) {
                addKeyword(keyword, true);
            }

            scrollKeywords();
        }
        validateKeywords();
        addTextWatchers();
        validateForm();
    }

    /**
     * setText triggers mKeymasterTextWatcher, which re-validates the form before the label is
     * hidden.
     */
    protected void onUsePreviousKeymasterCommentsClick() {
        mKeymasterComments.setText(mLastKeymasterComments);
        updateTextViewValidatorAfterUsingPrevInfo(mKeymasterCommentsValidator);
    }

    /**
     * Copies the saved categories into the picture and re-renders the rows. The provider's stored
     * categories are cleared, while mLastCategories keeps its value for this screen.
     */
    protected void onUsePreviousCategoriesClick() {
        mTvCategoriesValidator.setVisibility(View.GONE);
        if(mLastCategories != null && mLastCategories.size()>0) {
            mPicture.setCategories(mLastCategories);
            updateCategoriesValidator(mLastCategories);
            mSuggestedCategories = mPicture.isSuggestedCategories(mLastCategories);
        }
        lastSubmittedImageInfoProvider.setCategories(null);
        populateCategoryView();
    }

    /**
     * Hides a "use previous" label once its value has been applied.
     */
    private void updateTextViewValidatorAfterUsingPrevInfo(TextView validator) {
        validator.setVisibility(View.GONE);
    }

    private void startSelectCategoryActivity(int row, int column) {
        startSelectCategoryActivity(row, column, false);
    }

    /**
     * Request code passed with the category picker intent.
     */
    public static final int REQUEST_CATEGORY = 1;
    /**
     * Rows must be filled in order: a row above 0 opens only when the previous row has a category.
     * The intent carries the picture, row, column, the current id for that column and the parent
     * id ("0" for column 0).
     */
    private void startSelectCategoryActivity(int row, int column, boolean returnAtCancel) {
        // Suggested categories are copied into the chosen list first, so the picker and row checks
        // see them.
        if (mSuggestedCategories) {
            mPicture.setCategories(mPicture.getSuggestedCategories());
        }
        if (row > 0 && !mPicture.hasCategory(row - 1)) return;

        String cat_id = "";
        String parent_category_id;
        String parent_category_name;
        Intent intent = new Intent(ImageAndFieldsActivity.this, SelectCategoryActivity.class);
        intent.putExtra("row", row);
        intent.putExtra("column", column);
        intent.putExtra("return_at_cancel", returnAtCancel);
        String cat = null;

        CategoryInfo c = null;
        intent.putExtra("extra_picture", mPicture);

        if (mPicture.hasCategory(row)) {
            cat = mPicture.getCategory(row);
            DatabaseHandler db = App.getInstance().getDatabase();
            c = db.getCategoryInfo(cat);
            // Column 0 preselects the parent category id; column 1 preselects the category's own
            // id.
            if (column == 0) {
                cat_id = c.getParentCategoryId();
            } else {
                cat_id = c.getCategoryId();
            }
        }

        intent.putExtra("category_id", cat_id);

        if (column == 0) {
            parent_category_id = "0";
        } else {
            // A subcategory picker needs an existing category with a known parent; otherwise no
            // activity starts.
            if (!mPicture.hasCategory(row) || c == null || c.getParentCategory() == null) return;

            parent_category_id = c.getParentCategoryId();
            parent_category_name = c.getParentCategory().getCategoryName();
            intent.putExtra("parent_category_name", parent_category_name);
        }
        intent.putExtra("parent_category_id", parent_category_id);
        startActivityForResult(intent, REQUEST_CATEGORY);
    }

    /**
     * Bus subscriber; it receives events only between registration in onResume and unregistration
     * in onPause.
     */
    @Subscribe
    public void onDismissLoadingDialog(DismissLoadingDialogEvent ev) {
        dismissLoadingDialog();
    }

    /**
     * Title-edit flag set by TitleTextWatcher and never cleared in this class.
     */
    public boolean isTitleTextChanged() {
        return mTitleTextChanged;
    }

    public boolean isDescriptionTextChanged() {
        return mDescriptionTextChanged;
    }

    public boolean isKeywordsChanged() {
        return mKeywordsChanged;
    }

    /**
     * Loads one image into both the preview and the full-screen view.
     */
    public void showImages() {

        // check if source files to show
        if (mPicture == null) return;

        final String curFullURL = mPicture.getPhotoUrl();
        final String previewThumbURL;

        // Prefers the remote photo URL and falls back to the local path when no URL exists.
        if (curFullURL == null && mPicture.getPhotoPath() != null) {
            previewThumbURL = mPicture.getPhotoPath();
        } else {
            previewThumbURL = curFullURL;
        }

        String imagePathToShow = previewThumbURL;

        // Offline, the local path wins over a URL; for example, with both set and no network, the
        // local file is shown.
        if (!Utils.isConnectedToNetwork(ImageAndFieldsActivity.this) && mPicture.getPhotoPath() != null) {
            imagePathToShow = mPicture.getPhotoPath();
        }

        RequestBuilder< Drawable > requestBuilder = ImageLoaderFactory.getFullRequestBuilder(this, imagePathToShow);

        // The clone gives the preview its own builder, so the original can still be used for the
        // full-screen target.
        requestBuilder.clone().into(mImgPicture);
        requestBuilder.into(mfullImage);
    }

    /**
     * Hidden elements use GONE, so they take no layout space.
     */
    public void setElementVisibility(View elem, boolean condition) {
        elem.setVisibility(condition ? View.VISIBLE : View.GONE);
    }

    /**
     * Derives every section's visibility from full-screen, expanded, keymaster and bottom-layout
     * flags. In keymaster mode outside full screen only the comments section, the preview and
     * possibly the suggested-keymaster icon are visible.
     */
    protected void updateLayout() {
                setElementVisibility(mLlKeywordsRow, !(mIsFullscreen || mKeymasterProgram));
                setElementVisibility(optionalContainer, !mIsFullscreen && mShowMore && !mKeymasterProgram);
                setElementVisibility(btnSuggestedKeywords, !TextUtils.isEmpty(getKeywords()) && !mIsFullscreen && mSuggestedKeywords && !mKeymasterProgram);
                setElementVisibility(mLlKeymasterComments, !mIsFullscreen && mKeymasterProgram);
                setElementVisibility(btnSuggestedKeymaster, !TextUtils.isEmpty(mKeymasterComments.getText()) && !mIsFullscreen && mSuggestedKeymaster && mKeymasterProgram);
                setElementVisibility(mLlTitle, !(mIsFullscreen || mKeymasterProgram));
                setElementVisibility(moreDetails, !mIsFullscreen && !mKeymasterProgram && !mShowMore);
                // Categories need both expanded mode and the bottom layout showing.
                setElementVisibility(mLlCategories, !mIsFullscreen && (mBottomLayoutVisible && mShowMore) && !mKeymasterProgram);
                setElementVisibility(mImgPicture, !mIsFullscreen);
                setElementVisibility(mfullImage, mIsFullscreen);
    }

    /**
     * Registers for bus events such as the loading-dialog dismissal while in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getBus().register(this);
    }

    /**
     * Unregisters before the superclass pause so no events arrive while paused.
     */
    @Override
    protected void onPause() {
        getBus().unregister(this);
        super.onPause();
    }

    /**
     * Tooltip closed when the soft keyboard appears.
     */
    protected ViewTooltip tooltip;

    /**
     * Null-safe, so it can be called before any tooltip exists.
     */
    protected void closeTooltip() {
        if(this.tooltip != null) {
            this.tooltip.close();
        }
    }
}
