/*
 * Shows one picture that is under review, with its title, description and keywords, and lets the
 * user retire it. onCreate finishes at once if any required extra is missing. Otherwise it looks
 * up the local Picture by server id to choose the image source, and loads that image into both a
 * thumbnail and a zoomable view; taps switch between them through toggleImageFullscreen and
 * setVisibility. The retire button opens a confirmation dialog. Accepting it runs RetireImage,
 * which sends the cancel request off the UI thread, resets the local record and opens the pending
 * list in MainActivity.
 */
package com.quarolin.lite.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.DismissLoadingDialogEvent;
import com.quarolin.lite.fragments.dialogs.AlertDialogFragment;
import com.quarolin.lite.fragments.dialogs.BaseDialogFragment;
import com.quarolin.lite.glide.ImageLoaderFactory;
import com.quarolin.lite.utils.Utils;
import com.quarolin.lite.views.TouchImageView;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that will show details about the images that are on review
 * 
 */
public class ImageUnderReviewActivity extends BaseActivity implements View.OnClickListener {

	public static final String TAG = "Image Under Review";

	public static final String EXTRA_IMAGE_ID = "image_id";

	public static final String EXTRA_IMAGE = "image";

	public static final String EXTRA_TITLE = "title";

	public static final String EXTRA_DESCRIPTION = "description";

	public static final String EXTRA_KEYWORDS = "keywords";

	public static final String EXTRA_PREVIEW_CROP = "preview_crop";
	
	public static final String EXTRA_KEYMASTER_COMMENTS = "keymaster_comments";

	public static final String EXTRA_CAN_BE_CANCELED = "can_be_canceled";

	/**
	 * Server id of the picture, 0 if the extra is unreadable; it is sent with the cancel request
	 * and used afterwards to find the local record.
	 */
	private int mImageId;

	/**
	 * Read with a default of true, so an intent without this extra allows retiring.
	 */
	private boolean mCanBeCanceled;

	private TextView mTvTitle;

	private TextView mTvDescription;

	private TextView mTvKeywords;
	
	private TextView mTvTopMessage;

	private ImageView mImgSelected;

	private boolean mIsSoftKeyboardActive;

	private Button mDelete;

	private TouchImageView mFullscreenImage;

	/**
	 * Read by onResume to restore the layout and by the touch listener to skip hiding the keyboard
	 * while fullscreen.
	 */
	private boolean mIsFullscreen;

	/**
	 * Most recent retire task, kept so a new confirmation can cancel it before starting another.
	 */
	private RetireImage mRetireImage;

	private LinearLayout mLlFields;

