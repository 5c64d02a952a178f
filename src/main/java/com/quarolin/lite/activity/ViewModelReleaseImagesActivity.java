/*
 * Shows a model release's images in a paged list that is filled through the event bus. The first
 * page is requested on resume, and later pages are requested when scrolling comes near the end of
 * the list. Each loaded event appends images to the adapter and moves to the next page. Bus
 * registration is held only between onResume and onPause.
 */
package com.quarolin.lite.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.adapter.ModelReleaseImagesAdapter;
import com.quarolin.lite.events.GetModelReleaseImagesEvent;
import com.quarolin.lite.events.ModelReleaseImagesLoadedEvent;
import com.squareup.otto.Subscribe;

public class ViewModelReleaseImagesActivity extends BaseActivity {

    /**
     * The next page to request; it starts at 1 and only advances when a response has images.
     */
    private int currentPage = 1;
    /**
     * Stays true until a response arrives, so a resume before that asks for the first page again.
     */
    private boolean isFirstRun = true;
    private ModelReleaseImagesAdapter adapter;
    private RecyclerView recyclerView;
    private TextView noImagesText;
    private String mrId;
    private String mrName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_images);
        fixInsets();
        enableNoConnectivityNotif();
        // Without extras, both the id and the name stay null, and String.format shows the name as
        // "null".
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            mrId = bundle.getString("ModelReleaseId");
            mrName = bundle.getString("ModelReleaseName");
        }
        setTitle(String.format(getString(R.string.images_for_mr), mrName));
        setupViewItems();
    }

    private void setupViewItems() {
        noImagesText = findViewById(R.id.mr_no_images_text);
        recyclerView = findViewById(R.id.mr_images_recycle_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ModelReleaseImagesAdapter(this);
        recyclerView.setAdapter(adapter);
        // Scroll-driven loads post the same event with the current page.
        recyclerView.setOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                App.getInstance().getBus().post(new GetModelReleaseImagesEvent(currentPage, mrId));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().getBus().register(this);
        if (isFirstRun) {
            App.getInstance().getBus().post(new GetModelReleaseImagesEvent(currentPage, mrId));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getInstance().getBus().unregister(this);
    }

    @Subscribe
    public void onModelReleaseImagesLoaded(ModelReleaseImagesLoadedEvent modelReleaseImagesLoadedEvent) {
        isFirstRun = false;
        int totalImagesCount = modelReleaseImagesLoadedEvent.totalImagesCount;
        // With zero images, the empty message is shown and the page is not advanced.
        if (totalImagesCount == 0) {
            noImagesText.setVisibility(View.VISIBLE);
            return;
        }
        noImagesText.setVisibility(View.GONE);
        // The first batch becomes the adapter's list, and later batches are appended to it.
        if (adapter.getImages() == null) {
            adapter.setImages(modelReleaseImagesLoadedEvent.images);
        } else {
            adapter.getImages().addAll(modelReleaseImagesLoadedEvent.images);
        }
        adapter.notifyDataSetChanged();
        currentPage++;
    }

    /**
     * Calls onLoadMore once the end is near, then blocks further calls until the item count grows
     * past the count it last saw.
     */
    private abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

        public String TAG = EndlessScrollListener.class.getSimpleName();
        int firstVisibleItem, visibleItemCount, totalItemCount;
        private int previousTotal = 0;
        /**
         * Starts true, so no scroll load happens until the first page has added items.
         */
        private boolean loading = true;
        private int visibleThreshold = 10;
        private LinearLayoutManager mLinearLayoutManager;

        public EndlessScrollListener(LinearLayoutManager linearLayoutManager) {
            this.mLinearLayoutManager = linearLayoutManager;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            visibleItemCount = recyclerView.getChildCount();
            totalItemCount = mLinearLayoutManager.getItemCount();
            firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }
            // Loads when the items not on screen are no more than the first visible position plus
            // 10. For example, with 30 items, 8 visible and the first visible at 12, 22 ≤ 22
            // triggers a load.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                // End has been reached
                onLoadMore();
                // Blocks repeat loads until the count rises again; a page that adds no items
                // leaves it set.
                loading = true;
            }
        }
        public abstract void onLoadMore();
    }
}
