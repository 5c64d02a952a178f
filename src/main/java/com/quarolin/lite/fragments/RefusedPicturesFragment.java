/*
 * Pictures-list screen for rejected pictures. It fixes the REJECTED item type, titles the list,
 * and creates a RefusedAdapter. Each page request is posted on the bus as a
 * FetchRefusedPicturesEvent. Tapping a row opens ImageRejectedActivity for that picture, and the
 * row delete action goes to the base deletion. Submit and cancel row actions do nothing.
 */
package com.quarolin.lite.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.activity.ImageRejectedActivity;
import com.quarolin.lite.adapter.PicturesListAdapter;
import com.quarolin.lite.adapter.RefusedAdapter;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.FetchRefusedPicturesEvent;

public class RefusedPicturesFragment extends PicturesListFragment implements PicturesListAdapter.OnRowActionsClick {
        private static final String TAG = "RefusedPicturesFragment";

        public RefusedPicturesFragment() {
                // Set at construction so that the base long-press handler takes its REJECTED
                // branch.
                setItemType(ItemType.REJECTED);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setTitle(App.getInstance().getApplicationContext().getString(R.string.pending_file_refused));
        }

        @Override
        protected void loadPage(int page) {
                super.loadPage(page);
                // Posted after super has raised the loading flag. For page 2, for example, the
                // event carries page 2 and a page size of 20.
                App.getInstance().getBus().post(new FetchRefusedPicturesEvent(page, RESULTS_ON_PAGE, false));
        }

        @Override
        protected void initAdapter() {
                // An existing adapter is kept when the view is recreated, and the row-action
                // listener is attached again either way.
                if (adapter == null)
                        adapter = new RefusedAdapter(App.getInstance().getApplicationContext());
                adapter.setRowActionsClickListener(this);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, " RefusedPicturesFragment: onItemClick: position: " + position);
                // Position 0 is the header row, and picture rows are shifted by one.
                if (position == 0) {
                        return;
                }

                Picture picture = adapter.getPicture(position - 1);
                Log.d(TAG, "RefusedPicturesFragment: onItemClick: " + picture.getServerId() + " " + picture.getRejectReason());
                showRejectedActivity(adapter.getPicture(position - 1));

        }

        @Override
        public void onResume() {
                super.onResume();
                Log.d(TAG, "On resume.");
        }

        public static RefusedPicturesFragment newInstance(boolean isLoading) {
                Bundle args = new Bundle();
                // The key is written only when true, and the base onCreate reads an absent key as
                // false.
                if (isLoading)
                        args.putBoolean(KEY_IS_LOADING, isLoading);

                RefusedPicturesFragment fragment = new RefusedPicturesFragment();
                fragment.setArguments(args);

                return fragment;
        }

        private void showRejectedActivity(Picture picture) {
                Log.d(TAG, "RefusedPicturesFragment: " + picture.getRejectReason());
                // Starting an activity needs an attached fragment, so taps while detached are
                // ignored.
                if (isAdded()) {
                        Intent i = new Intent();
                        i.setClass(getActivity(), ImageRejectedActivity.class);
                        i.putExtra("picture_object", picture);
                        startActivity(i);
                }
        }

        @Override
        public void onSubmitClick(int position, Picture picture) {

        }

        @Override
        public void onCancelClick(int position, Picture picture) {

        }

        @Override
        public void onDeleteClick(int position, Picture picture) {
                // Delegates to the base deletion, which runs on a background thread.
                deletePendingItem(picture);
        }

}
