/*
 * Shows one rejected picture submission: the Picture from the launching intent fills the text
 * fields, both image views and a WebView that renders the reject reason through an HTML template
 * asset. While resumed the screen is subscribed to the event bus. When the picture has no reject
 * reason yet, it posts a fetch, and the loaded-picture event replaces the picture and re-renders
 * the reason. Tapping the image switches between the detail layout and a zoomable fullscreen view.
 * The retry button either resets the submitted flags and opens the details editor, or explains
 * that resubmission is unavailable. Back always leads to the main screen.
 */
package com.quarolin.lite.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.DismissLoadingDialogEvent;
import com.quarolin.lite.events.FetchPendingPictureEvent;
import com.quarolin.lite.events.LoadedPendingPictureEvent;
import com.quarolin.lite.glide.ImageLoaderFactory;
import com.quarolin.lite.utils.Utils;
import com.quarolin.lite.views.TouchImageView;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.io.InputStream;

public class ImageRejectedActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key for the Parcelable Picture extra; without it onCreate finishes at once.
     */
    public static final String EXTRA_PICTURE_OBJECT = "picture_object";

    /**
     * Replaced whenever a LoadedPendingPictureEvent carries a non-null picture.
     */
    private Picture mPicture;

    private TextView mTvTitle, mTvDescription, mTvKeywords, mTvTopMessage, mTvReasons;

    private ImageView mImgSelected;

    private WebView mWebView;

    /**
     * Written by the global layout listener from the height gap between the root view and the
     * activity layout.
     */
    private boolean mIsSoftKeyboardActive;
    private LinearLayout mInnerLinearLayout;
    private LinearLayout mOuterLinearLayout;
    /**
     * Read in onClick to choose between resubmitting and showing the unavailable dialog.
     */
    private boolean mCanBeResubmitted;

    private TouchImageView mFullscreenImage;
    /**
     * Tells toggleImageFullscreen which of the two layouts is showing now.
     */
    private boolean mIsFullscreen;

    private ScrollView mScrollView;

    /**
     * Every link tapped inside the reason HTML is sent to an ACTION_VIEW intent, and returning
     * true stops the WebView from loading it itself; if no app can open it the exception is only
     * printed.
     */
    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setProgressBarShowable(true);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_rejected);
        fixInsets();

        // A missing picture ends the screen before any view or listener is set up.
        mPicture = getIntent().getParcelableExtra(EXTRA_PICTURE_OBJECT);
        if (mPicture == null) {
            finish();
            return;
        }

        String title = mPicture.getTitle();
        String description = mPicture.getDescription();
        String keywords = mPicture.getKeywords();
        String comments = mPicture.getKeymasterComments();
        String reason = mPicture.getRejectReason();
        mCanBeResubmitted = mPicture.canBeResubmitted();

        mImgSelected = (ImageView) findViewById(R.id.imgSelected);
        mImgSelected.setOnClickListener(this);
        mFullscreenImage = (TouchImageView) findViewById(R.id.fullscreenImage);
        mFullscreenImage.setType(TouchImageView.PhotoScreen.REJECTED_IMAGE);
        mFullscreenImage.setOnClickListener(this);
        mTvTitle = (TextView) findViewById(R.id.tvTitle);
        mTvDescription = (TextView) findViewById(R.id.tvDescription);
        mTvKeywords = (TextView) findViewById(R.id.tvKeywords);
        mWebView = (WebView) findViewById(R.id.wvReason);
        mScrollView = (ScrollView) findViewById(R.id.scrollView1);
        mWebView.setWebViewClient(mWebViewClient);
        mTvTopMessage = (TextView) findViewById(R.id.tvTopMessage);
        mInnerLinearLayout = (LinearLayout) findViewById(R.id.innerLayout);
        mOuterLinearLayout = (LinearLayout) findViewById(R.id.outerLayout);
        mTvReasons = (TextView) findViewById(R.id.tvReasons);

        // TextUtils.isEmpty covers both null and "", and either case falls back to the reviewer
        // comments for the label and the action bar title.
        if (TextUtils.isEmpty(title)) {
            mTvTitle.setText(comments);
            getSupportActionBar().setTitle(comments);
        } else {
            mTvTitle.setText(title);
            getSupportActionBar().setTitle(title);
        }

        mTvDescription.setText(description);
        mTvKeywords.setText(keywords);

        getBus().register(this);

        // Source order: the big-size path, else the local photo path; offline, a local path wins
        // even when a big path exists (offline with both set → local file).
        String pathSizeBig = mPicture.getPathSizeBig();
        if (pathSizeBig == null && mPicture.getPhotoPath() != null) {
            pathSizeBig = mPicture.getPhotoPath();
        }

        if (!Utils.isConnectedToNetwork(this) && mPicture.getPhotoPath() != null) {
            pathSizeBig = mPicture.getPhotoPath();
        }

        // The same source goes to the inline view and the zoomable fullscreen view, so the
        // fullscreen image is ready before it is first shown.
        ImageLoaderFactory.getFullRequestBuilder(this, pathSizeBig).into(mImgSelected);

        ImageLoaderFactory.getFullRequestBuilder(this, pathSizeBig).into(mFullscreenImage);

        // The reason may still be null here; it is then rendered as empty text until
        // onPictureLoaded supplies it.
        displayRejectedReason(reason);

        final View activityRootView = findViewById(R.id.rlLayout);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Example: root 1920 px and layout 1200 px give 720, above the 200 px
                        // threshold, so the keyboard counts as open.
                        int heightDiff = activityRootView.getRootView()
                                .getHeight() - activityRootView.getHeight();
                        if (heightDiff > 200) { // if more than 200 pixels, its probably a keyboard...
                            mIsSoftKeyboardActive = true;
                        } else {
                            mIsSoftKeyboardActive = false;
                        }
                    }
                });

        Button mBtnReSubmit = (Button) findViewById(R.id.button_retry);
        mBtnReSubmit.setOnClickListener(this);
    }

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it. String.format then
     * puts the reason into the template's placeholder, with a null reason becoming an empty
     * string. On IOException the WebView keeps whatever it showed before.
     */
    private void displayRejectedReason(String reason) {
        try {
            InputStream is = getAssets().open("rejected_reason.html");

            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String html = new String(buffer);

            String reasonText = "";
            if (reason != null) {
                reasonText = reason;
            }

            String dataString = String.format(html, reasonText);
            mWebView.loadDataWithBaseURL(null, dataString, "text/html", "UTF-8", null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imgSelected || id == R.id.fullscreenImage) {
            // Taps are ignored while the fullscreen image is zoomed in, so zoom and pan gestures
            // do not close fullscreen.
            if (!mFullscreenImage.isZoomedIn()) {
                toggleImageFullscreen();
            }
        } else if (id == R.id.button_retry) {
            if (mCanBeResubmitted) {
                retrySubmit();
            } else {
                showInfoDialog(getString(R.string.alert_resubmit_unavailable_message));
            }
        } else {
            // Any other clicked view is passed to the base activity's handler.
            super.onClick(v);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        getBus().register(this);

        // A fetch is posted only while the reason is missing; the answer arrives in
        // onPictureLoaded.
        if (mPicture != null && mPicture.getRejectReason() == null) {
            getBus().post(new FetchPendingPictureEvent(mPicture.getServerId()));
        }
    }

    @Override
    protected void onPause() {
        getBus().unregister(this);

        super.onPause();
    }

    @Subscribe
    public void onDismissLoadingDialog(DismissLoadingDialogEvent event) {
        dismissLoadingDialog();
    }

    @Subscribe
    public void onPictureLoaded(LoadedPendingPictureEvent event) {
        // An event without a picture leaves the current picture and its rendered reason unchanged.
        if (event.getPicture() != null) {
            mPicture = event.getPicture();
            displayRejectedReason(mPicture.getRejectReason());
        }
    }

    public void toggleImageFullscreen() {
        if (mIsFullscreen) {
            setVisibility(true);
            mFullscreenImage.setVisibility(View.GONE);
            mIsFullscreen = false;
        } else {
            setVisibility(false);
            mFullscreenImage.setVisibility(View.VISIBLE);
            mIsFullscreen = true;
        }
    }

    /**
     * Hides or shows the top message and the scroll view together, which make up the detail
     * layout.
     */
    private void setVisibility(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        mTvTopMessage.setVisibility(visibility);
        mScrollView.setVisibility(visibility);
    }

    /**
     * Clears both submission flags and persists just those two columns. It then opens the details
     * screen with the updated picture under the "image_object" key.
     */
    private void retrySubmit() {
        Intent intent;
        Log.d("IMPORT", "retrySubmit: [" + mPicture.getId() + "]: set submitted false");
        mPicture.setImportSubmitted(false);
        mPicture.setSubmitted(false);
        App.getInstance().getDatabase().updatePicture(true, mPicture, "importSubmitted",
                "submitted");
        intent = new Intent(this, ImageDetailsActivity.class);
        intent.putExtra("image_object", mPicture);
        startActivity(intent);
    }

    /**
     * The base back handling is not called. MainActivity is started with CLEAR_TOP, which removes
     * the activities above an existing MainActivity instance, and the "not_completed" navigation
     * value.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("navigation", "not_completed");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
}
