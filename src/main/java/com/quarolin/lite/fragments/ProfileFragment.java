/*
 * Shows the signed-in user's profile screen: a header with greeting, photo, stats and an optional
 * promo banner, followed by either an earnings (sales) tab or an online-files tab. Each tab can be
 * drawn as a date-sectioned pinned-header list or as a flat grid. Data is requested by posting
 * fetch events on the activity's Otto bus; it arrives through the @Subscribe handlers, which
 * append pages to the fragment's lists and push them into both adapters through refreshTab. The
 * header is inflated twice, once for the list and once for the grid, so every header widget sits
 * in a two-slot array and each update loops over both slots. Paging is driven by the adapters
 * themselves, and bus and broadcast registration are tied to onResume and onPause.
 */
package com.quarolin.lite.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.R;
import com.quarolin.lite.activity.AlbumsActivity;
import com.quarolin.lite.activity.BaseActivity;
import com.quarolin.lite.activity.ContactActivity;
import com.quarolin.lite.activity.EditProfileActivity;
import com.quarolin.lite.activity.ImageSalesDetailsActivity;
import com.quarolin.lite.activity.MainActivity;
import com.quarolin.lite.activity.ModelReleaseLibraryActivity;
import com.quarolin.lite.activity.SettingsActivity;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.entity.UserStats;
import com.quarolin.lite.events.FetchAccountInfoEvent;
import com.quarolin.lite.events.FetchEarningListEvent;
import com.quarolin.lite.events.FetchOnlineFilesListEvent;
import com.quarolin.lite.events.LoadedAccountInfoEvent;
import com.quarolin.lite.events.LoadedEarningsErrorEvent;
import com.quarolin.lite.events.LoadedEarningsListEvent;
import com.quarolin.lite.events.LoadedOnlineFilesErrorEvent;
import com.quarolin.lite.events.LoadedOnlineFilesEvent;
import com.quarolin.lite.events.UpdatePendingCountEvent;
import com.quarolin.lite.glide.ImageLoaderFactory;
import com.quarolin.lite.models.Earning;
import com.quarolin.lite.models.FirebaseItemData;
import com.quarolin.lite.models.ListHeader;
import com.quarolin.lite.models.ListModel;
import com.quarolin.lite.models.OnlineFile;
import com.quarolin.lite.utils.BitmapUtils;
import com.quarolin.lite.utils.Currency;
import com.quarolin.lite.utils.Utils;
import com.squareup.otto.Subscribe;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;
import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

/**
 * Acts as the listener for both tab radio groups and for clicks on both copies of the header.
 * Because the two header copies stay in sync, one event on either copy updates both.
 */