    /**
     * Local record matching the server id, or null when none exists; it picks the image source and
     * decides whether the retire button can appear.
     */
    private Picture picture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setProgressBarShowable(true);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_under_review);
		fixInsets();
		Intent intent = getIntent();
		
		// Only six extras are required; the keymaster comments and the cancel flag are optional.
		// The keyboard listener below is attached on both branches.
		if (!intent.hasExtra(EXTRA_IMAGE_ID) || !intent.hasExtra(EXTRA_IMAGE) || !intent.hasExtra(EXTRA_TITLE) || !intent.hasExtra(EXTRA_DESCRIPTION) || !intent.hasExtra(EXTRA_KEYWORDS) || !intent.hasExtra(EXTRA_PREVIEW_CROP)) {
			// Cannot display activity properly, finish
			this.finish();
		}else{
			this.mImageId = intent.getIntExtra(EXTRA_IMAGE_ID, 0);
			String image = intent.getStringExtra(EXTRA_IMAGE);
			String title = intent.getStringExtra(EXTRA_TITLE);
			String description = intent.getStringExtra(EXTRA_DESCRIPTION);
			String keywords = intent.getStringExtra(EXTRA_KEYWORDS);
			String keymaster_comments = intent.getStringExtra(EXTRA_KEYMASTER_COMMENTS);
			// Same extra as mImageId but with -1 as default, so the database lookup is skipped
			// when the stored id is -1.
			int image_id = intent.getIntExtra(EXTRA_IMAGE_ID, -1);
            if(image_id != -1){
                this.picture = App.getInstance().getDatabase().getPictureByServerId(image_id);
                if(this.picture != null){
                    image = this.picture.getPathSizeBig();
                }
            }
			this.mCanBeCanceled = intent.getBooleanExtra(EXTRA_CAN_BE_CANCELED, true);

			this.mDelete = (Button) findViewById(R.id.btnCancelImage);
			this.mDelete.setOnClickListener(this);
			this.mImgSelected = (ImageView) findViewById(R.id.imgSelected);
			this.mImgSelected.setOnClickListener(this);
			this.mFullscreenImage = (TouchImageView) findViewById(R.id.fullscreenImage);
			this.mFullscreenImage.setType(TouchImageView.PhotoScreen.IMAGE_DETAILS);
			this.mFullscreenImage.setOnClickListener(this);
			this.mTvTitle = (TextView) findViewById(R.id.tvTitle);

			this.mTvDescription = (TextView) findViewById(R.id.tvDescription);
			this.mTvKeywords = (TextView) findViewById(R.id.tvKeywords);
			this.mTvTopMessage = (TextView) findViewById(R.id.tvTopMessage);
			mLlFields = (LinearLayout) findViewById(R.id.llFields);

			// hides soft keyboard if click outside edit text
			App.setupUI(findViewById(R.id.llFields), viewTouchListener);
			App.setupUI(findViewById(R.id.imgSelected), viewTouchListener);

			// An empty or null title falls back to the keymaster comments, which may themselves be
			// null because that extra is optional.
			if (TextUtils.isEmpty(title)) {
				mTvTitle.setText(keymaster_comments);
				getSupportActionBar().setTitle(keymaster_comments);
			} else {
				mTvTitle.setText(title);
				getSupportActionBar().setTitle(title);
			}
			mTvDescription.setText(description);
			mTvKeywords.setText(keywords);

            // The big-size path is preferred. The local photo path is used when the big path is
            // null, or whenever the device is offline. Without a matching database picture the
            // EXTRA_IMAGE value passed in the intent is what gets loaded.
            if (this.picture != null) {
                String url = this.picture.getPathSizeBig();
                if (url == null && this.picture.getPhotoPath() != null) {
                    url = this.picture.getPhotoPath();
                }
                // Example: a picture with big path "b" and photo path "p" loads "b" online and "p"
                // offline. With no big path it loads "p" either way.
                if (!Utils.isConnectedToNetwork(this) && this.picture.getPhotoPath() != null) {
                    url = this.picture.getPhotoPath();
                }
                if(url != null){
                    image = url;
                }
            } else {
                image = intent.getStringExtra(EXTRA_IMAGE);
            }

            // The same source goes into two views: the thumbnail shown with the details and the
            // zoomable view used in fullscreen mode.
            ImageLoaderFactory.getFullRequestBuilder(this, image).into(mImgSelected);
            ImageLoaderFactory.getFullRequestBuilder(this, image).into(mFullscreenImage);
		}

		// track whether the soft keyboard is shown
		final View activityRootView = findViewById(R.id.rlLayout);
		activityRootView.getViewTreeObserver()
		    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Root height minus content height approximates the keyboard height. Example: 1920
				// − 1100 = 820, which is over 200, so the keyboard counts as shown.
				int heightDiff = activityRootView.getRootView()
				    .getHeight() - activityRootView.getHeight();
				mIsSoftKeyboardActive = heightDiff > 200;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnCancelImage:
				if (!mCanBeCanceled) {
					// alert cannot be canceled
					showInfoDialog(getString(R.string.alert_retire_unavailable_message));
				} else {
					// Request code -2 marks this confirmation; the result is handled only through
					// the dismiss listener set next.
					BaseDialogFragment fragment = AlertDialogFragment.newInstance(this, -2, R.string.alert_retire_image_title, R.string.alert_retire_image_message,
					    R.string.ok, R.string.cancel);
					fragment.setOnDismisListener(new BaseDialogFragment.OnDismissListener() {
						@Override
						public void onDialogDismiss(int request_code, int result_code) {
							// Only the positive button retires. A cancelled AsyncTask skips
							// onPostExecute, so only the newest task finishes the screen.
							if (result_code == DialogInterface.BUTTON_POSITIVE) {
								if (mRetireImage != null) {
									mRetireImage.cancel(true);
								}
								mRetireImage = new RetireImage();
								mRetireImage.execute();
							}
						}
					});
					fragment.show(getSupportFragmentManager(), null);
				}
				break;
			case R.id.fullscreenImage:
			case R.id.imgSelected:
				// While the zoomable view is zoomed in, taps are ignored so that zooming does not
				// drop out of fullscreen.
				if (!mFullscreenImage.isZoomedIn()) {
					toggleImageFullscreen();
				}
				break;
			default:
				super.onClick(v);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the layout for the current mode, so returning to the screen in fullscreen
		// keeps the details hidden.
		setVisibility(!mIsFullscreen);
		// Bus events are received only between onResume and onPause.
		getBus().register(this);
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

	/** make keyboard disappear if touchevent is outside edit text area */
	private View.OnTouchListener viewTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!mIsFullscreen)
				App.hideSoftKeyboard(ImageUnderReviewActivity.this);

			// Returning false lets the touch carry on to the view's own click handling.
			return false;
		}
	};

	/**
	 * Runs the cancel request for mImageId. The loading dialog is shown in onPreExecute and
	 * dismissed in onPostExecute.
	 */
	private class RetireImage extends AsyncTask<Void, Void, ApiResponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog();
		}

		@Override
		protected ApiResponse doInBackground(Void... params) {
			return Connection.cancelPendingImage(mImageId);
		}

		@Override
		protected void onPostExecute(ApiResponse response) {
			Log.d(TAG, "Response code: " + response.code);
			dismissLoadingDialog();
			// A nonzero code means the request itself failed. The screen then stays open with an
			// error and nothing local changes.
			if (response.code != 0) {
				showConnectionError(response.errorMessage);
			} else {
				try {
					JSONObject ojRes = response.data;
					// A "Status" of "Error" only shows the server message in a toast; any other
					// status resets the local record.
					if (ojRes.getString("Status")
					    .equals("Error")) {
						String msg = ojRes.getString("ErrorMessage");
						Toast.makeText(ImageUnderReviewActivity.this, msg, Toast.LENGTH_SHORT)
						    .show();
					} else {
					    Picture picture = App.getInstance().getDatabase().getPictureByServerId(mImageId);
					    if (picture != null) {
							Log.d("IMPORT", "retireImage: ["+picture.getId()+"]: set submitted false");
                            picture.setImportSubmitted(false);
                            picture.setSubmitted(false);
							Log.d("IMPORT", "retireImage: ["+picture.getId()+"]: set state processed");
                            picture.setState(Picture.State.PROCESSED);
                            // Writes back only the three columns named, so other fields of the
                            // record are left as stored.
                            App.getInstance().getDatabase().updatePicture(false, picture, "importSubmitted", "submitted", "state");
                        }
					}
				} catch (JSONException e1) {
					// A missing JSON key only prints the stack trace; the screen is still closed
					// and the pending list opened below.
					e1.printStackTrace();
				}
				Log.d(TAG, "Response string: " + response.data.toString());
				ImageUnderReviewActivity.this.finish();
				// go back to pending uploads screen
				navigateToPending();
			}
		}
	}

	/**
	 * Fullscreen hides the details and the thumbnail and shows the zoomable view; leaving
	 * fullscreen reverses this.
	 */
	public void toggleImageFullscreen() {
		if (mIsFullscreen) {
			// hide fullscreen
			setVisibility(true);
			mFullscreenImage.setVisibility(View.GONE);
			mIsFullscreen = false;
		} else {
			// show fullscreen
			setVisibility(false);
			mFullscreenImage.setVisibility(View.VISIBLE);
			mIsFullscreen = true;
		}
	}

	/** set show image or not */
	private void setVisibility(boolean isVisible) {
		int visibility = isVisible ? View.VISIBLE : View.GONE;
		// The retire button needs visible details and a local picture with a nonzero server id.
		// Example: with picture null it stays GONE even outside fullscreen.
		int deleteVisibility = (picture != null && picture.getServerId() != 0 && isVisible) ? View.VISIBLE : View.GONE;
		mTvTopMessage.setVisibility(visibility);
		mDelete.setVisibility(deleteVisibility);
		mLlFields.setVisibility(visibility);
		mImgSelected.setVisibility(visibility);
	}

	@Override
	public void onBackPressed() {
		// Does not call super. It opens MainActivity on "not_completed", and
		// FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing MainActivity instance.
		Intent i = new Intent(ImageUnderReviewActivity.this, MainActivity.class);
		i.putExtra("navigation", "not_completed");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	private void navigateToPending() {
	    Intent i = new Intent(this, MainActivity.class);
        i.putExtra("navigation", "unfinished_files");
        // setFlags replaces any flags on the intent, unlike addFlags in onBackPressed, and the
        // extra selects the "unfinished_files" section.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
}
