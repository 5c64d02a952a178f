/*
 * Imports images passed in an intent, either as URI strings or as Picture objects, and hands them
 * on to the details screen. If required permissions are missing, the intent is held until
 * onPermissionGranted reprocesses it. A prepare task reports through the shared callbacks: onStart
 * shows a progress dialog, onProgress updates it, and onDone picks between an error dialog, a
 * duplicate question and processing straight away. doProcessPictures then runs ImageUploadManager
 * in the background and starts ImageDetailsActivity with the combined list, or MainActivity when
 * the list is empty. The back button does nothing here.
 */
package com.quarolin.lite.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.fragments.dialogs.BaseDialogFragment;
import com.quarolin.lite.fragments.dialogs.ProgressDialogFragment;
import com.quarolin.lite.manager.PictureManager;
import com.quarolin.lite.permissionaware.PermissionAwareActivity;
import com.quarolin.lite.upload.GenericPrepareTask;
import com.quarolin.lite.upload.ITaskCallbacks;
import com.quarolin.lite.upload.ImageUploadManager;
import com.quarolin.lite.upload.ImagesPrepareTask;
import com.quarolin.lite.upload.UrisPrepareTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ImageUploadActivity extends PermissionAwareActivity {
    final public static String TAG = ImageUploadActivity.class.getName();
    public static final String EXTRA_IMAGE_URIS = "extra_image_uris";
    public static final String EXTRA_PICTURES = "extra_pictures";

    /**
     * Intent waiting for permissions; it is cleared once processed so a later grant does not run
     * it again.
     */
    private Intent lastIntent;

    @Override
    public void onPermissionGranted(String permission) {
        // Grants of optional permissions never trigger processing; only a required one does.
        if (!isOptionalPermission(permission) && lastIntent != null) {
            processIntent(lastIntent);
            lastIntent = null;
        }
    }

    /**
     * URI strings win when both extras are present. A return of false means neither extra exists.
     */
    private boolean processIntent(Intent intent) {
        if (intent.hasExtra(EXTRA_IMAGE_URIS)) {
            Bundle b = intent.getExtras();
            ArrayList<String> imageUris = b.getStringArrayList(EXTRA_IMAGE_URIS);
            prepareUploadUris(imageUris);
            return true;
        } else if (intent.hasExtra(EXTRA_PICTURES)) {
            ArrayList<Picture> pictures = intent.getParcelableArrayListExtra(EXTRA_PICTURES);
            prepareUploadPictures(pictures);
            return true;
        }
        return false;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_upload);
		fixInsets();
		Intent intent = getIntent();
        // Without the permissions no error is shown; processing waits for onPermissionGranted.
        if (!hasAllPermissions()) {
            lastIntent = intent;
            return;
        }
        // When neither extra is present, an info dialog appears and dismissing it finishes the
        // activity.
        if (processIntent(intent)) {
            return;
        }

		// show error message if no image is loaded
		showInfoDialog(getString(R.string.err_upload_no_images))
		    .setOnDismisListener(new BaseDialogFragment.OnDismissListener() {
			@Override
			public void onDialogDismiss(int request_code, int result_code) {
				finish();
			}
		});
	}

    @Override
	protected void onResume() {
		super.onResume();
		App.getInstance().getBus().register(this);
	}

	@Override
	protected void onPause() {
		App.getInstance().getBus().unregister(this);
		super.onPause();
	}

    private void prepareUploadUris(ArrayList<String> imageUris) {
        // Both task types report to the same callbacks object.
        new UrisPrepareTask(imageUris, callbacks).execute();
    }

    private void prepareUploadPictures(List<Picture> pictures) {
        new ImagesPrepareTask(pictures, callbacks).execute();
    }

	/** prevent back button from working when uploading */
	@Override
	public void onBackPressed() {
	}

	/** helper method to display error messages */
	private void showErrorDialog(String message, BaseDialogFragment.OnDismissListener listener) {
		BaseDialogFragment fragment = showInfoDialog(message);
		// Null once state is saved: no dialog can be shown, and this screen has no other way out.
		if (fragment == null) {
			uploadCancelled();
			return;
		}
		// Not cancelable, so the dialog ends only through its buttons, and every exit runs the
		// listener.
		fragment.setCancelable(false);
		fragment.setOnDismisListener(listener);
	}

	/** helper method to display a yes/no question */
	private void showYesNoDialog(String message, DialogInterface.OnClickListener listener) {
		// Nothing is shown once the activity is finishing. Both buttons share one listener, which
		// switches on the button id.
		if (!isFinishing()) {
			new AlertDialog.Builder(ImageUploadActivity.this).setMessage(message)
			    .setPositiveButton(R.string.yes, listener)
			    .setNegativeButton(R.string.no, listener)
			    .show();
		}
	}

	/** handle when the import is cancelled */
	private void uploadCancelled() {
		Log.d(TAG, "Upload cancelled");
		finish();
	}

	/**
	 * Processes the pictures in the background and creates intent to go to
	 * the next activity
	 */
	private void doProcessPictures(final List<Picture> validPictures, final List<Picture> importPictures) {
		// Without duplicates the count passed on is 0.
		doProcessPictures(validPictures, importPictures, 0);
	}

	/**
	 * Processes the pictures in the background and creates intent to go to
	 * the next activity
	 */
	private void doProcessPictures(final List<Picture> validPictures, final List<Picture> importPictures,
			final int count_duplicates) {
		new AsyncTask<Integer, Void, ArrayList<Picture>>() {
			@Override
			protected ArrayList<Picture> doInBackground(Integer... args) {
				// Processing runs off the UI thread. The list built next holds the valid pictures
				// first, then the import pictures.
				ImageUploadManager.doProcessPictures(validPictures, importPictures, args[0]);

				ArrayList<Picture> pictures = new ArrayList<Picture>();
				pictures.addAll(validPictures);
				pictures.addAll(importPictures);
				return pictures;
			}

			@Override
			protected void onPostExecute(ArrayList<Picture> pictures) {
				Intent intent;
				// Example: 2 valid and 1 import picture send 3 pictures to ImageDetailsActivity at
				// index 0. With none, MainActivity opens on "awaiting_files" with the same extras.
				if (pictures.size() > 0) {
					intent = new Intent(ImageUploadActivity.this, ImageDetailsActivity.class);
				} else {
					intent = new Intent(ImageUploadActivity.this, MainActivity.class);
					intent.putExtra("navigation", "awaiting_files");
				}
				intent.putExtra("picture_index", 0);
				intent.putExtra("prefill", false);
				intent.putExtra("pictures_num", pictures.size());
				intent.putParcelableArrayListExtra("pictures", pictures);
				// start image details
				startActivity(intent);
				finish();
			}
		}.execute(count_duplicates);

	}
	
	/**
	 * loadingDialog is created in onStart and used by onProgress, so progress reports rely on
	 * onStart having run first.
	 */
	ITaskCallbacks callbacks = new ITaskCallbacks() {
		ProgressDialogFragment loadingDialog;

		@Override
		public void onStart(final GenericPrepareTask task) {
			// The dialog's cancel button cancels the task with interruption allowed.
			loadingDialog = ProgressDialogFragment.newInstance(100,
			    null, getString(R.string.importing_pictures), false, false);
			loadingDialog.setCancelClickListener(new ProgressDialogFragment.OnCancelButtonClickListener() {
				@Override
				public void onCancel(ProgressDialogFragment fragment) {
					task.cancel(true);
				}
			});
			loadingDialog.show(getSupportFragmentManager(), null);
		}

		@Override
		public void onProgress(int progress, int max) {
			loadingDialog.setProgress(progress, max);
		}

		@Override
		public void onDone(final GenericPrepareTask task) {
			boolean has_errors = task.hasErrors();
			HashSet<PictureManager.ImageValidationState> imageValidationStates = task.getImageValidationStates();
			final List<Picture> validPictures = task.getValidPictures();
			final List<Picture> importPictures = task.getImportPictures();
			String  globalError = task.getGlobalError();
			final List<Picture> alreadyAddedPics = task.getAlreadyAddedPictures();

			if (has_errors) {
				// has errors
				String message = globalError == null ? "" : globalError + "\n";
				if (imageValidationStates.size() > 0) {
					message += PictureManager.getErrorString(imageValidationStates);
				}
				// Continuing is offered when valid or import pictures exist. Otherwise the dialog
				// just closes the activity.
				if (!validPictures.isEmpty() || !importPictures.isEmpty()) {
					// allow to continue uploading
					showErrorDialog(message, new BaseDialogFragment.OnDismissListener() {
						@Override
						public void onDialogDismiss(int request_code, int result_code) {
							// Only the positive result continues with the pictures; other results
							// leave the activity open.
							if (result_code == DialogInterface.BUTTON_POSITIVE) {
								doProcessPictures(validPictures, importPictures);
							}
						}
					});
				} else { // just an alert
					showErrorDialog(message, new BaseDialogFragment.OnDismissListener() {
						@Override
						public void onDialogDismiss(int request_code, int result_code) {
							dismissLoadingDialog();
							finish();
						}
					});
				}
			} else {
				if (alreadyAddedPics.size() > 0) {
					// some pictures are already added but not submitted, give
					// option to upload for a second time
					showYesNoDialog(getString(R.string.warn_duplicate_upload),
					    new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int buttonId) {
							switch (buttonId) {
								case DialogInterface.BUTTON_POSITIVE:
									// make duplicate pictures available for re-upload
									ImageUploadManager.preparePicsForReupload(alreadyAddedPics);
									validPictures.addAll(alreadyAddedPics);
									doProcessPictures(validPictures, importPictures, alreadyAddedPics.size());
									dialog.dismiss();
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									doProcessPictures(validPictures, importPictures);
									dialog.dismiss();
									break;
							}
						}
					});
				} else {
					doProcessPictures(validPictures, importPictures);
				}
			}
		}

		@Override
		public void onCancel(GenericPrepareTask task) {
			Log.d(TAG, "onCancel callback called");
			// The task releases its work before the activity finishes.
			task.cleanup();
			uploadCancelled();
		}
	};
}
