/*
 * Pages through sales or online-file details for a list of Earning items passed in the intent with
 * a page number, start position and list type. Each page is an ImageSalesDetailsFragment cached by
 * position in the inner adapter. When the adapter builds the last loaded item, it posts a fetch
 * for the next batch of 80. The matching loaded event appends the batch and grows the adapter.
 * Share and edit buttons live in the action bar; each page change disables them, and the selected
 * fragment re-enables them through setActionButtons. Share sends a text intent, and edit builds a
 * Picture and opens the edit screen.
 */
package com.quarolin.lite.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.entity.CategoryInfo;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.FetchEarningListEvent;
import com.quarolin.lite.events.FetchOnlineFilesListEvent;
import com.quarolin.lite.events.LoadedEarningsListEvent;
import com.quarolin.lite.events.LoadedOnlineFilesEvent;
import com.quarolin.lite.fragments.ImageSalesDetailsFragment;
import com.quarolin.lite.fragments.ProfileFragment;
import com.quarolin.lite.models.Earning;
import com.quarolin.lite.models.ListModel;
import com.quarolin.lite.models.OnlineFileDetails;
import com.quarolin.lite.views.EnableDisableViewPager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageSalesDetailsActivity extends BaseActivity {

    /**
     * Intent keys; EXTRA_PAGE must be present or the screen finishes in getIntentExtras.
     */
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_EARNINGS_LIST = "earningsList";
    public static final String EXTRA_PAGE = "page";
    public static final String EXTRA_POSITION = "position";

    /**
     * Appended at the end of every share text.
     */
    public static final String DREAMSTIME_HASHTAG = "#dreamstimeapp";

    /**
     * With 2, the pager keeps up to two pages on each side of the current one alive.
     */
    private final int PAGER_CACHE_LIMIT = 2;

    private ImageSalesPagerAdapter mAdapter;

    private EnableDisableViewPager mPager;


    /**
     * Index of the selected page; setActionButtons compares against it to ignore offscreen
     * fragments.
     */
    private int position;
    /**
     * Next page number to request; it advances only when a loaded event reports this same page.
     */
    private int page;
    /**
     * Chooses in getItem whether the next batch is earnings or online files.
     */
    private ListModel.Type type;
    /**
     * Set true when a loaded batch is null or shorter than 80 items.
     */
    private Boolean earningsDone;

    private ArrayList<Earning> earningsList = new ArrayList<>();
    /**
     * Handed to every fragment created by the adapter.
     */
    Context ctx;

    private ImageButton shareBtn;
    private ImageButton editBtn;
    /**
     * Supplies the image id and preview crop used by extractPicture.
     */
    private Earning currentEarning;

    public ImageSalesDetailsActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_sales_details);
        fixInsets();

        // finish() there does not stop onCreate by itself, so this check returns before the views
        // are touched.
        getIntentExtras();
        if (isFinishing()) {
            return;
        }
        ctx = this;

        // The adapter gets the same list instance as the field, plus its size at this moment.
        mAdapter = new ImageSalesPagerAdapter(getSupportFragmentManager(), earningsList.size(), earningsList);

        mPager = (EnableDisableViewPager) findViewById(R.id.pager);
        // A one-item list disables swiping.
        if (earningsList.size() == 1) {
            mPager.setSwipeable(false);
        }
        mPager.setAdapter(mAdapter);
        mPager.setOffscreenPageLimit(PAGER_CACHE_LIMIT);
        // The start position must index into the list, or get() throws here.
        setTitle(earningsList.get(position).getTitle());
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int position) {
                // Clears cached fragment views on each change so the adapter can re-bind pages.
                try {
                    // The page is recorded and the share and edit buttons disabled until the
                    // selected fragment enables them again through setActionButtons. Any exception
                    // here is swallowed.
                    mAdapter.notifyDataSetChanged();

                    ImageSalesDetailsActivity.this.position = position;
                    ImageSalesDetailsActivity.this.setTitle(earningsList.get(position).getTitle());
                    currentEarning = earningsList.get(position);

                    //disable share button
                    if (shareBtn != null) {
                        shareBtn.setEnabled(false);
                    }
                    if (editBtn != null) {
                        editBtn.setEnabled(false);
                    }

                    //activate share button
                    ImageSalesDetailsFragment image = (ImageSalesDetailsFragment) getPagerAdapter().getItem(position);
                    if (image != null) {
                        image.activateShareButton();
                    }
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Set Default Page
        mPager.setCurrentItem(position);

        // Also set here because selecting a page that is already current, such as position 0, may
        // not trigger onPageSelected.
        currentEarning = earningsList.get(position);

        // Every opening of this screen starts the detail fragments out of fullscreen.
        ImageSalesDetailsFragment.setFullScreen(false);
        enableNoConnectivityNotif();
    }

    private void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    private void getIntentExtras() {
        Intent intent = getIntent();
        // Extras are read only when a page number is present; without one the screen finishes.
        // position defaults to 0.
        if (intent.hasExtra(EXTRA_PAGE)) {
            position = intent.getIntExtra(EXTRA_POSITION, 0);
            page = intent.getIntExtra(EXTRA_PAGE, 0);
            type = (ListModel.Type) intent.getSerializableExtra(EXTRA_TYPE);
            earningsList = intent.getParcelableArrayListExtra(EXTRA_EARNINGS_LIST);
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getBus().register(this);
    }

    @Override
    protected void onPause() {
        getBus().unregister(this);
        super.onPause();
    }

    /**
     * The batch size 80 matches the threshold the loaded handlers use to mark the list finished.
     */
    private void loadNextEarning() {
        showLoadingDialog();
        getBus().post(new FetchEarningListEvent(page, 80));
    }

    private void loadNextOnlineFiles() {
        showLoadingDialog();
        getBus().post(new FetchOnlineFilesListEvent(page, 80));
    }

    @Subscribe
    public void onLoadedEarningsList(LoadedEarningsListEvent event) {
        dismissLoadingDialog();
        // Example: a batch of 80 leaves the list open; a batch of 35 or a null list marks it done.
        earningsDone = event.list == null || event.list.size() < 80;
        if (event.list != null) {
            // Events for another page are ignored. Page 1 replaces the list, later pages append.
            // Example: page 3 with event page 3 appends and moves page to 4.
            if (event.page == page) {
                if (page == 1) {
                    earningsList.clear();
                }
                earningsList.addAll(event.list);
                page++;
            }
        }
        // The adapter is updated and refreshed even when nothing was appended.
        mAdapter.setSize(earningsList.size());
        mAdapter.setData(earningsList);
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onLoadedOnlineFilesList(LoadedOnlineFilesEvent event) {
        dismissLoadingDialog();
        earningsDone = event.list == null || event.list.size() < 80;
        if (event.list != null) {
            if (event.page == page) {
                if (page == 1) {
                    earningsList.clear();
                }
                // Online file entries are converted into Earning items by the profile helper
                // before appending.
                earningsList.addAll(ProfileFragment.getListOfEarningsFromTypeOnline(event.list));

                page++;
            }
        }
        mAdapter.setSize(earningsList.size());
        mAdapter.setData(earningsList);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // One menu item holds both buttons in its custom action view; both start disabled until a
        // fragment reports its data.
        MenuItem menuItem = menu.add(R.string.share);
        menuItem.setActionView(R.layout.share_button);
        shareBtn = (ImageButton) menuItem.getActionView().findViewById(R.id.sharebutton);
        shareBtn.setEnabled(false);

        editBtn = (ImageButton) menuItem.getActionView().findViewById(R.id.editbutton);
        editBtn.setEnabled(false);


        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Acts only for the selected page, because offscreen fragments built by the pager also call
     * in. Example: current page 5, a call from fragment 6 is ignored.
     */
    public void setActionButtons(final OnlineFileDetails imageResult,
                                 final List<CategoryInfo> categoryInfoList,
                                 final boolean categoriesCanBeEdited,
                                 int selectedPosition) {
        if (position == selectedPosition) {
            if (shareBtn != null) {

                shareBtn.setEnabled(true);
                shareBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click does nothing while the result or its detail URL is missing.
                        if (imageResult != null && imageResult.getDetailUrl() != null) {
                            shareTheImage(imageResult);
                        }
                    }
                });
            }

            if (editBtn != null) {
                // Edit is offered only for a non-video result; a null result or a video hides the
                // button.
                if (imageResult != null && !imageResult.isVideo()) {
                    editBtn.setVisibility(View.VISIBLE);
                    editBtn.setEnabled(true);
                    editBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (imageResult != null && imageResult.getPictureUrl() != null) {
                                startEditActivity(imageResult, categoryInfoList, categoriesCanBeEdited);
                            }
                        }
                    });
                } else {
                    editBtn.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The text is the share prefix string, the detail URL, an optional "#res"+client id referral
     * tag when the program is active, a space and the hashtag. The file title goes into
     * EXTRA_SUBJECT, and a chooser lets the user pick the target app.
     */
    public void shareTheImage(OnlineFileDetails imageResult) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, imageResult.getTitle());

        // REFERRAL
        String refer = "";
        if (App.getInstance().getPreferences().isReferralProgramActive()) {
            refer = "#res" + App.getInstance().getPreferences().getClientId();
        }

        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_image_beginning) + imageResult.getDetailUrl() + refer + " " + DREAMSTIME_HASHTAG);

        startActivity(Intent.createChooser(shareIntent, "Share via:"));
    }

    /**
     * Passes the built picture and the categories-editable flag to the edit screen.
     */
    private void startEditActivity(OnlineFileDetails imageResult, List<CategoryInfo> categoryInfoList, boolean categoriesCanBeEdited) {
        Picture picture = extractPicture(imageResult, categoryInfoList);

        Intent i = new Intent(this, EditImageSalesActivity.class);
        Log.d(TAG, "getPathSizeBig: " + picture.getPathSizeBig());
        Log.d(TAG, "getPhotoUrl: " + picture.getPhotoUrl());
        Log.d(TAG, "getLocalPath: " + picture.getLocalPath());
        Log.d(TAG, "getPhotoPath: " + picture.getPhotoPath());
        i.putExtra("picture", picture);
        i.putExtra("can_be_edited", categoriesCanBeEdited);
        startActivity(i);
    }


    /**
     * Looks up the local picture by the server id parsed from the current earning, or starts a new
     * one. It then overwrites the text fields and photo URL from the online details and marks it
     * submitted and ACCEPTED.
     */
    private Picture extractPicture(OnlineFileDetails imageResult, List<CategoryInfo> categoryInfoList) {
        int clientImageId = Integer.parseInt(currentEarning.getImageId());
        Picture picture = App.getInstance().getDatabase().getPictureByServerId(clientImageId);

        if (picture == null) {
            picture = new Picture();
        } else {
            // Existing categories are cleared so the list below replaces them instead of merging
            // with them.
            picture.clearCategories();
        }
        picture.setServerId(imageResult.getImageId());
        picture.setTitle(imageResult.getTitle());
        picture.setDescription(imageResult.getDescription());
        picture.setKeywords(imageResult.getKeywords());
        picture.setPhotoUrl(imageResult.getPictureUrl());
        Log.d("IMPORT", "extractPicture: [" + picture.getId() + "]: set submitted true");
        picture.setSubmitted(true);

        Log.d("IMPORT", "extractPicture: [" + picture.getId() + "]: set state accepted");

        Log.d("Services2WorkersMigrate", "Set in review picture to online: " + picture.getId());
        picture.setState(Picture.State.ACCEPTED);

        // A null category list leaves the picture with no categories.
        if (categoryInfoList != null) {
            ArrayList<String> categories = new ArrayList<>();
            for (CategoryInfo category : categoryInfoList) {
                categories.add(category.getCategoryId());
            }
            picture.addCategories(categories);
        }
        picture.setPreviewCrop(currentEarning.getPreviewCrop());
        return picture;
    }

    public EnableDisableViewPager getViewPager() {
        return mPager;
    }

    public ImageSalesPagerAdapter getPagerAdapter() {
        return mAdapter;
    }


    /**
     * Fragments are built lazily per position, and reaching the last loaded item triggers the next
     * page fetch.
     */
    public class ImageSalesPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<Earning> earnings;
        /**
         * Caches fragments by position, so getItem called from onPageSelected returns the instance
         * the pager is showing.
         */
        private HashMap<Integer, ImageSalesDetailsFragment> fragmentHashMap = new HashMap<>();
        /**
         * Page count is kept apart from earnings.size() and changes only through setSize.
         */
        private int mSize;

        public ImageSalesPagerAdapter(FragmentManager fm, int size, ArrayList<Earning> earnings) {
            super(fm);
            this.mSize = size;
            this.earnings = earnings;
        }

        public void setData(ArrayList<Earning> input) {
            earnings = input;
        }

        public void setSize(int size) {
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {

            // Each build of the last loaded position posts another fetch of the current page.
            if (position == earnings.size() - 1) {
                switch (type) {
                    case EARNINGS:
                        loadNextEarning();
                        break;
                    case ONLINE:
                        loadNextOnlineFiles();
                        break;
                    default:
                        // A null type fails at the switch itself, and any type other than these
                        // two throws.
                        throw new IllegalStateException(type + " is an invalid state.");
                }
            }

            ImageSalesDetailsFragment fragment = fragmentHashMap.get(position);
            if (fragment == null) {
                try {
                    // A failed creation is printed and null is returned, which onPageSelected
                    // checks for.
                    fragment = ImageSalesDetailsFragment.newInstance(earnings.get(position), position, ctx);
                    fragmentHashMap.put(position, fragment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Dropping the cache entry makes a later getItem for that position create a fresh
            // fragment.
            fragmentHashMap.remove(Integer.valueOf(position));
        }
    }
}
