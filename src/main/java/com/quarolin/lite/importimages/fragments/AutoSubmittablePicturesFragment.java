/*
 * Fragment listing auto-submittable pictures. Each page it loads is posted to the app bus as a
 * fetch event, which this same fragment receives and passes to a throttled background task, so the
 * fragment must be registered on the bus for loading to proceed.
 */
package com.quarolin.lite.importimages.fragments;

import android.os.Bundle;
import android.view.View;

import com.quarolin.lite.App;
import com.quarolin.lite.events.FetchAutoSubmittablePicturesEvent;
import com.quarolin.lite.fragments.PicturesListFragment;
import com.quarolin.lite.fragments.UnfinishedPicturesFragment;
import com.quarolin.lite.importimages.adapter.AutoSubmittableAdapter;
import com.quarolin.lite.manager.PictureManager;
import com.quarolin.lite.manager.ThrottledAsyncTask;
import com.squareup.otto.Subscribe;

public class AutoSubmittablePicturesFragment extends UnfinishedPicturesFragment {
    public static final String TAG = "AutoSubmittablePicturesFragment";

    public AutoSubmittablePicturesFragment() {
        super();
        // The item type is set before any lifecycle call, so the base fragment sees it from the
        // start.
        setItemType(PicturesListFragment.ItemType.AUTO_SUBMITTABLE);
    }

    public static AutoSubmittablePicturesFragment newInstance(boolean isLoading) {
        Bundle arguments = new Bundle();
        // The key is written only when true, so an absent key stands for not loading.
        if (isLoading) {
            arguments.putBoolean("is_loading", isLoading);
        }
        AutoSubmittablePicturesFragment fragment = new AutoSubmittablePicturesFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void loadPage(int page) {
        super.loadPage(page);

        App.getInstance().getBus().post(new FetchAutoSubmittablePicturesEvent(page, 20, false));
    }

    @Override
    protected void initAdapter() {
        // Creates the adapter only once and reuses it on later calls, but the click listener is
        // set again on each call.
        if (adapter == null) {
            adapter = new AutoSubmittableAdapter(App.getInstance().getApplicationContext());
        }
        adapter.setRowActionsClickListener(this);
    }

    @Override
    public void updateListTitle() {
        // This list never shows its title view.
        titleView.setVisibility(View.GONE);
    }

    @Subscribe
    public void getAutoSubmittablePictures(FetchAutoSubmittablePicturesEvent event) {
        ThrottledAsyncTask.doTask(PictureManager.GetImportImagesThrottledTask.class, event);
    }
}
