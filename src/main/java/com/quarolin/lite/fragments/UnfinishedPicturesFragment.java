/*
 * Shows the user's unfinished pictures in a paged list and keeps each row's upload state current
 * while the fragment is resumed. Pages are requested by posting a fetch event on the app bus. A
 * row tap sends a picture with an import error to the upload screen for a retry, and any other
 * picture to the details screen along with the list filtered by excludeErroneousPhotos. Upload
 * progress, completion and failure arrive as local broadcasts, and accepted or rejected server ids
 * arrive as a bus event; both paths find the adapter picture with the same id, change selected
 * fields on it and refresh the adapter.
 */
package com.quarolin.lite.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.activity.ImageDetailsActivity;
import com.quarolin.lite.activity.ImageUploadActivity;
import com.quarolin.lite.activity.PendingImagesViewPagerActivity;
import com.quarolin.lite.adapter.PicturesListAdapter;
import com.quarolin.lite.adapter.UnfinishedAdapter;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.FetchUnfinishedPicturesEvent;
import com.quarolin.lite.events.PicturesReceivedIdsEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class UnfinishedPicturesFragment extends PicturesListFragment implements PicturesListAdapter.OnRowActionsClick {
    public static final String TAG = UnfinishedPicturesFragment.class.getSimpleName();

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment; receiver work is queued here instead of running inside onReceive.
     */
    private final Handler mNotificationsHandler = new Handler();
    private final BroadcastReceiver mNotificationsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            mNotificationsHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The runnable runs some time after the broadcast, so it checks again that the
                    // fragment is still attached before touching the adapter.
                    if (!isDetached()) {
                        if ("upload_photo_progress".equals(intent.getAction())) {

                            Picture picture = intent.getParcelableExtra("picture");
                            // Progress broadcasts copy both the state and the upload progress of
                            // the broadcast picture onto the matching row.
                            updateLocalAwaitingPhoto(picture, "state", "upload_progress");

                        } else if ("upload_photo_completed".equals(intent.getAction())) {

                            Picture picture = intent.getParcelableExtra("picture");
                            Log.d("IMPORT", "ACTION_UPLOAD_PHOTO_COMPLETED ["+picture.getId()+"], state = " + picture.getState());
                            // Completion copies the same two fields as a progress broadcast.
                            updateLocalAwaitingPhoto(picture, "state", "upload_progress");

                        } else if ("upload_photo_failed".equals(intent.getAction())) {

                            Picture picture = intent.getParcelableExtra("picture");
                            Log.d("IMPORT", "ACTION_UPLOAD_PHOTO_FAILED ["+picture.getId()+"], state = " + picture.getState());
                            // Failure also copies the invalid reason carried by the broadcast
                            // picture.
                            updateLocalAwaitingPhoto(picture, "state", "upload_progress", "invalid_reason");
                        }
                    }
                }
            });
        }
    };

    public UnfinishedPicturesFragment() {
        setItemType(ItemType.UNFINISHED);
    }

    /**
     * The is_loading flag is written only when true; passing false leaves the bundle empty.
     */
    public static UnfinishedPicturesFragment newInstance(boolean needsFetch) {
        Bundle args = new Bundle();
        if (needsFetch) {
            args.putBoolean("is_loading", needsFetch);
        }
        UnfinishedPicturesFragment fragment = new UnfinishedPicturesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(App.getInstance().getApplicationContext().getString(R.string.pending_file_unfinished));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with removal in onPause, so broadcasts are handled only
        // while the fragment is resumed; the three actions match the branches in the receiver.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter("upload_photo_progress");
        intentFilter.addAction("upload_photo_completed");
        intentFilter.addAction("upload_photo_failed");
        localBroadcastManager.registerReceiver(mNotificationsReceiver, intentFilter);

        Log.d(TAG, "On resume.");
    }

    @Override
    public void onPause() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.unregisterReceiver(mNotificationsReceiver);
        dismissLoadingDialog();
        super.onPause();
    }

    @Override
    protected void loadPage(int page) {
        super.loadPage(page);
        // After the base class handles the page, posts a fetch request for the same page number
        // sized by RESULTS_ON_PAGE.
        App.getInstance().getBus().post(new FetchUnfinishedPicturesEvent(page, RESULTS_ON_PAGE, false));
    }

    @Override
    protected void initAdapter() {

        // An existing adapter is reused, but this fragment is bound again as its row action
        // listener each time, so row actions from a reused adapter still arrive here.
        if (adapter == null) {
            adapter = new UnfinishedAdapter(App.getInstance().getApplicationContext());
        }
        adapter.setRowActionsClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The adapter index is the list position minus one, so position 0 maps to no adapter item
        // and is ignored; tapping position 3 opens adapter item 2.
        if (position == 0) {
            return;
        }
        int index = position - 1;
        onSubmitClick(position, ((Picture)adapter.getItem(index)));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
        return false;
    }

    @Override
    public void onDeleteClick(int position, Picture picture) {
        // Delete and cancel take the same path and both remove the pending item.
        deletePendingItem(picture);
    }

    @Override
    public void onCancelClick(int position, Picture picture) {
        deletePendingItem(picture);
    }

    @Override
    public void onSubmitClick(int position, Picture picture) {

        if (picture == null) {
            return;
        }

        // Pictures with an import error go back to the upload screen; every other picture opens
        // its details.
        if (picture.isImportError()) {
            retryUploadImage(picture);
        } else {
            openImageDetails(picture);
        }
    }

    private void retryUploadImage(Picture picture) {
        // The retry sends a one-element list under extra_pictures, and FLAG_ACTIVITY_CLEAR_TOP
        // reuses an upload activity already in the task, closing any activities above it.
        Intent i = new Intent(getActivity(), ImageUploadActivity.class);
        ArrayList<Picture> pictures = new ArrayList<>();
        pictures.add(picture);

        i.putExtra("extra_pictures", pictures);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(i);
    }

	private void openImageDetails(Picture picture) {
        // Nothing opens when hasErrorMissingSource reports the picture.
        if (hasErrorMissingSource(picture)) {
            return;
        }
		Intent i = new Intent(getActivity(), ImageDetailsActivity.class);
		List<Picture> pictures = adapter.getPictures();
        ArrayList<Picture> completePictures = (ArrayList<Picture>) excludeErroneousPhotos(pictures);
        // The difference is how many loaded pictures the filter removed; it is subtracted from the
        // adapter total for pictures_num, so a total of 40 with 3 removed sends 37.
        int diffPicturesCount = pictures.size() - completePictures.size();// count of photos with missing data
        // The index is looked up in the filtered list rather than in the adapter, so it points
        // into the list sent under pictures.
        int position = findPicturePosition(picture, completePictures);
        i.putExtra("picture_index", position);
		i.putExtra("prefill", true);
		i.putExtra("pictures_num", adapter.getTotalItemsCount() - diffPicturesCount);
		i.putExtra("awaiting_images_page", adapter.getLastPageLoaded());
		i.putParcelableArrayListExtra("pictures", completePictures);
		startActivity(i);
	}

    /**
     * Opens the pager screen on the same filtered list at the picture's index, marking it editable
     * and passing the item type and the last loaded page.
     */
    private void openBigPicture(Picture picture) {
        if (hasErrorMissingSource(picture)) {
            return;
        }
        Intent intent = new Intent(getActivity(), PendingImagesViewPagerActivity.class);
        ArrayList<Picture> completePictures = (ArrayList<Picture>) excludeErroneousPhotos(adapter.getPictures());
        int position = findPicturePosition(picture, completePictures);
        intent.putParcelableArrayListExtra("pictures", completePictures);
        intent.putExtra("picture_index", position);
        intent.putExtra("can_be_edited", true);
        intent.putExtra("type", getItemType());
        intent.putExtra("page", adapter.getLastPageLoaded());
        startActivity(intent);
    }

    /**
     * Copies only the fields named in whatToUpdate from the incoming picture onto the adapter
     * picture with the same id; unknown names are ignored. The first match ends the search and
     * refreshes the adapter once, and no match changes nothing. For example ("state",
     * "upload_progress") copies the state and the upload progress.
     */
    private void updateLocalAwaitingPhoto(Picture picture, String... whatToUpdate) {
        for (Picture pictureElement : adapter.getPictures()) {
            try {
                if (pictureElement.getId() == picture.getId()) {
                    for (int i=0; i<whatToUpdate.length; i++) {
                        if (whatToUpdate[i].equals("upload_progress")) {
                            pictureElement.setUploadProgress((picture.getUploadProgress()));
                        } else if (whatToUpdate[i].equals("state")) {
                            Log.d("IMPORT", "updateLocalAwaitingPhoto: ["+pictureElement.getId()+"]: set state " + picture.getState());
                            pictureElement.setState(picture.getState());
                        } else if (whatToUpdate[i].equals("server_id")) {
                            pictureElement.setServerId((picture.getServerId()));
                        } else if (whatToUpdate[i].equals("submitted")) {
                            Log.d("IMPORT", "updateLocalAwaitingPhoto: ["+pictureElement.getId()+"]: set submitted " + picture.isSubmitted());
                            pictureElement.setSubmitted(picture.isSubmitted());
                        } else if (whatToUpdate[i].equals("title")) {
                            pictureElement.setTitle(picture.getTitle());
                        } else if (whatToUpdate[i].equals("invalid_reason")) {
                            pictureElement.setInvalidReason(picture.getInvalidReason());
                        }
                    }
                    adapter.notifyDataSetChanged();
                    Log.d(TAG, "updateLocalAwaitingPhoto: pictureId: " + picture.getId() + ", status: " + picture.getState() + ", progress: " + picture.getUploadProgress());
                    break;
                }
            } catch (NullPointerException e) {
                // A NullPointerException on one element is logged and the loop carries on with the
                // next element.
                Log.e(TAG, "updateLocalAwaitingPhoto: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Subscribe
    public void onReceivedPictureServerIds(PicturesReceivedIdsEvent picturesReceivedIdsEvent) {
        Log.d(TAG, "Received photo server id");

        for (Picture pictureReceivedId : picturesReceivedIdsEvent.acceptedPictures) {
            // Each accepted picture copies its state and server id onto the matching row.
            updateLocalAwaitingPhoto(pictureReceivedId, "state", "server_id");
        }

        boolean hasRejected = false;
        // Every adapter entry whose id matches a rejected picture is marked processing-invalid;
        // the adapter is refreshed once at the end, and only if at least one entry was marked.
        for (Picture pictureRejectedId : picturesReceivedIdsEvent.rejectedPictures) {
            try {
                for (Picture pictureElement : adapter.getPictures()) {
                    if (pictureRejectedId.getId() == pictureElement.getId()) {
                        pictureElement.setProcessingInvalid(true);
                        hasRejected = true;
                    }
                }
            } catch (NullPointerException e) {
                Log.e(TAG, "onReceivedPictureServerIds: " + e.getMessage());
                e.printStackTrace();
            }
        }
        if (hasRejected) {
            adapter.notifyDataSetChanged();
        }
    }
}
