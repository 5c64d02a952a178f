/*
 * Shows one media bucket as a checkable image grid and lets the user pick images to upload. On
 * resume the activity registers on the bus from getBus, clears the adapter and posts a fetch
 * request; bus handlers then fill the adapter and mark images as invalid. mListAdapter holds the
 * selection that the grid, the fullscreen pager, the title and the menu buttons all read.
 * selectionHasChanged re-syncs them. Upload checks each selected image on a background AsyncTask,
 * then either starts ImageUploadActivity with the valid pictures or shows the errors first. A long
 * press opens a fullscreen pager at that image's position.
 */
package com.quarolin.lite.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.adapter.AlbumAdapter;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.AlbumImageValidatedEvent;
import com.quarolin.lite.events.AlbumListLoadedEvent;
import com.quarolin.lite.events.FetchAlbumListEvent;
import com.quarolin.lite.events.LoadedUnfinishedPicturesEvent;
import com.quarolin.lite.fragments.AlbumImageDetailsFragment;
import com.quarolin.lite.fragments.dialogs.BaseDialogFragment;
import com.quarolin.lite.fragments.dialogs.HintDialogFragment;
import com.quarolin.lite.fragments.dialogs.ProgressDialogFragment;
import com.quarolin.lite.importimages.models.ImportAlbumImage;
import com.quarolin.lite.manager.HintManager;
import com.quarolin.lite.manager.PictureManager;
import com.quarolin.lite.manager.PictureManager.ImageValidationState;
import com.quarolin.lite.models.AlbumImage;
import com.quarolin.lite.views.OnAlbumImageCheckChanged;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Display the provided album.
 * User can select pictures displayed from this album - this represents the pictures which will be uploaded.
 */
public class AlbumActivity extends BaseActivity implements OnAlbumImageCheckChanged {

	public static final String TAG = "AlbumActivity";
	/**
	 * Only EXTRA_BUCKET_ID is read in this activity.
	 */
	public static final String EXTRA_BUCKET_ID = "bucketId";
	public static final String EXTRA_BUCKET_NAME = "bucketName";
	public static final String EXTRA_BUCKET_MIME = "bucketMimeType";

	/**
	 * the Id of current album list who is currently loaded
	 */
	private String mBucketId;

	protected GridView mGridView;
	protected SwipeRefreshLayout mSwipeRefreshLayout;
	protected AlbumAdapter mListAdapter;
	protected LinearLayout mLoading;
	private View mFullScreenLayout;

	private ViewPager mFullscreenPager;
	private PagerAdapter mFullscreenPagerAdapter;

	protected MenuItem mReauthorizeMenuItem;
	private MenuItem mSelectAllMenuItem;
	private MenuItem mSelectNoneMenuItem;

	private TextView mUploadMenuTv;

	/**
	 * onCreateOptionsMenu reads these flags to decide which action views to add.
	 */
	protected boolean mShowSelectMenuItems = true;
	protected boolean mShowUploadMenuItem = true;
	protected boolean mShowAnimationMenuItems = false;

	/**
	 * Holds the valid pictures chosen for upload. onPostExecute replaces it,
	 * checkPicturesForUpload appends to it, and refreshForError reads its size.
	 */
	protected ArrayList<Picture> validPictures = new ArrayList<>();

	/**
	 * Runs in onCreate before the grid gets its adapter, so an override can supply another
	 * AlbumAdapter.
	 */
	protected void initAdapter() {
		this.mListAdapter = new AlbumAdapter(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setProgressBarShowable(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		fixInsets();

		Intent i = getIntent();
		// With no extra, mBucketId stays null and is passed unchanged in FetchAlbumListEvent.
		if (i.hasExtra(EXTRA_BUCKET_ID)) {
			this.mBucketId = i.getStringExtra(EXTRA_BUCKET_ID);
		} else {
			this.mBucketId = null;
		}

		this.mLoading = (LinearLayout) findViewById(R.id.loading);
		this.mFullScreenLayout = findViewById(R.id.full_screen_layout);
		// A tap on the fullscreen overlay reaches onClick, which fades the overlay out.
		this.mFullScreenLayout.setOnClickListener(this);

		this.mGridView = (GridView) findViewById(R.id.gridview);

		this.mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the view is toggled here. The AlbumImage selection is set in onChecked and
				// onUnchecked.
				Checkable album = (Checkable) view;
				album.toggle();
			}
		});

