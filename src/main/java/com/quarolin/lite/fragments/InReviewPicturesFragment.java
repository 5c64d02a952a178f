/*
 * Lists the user's files still under review, relying on PicturesListFragment for paging and
 * display with an InReviewAdapter. Each page request is posted as a FetchInReviewPicturesEvent on
 * the app bus. A row tap opens ImageUnderReviewActivity with that file's fields, and the row's
 * delete and cancel actions both remove the pending item through the base class.
 */
package com.quarolin.lite.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.activity.ImageUnderReviewActivity;
import com.quarolin.lite.adapter.InReviewAdapter;
import com.quarolin.lite.adapter.PicturesListAdapter;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.FetchInReviewPicturesEvent;

public class InReviewPicturesFragment extends PicturesListFragment implements PicturesListAdapter.OnRowActionsClick {

    private static final String TAG = InReviewPicturesFragment.class.getSimpleName();
    public InReviewPicturesFragment() {
        // Set in the constructor, so the item type is in place before any lifecycle callback runs.
        setItemType(ItemType.UNDER_REVIEW);
    }

    public static InReviewPicturesFragment newInstance(boolean isLoading) {
        Bundle args = new Bundle();
        if (isLoading) {
            // The flag is stored only when true; for false the key is left absent.
            args.putBoolean("is_loading", isLoading);
        }
        InReviewPicturesFragment fragment = new InReviewPicturesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both strings come from the application context rather than the fragment.
        setTitle(App.getInstance().getApplicationContext().getString(R.string.pending_file_under_review));
        setMessage(App.getInstance().getApplicationContext().getString(R.string.average_review_time));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void loadPage(int page) {
        super.loadPage(page);
        // The base class handles its own paging first; the request then asks for RESULTS_ON_PAGE
        // items of the given page, with false as the last argument.
        App.getInstance().getBus().post(new FetchInReviewPicturesEvent(page, RESULTS_ON_PAGE, false));
    }

    @Override
    protected void initAdapter() {
        // An existing adapter is kept, but the row listener is set again on every call.
        if (adapter == null)
            adapter = new InReviewAdapter(App.getInstance().getApplicationContext());
        adapter.setRowActionsClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            // The first item in this list is the header, ignore click
            return;
        }
        // Row 0 is the header, so list position n maps to adapter item n - 1; tapping position 3
        // opens adapter item 2.
        Picture picture = (Picture) adapter.getItem(position - 1);
        openDetails(picture);
    }

    private void openDetails(Picture picture) {
        // Nothing opens for a missing picture or a server id of 0; otherwise the detail screen
        // gets the id as image_id plus the fields it displays.
        if(picture == null || picture.getServerId() == 0){
            return;
        }
        Intent i = new Intent();
        i.setClass(getActivity(), ImageUnderReviewActivity.class);
        i.putExtra("image_id", picture.getServerId());
        i.putExtra("image", picture.getPhotoUrl());
        i.putExtra("title", picture.getTitle());
        i.putExtra("description", picture.getDescription());
        i.putExtra("keywords", picture.getKeywords());
        i.putExtra("keymaster_comments", picture.getKeymasterComments());
        i.putExtra("can_be_canceled", picture.canBeCancelled());
        i.putExtra("preview_crop", picture.getPreviewCrop());
        startActivity(i);
    }

    @Override
    protected void updateListTitle() {
        super.updateListTitle();
    }

    /*===============================================================================================
     * CELL CLICKS
     *
     * ==============================================================================================*/

    @Override
    public void onDeleteClick(int position, Picture picture) {
        deletePendingItem(picture);
    }

    @Override
    public void onSubmitClick(int position, Picture picture) {

    }

    @Override
    public void onCancelClick(int position, Picture picture) {
        // Cancelling a pending item removes it the same way deleting does.
        deletePendingItem(picture);
    }

}
