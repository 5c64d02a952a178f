/*
 * Shows the photos a user has imported from an external site ("instagram" or "google") as a paged
 * grid, and lets the user select and submit them. onCreate resolves the site and asks the event
 * bus for the site's import status. onImportStatusLoaded stores the answer in the shared
 * ImportStatus. updateImportStatus then picks the visible status panel and re-polls every 10
 * seconds while an import runs. Image pages are requested by loadPage and accepted in
 * onImportImagesLoaded only when they answer currentEvent; processReceivedData then shows an
 * error, opens reauthorization, or merges the pictures with locally stored image info into the
 * adapter. The infinite-scroll listener loads further pages and tracks whether the list sits at
 * its bottom, which decides the bottom panels; submission goes through ImportImagesService.
 */
package com.quarolin.lite.importimages.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.activity.AlbumActivity;
import com.quarolin.lite.activity.AlbumsActivity;
import com.quarolin.lite.activity.ImageDetailsActivity;
import com.quarolin.lite.activity.MainActivity;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.entity.ImageInfo;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.fragments.dialogs.BaseDialogFragment;
import com.quarolin.lite.importimages.adapter.ImportAlbumAdapter;
import com.quarolin.lite.importimages.events.FetchImportImagesEvent;
import com.quarolin.lite.importimages.events.FetchImportStatusEvent;
import com.quarolin.lite.importimages.events.FetchOlderImportImagesEvent;
import com.quarolin.lite.importimages.events.LoadedImportImagesEvent;
import com.quarolin.lite.importimages.events.LoadedImportStatusEvent;
import com.quarolin.lite.importimages.events.SubmitImagesEvent;
import com.quarolin.lite.importimages.models.ImportAlbumImage;
import com.quarolin.lite.importimages.models.ImportImagesOfflineManager;
import com.quarolin.lite.importimages.models.ImportStatus;
import com.quarolin.lite.importimages.services.ImportImagesService;
import com.quarolin.lite.manager.PictureManager.ImageValidationState;
import com.quarolin.lite.models.AlbumImage;
import com.quarolin.lite.models.OnlineFile;
import com.quarolin.lite.utils.Currency;
import com.quarolin.lite.utils.StringUtils;
import com.quarolin.lite.utils.Utils;
import com.quarolin.lite.views.PassiveVideoView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class ImportAlbumActivity extends AlbumActivity {
    public static final String TAG = "ImportAlbumActivity";

    /**
     * Intent extra key naming the site; when present it overrides the site taken from the sign-in
     * link in onCreate.
     */
    public static final String SITE = "site";

    /**
     * Key for preferences, ImportStatus, the database and the offline manager; onCreate leaves it
     * non-null and defaults it to "instagram".
     */
    private String site;

    /**
     * Shared per-site status store, written by onImportStatusLoaded and by the "import older"
     * click, and read by every panel decision.
     */
    private ImportStatus importStatus;

    private Button btnBackToAlbums, btnBackToOnlineFiles;

    private LinearLayout selectL;
    private TextView selectAllBtn;
    private TextView selectTv;

    private LinearLayout autoImportL;
    private CheckBox autoImportCb;
    private TextView autoImportTv;

    private LinearLayout statusNoImagesL;
    private LinearLayout statusImagesFullL;

    private TextView statusTitleFullTv;

    private LinearLayout statusImagesBottomL;
    private LinearLayout statusImagesOlderL;
    private TextView importOlderBtn;

    private LinearLayout selectDetailsL;
    private TextView submitBtn;

    private PassiveVideoView transferFullPv;
    private PassiveVideoView transferBottomPv;

    /**
     * True from loadPage until the matching response arrives; while set, the scroll listener
     * requests no pages and onResume does not reattach the listener.
     */
    private boolean isLoading = false;

    private ImportAlbumAdapter adapter;

    protected boolean mShowReauthorizeMenuItems = true;

    /**
     * Page size for every image request, and also the limit in updateImportStatus below which a
     * changed image count reloads page 1.
     */
    protected static final int RESULTS_ON_PAGE = 100;

    /**
     * Number of valid images reported by the last accepted image event; while select-all is on,
     * checkQuantity shows this as the selected count.
     */
    private int validCount = 0;
    /**
     * Total from the last accepted image event, shown as the denominator in the selection text;
     * updateImportStatus uses a local of the same name read from ImportStatus instead.
     */
    private int imagesCount = 0;
    /**
     * Set by selectAll and cleared by selectNone or by checkQuantity once a loaded valid image is
     * unselected; when true, submit imports the whole site on the server instead of the loaded
     * selection.
     */
    private boolean selectAll = false;
    private boolean firstTimeFetch;

    /**
     * Pending one-shot status poll; non-null means a poll is queued, so scheduleUpdateImportStatus
     * adds no second one, and getImportStatus cancels and clears it.
     */
    private Timer timer;

    /**
     * -1 until the first updateImportStatus runs, so that first pass never triggers a page reload.
     */
    private int lastImagesCount = -1;
    /**
     * The latest page request. Responses to requests not equal to it are dropped in
     * onImportImagesLoaded.
     */
    private FetchImportImagesEvent currentEvent;

    // DEBUG MODE ONLY
    private int debugAnimationStatus = 0;

    /**
     * Only a "dts" URI whose host is one of the two auth-success hosts changes site and queues a
     * long toast on the main looper; any other or missing data leaves site as it was. onCreate
     * also routes its start intent through here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        final Uri uri = intent.getData();
        String toastMessage = null;
        if (uri != null) {
            if ("dts".equals(uri.getScheme())) {
                if ("auth_instagram_success".equals(uri.getHost())) {
                    site = "instagram";
                    toastMessage = "Instagram authorization successful";
                }
            }
            if ("dts".equals(uri.getScheme())) {
                if ("auth_google_success".equals(uri.getHost())) {
                    site = "google";
                    toastMessage = "Google Photos authorization successful";
                }
            }
        }
        if (toastMessage != null) {
            final String finalToastMessage = toastMessage;
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(App.getInstance().getApplicationContext(), finalToastMessage, Toast.LENGTH_LONG).show();
                }
            });

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base class's select and upload menu items stay hidden, because this screen uses its
        // own select-all button and submit panel.
        mShowSelectMenuItems = false;
        mShowUploadMenuItem = false;

        final Intent intent = getIntent();
        // A sign-in link that starts this screen names the site, as it does in onNewIntent.
        onNewIntent(intent);
        // An explicit extra wins over the site named by the link, because it is read after
        // onNewIntent.
        if (intent.hasExtra(SITE)) {
            site = intent.getStringExtra(SITE);
        }
        // Falls back to "instagram" so site is never null; the string switch in reauthorize would
        // throw on null.
        if (site == null || "".equals(site)) {
            site = "instagram";
        }

        importStatus = ImportStatus.getInstance();

        getSupportActionBar().setTitle(getDefaultTitle());

        statusNoImagesL = findViewById(R.id.status_no_images_l);
        statusImagesFullL = findViewById(R.id.status_images_full_l);
        statusTitleFullTv = findViewById(R.id.status_title_full_tv);
        statusTitleFullTv.setText(getString(R.string.transfer_title_full, StringUtils.ucFirst(site)));
        transferFullPv = findViewById(R.id.transfer_full_pv);
        transferFullPv.onCreate(this);

        // The video is chosen per site; a site other than these two leaves the full-screen view
        // without a video resource.
        if ("instagram".equals(site)) {
            transferFullPv.setVideoResource(R.raw.transfer_animation_instagram, R.drawable.transfer_animation_instagram, R.drawable.transfer_animation_instagram);
        }

        if ("google".equals(site)) {
            transferFullPv.setVideoResource(R.raw.transfer_animation_google, R.drawable.transfer_animation_google, R.drawable.transfer_animation_google);
        }

        btnBackToAlbums = findViewById(R.id.btnBackToAlbums);
        btnBackToOnlineFiles = findViewById(R.id.btnBackToOnlineFiles);

        // Exactly one back button is shown: the online-files one when the stored list has entries,
        // the albums one otherwise.
        final List<OnlineFile> onlineFilesList = App.getInstance().getPreferences().getOnlineFilesList();
        if (onlineFilesList != null && onlineFilesList.size() > 0) {
            btnBackToOnlineFiles.setVisibility(View.VISIBLE);
            btnBackToAlbums.setVisibility(View.GONE);
        } else {
            btnBackToOnlineFiles.setVisibility(View.GONE);
            btnBackToAlbums.setVisibility(View.VISIBLE);
        }

        btnBackToAlbums.setOnClickListener(this);
        btnBackToOnlineFiles.setOnClickListener(this);

        selectL = findViewById(R.id.select_l);
        selectAllBtn = findViewById(R.id.select_all_btn);
        selectAllBtn.setOnClickListener(this);
        selectTv = findViewById(R.id.select_tv);

        autoImportL = findViewById(R.id.auto_import_l);
        autoImportL.setOnClickListener(this);
        autoImportCb = findViewById(R.id.auto_import_cb);
        // The checkbox reflects the stored per-site preference; processReceivedData resyncs it on
        // each accepted page.
        autoImportCb.setChecked(App.getInstance().getPreferences().getImportAuto(site));
        autoImportCb.setOnClickListener(this);
        autoImportTv = findViewById(R.id.auto_import_tv);
        autoImportTv.setText(getString(R.string.import_auto_submit, StringUtils.ucFirst(site)));

        statusImagesBottomL = findViewById(R.id.status_images_bottom_l);
        statusImagesOlderL = findViewById(R.id.status_images_older_l);
        statusImagesOlderL.setOnClickListener(this);
        importOlderBtn = findViewById(R.id.import_older_btn);
        importOlderBtn.setText(getString(R.string.import_older, StringUtils.ucFirst(site)));
        transferBottomPv = findViewById(R.id.transfer_bottom_pv);
        transferBottomPv.onCreate(this);

        if ("instagram".equals(site)) {
            transferBottomPv.setVideoResource(R.raw.transfer_animation_instagram, R.drawable.transfer_animation_instagram, R.drawable.transfer_animation_instagram);
        }

        if ("google".equals(site)) {
            transferBottomPv.setVideoResource(R.raw.transfer_animation_google, R.drawable.transfer_animation_google, R.drawable.transfer_animation_google);
        }

        selectDetailsL = findViewById(R.id.select_details_l);

        submitBtn = findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(this);

        // getImportStatus posts a fetch and drops any pending poll; updateImportStatus then draws
        // at once from whatever ImportStatus already holds for this site, and redraws when the
        // response arrives.
        getImportStatus();
        updateImportStatus();

        mLoading.setVisibility(View.GONE);

        // The refresh spinner stays on until the first accepted page response clears it;
        // pull-to-refresh reloads page 1 without the footer loader.
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            loadPage(1, false);
        });

        enableNoConnectivityNotif();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both video views are released after the base teardown.
        transferFullPv.onDestroy();
        transferBottomPv.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The button inside the custom action view sends its click to onClick, where the
        // btn_reauthorize case handles it.
        if (mShowReauthorizeMenuItems) {
            mReauthorizeMenuItem = menu.add(getReauthorizeMenuText());
            mReauthorizeMenuItem.setActionView(R.layout.reauthorize_action);
            TextView btnReauthorize = mReauthorizeMenuItem.getActionView().findViewById(R.id.btn_reauthorize);
            btnReauthorize.setText(getReauthorizeMenuText());
            btnReauthorize.setOnClickListener(this);
        }

        // Each debug item sets debugAnimationStatus and redraws: 1 forces the full-screen
        // animation, 2 the bottom animation, 3 the older-import panel, and 0 goes back to the real
        // status.
        if (App.isDebugMode()) {
            menu.add("Debug: full screen animation").setOnMenuItemClickListener(menuItem -> {
                debugAnimationStatus = 1;
                updateImportStatus();
                return true;
            });
            menu.add("Debug: bottom animation").setOnMenuItemClickListener(menuItem -> {
                debugAnimationStatus = 2;
                updateImportStatus();
                return true;
            });
            menu.add("Debug: bottom fetch older").setOnMenuItemClickListener(menuItem -> {
                debugAnimationStatus = 3;
                updateImportStatus();
                return true;
            });
            menu.add("Debug: hide animation").setOnMenuItemClickListener(menuItem -> {
                debugAnimationStatus = 0;
                updateImportStatus();
                return true;
            });
        }
        return true;
    }

    @Override
    protected String getReauthorizeMenuText() {
        return getString(R.string.reauthorize_with, StringUtils.ucFirst(site));
    }

    /**
     * Chooses the visible panel from the cached status. A negative count refetches the status and
     * hides every panel. A count of 0 shows "no images" when the status is Imported, and the full
     * animation plus a poll when it is Authenticated or Importing. A positive count during an
     * import polls, and shows the bottom animation only when the list is at its bottom. Otherwise
     * the older-import panel shows when hasOlder holds and the list is at its bottom. Example:
     * Importing with 0 images shows the full animation and polls again in 10 s.
     */
    private void updateImportStatus() {
        Log.d(TAG, "updateImportStatus");
        boolean noImagesVisible = false;
        boolean full = false;
        boolean bottom = false;
        boolean older = false;
        final String status = importStatus.getImportStatus(site);
        final boolean canAutoImport = importStatus.canAutoImport(site);
        final boolean hasOlder = importStatus.hasOlder(site);
        final int imagesCount = importStatus.getImagesCount(site);
        // The auto-import row is hidden while the debug full-screen animation is forced.
        if (canAutoImport && debugAnimationStatus != 1) {
            autoImportL.setVisibility(View.VISIBLE);
        } else {
            autoImportL.setVisibility(View.GONE);
        }
        // settings and submit panels
        if (imagesCount > 0 && debugAnimationStatus != 1) {
            selectL.setVisibility(View.VISIBLE);
        } else {
            selectL.setVisibility(View.GONE);
        }
        // An unknown (negative) count triggers an immediate status fetch rather than a timed poll;
        // the response calls back into this method.
        if (imagesCount < 0 && debugAnimationStatus == 0) {
            getImportStatus();
        } else {
            if (imagesCount == 0 || debugAnimationStatus == 1) {
                noImagesVisible = "Imported".equals(status);
                if ("Authenticated".equals(status) || "Importing".equals(status) || debugAnimationStatus == 1) {
                    full = true;
                    scheduleUpdateImportStatus();
                }
            } else {
                if ("Authenticated".equals(status) || "Importing".equals(status) || debugAnimationStatus == 2) {
                    // While the import runs and the user is at the bottom, the grid is scrolled to
                    // its last item so the bottom animation sits below the newest images.
                    if (currentBottomReached) {
                        bottom = true;
                        mGridView.post(new Runnable() {
                            @Override
                            public void run() {
                                mGridView.smoothScrollToPosition(adapter.getCount() - 1);
                            }
                        });
                    }
                    scheduleUpdateImportStatus();
                } else if ((hasOlder || debugAnimationStatus == 3) && currentBottomReached) {
                    older = true;
                }
            }
        }
        // All four panels are set on every pass, so one left on from a previous state is hidden
        // again.
        statusNoImagesL.setVisibility(noImagesVisible ? View.VISIBLE : View.GONE);
        statusImagesFullL.setVisibility(full ? View.VISIBLE : View.GONE);
        statusImagesBottomL.setVisibility(bottom ? View.VISIBLE : View.GONE);
        statusImagesOlderL.setVisibility(older ? View.VISIBLE : View.GONE);
        // load the first page when going from no files
        if (this.lastImagesCount != -1 && imagesCount != this.lastImagesCount && adapter.getCount() < RESULTS_ON_PAGE) {
            loadPage(1, false);
        }
        // Example: last pass 0 images, now 40, adapter empty (fewer than RESULTS_ON_PAGE items),
        // so page 1 is loaded; with a full page or more already shown, the remaining pages come
        // through scrolling.
        this.lastImagesCount = imagesCount;
    }

    /**
     * Requests a fresh status over the bus and cancels any queued poll, so the response's redraw
     * can schedule a new one; when called from the timer, the post happens on the Timer's
     * background thread.
     */
    private void getImportStatus() {
        final FetchImportStatusEvent event = new FetchImportStatusEvent(site);
        App.getInstance().getBus().post(event);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Subscribe
    public void onImportStatusLoaded(LoadedImportStatusEvent event) {
        // A failed or empty response keeps the previous status. Because the timer was already
        // cleared, the next poll is scheduled here while an import is still running.
        if (event == null || event.result == null || !event.result.isSuccess()) {
            final String status = importStatus.getImportStatus(site);
            if ("Authenticated".equals(status) || "Importing".equals(status)) {
                scheduleUpdateImportStatus();
            }
            return;
        }
        // Only a successful result replaces the stored status before the redraw.
        importStatus.fromEvent(event);
        updateImportStatus();
    }

    /**
     * Picks where submitted pictures go. If any picture can be auto-submitted and is not yet
     * submitted, MainActivity opens on its auto-submittable list. Otherwise a non-empty list opens
     * ImageDetailsActivity, and an empty one opens MainActivity on awaiting files. Example: 3
     * pictures, none auto-submittable, open the details screen at index 0 with pictures_num 3.
     */
    @Subscribe
    public void onSubmitImages(SubmitImagesEvent event) {
        if (event == null || event.getPictures() == null) {
            return;
        }
        List<Picture> pictures = event.getPictures();
        boolean isSubmittable = false;
        for (Picture p : pictures) {
            // if at least 1 image is to be autosubmitted
            if (p.getImportCanBeAutoSubmitted() && !p.isSubmitted() && !p.getImportSubmitted()) {
                isSubmittable = true;
                break;
            }
        }
        final Intent intent;
        if (isSubmittable) {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("navigation", "auto_submittable_files");
        } else if (pictures.size() > 0) {
            intent = new Intent(this, ImageDetailsActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("navigation", "awaiting_files");
        }
        intent.putExtra("picture_index", 0);
        intent.putExtra("prefill", false);
        intent.putExtra("pictures_num", pictures.size());
        // The pictures are passed as a parcelable list, so each destination gets the full list
        // whatever the branch.
        intent.putParcelableArrayListExtra("pictures", new ArrayList<>(pictures));
        startActivity(intent);
    }

    /**
     * Queues one status fetch 10 000 ms from now, only when none is pending, so the repeated calls
     * made during redraws do not stack timers.
     */
    private void scheduleUpdateImportStatus() {
        if (this.timer == null) {
            this.timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getImportStatus();
                }
            }, 10000);
        }
    }

    @Override
    protected void initAdapter() {
        // The typed field and the base mListAdapter refer to the same adapter, so page bookkeeping
        // and selection read the same items.
        this.mListAdapter = this.adapter = new ImportAlbumAdapter(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While a page load runs the listener stays detached; processReceivedData reattaches it
        // once the page is added.
        if (!isLoading) {
            enableInfiniteScrollListener();
        }
        this.startOfflineManager();
    }

    /**
     * When the cached status says there can be no files (unknown count, no status, NotAllowed,
     * NotAuthenticated, Authenticated or Errored), the site's stored import images are deleted.
     * Otherwise the stored pictures are shown as an offline page 1, which replaces the grid's
     * contents.
     */
    private void startOfflineManager() {
        final String status = importStatus.getImportStatus(site);
        // in these cases we have no files, cleaning the local cache for this site
        if (importStatus.getImagesCount(site) < 0
            || status == null
            || "NotAllowed".equals(status)
            || "NotAuthenticated".equals(status)
            || "Authenticated".equals(status)
            || "Errored".equals(status)) {
            App.getInstance().getDatabase().cleanupImportImages(site);
        } else {
            final ImportImagesOfflineManager offlineManager = ImportImagesOfflineManager.getInstance(site);
            LoadedImportImagesEvent event = new LoadedImportImagesEvent(offlineManager.getOfflinePictures(), 1, offlineManager.getListCount(), false);
            event.site = site;
            event.isOffline = true;
            // With validCount 0, select-all acts as select-none until an online page supplies the
            // real count.
            event.validCount = 0;
            mGridView.setVisibility(View.VISIBLE);
            // isOffline makes processReceivedData skip the error and reauthorization checks.
            processReceivedData(event);
            selectionHasChanged();
        }
    }

    /**
     * Asks for the page after the last one the adapter recorded, and returns false when the
     * adapter reports no more pages.
     */
    protected boolean loadNextPage() {
        if (this.adapter.hasMore()) {
            loadPage(this.adapter.getLastPageLoaded() + 1, true);
            return true;
        }
        return false;
    }

    /**
     * The footer loader is shown only for later pages requested with show set. currentEvent is
     * replaced on every call, even while a load is running, so the response to any earlier request
     * that is not equal to it is then dropped.
     */
    protected void loadPage(int page, boolean show) {
        if (!isLoading) {
            isLoading = true;
            if (show && page > 1) {
                mLoading.setVisibility(View.VISIBLE);
            }
        }
        currentEvent = new FetchImportImagesEvent(site, page, RESULTS_ON_PAGE);
        App.getInstance().getBus().post(currentEvent);
    }

    @Subscribe
    public void onImportImagesLoaded(LoadedImportImagesEvent event) {
        // ignore it if it is not from the current request; an equal request posted while one is
        // running is throttled, so the running one's response answers it
        if (event == null || !Objects.equals(event.requestEvent, currentEvent)) {
            return;
        }
        // Loading state and indicators are cleared before processing, so the listener reattached
        // by processReceivedData can page again.
        isLoading = false;
        mLoading.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
        mGridView.setVisibility(View.VISIBLE);
        processReceivedData(event);

        notifyDataSetChanged();

        if (firstTimeFetch) {
            mGridView.post(new Runnable() {
                @Override
                public void run() {
                    mGridView.smoothScrollToPosition(0);
                }
            });
            firstTimeFetch = false;
        }
    }

    /**
     * Decides among an error dialog, a reauthorization redirect and a normal page merge. Offline
     * events always merge. A not-authenticated code redirects. A missing result, or a failure
     * other than "importing", shows the error only when no pictures came back. Example: an
     * "importing" code with an empty list merges zero pictures and shows no error.
     */
    private void processReceivedData(LoadedImportImagesEvent event) {
        List<Picture> pictures = event.getPictures();
        String reAuthLink = "";
        if ("instagram".equals(site)) {
            reAuthLink = "https://www.photoagency.example/api/import/instagram/";
        }
        if ("google".equals(site)) {
            reAuthLink = "https://www.photoagency.example/api/import/google/";
        }
        boolean showError = false;
        boolean showRedirect = false;
        if (!event.isOffline) {
            if (event.result == null) {
                if (pictures == null || pictures.size() == 0) {
                    showError = true;
                }
            } else {
                if (event.result.code == Connection.ERR_CODE_IMPORT_SITE_NOT_AUTHENTICATED) {
                    showRedirect = true;
                } else if (event.result.code != Connection.ERR_CODE_IMPORT_SITE_IMPORTING && !event.result.isSuccess()) {
                    if (pictures == null || pictures.size() == 0) {
                        showError = true;
                    }
                }
            }
        }
        if (showError) {
            // Dismissing the dialog with OK closes the screen; paging stops either way because
            // hasMore is set false.
            showInfoDialog(getString(R.string.alert_import_error, StringUtils.ucFirst(site)), new BaseDialogFragment.OnDismissListener() {
                @Override
                public void onDialogDismiss(int requestId, int responseId) {
                    if (responseId == Activity.RESULT_OK) {
                        ImportAlbumActivity.this.finish();
                    }
                }
            });
            adapter.setHasMore(false);
        } else if (showRedirect) {
            // Same link building as reauthorize: the reauth flag, then a web link built with the
            // user's token, opened in a custom tab.
            reAuthLink += "?reauth=1";
            reAuthLink = Utils.generateWebLink(App.getInstance().getUserPreferences().getToken(), reAuthLink, App.getInstance().getUserPreferences().isLoggedIn());
            new CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(reAuthLink));
        } else {
            validCount = event.validCount;
            imagesCount = event.getTotalCount();
            selectAllBtn.setVisibility(event.canSelectAll ? View.VISIBLE : View.GONE);
            autoImportCb.setChecked(App.getInstance().getPreferences().getImportAuto(site));

            // The scroll listener is detached while the adapter is rewritten, so onScroll cannot
            // request pages against half-built state; it is reattached after addPage.
            disableInfiniteScrollListener();

            // Locally stored image info is indexed by photo id, so each picture's used flag and
            // invalid reason are found in one lookup.
            final List<ImageInfo> infoList = App.getInstance().getDatabase().getImportImagesInfo(site);
            final Map<Long, ImageInfo> idLookup = new HashMap<>();
            for (ImageInfo info : infoList) {
                idLookup.put(info.getPhotoId(), info);
            }

            final int page = event.getPage();
            if (pictures == null) {
                pictures = new ArrayList<>();
            }

            // Page 1 replaces the grid (refresh, offline load, first load); later pages append.
            if (page == 1) {
                mListAdapter.clear();
            }
            for (Picture picture : pictures) {
                final ImportAlbumImage importImage = new ImportAlbumImage();
                importImage.setPicture(picture);
                // The int picture id is widened to long to match the map's keys; a picture without
                // stored info is marked unused and keeps the invalid state it was constructed
                // with.
                final ImageInfo imageInfo = idLookup.get((long) picture.getId());
                if (imageInfo != null) {
                    importImage.setUsed(imageInfo.isUsed());
                    if (imageInfo.getInvalidReason() != 0) {
                        importImage.setInvalid(true);
                        importImage.setInvalidReason(imageInfo.getInvalidReason());
                    } else {
                        importImage.setInvalid(false);
                    }
                } else {
                    importImage.setUsed(false);
                }
                mListAdapter.addItem(importImage);
            }
            // addPage records page number, total and hasMore, which loadNextPage and the bottom
            // detection read.
            adapter.addPage(pictures, event.getPage(), event.getTotalCount(), event.hasMore());
            enableInfiniteScrollListener();

            for (final Picture picture : pictures) {
                if (picture != null) {
                    // Each picture's small thumbnail is pre-cached at 250 by 250, and its large
                    // image as well.
                    App.getInstance().getPictureManager().preCacheImage(picture.getPathSizeSmall(false), 250, 250, Picture.PictureSize.SMALL);
                    App.getInstance().getPictureManager().preCacheFullImage(picture.getPathSizeBig());
                }
            }
        }
    }

    @Override
    public void selectionHasChanged() {
        // Counts are recomputed before the grid redraws so the selection panel and the cells
        // agree.
        checkQuantity();
        notifyDataSetChanged();
    }

    /**
     * Marks every loaded valid image as selected and sets the select-all flag, so the count and
     * the submission cover all valid images on the server, not just the loaded ones. Example: 100
     * loaded, validCount 340, the panel shows 340 selected. A validCount of 0 falls through to
     * selectNone.
     */
    @Override
    protected void selectAll() {
        if (validCount == 0) {
            selectNone();
            return;
        }
        selectAll = true;
        final int count = mListAdapter.getCount();
        for (int i = 0; i < count; i++) {
            final AlbumImage img = (AlbumImage) mListAdapter.getItem(i);
            if (!img.isInvalid()) {
                img.setSelected(true);
            }
        }
        this.selectionHasChanged();
    }

    @Override
    protected void selectNone() {
        selectAll = false;
        final int count = mListAdapter.getCount();
        for (int i = 0; i < count; i++) {
            final AlbumImage img = (AlbumImage) mListAdapter.getItem(i);
            img.setSelected(false);
        }
        this.selectionHasChanged();
    }

    @Override
    protected void loadAlbumList() {
        // nothing here
    }

    @Override
    protected String getDefaultTitle() {
        return getString(R.string.import_album_label, StringUtils.ucFirst(site));
    }

    /**
     * Uses the loaded selection count, or validCount while select-all holds. Unselecting any
     * loaded valid image drops the flag, so with 100 valid loaded and validCount 340, one
     * deselection shows 99. Numbers are formatted with Currency.formatLocal, and exactly one
     * selection uses the singular submit label.
     */
    @Override
    protected void checkQuantity() {
        int selected = mListAdapter.countSelectedImages();
        if (!mListAdapter.hasAllValidSelected()) {
            selectAll = false;
        }
        if (selectAll) {
            selected = validCount;
        }
        if (selected > 0) {
            selectTv.setText(getString(R.string.import_select, Currency.formatLocal(selected), Currency.formatLocal(imagesCount)));
            selectDetailsL.setVisibility(View.VISIBLE);
            if (selected == 1) {
                submitBtn.setText(R.string.submit_one);
            } else {
                submitBtn.setText(getString(R.string.submit_more, Currency.formatLocal(selected)));
            }
        } else {
            selectTv.setText(R.string.import_select_zero);
            selectDetailsL.setVisibility(View.GONE);
        }
    }

    /**
     * Pages ahead and tracks whether the list rests at its bottom. A new page is requested when
     * the last visible item is within 20 of the end. Bottom changes are stored in newBottomReached
     * and committed to currentBottomReached after 100 ms only if still different, so brief passes
     * over the end do not redraw the panels.
     */
    AbsListView.OnScrollListener infiniteScrollListener = new AbsListView.OnScrollListener() {
        final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (!isLoading) {
                if (firstVisibleItem + visibleItemCount > totalItemCount - 20) {
                    loadNextPage();
                }
            }
            // reached bottom, list noticeably stopped scrolling
            boolean atBottom = currentBottomReached;
            // Once committed, bottom is kept for 1 s so the smooth scroll started by
            // updateImportStatus does not clear it at once; after that any scroll event with more
            // items than children clears it.
            if (currentBottomReached && view.getChildCount() < adapter.getCount() && System.currentTimeMillis() > lastBottomReached + 1000) {
                atBottom = false;
            }
            // Bottom is entered only when no load is running, no pages remain and the last item is
            // visible, and either every item is on screen or the last child ends within 6 px of
            // the list's height.
            if (!currentBottomReached && !isLoading && !adapter.hasMore() && firstVisibleItem + visibleItemCount == totalItemCount) {
                atBottom = view.getChildCount() == adapter.getCount() || (view.getChildCount() > 0 && view.getChildAt(view.getChildCount() - 1).getBottom() >= view.getHeight() - 6);
            }
            if (atBottom != newBottomReached) {
                newBottomReached = atBottom;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (newBottomReached != currentBottomReached) {
                            currentBottomReached = newBottomReached;
                            if (currentBottomReached) {
                                lastBottomReached = System.currentTimeMillis();
                            }
                            // Redraw so the bottom or older-import panel follows the committed
                            // state.
                            updateImportStatus();
                        }
                    }
                }, 100);
            }
        }
    };

    /**
     * Time in milliseconds of the last commit to bottom, used by the 1 s hold above.
     */
    private long lastBottomReached;
    /**
     * Pending bottom state, waiting for the 100 ms commit.
     */
    private boolean newBottomReached;
    /**
     * Committed bottom state, read by updateImportStatus.
     */
    private boolean currentBottomReached;


    public void disableInfiniteScrollListener() {
        // The grid keeps one scroll listener, so passing null turns paging and bottom tracking
        // off.
        mGridView.setOnScrollListener(null);
    }

    public void enableInfiniteScrollListener() {
        mGridView.setOnScrollListener(infiniteScrollListener);
    }

    @Override
    protected boolean checkPicturesForUpload(HashSet<ImageValidationState> reasons) {
        boolean hasInvalidImages = false;
        for (AlbumImage albumImage : mListAdapter.getSelectedImages()) {
            final Picture picture = ((ImportAlbumImage) albumImage).getPicture();
            if (picture.getInvalidReason() == ImageValidationState.VALID.getValue()) {
                validPictures.add(picture);
            } else {
                reasons.add(ImageValidationState.getState(picture.getInvalidReason()));
                hasInvalidImages = true;
            }
        }
        return hasInvalidImages;
    }

    @Override
    protected ImageValidationState getValidationState(AlbumImage albumImage) {
        // Maps the picture's numeric invalid reason to its validation state.
        return ImageValidationState.getState(((ImportAlbumImage)albumImage).getPicture().getInvalidReason());
    }

    /**
     * Opens the site's reauthorization page in a custom tab with the user's token. Returns false
     * for an unknown site so callers fall back to default handling.
     */
    public boolean reauthorize() {
        String reAuthLink = "";
        switch (site) {
            case "instagram":
                reAuthLink = "https://www.photoagency.example/api/import/instagram/";
                break;
            case "google":
                reAuthLink = "https://www.photoagency.example/api/import/google/";
                break;
            default:
                return false;
        }
        reAuthLink += "?reauth=1";
        reAuthLink = Utils.generateWebLink(App.getInstance().getUserPreferences().getToken(), reAuthLink, App.getInstance().getUserPreferences().isLoggedIn());
        new CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(reAuthLink));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The reauthorize item is consumed only when a page was opened; otherwise the base class
        // handles it.
        if (item == mReauthorizeMenuItem && reauthorize()) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.auto_import_l: {
                // Tapping the row flips the checkbox and then runs the checkbox case below, which
                // saves the new value.
                autoImportCb.setChecked(!autoImportCb.isChecked());
            }
            // no break here
            case R.id.auto_import_cb: {
                App.getInstance().getPreferences().setImportAuto(site, autoImportCb.isChecked());
                // On every toggle, on or off, one past the site's current maximum import id is
                // stored as the minimum, when that maximum is positive.
                final int from = importStatus.getMaxImportId(site);
                if (from > 0) {
                    App.getInstance().getPreferences().setMinImportId(site, from + 1);
                }
            }
            break;
            case R.id.status_images_older_l: {
                // Requests older images, then marks the site Importing locally so the redraw shows
                // the bottom animation and queues a poll; the following schedule call adds nothing
                // if one is already pending.
                App.getInstance().getBus().post(new FetchOlderImportImagesEvent(site));
                statusImagesOlderL.setVisibility(View.GONE);
                importStatus.setImportStatus(site, "Importing");
                updateImportStatus();
                scheduleUpdateImportStatus();
            }
            break;
            case R.id.select_all_btn: {
                selectAll();
            }
            break;
            case R.id.submit_btn: {
                showLoadingDialog();
                // With select-all on, the server imports the whole site; otherwise the base class
                // path handles the loaded selection.
                if (selectAll) {
                    ImportImagesService.importAll(site);
                } else {
                    prepareForUploadPictures();
                }
            }
            break;
            case R.id.btnBackToAlbums: {
                final Intent intent = new Intent(this, AlbumsActivity.class);
                // Albums or main screen opens as the root of a new task and this screen finishes,
                // as for the online-files button below.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                startActivity(intent);
                finish();
            }
            break;
            case R.id.btnBackToOnlineFiles: {
                // start the main activity as the root of a new task
                Intent myIntent = new Intent(this, MainActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                startActivity(myIntent);
                finish();
            }
            break;
            case R.id.btn_reauthorize:
                // A successful reauthorization returns before super.onClick; every other id,
                // including an unknown site here, reaches it.
                if (reauthorize()) return;
                break;
        }
        super.onClick(v);
    }


    @Override
    protected void uploadPictures(ArrayList<Picture> pictures) {
        ImportImagesService.importList(site, pictures);
    }
}