public class ProfileFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener,
        View.OnClickListener {
    /**
     * Doubles as the screen name sent to analytics in onResume.
     */
    private static final String TAG = ProfileFragment.class.getSimpleName();
    public static final String ACTION_ACCOUNT_INFO_AVAILABLE = "account_info_available";
    /**
     * Page size sent with every fetch. A page returning fewer items than this marks its tab as
     * done, so no further page is requested: 80 items keeps paging alive, while 79 or a null list
     * stops it.
     */
    public static final int RESULTS_PER_PAGE = 80;
    /**
     * Request code matched in onActivityResult for a picture chosen from the gallery.
     */
    public static final int REQUEST_GALLERY = 1;
    /**
     * Minimum horizontal travel in pixels between the start and end of a fling. A tab switch needs
     * both this distance and the velocity threshold below to be exceeded.
     */
    public static final int SWIPE_MIN_DISTANCE = 350;
    public static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Selects which layout the grid uses as its empty view: the "no uploads" layout or the "no
     * connection" layout.
     */
    private enum EmptyViewType {
        NO_UPLOADS, NO_CONNECTION
    }

    /**
     * Navigation extras handed in from outside. They are read after the matching tab's list loads,
     * so that one item can be opened directly, and are then set to null so they act only once.
     */
    private Bundle mReceivedExtras;
    private Menu mMenu;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressDialog mProgressDialog;
    private MenuItem mMenuShowIds;

    private RelativeLayout mProfileLayout;

    private GestureDetector mGestureDetector;
    private PinnedHeaderListView mListView;
    private ListAdapter mListAdapter;
    private GridViewWithHeaderAndFooter mGridView;
    private GridListAdapter mGridAdapter;
    /**
     * Restored from preferences when the view is created and written back on every toggle in
     * setGridVisible.
     */
    private boolean mGridVisible;
    private LinearLayout mEmptyView;
    private LinearLayout mNoConnectionView;
    /**
     * Set by reloadCurrentTabList when both lists are refetched together. The first response to
     * arrive only records its own done flag. The second response sees the other flag set, repaints
     * the tab and clears the barrier, so the tab repaints once both pages are in.
     */
    private boolean mRefreshTabBarrier;
    private boolean mLoadNextEarningDone;
    private boolean mLoadNextOnlineFilesDone;
    /**
     * In every two-slot header array, index 0 belongs to the list header and index 1 to the grid
     * header.
     */
    private TextSwitcher[] mSubtitleView = new TextSwitcher[2];
    private ImageView[] mProfileView = new ImageView[2];
    private TextView[] mUploadsView = new TextView[2];
    private TextView[] mSalesView = new TextView[2];
    private TextView[] mEarningsView = new TextView[2];
    private TextView[] mTitleView = new TextView[2];
    private View[] mHeaderView = new View[2];

    /**
     * Per-tab flags: loading blocks duplicate fetches, done stops paging, and error selects the
     * no-connection layout when the list is empty.
     */
    private boolean mEarningsLoading;
    private boolean mEarningsDone = false;
    private boolean mEarningsError;
    private boolean mOnlineFilesLoading;
    private boolean mOnlineFilesDone = false;
    private boolean mOnlineFilesError;
    /**
     * Next page number to request, starting at 1. Each accepted page increments it, so after page
     * 1 arrives it is 2. A repeated event for page 1 then matches mEarningsPage - 1 and is
     * dropped.
     */
    private int mEarningsPage = 1;
    private List<Earning> mEarningsList = new ArrayList<>();
    private int mOnlineFilesPage = 1;
    private List<OnlineFile> mOnlineFilesList = new ArrayList<>();

    /**
     * Shared preferences that mirror the user's stats and cached lists. The header and the
     * empty-state rules read from it.
     */
    private Preferences mPrefs = App.getInstance().getPreferences();
    private RadioGroup[] mTypeRadioGroup = new RadioGroup[2];
    /**
     * Holds the id of the checked radio button (type_earnings or type_online). It stays -1 until
     * onCreateView selects the earnings tab.
     */
    private int mCurrentTab = -1;

    /**
     * Set at the end of onCreateView. onCreateOptionsMenu does nothing before then, because
     * setGridVisible needs the views and adapters.
     */
    private boolean mFragmentInitialized;

    /**
     * Prevents a second payment-message animation from starting while one is running. Each
     * animation listener clears it only after both subtitle switchers have finished.
     */
    private AtomicBoolean animationStarted = new AtomicBoolean();
    private Animation mSubtitleInDownAnimation;
    private Animation mSubtitleOutUpAnimation;

    private boolean mCancelAcountInfoTask = true;
    /**
     * True while an account-info fetch is pending. ListAdapter.getSectionCount uses it to show no
     * section at all for an account with no uploads and no sales until the info arrives.
     */
    private boolean mGetAccountInfo;


    private EmptyViewType mEmptyViewType = EmptyViewType.NO_UPLOADS;
    /**
     * The profile-photo upload in progress, if any. A new pick cancels it before starting another.
     */
    private SettingsActivity.UpdateAccount mUpdateAccount;

    // Buyers App promotion
    private LinearLayout[] mBuyerPromoLayout = new LinearLayout[2];
    /**
     * Per-header promo title and opt-out button. The title receives the formatted community file
     * count in refreshHeader.
     */
    private TextView[] mBuyerPromoTitle = new TextView[2];
    private ImageView[] mBuyerPromoOptout = new ImageView[2];

    /**
     * Converts online files into Earning objects so the sales detail screen always receives one
     * element type. Order is kept, so a position found in mOnlineFilesList points at the same item
     * in the result. Each item is typed as either video or image, and price and resolution are set
     * empty because online files have neither. An empty input yields an empty list.
     */
    public static ArrayList<Earning> getListOfEarningsFromTypeOnline(List<OnlineFile> onlineFilesList) {
        ArrayList<Earning> list = new ArrayList<>();
        Earning earning;
        for (OnlineFile oF : onlineFilesList) {
            earning = new Earning();
            earning.setImageId(oF.getImageId());
            if (oF.getItemType() == OnlineFile.ItemType.VIDEO) {
                earning.setItemType(Earning.ItemType.VIDEO);
            } else {
                earning.setItemType(Earning.ItemType.IMAGE);
            }
            earning.setVideoUrl(oF.getVideoUrl());
            earning.setTitle(oF.getTitle());
            earning.setDate(oF.getDate());
            earning.setEarnings(oF.getEarnings());
            earning.setImagePreview(oF.getPreviewUrl());
            earning.setImageThumbnail(oF.getImageThumbnail());
            earning.setLicense(oF.getLicense());
            earning.setPrice("");
            earning.setResolution("");
            earning.setWidth(oF.getWidth());
            earning.setHeight(oF.getHeight());
            earning.setPreviewCrop(oF.getPreviewCrop());
            list.add(earning);
        }
        return list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mGridVisible = App.getInstance().getPreferences().isGridViewActive();
        View root = inflater.inflate(R.layout.fragment_profile, container, false);
        // One detector is shared by the list and the grid. Its fling callback switches tabs.
        mGestureDetector = new GestureDetector(getActivity(), new GestureDetectorListener());
        mListView = (PinnedHeaderListView) root.findViewById(R.id.list);
        mListAdapter = new ListAdapter();
        // Returning the detector's result lets the list keep ordinary scrolling and taps, while a
        // recognised horizontal fling is consumed by the tab switch.
        mListView.setOnTouchListener(new RefreshGestureListener());
        mGridView = (GridViewWithHeaderAndFooter) root.findViewById(R.id.gridList);
        mGridAdapter = new GridListAdapter();
        mGridView.setOnTouchListener(new RefreshGestureListener());

        mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.pictures_list_swipe_refresh_layout);
        // Pull-to-refresh reloads both lists from page 1, not only the visible tab.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadCurrentTabList();
            }
        });

        mProfileLayout = (RelativeLayout) root.findViewById(R.id.profileFrameLayout);

        mEmptyView = (LinearLayout) root.findViewById(R.id.empty_list);
        mNoConnectionView = (LinearLayout) root.findViewById(R.id.empty_no_connection);
        // A view can have only one parent, so the list and the grid each get their own inflated
        // copy of the header.
        mHeaderView[0] = inflater.inflate(R.layout.profile_header, mListView, false);
        mHeaderView[1] = inflater.inflate(R.layout.profile_header, mGridView, false);

        for (int i = 0; i < mHeaderView.length; i++) {
            mProfileView[i] = (ImageView) mHeaderView[i].findViewById(R.id.profile_pic);
            mProfileView[i].setOnClickListener(this);

            mHeaderView[i].findViewById(R.id.profile_inner_frame).setOnClickListener(this);

            mTitleView[i] = (TextView) mHeaderView[i].findViewById(R.id.hello_message);
            mSubtitleView[i] = (TextSwitcher) mHeaderView[i].findViewById(R.id.subtitle_message);
            // The factory builds the two TextViews that the switcher alternates between. Marquee
            // ellipsizing scrolls long text only while the view is selected, which is why
            // setSelected(true) is called.
            mSubtitleView[i].setFactory(new ViewSwitcher.ViewFactory() {

                @Override
                public View makeView() {
                    TextView textView = new TextView(getActivity());
                    textView.setSingleLine(true);
                    textView.setMaxLines(1);
                    textView.setTextSize(13f);
                    textView.setTextColor(getActivity().getResources().getColor(R.color.white));
                    textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    textView.setSelected(true);
                    return textView;
                }
            });
            mUploadsView[i] = (TextView) mHeaderView[i].findViewById(R.id.uploads);
            mSalesView[i] = (TextView) mHeaderView[i].findViewById(R.id.sales);
            mEarningsView[i] = (TextView) mHeaderView[i].findViewById(R.id.earnings);
            mTypeRadioGroup[i] = (RadioGroup) mHeaderView[i].findViewById(R.id.type_group);

            // Buyers App promotion
            mBuyerPromoLayout[i] = (LinearLayout) mHeaderView[i].findViewById(R.id.buyer_promo_layout);
            mBuyerPromoLayout[i].setOnClickListener(this);
            mBuyerPromoTitle[i] = (TextView) mHeaderView[i].findViewById(R.id.buyer_promo_title);
            mBuyerPromoOptout[i] = (ImageView) mHeaderView[i].findViewById(R.id.buyer_promo_optout);
            mBuyerPromoOptout[i].setOnClickListener(this);
        }
        // One pair of animation objects is shared by both header switchers.
        mSubtitleInDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.in_down);
        mSubtitleOutUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.out_up);
        // onAnimationEnd fires once per switcher, so the counter waits for two ends before
        // clearing animationStarted. Removing the out-animation means later setText calls, such as
        // those from refreshHeader, switch text without animating.
        mSubtitleOutUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            private int animationCount;

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                for (int i = 0; i < mSubtitleView.length; i++) {
                    mSubtitleView[i].setOutAnimation(null);
                }
                animationCount++;
                if (animationCount == 2) {
                    animationStarted.set(false);
                    animationCount = 0;
                }
            }
        });
        // Mirrors the out-animation listener for the in-animation, clearing the in-animation and
        // counting two ends before resetting the flag.
        mSubtitleInDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            private int animationCount;

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                for (int i = 0; i < mSubtitleView.length; i++) {
                    mSubtitleView[i].setInAnimation(null);
                }
                animationCount++;
                if (animationCount == 2) {
                    animationStarted.set(false);
                    animationCount = 0;
                }
            }
        });

        // Copies the locally stored stats into preferences before the header and adapters read
        // them.
        extractPreferencesFromDB();

        // Headers are added before the adapters are set, which ListView on older Android versions
        // requires.
        mListView.addHeaderView(mHeaderView[0]);
        mListView.setAdapter(mListAdapter);
        mGridView.addHeaderView(mHeaderView[1]);
        mGridView.setAdapter(mGridAdapter);

        // Section header views carry a holder without an earning, so onSectionClick normally does
        // nothing. Only item rows, whose holder has an earning, open the detail screen.
        PinnedHeaderListView.OnItemClickListener onItemClickListener = new PinnedHeaderListView.OnItemClickListener() {

            @Override
            public void onSectionClick(AdapterView<?> parent, View row, int section, long id) {
                LayoutViewHolder holder = (LayoutViewHolder) row.getTag();
                if (holder != null && holder.earning != null && holder.type != null) {
                    checkItemType(holder, holder.type);
                }
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View row, int section, int position, long id) {
                LayoutViewHolder holder = (LayoutViewHolder) row.getTag();
                if (holder != null && holder.earning != null) {
                    // The item's type is read from the adapter rather than the holder. This keeps
                    // the decision tied to the data at that section and position.
                    ListModel item = (ListModel) mListAdapter.getItem(section, position);
                    if (item != null) {
                        checkItemType(holder, item.getType());
                    }
                }
            }
        };
        // Grid cells follow the same path as list rows: holder, then item type, then
        // checkItemType.
        AdapterView.OnItemClickListener gridOnItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                LayoutViewHolder holder = (LayoutViewHolder) row.getTag();
                if (holder != null && holder.earning != null) {
                    ListModel item = (ListModel) mGridAdapter.getItem(position);
                    if (item != null) {
                        checkItemType(holder, item.getType());
                    }
                }
            }
        };

        ((BaseActivity) getActivity()).setProgressBarInfiniteVisible(false);
        mSwipeRefreshLayout.setRefreshing(false);
        mListView.setOnItemClickListener(onItemClickListener);
        mGridView.setOnItemClickListener(gridOnItemClickListener);
        // Earnings is the default tab. checkCurrentTab runs after the listeners are attached, so
        // the check fires onCheckedChanged, which shows the cached list and requests page 1.
        mCurrentTab = R.id.type_earnings;

        addListTabsChangeListeners();
        checkCurrentTab(mCurrentTab);

        // Keeps this fragment instance, including its lists and page counters, across activity
        // recreation.
        setRetainInstance(true);

        mFragmentInitialized = true;

        // Forces onCreateOptionsMenu to run again now that mFragmentInitialized is true and the
        // views exist.
        getActivity().supportInvalidateOptionsMenu();

        return root;
    }

    private void addListTabsChangeListeners() {
        for (int i = 0; i < mTypeRadioGroup.length; i++) {
            mTypeRadioGroup[i].setOnCheckedChangeListener(this);
        }
    }

    /**
     * Checks the given tab in both header copies. Any attached listener fires for each group whose
     * selection changes.
     */
    private void checkCurrentTab(int tab) {
        for (int i = 0; i < mTypeRadioGroup.length; i++) {
            mTypeRadioGroup[i].check(tab);
        }
    }

    /**
     * Detaching the listeners lets both groups be synced without re-entering onCheckedChanged.
     */
    private void removeListTabsChangeListeners() {
        for (int i = 0; i < mTypeRadioGroup.length; i++) {
            mTypeRadioGroup[i].setOnCheckedChangeListener(null);
        }
    }

    private void checkRadioGroup(int id) {
        for (int i = 0; i < mTypeRadioGroup.length; i++) {
            mTypeRadioGroup[i].check(id);
        }
    }

    /**
     * Finds the tapped row in the backing list for its tab and opens the sales detail screen at
     * that position. A negative position, meaning the row was not found, opens nothing. Online
     * files are converted so the detail screen receives Earning objects in the same order.
     */
    private void checkItemType(LayoutViewHolder holder, ListModel.Type type) {
        int position;
        switch (type) {
            case EARNINGS:
                position = getPosition(holder.earning, false);
                if (position < 0) {
                    break;
                }
                openImageSalesActivity(type, mEarningsPage,
                        mEarningsList, position);
                break;
            case ONLINE:
                position = getPosition(holder.earning, true);
                if (position < 0) {
                    break;
                }
                openImageSalesActivity(type, mOnlineFilesPage,
                        getListOfEarningsFromTypeOnline(mOnlineFilesList), position);
                break;
            default:
                break;
        }
    }

    /**
     * Linear search returning the index of the first online file with this image id. It returns -1
     * when nothing matches or when isOnline is false.
     */
    private int getOnlinePosition(String imageId, Boolean isOnline) {
        if (isOnline) {
            for (int i = 0; i < mOnlineFilesList.size(); i++) {
                if (imageId.equals(mOnlineFilesList.get(i).getImageId())) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Online rows match on image id alone. Earnings rows must match both image id and date, so two
     * sales of one image on different dates resolve to different rows. An exception on one entry,
     * such as a null date, is logged and that entry is skipped. The result is -1 when nothing
     * matches.
     */
    private int getPosition(Earning row, Boolean isOnline) {
        int ret = -1;
        if (isOnline) {
            for (int i = 0; i < mOnlineFilesList.size(); i++) {
                if (row.getImageId().equals(mOnlineFilesList.get(i).getImageId())) {
                    ret = i;
                    break;
                }
            }
        } else {
            for (int i = 0; i < mEarningsList.size(); i++) {
                try {
                    if (row.getImageId() != null && row.getDate() != null
                            && row.getImageId().equals(mEarningsList.get(i).getImageId())
                            && row.getDate().compareTo(mEarningsList.get(i).getDate()) == 0) {
                        ret = i;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * The raw cast requires an ArrayList. Both callers pass either mEarningsList or the ArrayList
     * built by getListOfEarningsFromTypeOnline. The type extra is sent as a serializable enum, and
     * page tells the detail screen which page to fetch next.
     */
    private void openImageSalesActivity(ListModel.Type type, int page,
                                        List<Earning> list, int position) {
        Intent intent = new Intent(getActivity(), ImageSalesDetailsActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("type", type);
        intent.putExtra("page", page);
        intent.putParcelableArrayListExtra("earningsList", (ArrayList) list);
        startActivity(intent);
    }

    /**
     * Reads the stored stats for the current username. Preferences are overwritten only when the
     * record has a username, so a missing record leaves them unchanged.
     */
    private void extractPreferencesFromDB() {
        UserStats userStats = App.getInstance().getDatabase().getUserStats(mPrefs.getUsername());
        if (userStats.getUsername() != null) {
            mPrefs.setUsername(userStats.getUsername());
            mPrefs.setEmail(userStats.getEmail());
            mPrefs.setFirstName(userStats.getFirstname());
            mPrefs.setUploads(userStats.getUploads());
            mPrefs.setSales(userStats.getSales());
            mPrefs.setEarnings(userStats.getEarnings());
            mPrefs.setShowBuyerPromo(userStats.showBuyerPromo());
        }
    }

    /**
     * Selects a tab by navigation name from outside the fragment. The check on each group fires
     * onCheckedChanged, which loads that tab. Any other name is ignored.
     */
    public void navigate(String title) {
        if (title.equals("profile_online")) {
            if (mTypeRadioGroup != null) {
                for (int i = 0; i < mTypeRadioGroup.length; i++) {
                    mTypeRadioGroup[i].check(R.id.type_online);
                }
            }
        } else if (title.equals("profile_earnings")) {
            if (mTypeRadioGroup != null) {
                for (int i = 0; i < mTypeRadioGroup.length; i++) {
                    mTypeRadioGroup[i].check(R.id.type_earnings);
                }
            }
        }
    }

    /**
     * Both header copies route their clicks here, distinguished by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buyer_promo_layout:
                try {
                    App.getInstance().openBuyersApp(getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.buyer_promo_optout:
                // The opt-out is persisted, and refreshHeader then hides the banner in both
                // headers because showBuyerPromoOptout is now true.
                mPrefs.setShowBuyerPromoOptout(true);
                refreshHeader();
                break;
            case R.id.profile_pic:
                transitToEditProfile();
                break;
            case R.id.profile_inner_frame:
                // A message id of 7 sends the user to profile editing. Any other id starts a
                // payment request.
                if (mPrefs.getMessageId() != 7) {
                    requestPayment();
                } else {
                    transitToEditProfile();
                }
                break;
        }
    }

    private void transitToEditProfile() {
        Intent intent = new Intent(getActivity(), EditProfileActivity.class);
        startActivity(intent);
    }

    /**
     * Tries the store app's market URI first. If no activity can handle it, the web store page for
     * the same package is opened instead.
     */
    public void openAppInPlayStore() {
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
    }

    /**
     * Handles a gallery pick in this order: query the file path, validate the picture, decode it,
     * show it in both header images, then start the upload. A non-OK result, a null cursor, a
     * failed validation or an OutOfMemoryError on decode each stops before any upload starts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_GALLERY) {
            if (resultCode != Activity.RESULT_OK) return;
            Uri selectedImage = intent.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Asks the content resolver for the picked file's path column. The cursor is closed in
            // the finally block even if reading fails.
            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            if (cursor != null) {
                String imagePath = null;
                try {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        // getColumnIndex returns -1 for a missing column, in which case imagePath
                        // stays null for the validity check.
                        if (columnIndex >= 0) {
                            imagePath = cursor.getString(columnIndex);
                        }
                    }
                } finally {
                    cursor.close();
                }
                if (isAdded() && SettingsActivity.isProfilePictureValid(imagePath, getActivity())) {
                    mProgressDialog = new ProgressDialog(getActivity());
                    mProgressDialog.setMessage(getString(R.string.please_wait));
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeFile(imagePath);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        return;
                    }
                    for (int i = 0; i < mProfileView.length; i++) {
                        mProfileView[i].setImageBitmap(bitmap);
                    }
                    // Only one upload runs at a time; picking again cancels the earlier task
                    // before the new one starts.
                    if (mUpdateAccount != null) {
                        mUpdateAccount.cancel(true);
                    }
                    mUpdateAccount = new SettingsActivity.UpdateAccount((BaseActivity) getActivity(), mProgressDialog, null,
                            null, imagePath);
                    mUpdateAccount.execute();
                }
            }
        }
    }

    /**
     * When stored earnings exceed 100, opens the payment-request web page through a link built
     * with the user's token and login state. Otherwise the subtitle swaps to a payment message and
     * is swapped back to the profile message 5000 ms later. animationStarted stops a second tap
     * from starting an overlapping swap.
     */
    private void requestPayment() {
        if (mPrefs.getEarnings() > 100) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(Utils.generateWebLink(App.getInstance().getUserPreferences().getToken(), "https://www.quarolin.com/account/request-payment", App.getInstance().getUserPreferences().isLoggedIn())));
            startActivity(intent);
        } else if (!animationStarted.get()) {
            animationStarted.set(true);
            // Both animations are set before setText so this text change animates. The end
            // listeners clear them again afterwards.
            for (int i = 0; i < mSubtitleView.length; i++) {
                String message = getActivity().getString(R.string.alert_settings_payment_request_message);
                mSubtitleView[i].setInAnimation(mSubtitleInDownAnimation);
                mSubtitleView[i].setOutAnimation(mSubtitleOutUpAnimation);
                mSubtitleView[i].setText(message);
            }
            // The animations are set again before restoring the text, because the end listeners
            // cleared them after the first swap.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mSubtitleView.length; i++) {
                        mSubtitleView[i].setInAnimation(mSubtitleInDownAnimation);
                        mSubtitleView[i].setOutAnimation(mSubtitleOutUpAnimation);
                        mSubtitleView[i].setText(mPrefs.getProfileMessage());
                    }
                }
            }, 5000);
        }
    }

    /**
     * A left-to-right fling selects earnings and a right-to-left fling selects online files. For
     * example, with a start x of 100, an end x of 500 and a velocity of 800, the travel is 400 >
     * 350 and 800 > 200, so earnings is selected. Null events are ignored and the fling is not
     * consumed.
     */
    private class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) return false;
            if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                checkRadioGroup(R.id.type_earnings);
                return true;
            } else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                checkRadioGroup(R.id.type_online);
                return true;
            }
            return false;
        }
    }

    /**
     * Forwards every touch on the list or the grid to the shared gesture detector.
     */
    private class RefreshGestureListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return mGestureDetector.onTouchEvent(motionEvent);
        }
    }

    /**
     * The grid is detached from the layout rather than hidden, and the list is toggled by
     * visibility. This method needs mMenu, so it runs only after the menu has been inflated. It
     * then reasserts the current tab, persists the mode, and lets updateGridVisibility fall back
     * to the list when the current tab is empty.
     */
    private void setGridVisible(boolean isVisible) {
        if (isVisible) {
            mListView.setVisibility(View.GONE);
            if (mGridView.getParent() == null) {
                mProfileLayout.addView(mGridView);
            }
            mGridAdapter.notifyDataSetChanged();
        } else {
            mListView.setVisibility(View.VISIBLE);
            if (mGridView.getParent() != null) {
                mProfileLayout.removeView(mGridView);
            }

        }
        setGridMenuItemVisible(!isVisible);
        for (int i = 0; i < mTypeRadioGroup.length; i++) {
            mTypeRadioGroup[i].check(mCurrentTab);
        }
        mGridVisible = isVisible;
        App.getInstance().getPreferences().setGridViewActive(mGridVisible);
        updateGridVisibility();
    }

    /**
     * In grid mode, an empty current tab shows the list instead of the grid. The list's trailing
     * section then displays the empty or no-connection layout. For example, on the earnings tab
     * with 0 earnings the grid is detached and the list made visible, while with 12 earnings the
     * grid is attached and refreshed.
     */
    private void updateGridVisibility() {
        if (mGridVisible) {
            if ((mCurrentTab == R.id.type_earnings && mEarningsList.size() == 0)
                    || mCurrentTab == R.id.type_online && mOnlineFilesList.size() == 0) {
                if (mGridView.getParent() != null) {
                    mProfileLayout.removeView(mGridView);
                }
                mListView.setVisibility(View.VISIBLE);
            } else {
                if (mGridView.getParent() == null) {
                    mProfileLayout.addView(mGridView);
                }
                mListView.setVisibility(View.GONE);
                mGridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Expects the view-switch action to be the first menu item. When the list is showing, the item
     * carries the grid icon and grid title; when the grid is showing, it carries the list ones.
     */
    private void setGridMenuItemVisible(boolean isVisible) {
        MenuItem item = mMenu.getItem(0);
        item.setIcon(isVisible ? R.drawable.ic_action_view_switch_button_grid
                : R.drawable.ic_action_view_switch_button_list);
        item.setTitle(isVisible ? R.string.grid_view : R.string.list_view);
    }

    /**
     * Empties both lists and repaints the list adapter before sign-out. Passing done as true keeps
     * the adapter from requesting another page while it redraws.
     */
    private void clearUserData() {
        mOnlineFilesList.clear();
        mListAdapter.setOnlineFiles(mOnlineFilesList, false, true, false);
        mListAdapter.notifyDataSetChanged();
        mEarningsList.clear();
        mListAdapter.setEarnings(mEarningsList, false, true, false);
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // onCreateOptionsMenu can be called before the views exist; inflating only after
        // initialization keeps setGridVisible from touching null views.
        if (!mFragmentInitialized) return;
        inflater.inflate(R.menu.profile, menu);
        mMenu = menu;
        setGridVisible(mGridVisible);
        mMenuShowIds = menu.findItem(R.id.menu_ids);
        mMenuShowIds.setChecked(App.getInstance().getPreferences().getShowIds());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_change_view:
                // Toggles between the list and grid, updating the menu icon and the stored
                // preference.
                setGridVisible(!mGridVisible);
                return true;
            case R.id.menu_ids:
                // Flips the stored show-ids preference and redraws the list rows, which show or
                // hide each item's id line.
                boolean visible = !App.getInstance().getPreferences().getShowIds();
                App.getInstance().getPreferences().setShowIds(visible);
                mMenuShowIds.setChecked(visible);
                mListAdapter.setShowIds(visible);
                return true;
            case R.id.menu_add_model_release:
                return true;
            case R.id.menu_mr_library:
                startActivity(new Intent(getActivity(), ModelReleaseLibraryActivity.class));
                return true;
            case R.id.menu_feedback:
                startActivity(new Intent(getActivity(), ContactActivity.class));
                return true;
            case R.id.menu_signout:
                // Local lists are cleared first, so no previous user's rows remain drawn after
                // sign-out.
                clearUserData();
                App.signOut(getActivity());
                return true;
            case R.id.menu_payment_request:
                requestPayment();
                return true;
            case R.id.menu_please_rate:
                // Records an analytics event with the client id, category and action, then opens
                // the store listing for the fixed package id.
                Map<String, String> params = new HashMap<>();
                String clientId = App.getInstance().getPreferences().getClientId();
                params.put(FirebaseItemData.Id.toString(), clientId);
                params.put(FirebaseItemData.Category.toString(), "UX");
                params.put(FirebaseItemData.Action.toString(), "Review App - Menu");
                App.getInstance().sendFirebaseAnalytics(params);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.quarolin.lite"));
                startActivity(intent);
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * For either tab, the cached list from preferences is shown at once as page 1, then the page
     * counter is reset to 1 and page 1 is fetched from the server. A server page 1 is not dropped
     * as a duplicate: mEarningsPage is then 1, so mEarningsPage - 1 is 0. Fonts mark the selected
     * button in the group that fired.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton earningsButton = (RadioButton) group.findViewById(R.id.type_earnings);
        RadioButton onlineButton = (RadioButton) group.findViewById(R.id.type_online);
        switch (checkedId) {
            case R.id.type_earnings:
                earningsButton.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                onlineButton.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                mCurrentTab = checkedId;
                onLoadedEarningsList(new LoadedEarningsListEvent(mPrefs.getEarningList(), 1));
                mEarningsPage = 1;
                loadNextEarning();

                break;
            case R.id.type_online:
                earningsButton.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                onlineButton.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                mCurrentTab = checkedId;
                onLoadedOnlineFilesList(new LoadedOnlineFilesEvent(mPrefs.getOnlineFilesList(), 1));
                mOnlineFilesPage = 1;
                loadNextOnlineFiles();
                break;
        }
        // The other header's group is synced with the listeners detached. Otherwise its check
        // would fire this method again and start a second fetch.
        removeListTabsChangeListeners();
        checkCurrentTab(mCurrentTab);
        addListTabsChangeListeners();
        updateGridVisibility();
        refreshTab(true);
    }

    /**
     * Runs for both cached and server pages. Done and loading flags are set before the
     * duplicate-page check, so a dropped repeat still updates them. Page 1 clears the list, every
     * accepted page is appended and advances the counter, and each thumbnail is pre-cached at
     * 250×250.
     */
    @Subscribe
    public void onLoadedEarningsList(LoadedEarningsListEvent event) {
        mEarningsLoading = false;
        mEarningsDone = (event.list == null || event.list.size() < RESULTS_PER_PAGE);
        if (event.list != null) {
            mEarningsError = false;
            if (event.page == mEarningsPage - 1) return;
            if (event.page == 1) {
                mEarningsPage = 1;
                mEarningsList.clear();
            }
            mEarningsList.addAll(event.list);
            mEarningsPage++;
            for (Earning earning : event.list) {
                App.getInstance().getPictureManager().preCacheImage(earning.getImageThumbnail(), 250, 250, Picture.PictureSize.SMALL);
            }
        }
        // With the barrier up, the tab repaints only when the online-files response has also
        // arrived; otherwise this response just records that it is done.
        if (mRefreshTabBarrier) {
            if (mLoadNextOnlineFilesDone) {
                refreshTab(true);
                mRefreshTabBarrier = false;
            }
            mLoadNextEarningDone = true;
        } else {
            refreshTab(true);
        }
        if (isAdded()) {
            ((BaseActivity) getActivity()).setProgressBarInfiniteVisible(false);
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // Handles navigation to one earnings item. When the II extra parses to exactly one id, the
        // first earning with that id is opened. The extras are cleared after any earnings load
        // with this navigation, whether or not a match was found.
        if (mReceivedExtras != null) {
            if ("profile_earnings".equals(mReceivedExtras.getString("navigation"))) {
                String imageIdsString = mReceivedExtras.getString("II", null);
                if (imageIdsString != null && !imageIdsString.equals("")) {
                    List<String> imageIdsList = extractImageServerIds(imageIdsString);
                    if (imageIdsList != null && imageIdsList.size() == 1) {
                        String currentID = imageIdsList.get(0);
                        for (int i = 0; i < mEarningsList.size(); i++) {
                            if (currentID.equals(mEarningsList.get(i).getImageId())) {
                                openImageSalesActivity(ListModel.Type.EARNINGS, mEarningsPage, mEarningsList, i);
                                break;
                            }
                        }
                    }
                }
                mReceivedExtras = null;
            }
        }
    }

    /**
     * A failed load marks the tab as done, so the adapters stop requesting pages, and as errored,
     * so an empty list shows the no-connection layout. The barrier is handled the same way as a
     * successful load.
     */
    @Subscribe
    public void onLoadedEarningsError(LoadedEarningsErrorEvent event) {
        mEarningsError = true;
        mEarningsDone = true;
        mEarningsLoading = false;
        if (mRefreshTabBarrier) {
            if (mLoadNextOnlineFilesDone) {
                mRefreshTabBarrier = false;
                refreshTab(true);
            }
            mLoadNextEarningDone = true;
        }
        refreshTab();
        if (isAdded()) {
            ((BaseActivity) getActivity()).setProgressBarInfiniteVisible(false);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Same handling as the earnings error, with the roles of the two lists swapped.
     */
    @Subscribe
    public void onLoadedOnlineFilesError(LoadedOnlineFilesErrorEvent event) {
        mOnlineFilesError = true;
        mOnlineFilesDone = true;
        mOnlineFilesLoading = false;
        if (mRefreshTabBarrier) {
            if (mLoadNextEarningDone) {
                mRefreshTabBarrier = false;
                refreshTab(true);
            }
            mLoadNextOnlineFilesDone = true;
        }
        refreshTab();
        if (isAdded()) {
            ((BaseActivity) getActivity()).setProgressBarInfiniteVisible(false);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }


    /**
     * Same paging rules as the earnings handler: a null or short page ends paging, a repeat of the
     * last accepted page is logged and dropped, and page 1 clears the list.
     */
    @Subscribe
    public void onLoadedOnlineFilesList(LoadedOnlineFilesEvent event) {
        mOnlineFilesLoading = false;
        mOnlineFilesDone = event.list == null || event.list.size() < RESULTS_PER_PAGE;
        if (event.list != null) {
            mOnlineFilesError = false;
            if (event.page == mOnlineFilesPage - 1) {
                Log.e(TAG, "We have already loaded that page. No need to continue: " + event.page);
                return;
            }
            if (event.page == 1) {
                mOnlineFilesPage = 1;
                mOnlineFilesList.clear();
            }
            mOnlineFilesList.addAll(event.list);
            mOnlineFilesPage++;
            for (OnlineFile onlineFile : event.list) {
                App.getInstance().getPictureManager().preCacheImage(onlineFile.getImageThumbnail(), 250, 250, Picture.PictureSize.SMALL);
            }
        }
        if (mRefreshTabBarrier) {
            if (mLoadNextEarningDone) {
                refreshTab(true);
                mRefreshTabBarrier = false;
            }
            mLoadNextOnlineFilesDone = true;
        } else {
            refreshTab(true);
        }
        if (isAdded()) {
            ((BaseActivity) getActivity()).setProgressBarInfiniteVisible(false);
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // Opens the online file named by the II extra when it parses to exactly one id found in
        // the list. The extras are cleared whenever the navigation is profile_online, even if the
        // II extra is missing or empty.
        if (mReceivedExtras != null) {
            String imageIdsString = mReceivedExtras.getString("II", null);
            int position = -1;
            if (imageIdsString != null && !imageIdsString.equals("")
                    && "profile_online".equals(mReceivedExtras.getString("navigation"))) {
                List<String> imageIdsList = extractImageServerIds(imageIdsString);
                if (imageIdsList != null && imageIdsList.size() == 1) {
                    position = getOnlinePosition(imageIdsList.get(0), true);
                }
                if (position != -1) {
                    openImageSalesActivity(ListModel.Type.ONLINE, mOnlineFilesPage,
                            getListOfEarningsFromTypeOnline(mOnlineFilesList), position);
                }
            }
            if ("profile_online".equals(mReceivedExtras.getString("navigation"))) {
                mReceivedExtras = null;
            }
        }
    }

    /**
     * Clearing mGetAccountInfo lets ListAdapter show a section for an empty account. The header is
     * refreshed only when the result code is 0.
     */
    @Subscribe
    public void onAccountInfoLoaded(LoadedAccountInfoEvent event) {
        mGetAccountInfo = false;
        dismissLoadingDialog();
        refreshTab();
        if (event.result.code != 0) return;
        refreshHeader();
    }

    /**
     * Start Earnings page server request.
     */
    private void loadNextEarning() {
        // At most one earnings fetch is in flight. The flag is cleared by the list and error
        // handlers, and by onPause.
        if (mEarningsLoading) {
            return;
        }
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null || !isAdded()) {
            return;
        }
        // Offline, the fetch is still posted, but the spinners stay hidden.
        if (App.getInstance().isConnectionActive()) {
            activity.setProgressBarInfiniteVisible(true);
            mSwipeRefreshLayout.setRefreshing(true);
        }
        mEarningsLoading = true;
        ((BaseActivity) getActivity()).getBus().post(new FetchEarningListEvent(mEarningsPage, RESULTS_PER_PAGE));
    }

    /**
     * Start Online Files server request.
     */
    private void loadNextOnlineFiles() {
        // Same guard as loadNextEarning, applied to the online-files fetch.
        if (mOnlineFilesLoading) {
            return;
        }
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null || !isAdded()) {
            return;
        }
        if (App.getInstance().isConnectionActive()) {
            activity.setProgressBarInfiniteVisible(true);
            mSwipeRefreshLayout.setRefreshing(true);
        }
        mOnlineFilesLoading = true;
        ((BaseActivity) getActivity()).getBus().post(new FetchOnlineFilesListEvent(mOnlineFilesPage, RESULTS_PER_PAGE));
    }

    /**
     * Once the bus is unregistered, no response reaches the handlers. The loading flags are
     * cleared here so a fetch lost this way cannot block the next load.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshListReceiver);
        ((BaseActivity) getActivity()).getBus().unregister(this);
        mEarningsLoading = false;
        mOnlineFilesLoading = false;
        super.onPause();
    }

    /**
     * The bus is registered before checkConnectionStatus posts fetches, so their responses reach
     * the handlers. Online, resuming reloads both lists and the account info.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshListReceiver, new IntentFilter("connection_status_changed"));
        ((BaseActivity) getActivity()).getBus().register(this);
        App.getInstance().sendFirebaseAnalyticsCurrentScreenName(TAG);
        checkConnectionStatus(App.getInstance().isConnectionActive(), false);
        refreshHeader();
        ((MainActivity) getActivity()).setBottomBarVisible(true);
        mBus.post(new UpdatePendingCountEvent());
    }

    /**
     * Receives local connection-change broadcasts. A missing extra is treated as disconnected.
     */
    private final BroadcastReceiver mRefreshListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = intent.getBooleanExtra("connection_status", false);
            checkConnectionStatus(isConnected, true);
        }
    };

    /**
     * Marks the account info as pending and posts the fetch with the last known server date.
     */
    private void refreshAccountInfo() {
        mGetAccountInfo = true;
        ((BaseActivity) getActivity()).getBus().post(new FetchAccountInfoEvent(mPrefs.getLastServerDate()));
    }

    /**
     * Fills both headers from preferences: the photo, a greeting using the first name or else the
     * display username, the profile message, and formatted counts. The tab selector is hidden when
     * there are no uploads and no sales.
     */
    private void refreshHeader() {
        for (int i = 0; i < mHeaderView.length; i++) {
            BitmapUtils.showImage(getActivity(), mProfileView[i], mPrefs.getPhoto(), true, true, BitmapUtils.CenterType.CENTER_INSIDE);
            String firstName = mPrefs.getFirstName();
            String username = mPrefs.getUsernameForDisplay();
            if (!TextUtils.isEmpty(firstName)) {
                mTitleView[i].setText(getString(R.string.hello_message, firstName));
            } else {
                mTitleView[i].setText(getString(R.string.hello_message, username));
            }
            mSubtitleView[i].setText(mPrefs.getProfileMessage());

            mUploadsView[i].setText(Currency.formatLocal(mPrefs.getUploads()));
            mSalesView[i].setText(Currency.formatLocal(mPrefs.getSales()));
            mEarningsView[i].setText(Currency.formatLocal(mPrefs.getEarnings()));
            if (mPrefs.getUploads() == 0 && mPrefs.getSales() == 0) {
                mTypeRadioGroup[i].setVisibility(View.GONE);
            } else {
                mTypeRadioGroup[i].setVisibility(View.VISIBLE);
            }
        }
        // On a first login with zero uploads, the first-login flag is cleared, so the albums
        // screen opens only once, and the promo check is skipped.
        if (mPrefs.getUploads() == 0 && mPrefs.isFirstLogin()) {
            mCancelAcountInfoTask = false;
            mPrefs.setFirstLogin(false);
            Intent intent = new Intent(getActivity(), AlbumsActivity.class);
            intent.putExtra("first_login", "true");
            startActivity(intent);
        } else {
            boolean showPromo = false;
            String totalMegas = "";
            // The promo needs all four conditions: promo enabled, not opted out, buyers app not
            // installed, and community stats holding an integer TotalFiles. Integer division gives
            // whole millions, so 12,345,678 files shows as 12. A JSON error leaves the banner
            // hidden.
            if (mPrefs.showBuyerPromo()) {
                if (!mPrefs.showBuyerPromoOptout()) {
                    if (!App.getInstance().isBuyersAppInstalled()) {
                        JSONObject stats = mPrefs.getCommunityStats();
                        if (stats != null) {
                            try {
                                int totalFiles = stats.getInt("TotalFiles");
                                totalMegas = Currency.formatLocal(totalFiles / 1000000);
                                showPromo = true;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            if (showPromo) {
                for (int i = 0; i < mHeaderView.length; i++) {
                    mBuyerPromoTitle[i].setText(getString(R.string.buyer_promo_title, totalMegas));
                    mBuyerPromoLayout[i].setVisibility(View.VISIBLE);
                }
            } else {
                for (int i = 0; i < mHeaderView.length; i++) {
                    mBuyerPromoLayout[i].setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Repaints the current tab without updating the empty view or grid visibility.
     */
    private void refreshTab() {
        refreshTab(false);
    }

    /**
     * Only the current tab's data is pushed to the adapters. When the lists have changed, the
     * empty view and the list-or-grid choice are re-evaluated.
     */
    private void refreshTab(boolean afterListChanged) {
        switch (mCurrentTab) {
            case R.id.type_earnings:
                refreshEarningsTab(mEarningsList, mEarningsLoading, mEarningsDone, mEarningsError);
                break;
            case R.id.type_online:
                refreshOnlineTab(mOnlineFilesList, mOnlineFilesLoading, mOnlineFilesDone, mOnlineFilesError);
                break;
        }
        if (afterListChanged) {
            updateEmptyViewType();
            updateGridVisibility();
        }
    }

    /**
     * Both lists restart from page 1. If a fetch is already in flight, loadNext returns early, and
     * that list's barrier flag is set only when the pending response arrives.
     */
    private void reloadCurrentTabList() {
        mRefreshTabBarrier = true;
        mLoadNextEarningDone = false;
        mLoadNextOnlineFilesDone = false;
        mEarningsPage = 1;
        mOnlineFilesPage = 1;
        loadNextEarning();
        loadNextOnlineFiles();
    }

    /**
     * Stored for the load handlers, which act on it after the matching list arrives.
     */
    public void setReceivedExtras(Bundle extras) {
        mReceivedExtras = extras;
    }

    /**
     * Both adapters receive the same data, so switching between list and grid needs no new fetch.
     */
    private void refreshEarningsTab(List<Earning> list, boolean isLoading, boolean isDone, boolean isError) {
        mListAdapter.setEarnings(list, isLoading, isDone, isError);
        mGridAdapter.setEarnings(list, isLoading, isDone, isError);
    }

    private void refreshOnlineTab(List<OnlineFile> onlineFiles, boolean isLoading, boolean isDone, boolean error) {
        mListAdapter.setOnlineFiles(onlineFiles, isLoading, isDone, error);
        mGridAdapter.setOnlineFiles(onlineFiles, isLoading, isDone, error);
    }

    /**
     * Shared by list rows, section headers and grid cells. For online rows, earning holds a
     * reduced copy (title, id, date and earnings) that getPosition uses to find the row.
     */
    private class LayoutViewHolder {
        public ImageView imgThumbnail;
        public TextView tvTitle;
        public TextView tvDescription;
        public TextView tvDownloadedKeywords;
        public ImageView videoIcn;
        public TextView tvAmount;
        public TextView tvTotalAmount;
        public Earning earning;
        public ListModel.Type type;
        public int position;
    }

    /**
     * Groups rows into sections by calendar day. Past the last day there may be one extra trailing
     * section, shown as a loader or as the empty and no-connection layout.
     */
    private class ListAdapter extends SectionedBaseAdapter {
        /**
         * Section header view types. Normal is a day title, no-items is the empty state, and load
         * is the progress row.
         */
        private static final int SECTION_COUNT = 3;
        private static final int SECTION_NORMAL = 0;
        private static final int SECTION_NO_ITEMS = 1;
        private static final int SECTION_LOAD = 2;

        private static final int TYPE_EARNINGS = 0;
        private static final int TYPE_ONLINE = 1;

        private List<ListHeader> mHeaders = new ArrayList<>();
        private List<List<ListModel>> mList = new ArrayList<>();
        private boolean mIsDone;
        /**
         * One calendar instance is reused by every date helper. Each helper resets it before
         * reading, so no state carries between calls.
         */
        private SimpleDateFormat mLocalFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        private Calendar mCalendar = GregorianCalendar.getInstance(Locale.getDefault());
        private boolean mIsLoading;
        private boolean mIsError;
        private int mType;
        private boolean showIds = false;

        public ListAdapter() {
            setShowIds(App.getInstance().getPreferences().getShowIds());
        }

        /**
         * A null date is never today.
         */
        private boolean isToday(Date date) {
            if (date == null) {
                return false;
            }
            return DateUtils.isToday(date.getTime());
        }

        /**
         * Takes the current time minus one day and compares year, month and day with the date.
         * Calendar.add handles rollover, so on the first day of a year, yesterday is the last day
         * of the previous year.
         */
        private boolean isYesterday(Date date) {
            if (date == null) {
                return false;
            }
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            mCalendar.add(Calendar.DATE, -1);
            int year = mCalendar.get(Calendar.YEAR);
            int month = mCalendar.get(Calendar.MONTH);
            int day = mCalendar.get(Calendar.DAY_OF_MONTH);
            mCalendar.setTime(date);
            return year == mCalendar.get(Calendar.YEAR)
                    && month == mCalendar.get(Calendar.MONTH)
                    && day == mCalendar.get(Calendar.DAY_OF_MONTH);

        }

        /**
         * Compares year, month and day in the default time zone. Either date being null counts as
         * a different day, which starts a new section.
         */
        private boolean isSameDay(Date previous, Date next) {
            if (previous == null || next == null) {
                return false;
            }
            mCalendar.setTime(previous);
            int year = mCalendar.get(Calendar.YEAR);
            int month = mCalendar.get(Calendar.MONTH);
            int day = mCalendar.get(Calendar.DAY_OF_MONTH);
            mCalendar.setTime(next);

            return year == mCalendar.get(Calendar.YEAR)
                    && month == mCalendar.get(Calendar.MONTH)
                    && day == mCalendar.get(Calendar.DAY_OF_MONTH);
        }

        /**
         * Compares year and week of year using the default locale's week rules.
         */
        private boolean isThisWeek(Date date) {
            if (date == null) {
                return false;
            }
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            int year = mCalendar.get(Calendar.YEAR);
            int week = mCalendar.get(Calendar.WEEK_OF_YEAR);
            mCalendar.setTime(date);
            return year == mCalendar.get(Calendar.YEAR) && week == mCalendar.get(Calendar.WEEK_OF_YEAR);
        }

        /**
         * True when the date falls in the current year and month.
         */
        private boolean isThisMonth(Date date) {
            if (date == null) {
                return false;
            }
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            int year = mCalendar.get(Calendar.YEAR);
            int month = mCalendar.get(Calendar.MONTH);
            mCalendar.setTime(date);
            return year == mCalendar.get(Calendar.YEAR) && month == mCalendar.get(Calendar.MONTH);
        }

        /**
         * True when the date falls in the current year.
         */
        private boolean isThisYear(Date date) {
            if (date == null) {
                return false;
            }
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            int year = mCalendar.get(Calendar.YEAR);
            mCalendar.setTime(date);
            return year == mCalendar.get(Calendar.YEAR);
        }

        /**
         * Redraws every row so the id line is shown or hidden.
         */
        public void setShowIds(boolean showIds) {
            this.showIds = showIds;
            this.notifyDataSetChanged();
        }

        /**
         * The sort runs in place on the list passed in, which is mEarningsList, so positions found
         * later by getPosition follow this order. A header starts whenever a row's day differs
         * from the previous row's day. The header reads today, yesterday, or a day-month-year date
         * in the default locale. An empty or null list leaves no sections.
         */
        public void setEarnings(List<Earning> list, boolean isLoading, boolean isDone, boolean isError) {
            mType = TYPE_EARNINGS;
            mHeaders.clear();
            mList.clear();
            mIsDone = isDone;
            mIsLoading = isLoading;
            mIsError = isError;
            if (list == null || list.isEmpty()) {
                notifyDataSetChanged();
                return;
            }
            Collections.sort(list, new Earning.OrderByDate());
            Date prevDate = null;
            for (Earning row : list) {
                Date curDate = row.getDate();
                List<ListModel> subList;
                if (!isSameDay(prevDate, curDate)) {
                    ListHeader header = new ListHeader(null);
                    if (isToday(curDate)) {
                        header.setTitle(getString(R.string.profile_today));
                    } else if (isYesterday(curDate)) {
                        header.setTitle(getString(R.string.profile_yesterday));
                    } else {
                        header.setTitle(mLocalFormat.format(curDate));
                    }
                    mHeaders.add(header);
                    subList = new ArrayList<>();
                    mList.add(subList);
                } else {
                    subList = mList.get(mList.size() - 1);
                }
                prevDate = row.getDate();
                subList.add(row);
            }
            notifyDataSetChanged();
        }

        /**
         * Same grouping as setEarnings, ordered by OnlineFile.OrderByDate, with "approved" header
         * titles.
         */
        public void setOnlineFiles(List<OnlineFile> list, boolean isLoading, boolean isDone, boolean isError) {
            mType = TYPE_ONLINE;
            mHeaders.clear();
            mList.clear();
            mIsDone = isDone;
            mIsLoading = isLoading;
            mIsError = isError;
            if (list == null || list.isEmpty()) {
                notifyDataSetChanged();
                return;
            }
            Collections.sort(list, new OnlineFile.OrderByDate());
            Date prevDate = null;
            for (OnlineFile row : list) {
                Date curDate = row.getDate();
                List<ListModel> subList;
                if (!isSameDay(prevDate, curDate)) {
                    ListHeader header = new ListHeader(null);
                    if (isToday(curDate)) {
                        header.setTitle(getString(R.string.profile_approved_today));
                    } else if (isYesterday(curDate)) {
                        header.setTitle(getString(R.string.profile_approved_yesterday));
                    } else {
                        header.setTitle(getString(R.string.profile_approved_date, mLocalFormat.format(curDate)));
                    }
                    mHeaders.add(header);
                    subList = new ArrayList<>();
                    mList.add(subList);
                } else {
                    subList = mList.get(mList.size() - 1);
                }
                prevDate = row.getDate();
                subList.add(row);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns null past the end, which covers the trailing loader or empty section.
         */
        @Override
        public Object getItem(int section, int position) {
            if (section >= mList.size() || position >= mList.get(section).size()) {
                return null;
            }
            return mList.get(section).get(position);
        }

        @Override
        public long getItemId(int section, int position) {
            return 0;
        }

        /**
         * With day groups present, a loader section is added while loading, so 3 groups give 4
         * sections. With none, one empty or loader section is shown, unless the account has no
         * uploads and no sales and its info is still pending, which gives 0.
         */
        @Override
        public int getSectionCount() {
            if (!mHeaders.isEmpty()) {
                return mHeaders.size() + (mIsLoading ? 1 : 0);
            }
            if (mPrefs.getUploads() == 0 && mPrefs.getSales() == 0 && mGetAccountInfo) {
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * The trailing section has no rows.
         */
        @Override
        public int getCountForSection(int section) {
            if (section >= mHeaders.size()) return 0;
            return mList.get(section).size();
        }

        /**
         * The ListModel.Type ordinal serves as the view type, so the type count matches the number
         * of Type values.
         */
        @Override
        public int getItemViewType(int section, int position) {
            return mList.get(section).get(position).getType().ordinal();
        }

        @Override
        public int getItemViewTypeCount() {
            return ListModel.Type.values().length;
        }

        /**
         * With no day groups, the single section is a loader while loading and the empty state
         * otherwise. After day groups, the extra section is always the loader.
         */
        @Override
        public int getSectionHeaderViewType(int section) {
            if (section < mHeaders.size()) {
                return SECTION_NORMAL;
            } else {
                if (mHeaders.isEmpty()) {
                    return mIsLoading ? SECTION_LOAD : SECTION_NO_ITEMS;
                } else {
                    return SECTION_LOAD;
                }
            }
        }

        @Override
        public int getSectionHeaderViewTypeCount() {
            return SECTION_COUNT;
        }

        /**
         * Inflates a new row on every call and ignores the recycled view. The holder is always
         * fresh, and its earning matches this row.
         */
        @Override
        public View getItemView(int section, int position, View view, ViewGroup parent) {
            ListModel row = (ListModel) getItem(section, position);
            LayoutViewHolder holder = new LayoutViewHolder();
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            String imageId = "";
            switch (row.getType()) {
                case ONLINE:
                    view = layoutInflater.inflate(R.layout.profile_row, parent, false);
                    holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                    holder.tvDescription = (TextView) view.findViewById(R.id.tvDescription);
                    holder.imgThumbnail = (ImageView) view.findViewById(R.id.imgThumbnail);
                    holder.videoIcn = (ImageView) view.findViewById(R.id.videoIcn);
                    holder.tvAmount = (TextView) view.findViewById(R.id.tvAmount);
                    holder.tvTotalAmount = (TextView) view.findViewById(R.id.tvTotalEarnings);
                    holder.tvDownloadedKeywords = (TextView) view.findViewById(R.id.tvDownloadedKeywords);
                    imageId = ((OnlineFile) row).getImageId();
                    break;
                case EARNINGS:
                    view = layoutInflater.inflate(R.layout.profile_row, parent, false);
                    holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                    holder.tvDescription = (TextView) view.findViewById(R.id.tvDescription);
                    holder.imgThumbnail = (ImageView) view.findViewById(R.id.imgThumbnail);
                    holder.videoIcn = (ImageView) view.findViewById(R.id.videoIcn);
                    holder.tvAmount = (TextView) view.findViewById(R.id.tvAmount);
                    holder.tvTotalAmount = (TextView) view.findViewById(R.id.tvTotalEarnings);
                    holder.tvTotalAmount.setVisibility(View.GONE);
                    holder.tvDownloadedKeywords = (TextView) view.findViewById(R.id.tvDownloadedKeywords);
                    imageId = ((Earning) row).getImageId();
                    break;
            }

            // The id line is hidden unless showIds is true. In list debug mode, the debug view
            // shows a "lid:" label instead of the id line.
            TextView imageIdTextView = (TextView) view.findViewById(R.id.image_id);
            if (imageIdTextView != null) {
                if (!showIds) {
                    imageIdTextView.setVisibility(View.GONE);
                } else {
                    if (App.isListDebugMode()) {
                        TextView debug = (TextView) view.findViewById(R.id.debug);
                        if (debug != null) {
                            debug.setVisibility(View.VISIBLE);
                            debug.setText(String.format("lid:%s", imageId));
                        }
                    } else {
                        imageIdTextView.setVisibility(View.VISIBLE);
                        imageIdTextView.setText("ID: " + imageId);
                    }
                }
            }
            if (view != null) {
                view.setTag(holder);
            }
            holder.type = row.getType();
            holder.position = position;
            switch (row.getType()) {
                case ONLINE:
                    OnlineFile onlineFile = (OnlineFile) row;
                    holder.tvTitle.setText(onlineFile.getTitle());
                    // The license is bolded through Html.fromHtml, after the locally formatted
                    // download count.
                    String downloadsText = Currency.formatLocalInteger(onlineFile.getDownloads()) + " downloads <b>" + onlineFile.getLicense() + "</b>";
                    holder.tvDescription.setText(Html.fromHtml(downloadsText));
                    holder.tvAmount.setText(Currency.formatLocal(onlineFile.getEarnings()));
                    holder.tvDownloadedKeywords.setText("");
                    holder.tvDownloadedKeywords.setVisibility(View.GONE);
                    if (onlineFile.getImageThumbnail() != null) {
                        ImageLoaderFactory.getThumbRequestBuilder(ProfileFragment.this.getActivity(),
                                onlineFile.getImageThumbnail())
                                .centerCrop()
                                .into(holder.imgThumbnail);
                        holder.videoIcn.setVisibility(onlineFile.isVideo() ? View.VISIBLE : View.GONE);
                    }
                    // Built so a tap on an online row can be found in mOnlineFilesList by image id
                    // in getPosition.
                    Earning earning = new Earning();
                    earning.setTitle(onlineFile.getTitle());
                    earning.setImageId(onlineFile.getImageId());
                    earning.setDate(onlineFile.getDate());
                    earning.setEarnings(onlineFile.getEarnings());
                    holder.earning = earning;

                    break;
                case EARNINGS:
                    earning = (Earning) row;
                    holder.tvTitle.setText(earning.getTitle());
                    holder.earning = earning;
                    // Combines price and resolution into one line, followed by the localized
                    // resolution label.
                    String detailsString = earning.getPrice()
                            + " - " + earning.getResolution() + " " + getString(R.string.resolution);
                    holder.tvDescription.setText(detailsString);
                    holder.tvAmount.setText(Currency.formatLocal(earning.getEarnings()));
                    // The searched keywords are shown only when present. Html.fromHtml renders the
                    // markup in the buyer_search string.
                    if (earning.getDownloadedKeywords().isEmpty()) {
                        holder.tvDownloadedKeywords.setText(Html.fromHtml(""));
                        holder.tvDownloadedKeywords.setVisibility(View.GONE);
                    } else {
                        holder.tvDownloadedKeywords.setText(Html.fromHtml(getString(R.string.buyer_search,
                                earning.getDownloadedKeywords())));
                        holder.tvDownloadedKeywords.setVisibility(View.VISIBLE);
                    }
                    ImageLoaderFactory.getThumbRequestBuilder(ProfileFragment.this.getActivity(),
                            earning.getImageThumbnail())
                            .centerCrop()
                            .into(holder.imgThumbnail);
                    holder.videoIcn.setVisibility(earning.isVideo() ? View.VISIBLE : View.GONE);
                    break;
            }
            return view;
        }

        /**
         * A recycled view reuses its stored holder. The empty-state section always inflates a new
         * layout: no_connection when offline or loading, list_empty otherwise, or no_connection
         * again when the tab's last load failed and its list is empty. That view is then sized to
         * fill the list below its headers, so a 1600 px list with a 700 px header gives a 900 px
         * empty view.
         */
        @Override
        public View getSectionHeaderView(int section, View view, ViewGroup parent) {
            ListHeader header = null;
            if (section < mHeaders.size()) {
                header = mHeaders.get(section);
            }
            LayoutViewHolder holder;
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            if (view == null) {
                holder = new LayoutViewHolder();
                switch (getSectionHeaderViewType(section)) {
                    case SECTION_NORMAL:
                        view = layoutInflater.inflate(R.layout.profile_list_header, parent, false);
                        holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                        break;
                    case SECTION_NO_ITEMS:
                        view = layoutInflater.inflate(R.layout.list_empty, parent, false);
                        holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                        break;
                    case SECTION_LOAD:
                        view = layoutInflater.inflate(R.layout.profile_list_loader, parent, false);
                        break;
                }
                if (view != null) {
                    view.setTag(holder);
                }
            } else {
                holder = (LayoutViewHolder) view.getTag();
            }
            switch (getSectionHeaderViewType(section)) {
                case SECTION_NORMAL:
                    if (header != null) {
                        holder.tvTitle.setText(header.getTitle());
                    }
                    break;
                case SECTION_NO_ITEMS:
                    switch (mType) {
                        case TYPE_EARNINGS:
                        case TYPE_ONLINE:
                            holder = new LayoutViewHolder();
                            if (!App.getInstance().isConnectionActive() || mIsLoading) {
                                view = layoutInflater.inflate(R.layout.no_connection, parent, false);
                                holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                            } else {
                                view = layoutInflater.inflate(R.layout.list_empty, parent, false);
                                holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                                if ((mType == TYPE_EARNINGS && mEarningsError && (mEarningsList == null || mEarningsList.size() == 0))
                                        || (mType == TYPE_ONLINE && mOnlineFilesError && (mOnlineFilesList == null || mOnlineFilesList.size() == 0))) {
                                    view = layoutInflater.inflate(R.layout.no_connection, parent, false);
                                    holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                                }
                            }
                            break;
                    }
                    if (view != null) {
                        view.setTag(holder);
                    }
                    // Set the height of the EmptyView for Earnings/Online tab
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    int totalHeight = mListView.getHeight();
                    for (int i = 0; i < mListView.getHeaderViewsCount(); i++) {
                        totalHeight -= mListView.getHeaderAtIndex(i).getHeight();
                    }
                    layoutParams.height = totalHeight;
                    view.setLayoutParams(layoutParams);
                    break;
            }
            // Drawing the last section while more pages remain and nothing is loading requests the
            // next page for the adapter's current type.
            if (section == getSectionCount() - 1 && !mIsDone && !mIsLoading) {
                switch (mType) {
                    case TYPE_EARNINGS:
                        loadNextEarning();
                        break;
                    case TYPE_ONLINE:
                        loadNextOnlineFiles();
                        break;
                }
            }
            return view;
        }

    }

    /**
     * Holds a flat copy of the rows, with no day sections. Because refreshEarningsTab and
     * refreshOnlineTab fill the list adapter first, and its sort runs in place, the grid receives
     * the rows already in sorted order.
     */
    private class GridListAdapter extends BaseAdapter {
        private static final int TYPE_EARNINGS = 0;
        private static final int TYPE_ONLINE = 1;

        private List<ListModel> mList = new ArrayList<>();
        private boolean mIsDone;
        private boolean mIsLoading;
        private boolean mIsError;
        private int mType;

        public void setEarnings(List<Earning> list, boolean isLoading, boolean isDone, boolean isError) {
            mType = TYPE_EARNINGS;
            mList.clear();
            mIsDone = isDone;
            mIsLoading = isLoading;
            mIsError = isError;
            if (list == null || list.isEmpty()) {
                notifyDataSetChanged();
                return;
            }
            mList.addAll(list);
            notifyDataSetChanged();
        }

        public void setOnlineFiles(List<OnlineFile> list, boolean isLoading, boolean isDone, boolean isError) {
            mType = TYPE_ONLINE;
            mList.clear();
            mIsDone = isDone;
            mIsLoading = isLoading;
            mIsError = isError;
            if (list == null || list.isEmpty()) {
                notifyDataSetChanged();
                return;
            }
            mList.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int i) {
            if (i < 0 || i >= mList.size()) return null;
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Inflates a new cell on every call. The earnings badge and overlay on an online cell
         * appear only when the earnings string parses to more than zero: "1.50" shows the badge,
         * while "0.00" or unparsable text hides it.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ListModel row = (ListModel) getItem(position);
            LayoutViewHolder holder = new LayoutViewHolder();
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            RelativeLayout rl = null;
            switch (row.getType()) {
                case ONLINE:
                    view = layoutInflater.inflate(R.layout.profile_grid_image, parent, false);
                    rl = (RelativeLayout) view.findViewById(R.id.rlProfileGrid);
                    holder.imgThumbnail = (ImageView) view.findViewById(R.id.imgThumbnail);
                    holder.videoIcn = (ImageView) view.findViewById(R.id.videoIcn);
                    holder.tvAmount = (TextView) view.findViewById(R.id.salesText);
                    break;
                case EARNINGS:
                    view = layoutInflater.inflate(R.layout.profile_grid_image, parent, false);
                    rl = (RelativeLayout) view.findViewById(R.id.rlProfileGrid);
                    holder.imgThumbnail = (ImageView) view.findViewById(R.id.imgThumbnail);
                    holder.videoIcn = (ImageView) view.findViewById(R.id.videoIcn);
                    holder.tvAmount = (TextView) view.findViewById(R.id.salesText);
                    break;
            }
            if (view != null) {
                view.setTag(holder);
            }
            holder.type = row.getType();
            holder.position = position;

            switch (row.getType()) {
                case ONLINE:
                    OnlineFile onlineFile = (OnlineFile) row;
                    double amount = 0f;
                    try {
                        amount = Double.parseDouble(onlineFile.getEarnings());
                    } catch (NumberFormatException e) { //skip
                    }
                    ImageView imageOverlay = (ImageView) rl.findViewById(R.id.imgOverlay);
                    if (amount > 0) {
                        holder.tvAmount.setText(Currency.formatLocal(onlineFile.getEarnings()));
                        holder.tvAmount.setVisibility(View.VISIBLE);
                        imageOverlay.setVisibility(View.VISIBLE);
                    } else {
                        holder.tvAmount.setVisibility(View.GONE);
                        imageOverlay.setVisibility(View.GONE);
                    }
                    if (onlineFile.getImageThumbnail() != null) {
                        ImageLoaderFactory.getThumbRequestBuilder(ProfileFragment.this.getActivity(),
                                onlineFile.getImageThumbnail())
                                .centerCrop()
                                .into(holder.imgThumbnail);
                    }
                    holder.videoIcn.setVisibility(onlineFile.isVideo() ? View.VISIBLE : View.GONE);
                    // Same reduced Earning copy as in list rows, so grid taps can be found by
                    // image id.
                    Earning earning = new Earning();
                    earning.setTitle(onlineFile.getTitle());
                    earning.setImageId(onlineFile.getImageId());
                    earning.setDate(onlineFile.getDate());
                    earning.setEarnings(onlineFile.getEarnings());
                    holder.earning = earning;
                    break;
                case EARNINGS:
                    earning = (Earning) row;
                    holder.earning = earning;
                    holder.tvAmount.setText(Currency.formatLocal(earning.getEarnings()));
                    ImageLoaderFactory.getThumbRequestBuilder(ProfileFragment.this.getActivity(),
                            earning.getImageThumbnail())
                            .centerCrop()
                            .into(holder.imgThumbnail);
                    holder.videoIcn.setVisibility(earning.isVideo() ? View.VISIBLE : View.GONE);
                    break;
            }

            // Binding the last cell while more pages remain and nothing is loading requests the
            // next page.
            if (position == getCount() - 1 && !mIsDone && !mIsLoading) {
                switch (mType) {
                    case TYPE_EARNINGS:
                        loadNextEarning();
                        break;
                    case TYPE_ONLINE:
                        loadNextOnlineFiles();
                        break;
                }
            }
            return view;
        }
    }

    /**
     * When online, the account info is fetched and the loading flags are cleared, so the reload is
     * not blocked by an earlier fetch. Both lists then reload from page 1 and the empty view is
     * set to "no uploads". When offline, only the empty view type changes to "no connection".
     */
    private void checkConnectionStatus(boolean isConnected, boolean loadAccountInformation) {
        if (isConnected) {
            refreshAccountInfo();
            mEarningsLoading = false;
            mOnlineFilesLoading = false;
            reloadCurrentTabList();
            setEmptyViewType(EmptyViewType.NO_UPLOADS);
        } else {
            setEmptyViewType(EmptyViewType.NO_CONNECTION);
        }
        mGridAdapter.notifyDataSetChanged();
    }

    private void setEmptyViewType(EmptyViewType pType) {
        mEmptyViewType = pType;
    }

    /**
     * Only refreshTab(true) applies the chosen empty view to the grid, and the other empty layout
     * is hidden.
     */
    private void updateEmptyViewType() {
        if (mEmptyViewType == EmptyViewType.NO_UPLOADS) {
            mGridView.setEmptyView(mEmptyView);
            mNoConnectionView.setVisibility(View.GONE);
        } else if (mEmptyViewType == EmptyViewType.NO_CONNECTION) {
            mGridView.setEmptyView(mNoConnectionView);
            mEmptyView.setVisibility(View.GONE);
        }
    }

}
