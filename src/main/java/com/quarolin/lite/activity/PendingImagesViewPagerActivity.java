/*
 * Shows a swipeable full-screen gallery of the pictures of one list kind, with a submit button on
 * each picture that may still be submitted. The launching intent supplies the list, the start
 * index, the kind and the page. The same list object backs the pager adapter, so bus loads that
 * match the kind and page change it in place and then notify the adapter. Bus events and the
 * connectivity broadcast are received only between onResume and onPause. A connection-restored
 * broadcast rebuilds the pager so every page reloads, and tapping an image or going back returns
 * to the main screen.
 */
package com.quarolin.lite.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.LoadedAutoSubmittablePicturesEvent;
import com.quarolin.lite.events.LoadedInReviewPicturesEvent;
import com.quarolin.lite.events.LoadedPicturesErrorEvent;
import com.quarolin.lite.events.LoadedPicturesEvent;
import com.quarolin.lite.events.LoadedRefusedPicturesEvent;
import com.quarolin.lite.events.LoadedUnfinishedPicturesEvent;
import com.quarolin.lite.fragments.PicturesListFragment;
import com.quarolin.lite.glide.ImageLoaderFactory;
import com.quarolin.lite.utils.Utils;
import com.quarolin.lite.views.EnableDisableViewPager;
import com.quarolin.lite.views.TouchImageView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class PendingImagesViewPagerActivity extends BaseActivity {
    /**
     * Keys of the launching intent; none of them is read unless both the pictures list and the
     * index are present.
     */
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_PAGE = "page";
    public static final String EXTRA_PICTURES = "pictures";
    public static final String EXTRA_PICTURE_INDEX = "picture_index";
    public static final String EXTRA_CAN_BE_EDITED = "can_be_edited";
    /**
     * Extra key and value put on the intent that goes back to MainActivity in onBackPressed.
     */
    public static final String RESULT_NAVIGATION = "result_navigation";
    public static final String RESULT_NAV_RETURN = "navigation_return";
    /**
     * List kind; the bus handlers ignore loads for any other kind, and instantiateItem uses it to
     * pick which next-page loader to call at the last page.
     */
    private PicturesListFragment.ItemType type;
    private ViewPager viewPager;
    private ArrayList<Picture> imagesList;
    /**
     * Page the shown list belongs to; only loaded events carrying this same page number change the
     * list.
     */
    private int page;
    /**
     * Index shown when the pager is built; it is set only from the intent, so a rebuild returns to
     * the starting picture rather than the one currently shown.
     */
    private int position;

    /**
     * Listens for the local "connection_status_changed" broadcast; when the extra reports a
     * connection, the pager is rebuilt so each page works out its image source again and reloads
     * from the network.
     */
    private final BroadcastReceiver mRefreshListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("connection_status", false)) {
                instantiatePager();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_pager_pending_image);
        fixInsets();
        viewPager = (EnableDisableViewPager) findViewById(R.id.pending_images_vp);

        Intent extras = getIntent();
        // Without both extras the list stays null, and the adapter then reports zero pages instead
        // of failing.
        if (extras.hasExtra(EXTRA_PICTURE_INDEX) && extras.hasExtra(EXTRA_PICTURES)) {
            position = extras.getIntExtra(EXTRA_PICTURE_INDEX, 0);
            imagesList = extras.getParcelableArrayListExtra(EXTRA_PICTURES);
            type = (PicturesListFragment.ItemType) extras.getSerializableExtra(EXTRA_TYPE);
            page = extras.getIntExtra(EXTRA_PAGE, 0);
        }
        instantiatePager();
        enableNoConnectivityNotif();
    }

    /**
     * Builds a fresh adapter over the same imagesList object, so later in-place changes to that
     * list are what the adapter shows; setting the adapter also drops the pages created before.
     */
    private void instantiatePager() {
        adapter = new PendingImagesAdapter(this, imagesList);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);
    }

    private PendingImagesAdapter adapter;

    /**
     * Each handler below passes the event on only when its kind matches type, so this screen
     * reacts to just one of the four list loads.
     */
    @Subscribe
    public void onAutoSubmittablePicturesLoaded(LoadedAutoSubmittablePicturesEvent event) {
        if (type != PicturesListFragment.ItemType.AUTO_SUBMITTABLE) return;
        processReceivedData(event);
    }

    @Subscribe
    public void onUnfinishedPicturesLoaded(LoadedUnfinishedPicturesEvent event) {
        if (type != PicturesListFragment.ItemType.UNFINISHED) return;
        processReceivedData(event);
    }

    @Subscribe
    public void onInReviewPicturesLoaded(LoadedInReviewPicturesEvent event) {
        if (type != PicturesListFragment.ItemType.UNDER_REVIEW) return;
        processReceivedData(event);
    }

    @Subscribe
    public void onRefusedPicturesLoaded(LoadedRefusedPicturesEvent event) {
        if (type != PicturesListFragment.ItemType.REJECTED) return;
        processReceivedData(event);
    }

    /**
     * A failed load only hides the loading dialog; the list and the pages stay as they were.
     */
    @Subscribe
    public void onLoadingError(LoadedPicturesErrorEvent event) {
        dismissLoadingDialog();
    }

    /**
     * Updates the shared list: for page 1 the fetched pictures replace it, and for any later page
     * they are appended, e.g. page 2 with 10 shown and 10 fetched gives 20. An event for a
     * different page leaves the list unchanged, but the adapter is notified in every case.
     */
    private void processReceivedData(LoadedPicturesEvent event){
        dismissLoadingDialog();

        if (event.getPage() == page) {
            if (page == 1) imagesList.clear();

            imagesList.addAll(event.getPictures());
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration here pairs with the unregistration in onPause, so the activity gets
        // broadcasts and bus events only while it is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshListReceiver, new IntentFilter("connection_status_changed"));
        getBus().register(this);
    }

    @Override
    public void onPause() {
        getBus().unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshListReceiver);
        super.onPause();
    }

    private void loadNextAutoSubmittableList() {

    }

    private void loadNextAwaitingList(){

    }

    private void loadNextUnderReviewList(){

    }

    private void loadNextRejectedList(){

    }

    /**
     * Pager adapter whose page views also serve as the page keys; each page inflates the image
     * layout, starts an image load, and wires up the submit button and tap-to-close.
     */
    public class PendingImagesAdapter extends PagerAdapter implements View.OnClickListener {

        Context context;
        LayoutInflater inflater;
        BaseActivity activity;
        List<Picture> pictures;

        public PendingImagesAdapter(BaseActivity activity, List<Picture> pictures) {
            this.activity = activity;
            this.context = activity;
            this.pictures = pictures;
        }

        @Override
        public int getCount() {
            // A null list, which happens when the intent lacked the extras, gives no pages.
            if (pictures == null) return 0;

            return pictures.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view itself as the key, so comparing identities
            // is enough.
            return view == object;
        }

        @SuppressWarnings("deprecation")
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewLayout = inflater.inflate(R.layout.pending_image_item_vp, container, false);
            final TouchImageView imageView = viewLayout.findViewById(R.id.imageSelected);
            imageView.setType(TouchImageView.PhotoScreen.PENDING_LONG_TAP);
            Button submit = viewLayout.findViewById(R.id.uploadImg);
            Picture picture = null;
            // Reaching the last picture in the list calls the loader for this list's kind so more
            // can be fetched.
            if (position >= 0 && position < pictures.size()) {
                picture = pictures.get(position);
                if (position == pictures.size() - 1) {
                    switch (type) {
                        case AUTO_SUBMITTABLE:
                            loadNextAutoSubmittableList();
                            break;
                        case UNFINISHED:
                            loadNextAwaitingList();
                            break;
                        case UNDER_REVIEW:
                            loadNextUnderReviewList();
                            break;
                        case REJECTED:
                            loadNextRejectedList();
                            break;
                    }
                }
            }

            // The button is shown only for pictures that may still be submitted; the click passes
            // only the position, so onSubmitClicked reads the picture from the list again.
            if (shouldDisplaySubmitForPicture(picture)) {
                submit.setVisibility(View.VISIBLE);
                submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSubmitClicked(position);
                    }
                });
            } else {
                submit.setVisibility(View.GONE);
            }

            // Add viewLayout to ViewPager
            container.addView(viewLayout);
            final ProgressBar spinner = viewLayout.findViewById(R.id.imageProgress);
            spinner.setVisibility(View.VISIBLE);

            // Image source: the big-size path by default, but when offline and the picture has a
            // local photo path that path is used instead, so pages can still show images without a
            // network.
            String imageUrl = null;

            if (picture != null) {
                imageUrl = picture.getPathSizeBig();
            } else if (imagesList.get(position).getPhotoUrl() != null) {
                imageUrl = imagesList.get(position).getPathSizeBig();
            }

            if (!Utils.isConnectedToNetwork(PendingImagesViewPagerActivity.this) && picture != null && picture.getPhotoPath() != null) {
                imageUrl = picture.getPhotoPath();
            }

            if (imageUrl != null) {
                ImageLoaderFactory.getFullRequestBuilder(PendingImagesViewPagerActivity.this, imageUrl)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                spinner.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                spinner.setVisibility(View.GONE);
                                return false;
                            }
                        }).into(imageView);
                imageView.setVisibility(View.VISIBLE);
            }

            // With no active connection the spinner is hidden at once instead of being left
            // visible.
            if (!App.getInstance().isConnectionActive()) {
                spinner.setVisibility(View.GONE);
            }

            // Tapping the image leaves the screen through the adapter's onClick.
            imageView.setOnClickListener(this);
            return viewLayout;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem; the cast relies on the root of
            // pending_image_item_vp being a RelativeLayout.
            container.removeView((RelativeLayout) object);
        }

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

    /**
     * A picture can be submitted only when it is present and is not in review, rejected or already
     * submitted; for example, the null picture of an out-of-range position gives false.
     */
    private boolean shouldDisplaySubmitForPicture(Picture picture) {
        return picture != null && !picture.isInReview() && !picture.isRejected() && !picture.isSubmitted();
    }

    /**
     * Checks the position and eligibility again at click time, because the list may have changed
     * after the page was built. It then opens the details screen in prefill mode with the whole
     * list and this index.
     */
    public void onSubmitClicked(int position) {
        if (position < 0 || position >= imagesList.size()) return;
        Picture picture = imagesList.get(position);
        if (!shouldDisplaySubmitForPicture(picture)) return;
        Intent i = new Intent(PendingImagesViewPagerActivity.this, ImageDetailsActivity.class);
        i.putExtra("picture_index", position);
        i.putExtra("prefill", true);
        i.putParcelableArrayListExtra("pictures", imagesList);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // Returns to an existing MainActivity, clearing the activities above it, carries the
        // navigation-return extra, and closes this screen.
        Intent intent = new Intent(PendingImagesViewPagerActivity.this, MainActivity.class);
        intent.putExtra(RESULT_NAVIGATION, RESULT_NAV_RETURN);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