		this.mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				AlbumImage imageData = (AlbumImage)parent.getItemAtPosition(position);
				showFullScreenImage(imageData);

				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});

		this.mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById (R.id.pictures_list_swipe_refresh_layout);
		// swipe to refresh while loading disabled
		this.mSwipeRefreshLayout.setEnabled(false);
		this.mSwipeRefreshLayout.setRefreshing(false);

		this.initAdapter();
		this.mGridView.setAdapter(mListAdapter);
		// With this listener, checks made in the grid reach onChecked and onUnchecked.
		mListAdapter.setOnImageCheckChangedListener(this);

		// getCount on this adapter reads mListAdapter, so the adapter must exist first, and pager
		// pages match grid positions.
		mFullscreenPagerAdapter = new FullscreenFragmentPagerAdapter(getSupportFragmentManager());
		mFullscreenPager = (ViewPager) findViewById(R.id.fullscreen_pager);
		mFullscreenPager.setAdapter(mFullscreenPagerAdapter);

	}

	protected String getReauthorizeMenuText() {
		return getString(R.string.reauthorize);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		if (mShowSelectMenuItems) {
			// select all
			mSelectAllMenuItem = menu.add(R.string.select_all);
			mSelectAllMenuItem.setActionView (R.layout.select_all_action);
			TextView btnSelectAll = (TextView)mSelectAllMenuItem.getActionView().findViewById(R.id.btn_select_all);
			btnSelectAll.setText(R.string.select_all);
			btnSelectAll.setOnClickListener(this);

			// select none
			mSelectNoneMenuItem = menu.add(R.string.select_none);
			mSelectNoneMenuItem.setActionView (R.layout.select_none_action);
			TextView btnSelectNone = (TextView)mSelectNoneMenuItem.getActionView().findViewById(R.id.btn_select_none);
			btnSelectNone.setText(R.string.select_none);
			btnSelectNone.setOnClickListener(this);
		}

		if(mShowUploadMenuItem) {
			// upload - always visible
			MenuItem upload = menu.add(R.string.upload);
			upload.setActionView(R.layout.upload_action);
			mUploadMenuTv = (TextView)upload.getActionView().findViewById(R.id.btn_upload);
			mUploadMenuTv.setText(R.string.upload);
			upload.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			mUploadMenuTv.setOnClickListener(this);
		}

		// update menu
		this.selectionHasChanged();

		// done
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The menu items are compared by identity. When mShowSelectMenuItems is false both fields
		// are null and nothing matches.
		if (item == mSelectAllMenuItem) {
			this.selectAll();
			return true;
		}

		if (item == mSelectNoneMenuItem) {
			this.selectNone();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// Handles the action-view buttons and the overlay; any other id goes to the base class.
		switch (v.getId()) {
			case R.id.btn_select_all:
				this.selectAll();
				return;

			case R.id.btn_select_none:
				this.selectNone();
				return;

			case R.id.btn_upload:
				this.prepareForUploadPictures();

				return;

			case R.id.full_screen_layout:
				hideFullScreenImage();
				return;

			default:
				super.onClick(v);
				break;
		}
	}


	/** prepare for upload */
	protected void prepareForUploadPictures() {
		// The copy gives the background thread a fixed list while the UI may change the selection.
		final List<AlbumImage> selectedImages = new ArrayList<>(this.mListAdapter.getSelectedImages());
		final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(100, null,
				String.format(getString(R.string.validating_pictures)), false, false);
		progressDialog.show(getSupportFragmentManager(), null);

		new AsyncTask<Void, Integer, ValidationResult>(){

			@Override
			protected ValidationResult doInBackground(Void... params) {
				// Transform the selected images into a list of valid pictures
				ArrayList<Picture> pictures = new ArrayList<>();
				int current = 0;
				HashSet<ImageValidationState> validationStates = new HashSet<>();
				boolean hasInvalid = false;

				// Example: three images selected, one fails. The result holds two pictures, that
				// failure state, and hasInvalid set to true.
				for (AlbumImage image : selectedImages) {
					Picture picture;
					// Imported images carry their own Picture, checked by getValidationState.
					if (image instanceof ImportAlbumImage) {
						picture = ((ImportAlbumImage) image).getPicture();
					} else {
						picture = new Picture();
						picture.setGalleryId(image.getId());
						picture.setPhotoPath(image.getImagePath());
					}

					// Goes through the overridable hook, so subclasses control validation; it runs
					// on the background thread.
					ImageValidationState validationState = getValidationState(image);

					if(validationState == ImageValidationState.VALID) {
						pictures.add(picture);
					} else {
						validationStates.add(validationState);
						hasInvalid = true;
					}

					++current;
					publishProgress(current);
				}

				return new ValidationResult(pictures, validationStates, hasInvalid);
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// Reports progress as the count done so far out of the total selected.
				progressDialog.setProgress(values[0], selectedImages.size());
			}

			@Override
			protected void onPostExecute(final ValidationResult result) {
				// Allowing state loss avoids an exception when the result arrives after the
				// activity saved its state.
				progressDialog.dismissAllowingStateLoss();
				validPictures = result.validPictures;

				if (!validPictures.isEmpty()) {

					// When only some images are valid, the errors are shown first and the valid
					// ones upload only if the user presses the positive button.
					if (result.hasErrors) {
						final String errors = PictureManager.getErrorString(result.imageValidationStates);
						BaseDialogFragment errorDialog = showInfoDialog(errors);
						// Null once state is saved: no dialog can be shown; the list is reloaded on resume.
						if (errorDialog == null) {
							return;
						}
						// Without back or outside-touch dismissal, the user has to close the
						// dialog with a button, and that button decides whether the upload runs.
						errorDialog.setCancelable(false);
						errorDialog.setOnDismisListener(new BaseDialogFragment.OnDismissListener() {
							@Override
							public void onDialogDismiss(int requestCode, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									uploadPictures(validPictures);
								}
							}
						});

					} else {
						uploadPictures(validPictures);
					}
				} else {
					// With no valid pictures, the errors are shown and the list reloads. With an
					// empty selection there are no errors, so nothing happens.
					if(result.hasErrors) {
						final String errors = PictureManager.getErrorString(result.imageValidationStates);
						showInfoDialog(errors);
						refreshForError();
					}
				}
			}
		}.execute();
	}

	/**
	 * validates the selected images and adds the valid ones to validPictures
	 * @param validationStates collects the validation states of the invalid images
	 * @return true if some images did not pass the validation
	 */
	protected boolean checkPicturesForUpload (HashSet<ImageValidationState> validationStates) {
		boolean hasInvalid = false;

		// Transform the selected images into a list of valid pictures
		for (AlbumImage image : this.mListAdapter.getSelectedImages()) {
			int photoId = image.getId();
			Picture picture = new Picture();
			picture.setGalleryId(photoId);
			picture.setPhotoPath(image.getImagePath());

			ImageValidationState validationResult = PictureManager.getImageValidationState(picture.getPhotoPath());

			if(validationResult == ImageValidationState.VALID) {
				this.validPictures.add(picture);
			} else {
				validationStates.add(validationResult);
				hasInvalid = true;
			}
		}
		return hasInvalid;
	}

	/**
	 * Hands the pictures to ImageUploadActivity under the key "extra_pictures".
	 */
	protected void uploadPictures(ArrayList<Picture> pictures) {
		Intent uploadIntent = new Intent(this, ImageUploadActivity.class);
		uploadIntent.putExtra("extra_pictures", pictures);
		// If ImageUploadActivity is already in the task, the activities above it are closed
		// instead of a second copy being stacked.
		uploadIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//CLEAR_TOP
		startActivity(uploadIntent);

	}

	/**
	 * proceeds to the image details step with the loaded unfinished pictures
	 * @param event loaded pictures and their total count
	 */
	@Subscribe
	public void onUnfinishedPicturesReceived(LoadedUnfinishedPicturesEvent event) {
		this.dismissLoadingDialog();
		// The cast expects the event to carry an ArrayList.
		ArrayList<Picture> albumPictures = (ArrayList<Picture>) event.getPictures();
		doUploadPictures(albumPictures, event.getTotalCount());
	}

	/**
	 * Records the timestamp for the new-image check, then opens the details screen at index 0
	 * without prefill and clears the grid; the next onResume reloads it.
	 */
	private void doUploadPictures(ArrayList<Picture> albumPictures, int totalCount) {
		App.getInstance().getPreferences().setLastTimestampForNewImagesCheck();
		Intent detailsIntent = new Intent(this, ImageDetailsActivity.class);
		detailsIntent.putExtra("picture_index", 0);
		detailsIntent.putExtra("prefill", false);
		detailsIntent.putExtra("pictures_num", totalCount);
		detailsIntent.putParcelableArrayListExtra("pictures", albumPictures);
		this.startActivity(detailsIntent);

		// clear the displayed images
		this.mListAdapter.clear();
	}



	@Override
	protected void onPause() {
		// The overlay is hidden at once, with no fade, and the bus is left so that events do not
		// reach a paused activity; onResume pairs with this.
		mFullScreenLayout.setVisibility(View.GONE);
		this.getBus().unregister(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering before refresh puts the handlers in place before the fetch request is
		// posted.
		this.getBus().register(this);
		this.refresh();
	}

	private void refresh() {
		this.selectionHasChanged();
		this.loadAlbumList();
	}


	/**
	 * Works like refresh, but then enables upload by the number of valid pictures rather than the
	 * selection count.
	 */
	private void refreshForError() {
		this.selectionHasChanged();
		this.loadAlbumList();
		int validCount = validPictures.size();
		if(mUploadMenuTv != null) {
			mUploadMenuTv.setEnabled(validCount > 0);
		}
		this.checkQuantity();
	}

	@Override
	public void onBackPressed() {
		// Back closes the fullscreen overlay first and only then leaves the activity.
		if(mFullScreenLayout.getVisibility() == View.VISIBLE) {
			hideFullScreenImage();
		} else {
			super.onBackPressed();
		}
	}

	private static final int ANIMATION_DURATION = 300;
	/**
	 * Fades the overlay over 300 ms and sets it to GONE only when the fade ends. Until then it
	 * stays VISIBLE, so back during the fade starts another fade.
	 */
	private void hideFullScreenImage() {
		AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
		alphaAnimation.setDuration(ANIMATION_DURATION);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				mFullScreenLayout.setVisibility(View.GONE);
			}
		});
		mFullScreenLayout.startAnimation(alphaAnimation);
	}

	/**
	 * The overlay appears without a fade, and the pager jumps to the image's position in
	 * mListAdapter.
	 */
	private void showFullScreenImage(AlbumImage imageData) {
		mFullScreenLayout.setVisibility(View.VISIBLE);
		int itemPosition = mListAdapter.getItemPosition(imageData);
		mFullscreenPager.setCurrentItem(itemPosition);
	}

	/**
	 * The shared refresh: it enables upload when at least one image is selected, updates the
	 * title, and notifies both adapters.
	 */
	public void selectionHasChanged() {
		int selectionCount = this.mListAdapter.countSelectedImages();

		if(mUploadMenuTv != null) {
			mUploadMenuTv.setEnabled(selectionCount > 0);
		}

		this.checkQuantity();
		this.notifyDataSetChanged();
	}

	/** select all album images */
	protected void selectAll() {
		for (int i=0; i<this.mListAdapter.getCount(); i++) {
			AlbumImage alb = (AlbumImage)this.mListAdapter.getItem(i);
			if(!alb.isInvalid()) {
				alb.setSelected(true);
			}
		}

		this.selectionHasChanged();
	}

	/** clear selection */
	protected void selectNone() {
		for (int i=0; i<this.mListAdapter.getCount(); i++) {
			AlbumImage album = (AlbumImage)this.mListAdapter.getItem(i);
			album.setSelected(false);
		}

		this.selectionHasChanged();
	}

	protected String getDefaultTitle() {
		return getString(R.string.album_label);
	}

	/**
	 * Example: with 3 selected, the plural string gets 3 as the quantity and as the format
	 * argument. With 0 selected, getDefaultTitle is used.
	 */
	protected void checkQuantity() {
		int count = this.mListAdapter.countSelectedImages();

		String title;
		if (count > 0) {
			Resources res = this.getResources();
			title = res.getQuantityString(R.plurals.image_gallery_selection_title, count, count);
		} else {
			title = this.getDefaultTitle();
		}

		this.getSupportActionBar().setTitle(title);
	}


	/**
	 * Select-none shows while any valid image is selected, and select-all hides once all valid
	 * images are selected. The null check covers calls made before the menu exists.
	 */
	private void updateSelectButtons() {
		if (this.mShowSelectMenuItems && mSelectNoneMenuItem != null) {
			mSelectNoneMenuItem.setVisible(this.mListAdapter.hasValidSelected());
			mSelectAllMenuItem.setVisible(!this.mListAdapter.hasAllValidSelected());
		}
	}

	/**
	 * request the images of the current album via the bus
	 */
	protected void loadAlbumList() {
		mListAdapter.clear();
		this.getBus().post(new FetchAlbumListEvent(getContentResolver(), mBucketId));
	}

	/**
	 * add the newly fetched album images to the <code>AlbumAdapter</code>
	 * @param albumListLoadedEvent the loaded album images
	 */
	@Subscribe
	public void onAlbumListLoaded(AlbumListLoadedEvent albumListLoadedEvent) {
		// Appends the results, then replaces the loading view with the grid.
		for(AlbumImage albumImage : albumListLoadedEvent.result) {
			mListAdapter.addItem(albumImage);
		}
		notifyDataSetChanged();
		mLoading.setVisibility(View.GONE);
		mGridView.setVisibility(View.VISIBLE);
	}

	/**
	 * Copies the invalid flag and reason onto the matching adapter item. A negative position,
	 * meaning the item was not found, is skipped, and a null image list changes nothing.
	 */
	@Subscribe
	public void onAlbumImageValidated(AlbumImageValidatedEvent albumImageValidatedEvent) {
		if(albumImageValidatedEvent.getImages() != null) {
			for (AlbumImage albumImage : albumImageValidatedEvent.getImages()) {
				int albumImagePos = mListAdapter.getItemPosition(albumImage);
				if(albumImagePos >= 0) {
					AlbumImage listAlbumImage = (AlbumImage) mListAdapter.getItem(albumImagePos);
					listAlbumImage.setInvalid(albumImage.isInvalid());
					listAlbumImage.setInvalidReason(albumImage.getInvalidReason());
				}
			}
			notifyDataSetChanged();
		}
	}


	/**
	 * Both adapters are notified so the grid and the pager stay in step. The hint is offered only
	 * once items exist.
	 */
	protected void notifyDataSetChanged() {
		this.mListAdapter.notifyDataSetChanged();
		mFullscreenPagerAdapter.notifyDataSetChanged();
		updateSelectButtons();
		if(mListAdapter.getCount() > 0) {
			showScreenHints();
		}
	}

	public AlbumAdapter getListAdapter() {
		return this.mListAdapter;
	}

	/**
	 * Overridable hook used both by background validation and by onChecked.
	 */
	protected ImageValidationState getValidationState(AlbumImage image) {
		return PictureManager.getImageValidationState(image.getImagePath());
	}

	@Override
	public void onChecked(AlbumImage image) {
		if (image.isInvalid()) {
			// Unusable, pop up dialog
			Picture picture = new Picture();
			picture.setPhotoPath(image.getImagePath());
			String reasons = PictureManager.getErrorString(getValidationState(image));

			BaseDialogFragment dialog = showInfoDialog(reasons);
			dialog.setCancelable(false);
		} else if (image.isUsed()) {
			// Get details and display dialog
			try {
				Picture picture;
				if (image instanceof ImportAlbumImage) {
					picture = ((ImportAlbumImage) image).getPicture();
				} else {
					long mediaId = image.getImage().getId();
					picture = App.getInstance().getDatabase().getPictureByPhotoId(mediaId);
				}
				String usedReason = PictureManager.getUsedString(picture);

				// The dialog appears only when PictureManager gives a reason.
				if (usedReason != null) {
					BaseDialogFragment dialog = showInfoDialog(usedReason);
					dialog.setCancelable(false);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Select image
			image.setSelected(true);

			this.selectionHasChanged();
		}
	}

	@Override
	public void onUnchecked(AlbumImage image) {
		image.setSelected(false);

		this.selectionHasChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds each page on demand for a grid position and registers this activity as its listener,
	 * so selection made in fullscreen uses the same path as the grid.
	 */
	private class FullscreenFragmentPagerAdapter extends FragmentStatePagerAdapter {

		public FullscreenFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			AlbumImageDetailsFragment fragment = AlbumImageDetailsFragment.newInstance(position);
			fragment.addOnImageSelectionChangedListener(AlbumActivity.this);
			return fragment;
		}

		@Override
		public int getCount() {
			return mListAdapter.getCount();
		}

	}

	/**
	 * Carries the outcome of the background validation to onPostExecute. hasErrors is true when
	 * any image was not VALID, and the set keeps each failure state once, so each reason is
	 * reported once.
	 */
	private static class ValidationResult {
		final ArrayList<Picture> validPictures;
		final HashSet<ImageValidationState> imageValidationStates;
		final boolean hasErrors;

		ValidationResult(ArrayList<Picture> validPictures, HashSet<ImageValidationState> imageValidationStates, boolean hasErrors) {
			this.validPictures = validPictures;
			this.imageValidationStates = imageValidationStates;
			this.hasErrors = hasErrors;
		}
	}

	/**
	 * Shows the long-tap hint the first time the list has items, and marks it as displayed right
	 * after showing it, so it appears only once.
	 */
	private void showScreenHints() {
		HintManager hintManager = App.getInstance().getHintManager();
		if(!hintManager.wasDisplayed("hint_gallery_longtap")) {
			HintDialogFragment.newInstance(getString(R.string.gallery_hint_longtap)).show(getSupportFragmentManager(), "hint_gallery_longtap");
			hintManager.setDisplayed("hint_gallery_longtap", true);
		}
	}
}
