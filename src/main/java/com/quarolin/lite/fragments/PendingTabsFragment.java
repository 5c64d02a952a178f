/*
 * Hosts a pager of up to four picture-list tabs (auto-submittable, unfinished, in review,
 * refused). Each tab is backed by a PicturesListAdapter kept in this fragment and handed to the
 * child list fragment that the inner PendingPagerAdapter creates. On resume it registers on the
 * event bus, fills the adapters from the offline managers, then posts a request for page 1 of
 * every tab. The loaded events flow through processReceivedData, which appends pages, shows or
 * hides tabs, precaches images and runs any pending navigation. An optional offline-caching mode
 * walks the tabs in a fixed order, requesting further pages and reporting progress in a dialog,
 * then waits for image loads before showing a completion prompt. The fragment also drives edit
 * mode and the menu, the auto-submittable header, and a background task that deletes every picture
 * of one tab locally and through paged server lists.
 */
package com.quarolin.lite.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.activity.BaseActivity;
import com.quarolin.lite.activity.ImageRejectedActivity;
import com.quarolin.lite.activity.MainActivity;
import com.quarolin.lite.adapter.IPicsCombinedLoader;
import com.quarolin.lite.adapter.InReviewAdapter;
import com.quarolin.lite.adapter.PicturesListAdapter;
import com.quarolin.lite.adapter.RefusedAdapter;
import com.quarolin.lite.adapter.UnfinishedAdapter;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.delete.DeleteLocalPicturesDispatcher;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.ImageDeletedEvent;
import com.quarolin.lite.events.LoadedAutoSubmittablePicturesEvent;
import com.quarolin.lite.events.LoadedInReviewPicturesEvent;
import com.quarolin.lite.events.LoadedPendingPicturesEvent;
import com.quarolin.lite.events.LoadedPicturesEvent;
import com.quarolin.lite.events.LoadedRefusedPicturesEvent;
import com.quarolin.lite.events.LoadedUnfinishedPicturesEvent;
import com.quarolin.lite.events.PendingRequestsEvent;
import com.quarolin.lite.fragments.dialogs.AlertDialogFragment;
import com.quarolin.lite.fragments.dialogs.BaseDialogFragment;
import com.quarolin.lite.fragments.dialogs.ProgressDialogFragment;
import com.quarolin.lite.importimages.adapter.AutoSubmittableAdapter;
import com.quarolin.lite.importimages.events.SubmitImagesEvent;
import com.quarolin.lite.importimages.fragments.AutoSubmittablePicturesFragment;
import com.quarolin.lite.importimages.models.AutoSubmittablePicturesOfflineManager;
import com.quarolin.lite.importimages.services.ImportImagesService;
import com.quarolin.lite.manager.GlideListener;
import com.quarolin.lite.models.InReviewPicturesOfflineManager;
import com.quarolin.lite.models.OfflinePicturesManager;
import com.quarolin.lite.models.RefusedPicturesOfflineManager;
import com.quarolin.lite.models.UnfinishedPicturesOfflineManager;
import com.quarolin.lite.views.DynamicColorSlidingTabStrip;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingTabsFragment extends BaseFragment implements IPicsCombinedLoader, View.OnClickListener {

	/**
	 * Used both as the log tag and as the analytics screen name sent in onCreate.
	 */
	public static final String TAG = "PendingTabsFragment";

	/**
	 * Page size for the page-1 request that reloadAllTabs posts for all tabs at once.
	 */
	public static final int RESULTS_ON_PAGE = 20;

	/**
	 * Each id is the identity hash code of a fragment class, so it stays the same within one
	 * process but may change between runs. It is used as the pager item id, as the value
	 * getCurrentTabId returns, and as the type passed to DeleteAllImagesTask, where 0 means "no
	 * tab".
	 */
	public static final int AUTO_SUBMITTABLE_TAB_ID = AutoSubmittablePicturesFragment.class.hashCode();
	public static final int UNFINISHED_TAB_ID = UnfinishedPicturesFragment.class.hashCode();
	public static final int IN_REVIEW_TAB_ID = InReviewPicturesFragment.class.hashCode();
	public static final int REFUSED_TAB_ID = RefusedPicturesFragment.class.hashCode();

	/**
	 * These are assigned in onCreateOptionsMenu and are null before it, so most uses check for
	 * null first.
	 */
	private MenuItem mMenuDone;
	private MenuItem mMenuEdit;
	private MenuItem mMenuShowIds;
	private MenuItem mMenuDeleteAll;

	/**
	 * These are set by PendingPagerAdapter.getItem each time the pager creates a tab. They stay
	 * null for tabs it has not created, which is why every loop over the tabs checks them.
	 */
	private AutoSubmittablePicturesFragment autoSubmittableFragment;
	private UnfinishedPicturesFragment unfinishedFragment;
	private InReviewPicturesFragment inReviewFragment;
	private RefusedPicturesFragment refusedFragment;

	/**
	 * One-shot navigation target that navigate() consumes and then clears, together with
	 * mReceivedExtras.
	 */
	private String mNavigation;
	/**
	 * Extras read by navigate() only for the "rejected_files" target, where the "II" entry holds
	 * image server ids.
	 */
	private Bundle mReceivedExtras;

	private LinearLayout mHeaderLayout;
	private TextView mHeaderTextTv;
	private TextView mHeaderCountTv;

	private PendingPagerAdapter fragmentPagerAdapter;
	private ViewPager viewPager;
	private View mPagerSpacer;
	private LinearLayout mEmptyView;

	/**
	 * Package-private, unlike the other view fields. setTabsStripVisible uses its null state to
	 * skip calls made before onCreateView.
	 */
	DynamicColorSlidingTabStrip tabStrip;

	/**
	 * These flags are passed to each tab fragment's newInstance when the pager creates it, so a
	 * tab built mid-load starts in the loading state.
	 */
	private boolean mAutoSubmittableLoading;
	private boolean mUnfinishedLoading;
	private boolean mInReviewLoading;
	private boolean mRejectedLoading;

	/**
	 * Mirrored into every existing tab fragment by setEditMode.
	 */
	private boolean isEditMode = false;

	/**
	 * Built once in onCreate. They hold the page data for each tab, and because the instance is
	 * retained they outlive the views and child fragments.
	 */
	private PicturesListAdapter autoSubmittableAdapter;
	private PicturesListAdapter unfinishedAdapter;
	private PicturesListAdapter inReviewAdapter;
	private PicturesListAdapter refusedAdapter;

	/**
	 * Counts pictures handed to the precache loop since startAutoLoad reset it. It supplies the
	 * picture half of the offline progress.
	 */
	private int loadedPicturesCount;
	/**
	 * Progress dialog for offline caching. updateOfflineProgress does nothing while it is null.
	 */
	private ProgressDialogFragment offlinePd;
	private int glideTries;
	/**
	 * waitForGlide polls once per second, so 600 tries give roughly ten minutes before it stops
	 * waiting for image loads.
	 */
	private static final int MAX_GLIDE_WAIT_TRIES = 600; //10 min

	/**
	 * Debounce for loadPage. Each call cancels the pending task and schedules a new one on the
	 * shared timer, which onDestroy cancels.
	 */
	private TimerTask reloadAllTabsTask;
	private Timer reloadTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The null checks keep an existing adapter rather than building a new one.
		if (autoSubmittableAdapter == null) {
			autoSubmittableAdapter = new AutoSubmittableAdapter(getActivity());
		}
		if (unfinishedAdapter == null) {
			unfinishedAdapter = new UnfinishedAdapter(getActivity());
		}
		if (inReviewAdapter == null) {
			inReviewAdapter = new InReviewAdapter(getActivity());
		}
		if (refusedAdapter == null) {
			refusedAdapter = new RefusedAdapter(getActivity());
		}

		// Must come after the adapters exist, because the pager adapter's constructor calls
		// init(), which reads their counts to choose the initial tabs.
		fragmentPagerAdapter = new PendingPagerAdapter(getChildFragmentManager());


		App.getInstance().sendFirebaseAnalyticsCurrentScreenName(TAG);

		setHasOptionsMenu(true);
		// A retained instance keeps the adapters, pager adapter and timer across configuration
		// changes; only the views are rebuilt.
		setRetainInstance(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration comes before the reload so that the events answering the page-1 request
		// reach the subscribers. Events arriving between onPause and the next onResume are not
		// received here.
		mBus.register(this);

		// Starting offline manager...
		startOfflineManager();
		// ...then reloading all tabs
		reloadAllTabs();

		// The caching flag persists in preferences, so a caching run that was still going resumes
		// here with a fresh dialog and counter.
		if (App.getInstance().getPreferences().shouldCachePendingPhotos()) {
			startAutoLoad();
		}
	}

	@Override
	public void onPause() {
		mBus.unregister(this);

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Stops any pending debounced reload, which would otherwise call getActivity() after the
		// fragment is gone.
		if (reloadTimer != null) {
			reloadTimer.cancel();
			reloadTimer = null;
		}
		super.onDestroy();
	}

	/**
	 * Only tab fragments the pager has already created get the new mode.
	 */
	private void setEditMode(boolean inEditMode) {
		isEditMode = inEditMode;
		if (autoSubmittableFragment != null) {
			autoSubmittableFragment.setEditMode(inEditMode);
		}
		if (unfinishedFragment != null) {
			unfinishedFragment.setEditMode(inEditMode);
		}
		if (inReviewFragment != null) {
			inReviewFragment.setEditMode(inEditMode);
		}
		if (refusedFragment != null) {
			refusedFragment.setEditMode(inEditMode);
		}
	}

	/**
	 * The edit item appears only outside edit mode and only when at least one adapter holds a
	 * loaded picture.
	 */
	private void editModeEnabled() {
		if(mMenuEdit != null && !isEditMode)
			mMenuEdit.setVisible(!noPicturesLoaded());
	}

	/**
	 * getItemPos returns POSITION_NONE (-2) for a hidden tab, which never equals the pager's
	 * current item, so a hidden tab is never reported as current.
	 */
	private boolean isCurrentTab(String tabName) {
		return (viewPager.getCurrentItem() == fragmentPagerAdapter.getItemPos(tabName));
	}

	private boolean isAutoSubmittableTab() {
		return isCurrentTab(PendingPagerAdapter.AUTO_SUBMITTABLE_TAB_NAME);
	}

	private boolean isUnfinishedTab() {
		return isCurrentTab(PendingPagerAdapter.UNFINISHED_TAB_NAME);
	}

	private boolean isInReviewTab() {
		return isCurrentTab(PendingPagerAdapter.IN_REVIEW_TAB_NAME);
	}

	private boolean isRefusedTab() {
		return isCurrentTab(PendingPagerAdapter.REFUSED_TAB_NAME);
	}

	/**
	 * Returns 0 when the current page matches none of the four names; confirmDeleteAll treats 0 as
	 * "nothing to delete".
	 */
	private int getCurrentTabId() {
		if (isAutoSubmittableTab())
			return AUTO_SUBMITTABLE_TAB_ID;
		if (isUnfinishedTab())
			return UNFINISHED_TAB_ID;
		if (isInReviewTab())
			return IN_REVIEW_TAB_ID;
		if (isRefusedTab())
			return REFUSED_TAB_ID;
		return 0;
	}

	/**
	 * Delete-all is shown only in edit mode and when some adapter has loaded pictures.
	 */
	private void updateMenuDeleteAll() {
		if(mMenuDeleteAll != null)
			mMenuDeleteAll.setVisible(isEditMode && (!noPicturesLoaded()));
	}

	/**
	 * Entering edit mode hides the activity's bottom bar and swaps the Edit item for Done.
	 */
	private void editModeOn() {
		setEditMode(true);
		final MainActivity activity = (MainActivity) getActivity();
		if(activity != null)
			activity.setBottomBarVisible(false);
		if(mMenuDone != null)
			mMenuDone.setVisible(!noPicturesLoaded());
		updateMenuDeleteAll();
		if(mMenuEdit != null)
			mMenuEdit.setVisible(false);
	}

	/**
	 * Leaving edit mode also re-evaluates the tab strip. This is how
	 * refreshTabsVisibilityAndHeaders hides the strip when every list has emptied.
	 */
	private void editModeOff() {
		setEditMode(false);
		final MainActivity activity = (MainActivity) getActivity();
		if(activity != null)
			activity.setBottomBarVisible(true);
		if(mMenuDone != null)
			mMenuDone.setVisible(false);
		updateMenuDeleteAll();
		if(mMenuEdit != null)
			mMenuEdit.setVisible(!noPicturesLoaded());
		setTabsStripVisible(!noPicturesLoaded());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_edit:
			editModeOn();
			return true;
		case R.id.menu_done:
			editModeOff();
			return true;
		case R.id.menu_ids:
			// Toggles the stored preference and pushes the new value to all four adapters so that
			// every tab redraws with or without ids.
			boolean showIds = !App.getInstance().getPreferences().getShowIds();
			App.getInstance().getPreferences().setShowIds(showIds);
			mMenuShowIds.setChecked(showIds);
			autoSubmittableAdapter.setShowIds(showIds);
			unfinishedAdapter.setShowIds(showIds);
			inReviewAdapter.setShowIds(showIds);
			refusedAdapter.setShowIds(showIds);
			return true;
		case R.id.menu_delete_all:
			confirmDeleteAll();
			return true;
		case R.id.menu_offline:
			// Asks for confirmation before starting offline caching of all pending photos.
			final BaseDialogFragment fragment =
					AlertDialogFragment.newInstance(getActivity(), AlertDialog.BUTTON_NEGATIVE,
							R.string.alert_offline_title, R.string.alert_offline_message, R.string.ok, R.string.cancel);
			// The dismiss code tells which button closed the dialog. Any code other than the
			// positive button leaves caching untouched.
			fragment.setOnDismisListener(new BaseDialogFragment.OnDismissListener() {
				@Override
				public void onDialogDismiss(final int dialogId, final int code) {
					// When no tab has another page, caching stops here instead of on a later resume.
					if (code == AlertDialog.BUTTON_POSITIVE && !startAutoLoad()) {
						App.getInstance().getPreferences().setShouldCachePendingPhotos(false);
						getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
			});
			fragment.show(getActivity().getSupportFragmentManager(), null);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The menu is inflated through the activity's inflater. The found items are cached so that
		// edit-mode changes can toggle them later.
		getActivity().getMenuInflater().inflate(R.menu.pending, menu);

		mMenuEdit = menu.findItem(R.id.menu_edit);
		mMenuDone = menu.findItem(R.id.menu_done);
		mMenuDeleteAll = menu.findItem(R.id.menu_delete_all);
		mMenuShowIds = menu.findItem(R.id.menu_ids);

		// Keeps the show-ids checkbox in step with the stored preference on each menu rebuild.
		mMenuShowIds.setChecked(App.getInstance().getPreferences().getShowIds());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pending_tabs, container, false);

		viewPager = (ViewPager) view.findViewById(R.id.pending_view_pager);
		// The same pager adapter is reattached each time the view is rebuilt, since it lives as
		// long as the retained fragment.
		viewPager.setAdapter(fragmentPagerAdapter);

		mEmptyView = (LinearLayout) view.findViewById(R.id.empty_list);
		mPagerSpacer = view.findViewById(R.id.pager_spacer);

		mHeaderLayout = (LinearLayout) view.findViewById(R.id.auto_submittable_header_l);
		mHeaderLayout.setOnClickListener(this);
		mHeaderTextTv = (TextView) view.findViewById(R.id.auto_submittable_header_text);
		mHeaderCountTv = (TextView) view.findViewById(R.id.auto_submittable_header_count);
		tabStrip = (DynamicColorSlidingTabStrip) view.findViewById(R.id.pager_header);
		tabStrip.setViewPager(viewPager);
		tabStrip.setTabSelectedTextColor(getResources().getColor(R.color.grey_medium));
		tabStrip.setTextColorResource(R.color.grey_medium);
		// When the tab changes, the delete-all item and the auto-submittable header are
		// re-evaluated, because both depend on which tab is current.
		tabStrip.setTabChangedListener(() -> {
			updateMenuDeleteAll();
			updateAutoSubmittableHeader();
		});

		// Without any loaded pictures the empty view is shown in place of the tab strip.
		setTabsStripVisible(!noPicturesLoaded());
		return view;
	}

	/**
	 * The strip and the empty view are always set to opposite visibilities. Calls made before
	 * onCreateView does nothing.
	 */
	private void setTabsStripVisible(boolean isVisible) {
		if (tabStrip != null) {
			tabStrip.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			mEmptyView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Checks the loaded item counts (getCount), not the server totals. A tab with pictures on the
	 * server but no page loaded yet counts as empty.
	 */
	private boolean noPicturesLoaded() {
		return
				(autoSubmittableAdapter.getCount() == 0) &&
				(unfinishedAdapter.getCount() == 0) &&
				(inReviewAdapter.getCount() == 0) &&
				(refusedAdapter.getCount() ==0);
	}

	public void setNavigation(String mNavigation) {
		this.mNavigation = mNavigation;
	}

	public void setReceivedExtras(Bundle extras) {
		mReceivedExtras = extras;
	}

	/**
	 * Every tab is marked as loading before the request goes out. The infinite progress bar is
	 * shown only when a connection is active. The reply arrives either as one
	 * LoadedPendingPicturesEvent or as per-tab events, handled by the subscribers below.
	 */
	public void reloadAllTabs() {
		// Set all loading
		setAllLoading();
		if (App.getInstance().isConnectionActive()) {
			setInfiniteProgressBarVisible(true);
		}
		// Load page 1 from all tabs
		((BaseActivity) getActivity()).getBus().post(
				new PendingRequestsEvent(1, RESULTS_ON_PAGE, false));
	}

	/**
	 * Builds one combined page-1 event from the four offline managers' cached lists. It feeds that
	 * event synchronously through processReceivedData, so cached data is on screen before the
	 * network reply.
	 */
	private void startOfflineManager() {
		AutoSubmittablePicturesOfflineManager autoSubmittableOfflineManager = AutoSubmittablePicturesOfflineManager.getInstance();

		final UnfinishedPicturesOfflineManager unfinishedOfflineManager = UnfinishedPicturesOfflineManager.getInstance();

		final InReviewPicturesOfflineManager inReviewOfflineManager = InReviewPicturesOfflineManager.getInstance();

		final RefusedPicturesOfflineManager refusedOfflineManager = RefusedPicturesOfflineManager.getInstance();

		processReceivedData(new LoadedPendingPicturesEvent(new LoadedAutoSubmittablePicturesEvent(autoSubmittableOfflineManager.getOfflinePictures(), 1, autoSubmittableOfflineManager.getListCount(), false, true), new LoadedUnfinishedPicturesEvent(unfinishedOfflineManager
				.getOfflinePictures(), 1, unfinishedOfflineManager
				.getListCount(), false), new LoadedInReviewPicturesEvent(inReviewOfflineManager
				.getOfflinePictures(), 1, inReviewOfflineManager
				.getListCount(), false), new LoadedRefusedPicturesEvent(refusedOfflineManager
				.getOfflinePictures(), 1, refusedOfflineManager
				.getListCount(), false), 1));

		// This forces the strip visible and the empty view hidden, whatever visibility
		// processReceivedData just set from the counts.
		setTabsStripVisible(true);
	}

	/**
	 * The sum is floored at 1 because it is used as a divisor in updateOfflineProgress.
	 */
	private int getOfflinePicturesCount() {
		int offlineCount = 0;
		if (autoSubmittableFragment != null) {
			offlineCount += autoSubmittableFragment.getOfflinePicturesCount();
		}
		if (unfinishedFragment != null) {
			offlineCount += unfinishedFragment.getOfflinePicturesCount();
		}
		if (inReviewFragment != null) {
			offlineCount += inReviewFragment.getOfflinePicturesCount();
		}
		if (refusedFragment != null) {
			offlineCount += refusedFragment.getOfflinePicturesCount();
		}
		return Math.max(1, offlineCount);
	}

	/**
	 * Floored at 1 for the same reason: it divides the loaded page count.
	 */
	private int getOfflinePagesCount() {
		int offlineCount = 0;
		if (autoSubmittableFragment != null) {
			offlineCount += autoSubmittableFragment.getOfflinePagesCount();
		}
		if (unfinishedFragment != null) {
			offlineCount += unfinishedFragment.getOfflinePagesCount();
		}
		if (inReviewFragment != null) {
			offlineCount += inReviewFragment.getOfflinePagesCount();
		}
		if (refusedFragment != null) {
			offlineCount += refusedFragment.getOfflinePagesCount();
		}
		return Math.max(1, offlineCount);
	}

	/**
	 * Not floored, since it is only used as a numerator.
	 */
	private int getLoadedPagesCount() {
		int offlineCount = 0;
		if (autoSubmittableFragment != null) {
			offlineCount += autoSubmittableFragment.getOfflineLoadedPages();
		}
		if (unfinishedFragment != null) {
			offlineCount += unfinishedFragment.getOfflineLoadedPages();
		}
		if (inReviewFragment != null) {
			offlineCount += inReviewFragment.getOfflineLoadedPages();
		}
		if (refusedFragment != null) {
			offlineCount += refusedFragment.getOfflineLoadedPages();
		}
		return offlineCount;
	}

	/**
	 * Pages and pictures each contribute half of the progress. With 3 of 6 pages and 40 of 100
	 * pictures: 3*50/6 = 25, 40*50/100 = 20, and ceil gives 45. The counters come from different
	 * sources, so the sum is capped at 100.
	 */
	private void updateOfflineProgress() {
		if (offlinePd != null) {
			int progress = (int)Math.ceil(getLoadedPagesCount() * 50d /  getOfflinePagesCount() + loadedPicturesCount * 50d / getOfflinePicturesCount());
			Log.d(TAG, "Offline progress page " + getLoadedPagesCount() + " of " + getOfflinePagesCount() + ", picture " + loadedPicturesCount + " of " + getOfflinePicturesCount() + ", progress: " + progress);
			offlinePd.setProgress(Math.min(100, progress));
		}
	}

	/**
	 * currentTab is the index of the first tab that may be asked for a page. Tabs from currentTab
	 * on are tried in order, and the first one that starts loading another page ends the call.
	 * doAutoLoad(2) tries in review, then refused. REFUSED + 1 tries none, so autoload stops.
	 */
	private boolean doAutoLoad(int currentTab) {
		// Progress is refreshed on every step, including the final one that reaches stopAutoload.
		updateOfflineProgress();
		if (currentTab <= PendingPagerAdapter.AUTO_SUBMITTABLE) {
			if (autoSubmittableFragment != null) {
				if (autoSubmittableFragment.autoloadNextPage()) {
					return true;
				}
			}
		}
		if (currentTab <= PendingPagerAdapter.UNFINISHED) {
			if (unfinishedFragment != null) {
				if (unfinishedFragment.autoloadNextPage()) {
					return true;
				}
			}
		}
		if (currentTab <= PendingPagerAdapter.IN_REVIEW) {
			if (inReviewFragment != null) {
				if (inReviewFragment.autoloadNextPage()) {
					return true;
				}
			}
		}
		if (currentTab <= PendingPagerAdapter.REFUSED) {
			if (refusedFragment != null) {
				if (refusedFragment.autoloadNextPage()) {
					return true;
				}
			}
		}
		// Reached when no tab from currentTab on started a page. stopAutoload uses currentTab to
		// choose between closing quietly and waiting for image loads.
		stopAutoload(currentTab);
		return false;
	}

	/**
	 * Saves the caching flag so that onResume restarts caching. It keeps the screen on for the
	 * long run, resets the picture counter and opens the progress dialog. It returns whether any
	 * tab began loading another page.
	 */
	private boolean startAutoLoad() {
		App.getInstance().getPreferences().setShouldCachePendingPhotos(true);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		loadedPicturesCount = 0;
		offlinePd = ((BaseActivity)getActivity()).showLoadingDialog(getString(R.string.prepare_offline), false, false, null);
		return doAutoLoad(0);
	}

	private void waitForGlide() {
		// Polls GlideListener.isDone once per second on the calling thread's looper. Starting from
		// 0, tries 0 through 600 reschedule, so after about 601 polls the confirmation is shown
		// even if images are still loading.
		if (!GlideListener.isDone() && glideTries <= MAX_GLIDE_WAIT_TRIES) {
			++glideTries;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					waitForGlide();
				}
			}, 1000);
		} else {
			displayAutoloadConfirmation();
		}
	}

	private void displayAutoloadConfirmation() {
		// Clearing the flag stops the next onResume from restarting caching. The progress dialog
		// is dismissed before the detach check, so it closes even when no prompt can be shown.
		App.getInstance().getPreferences().setShouldCachePendingPhotos(false);
		dismissLoadingDialog();
		if (getActivity() == null) {
			return;
		}
		// The screen stays on until the completion prompt is closed.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		final BaseDialogFragment fragment = AlertDialogFragment.newInstance(getActivity(), AlertDialog.BUTTON_NEGATIVE, 0, R.string.alert_offline_done, R.string.ok, 0);
		fragment.setOnDismisListener(new BaseDialogFragment.OnDismissListener() {
			@Override
			public void onDialogDismiss(final int dialogId, final int code) {
				// The keep-screen-on flag is removed however the prompt is closed: with its
				// button, back or a tap outside.
				if (getActivity() != null) {
					getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
		fragment.show(getActivity().getSupportFragmentManager(), null);
	}

	/**
	 * With startTab 0, meaning autoload started at the first tab and it had nothing more, the dialog
	 * is only dismissed. There is no wait for image loading and no completion prompt. Any later
	 * tab first waits for pending image loads.
	 */
	private void stopAutoload(int startTab) {
		if (startTab > 0) {
			// The counter is reset so that every wait gets the full budget of tries.
			glideTries = 0;
			waitForGlide();
		} else {
			dismissLoadingDialog();
		}
	}

	/**
	 * mAutoSubmittableLoading is not part of this check, so the auto-submittable tab alone does
	 * not keep the progress bar up.
	 */
	public boolean isLoading() {
		return (mUnfinishedLoading || mInReviewLoading || mRejectedLoading);
	}

	/**
	 * Sets the flags used when tab fragments are created later, and marks the tab fragments that
	 * already exist.
	 */
	private void setAllLoading() {
		// Initialize all status
		mRejectedLoading = true;
		mInReviewLoading = true;
		mUnfinishedLoading = true;
		mAutoSubmittableLoading = true;

		// Set all tabs loading
		if (autoSubmittableFragment != null) {
			autoSubmittableFragment.setIsLoading(true);
		}
		if (unfinishedFragment != null) {
			unfinishedFragment.setIsLoading(true);
		}
		if (inReviewFragment != null) {
			inReviewFragment.setIsLoading(true);
		}
		if (refusedFragment != null) {
			refusedFragment.setIsLoading(true);
		}
	}

	private void setAllNotLoading() {
		// Initialize all status
		mRejectedLoading = false;
		mInReviewLoading = false;
		mUnfinishedLoading = false;
		mAutoSubmittableLoading = false;

		// Set all tabs loaded
		if (autoSubmittableFragment != null) {
			autoSubmittableFragment.setIsLoading(false);
		}
		if (unfinishedFragment != null) {
			unfinishedFragment.setIsLoading(false);
		}
		if (inReviewFragment != null) {
			inReviewFragment.setIsLoading(false);
		}
		if (refusedFragment != null) {
			refusedFragment.setIsLoading(false);
		}
	}


	/**
	 * Clears every loading flag before processing, so that the progress-bar check in
	 * processReceivedData sees no tab loading. The extra navigate() call is a no-op once
	 * processReceivedData has already consumed mNavigation.
	 */
	@Subscribe
	public void onPendingPicturesLoaded(LoadedPendingPicturesEvent event) {
		setAllNotLoading();

		// Process received data
		processReceivedData(event);

		// Navigate to selected tab
		navigate();
	}

	/**
	 * The per-tab handlers clear only their own flag, so the progress bar stays up until isLoading
	 * sees no tab still loading.
	 */
	@Subscribe
	public void onUnfinishedPicturesLoaded(LoadedUnfinishedPicturesEvent event) {
		// Set unfinished tab loaded
		mUnfinishedLoading = false;

		// Process received data
		processReceivedData(event);
	}

	@Subscribe
	public void onInReviewPicturesLoaded(LoadedInReviewPicturesEvent event) {
		// Set in review tab loaded
		mInReviewLoading = false;

		// Process received data
		processReceivedData(event);
	}

	@Subscribe
	public void onRefusedPicturesLoaded(LoadedRefusedPicturesEvent event) {
		// Set refused tab loaded
		mRejectedLoading = false;

		// Process received data
		processReceivedData(event);
	}

	/**
	 * Appends each event's page to the matching adapter and updates that tab's fragment. It
	 * precaches the page's images and then refreshes visibility, the progress bar and navigation.
	 * Only the combined event re-evaluates which tabs exist. Each single-tab event instead
	 * continues offline caching in the fixed tab order when that tab has no next page.
	 */
	private void processReceivedData(LoadedPicturesEvent event) {
		List<Picture> picturesFromPage = new ArrayList<>();

		// A combined LoadedPendingPicturesEvent is none of these types, so its list starts empty
		// here and is filled from its sub-events below.
		if (event instanceof LoadedAutoSubmittablePicturesEvent ||
				event instanceof LoadedUnfinishedPicturesEvent ||
				event instanceof LoadedInReviewPicturesEvent ||
				event instanceof LoadedRefusedPicturesEvent) {
			picturesFromPage = event.getPictures();
		}
		// Infinite-scroll listeners are off while the adapters change, so that a list growing
		// under the user does not trigger a page request mid-update. They are switched back on
		// after the branches.
		disableInfiniteScrollListeners();
		if (event instanceof LoadedAutoSubmittablePicturesEvent) {
			LoadedAutoSubmittablePicturesEvent autoSubmittablePicturesEvent = (LoadedAutoSubmittablePicturesEvent) event;
			autoSubmittableAdapter.addPage(autoSubmittablePicturesEvent.getPictures(),
					autoSubmittablePicturesEvent.getPage(), autoSubmittablePicturesEvent.getTotalCount(), autoSubmittablePicturesEvent.hasMore());
			if (autoSubmittableFragment != null) {
				autoSubmittableFragment.updateListTitle();
				updateAutoSubmittableHeader();
				autoSubmittableFragment.setIsLoading(false);
				// When caching is on and this tab has nothing more to load, caching moves on from
				// the next tab in the fixed order. For example, auto-submittable continues at
				// UNFINISHED.
				if (App.getInstance().getPreferences().shouldCachePendingPhotos() && !autoSubmittableFragment.autoloadNextPage()) {
					doAutoLoad(PendingPagerAdapter.UNFINISHED);
				}
			}
		} else if (event instanceof LoadedUnfinishedPicturesEvent) {
			LoadedUnfinishedPicturesEvent unfinishedPicturesEvent = (LoadedUnfinishedPicturesEvent) event;
			unfinishedAdapter.addPage(unfinishedPicturesEvent.getPictures(),
					unfinishedPicturesEvent.getPage(), unfinishedPicturesEvent.getTotalCount(), unfinishedPicturesEvent.hasMore());

			if (unfinishedFragment != null) {
				unfinishedFragment.updateListTitle();
				unfinishedFragment.setIsLoading(false);
				if (App.getInstance().getPreferences().shouldCachePendingPhotos() && !unfinishedFragment.autoloadNextPage()) {
					doAutoLoad(PendingPagerAdapter.IN_REVIEW);
				}
			}
		} else if (event instanceof LoadedInReviewPicturesEvent) {
			LoadedInReviewPicturesEvent inReviewPicturesEvent = (LoadedInReviewPicturesEvent) event;
			inReviewAdapter.addPage(inReviewPicturesEvent.getPictures(),
					inReviewPicturesEvent.getPage(), inReviewPicturesEvent.getTotalCount(), inReviewPicturesEvent.hasMore());

			if (inReviewFragment != null) {
				inReviewFragment.updateListTitle();
				inReviewFragment.setIsLoading(false);
				if (App.getInstance().getPreferences().shouldCachePendingPhotos() && !inReviewFragment.autoloadNextPage()) {
					doAutoLoad(PendingPagerAdapter.REFUSED);
				}
			}
		} else if (event instanceof LoadedRefusedPicturesEvent) {
			LoadedRefusedPicturesEvent refusedPicturesEvent = (LoadedRefusedPicturesEvent) event;
			refusedAdapter.addPage(refusedPicturesEvent.getPictures(),
					refusedPicturesEvent.getPage(), refusedPicturesEvent.getTotalCount(), refusedPicturesEvent.hasMore());

			if (refusedFragment != null) {
				refusedFragment.updateListTitle();
				refusedFragment.setIsLoading(false);
				if (App.getInstance().getPreferences().shouldCachePendingPhotos() && !refusedFragment.autoloadNextPage()) {
					// REFUSED + 1 is 4, which passes none of doAutoLoad's checks. It goes straight
					// to stopAutoload(4), which waits for image loads and then shows the
					// completion prompt.
					doAutoLoad(PendingPagerAdapter.REFUSED + 1);
				}
			}
		} else if (event instanceof LoadedPendingPicturesEvent) {
			LoadedPendingPicturesEvent pendingPicturesEvent = (LoadedPendingPicturesEvent) event;
			LoadedAutoSubmittablePicturesEvent autoSubmittablePicturesEvent = pendingPicturesEvent.autoSubmittablePicturesEvent;
			final LoadedUnfinishedPicturesEvent unfinishedPicturesEvent = pendingPicturesEvent.unfinishedPicturesEvent;
			final LoadedInReviewPicturesEvent inReviewPicturesEvent = pendingPicturesEvent.inReviewPicturesEvent;
			final LoadedRefusedPicturesEvent refusedPicturesEvent = pendingPicturesEvent.refusedPicturesEvent;

			if (autoSubmittablePicturesEvent != null) {
				picturesFromPage.addAll(autoSubmittablePicturesEvent.getPictures());
				autoSubmittableAdapter.addPage(autoSubmittablePicturesEvent.getPictures(), autoSubmittablePicturesEvent.getPage(), autoSubmittablePicturesEvent.getTotalCount(), autoSubmittablePicturesEvent.hasMore());
				if (autoSubmittableFragment != null) {
					autoSubmittableFragment.updateListTitle();
					updateAutoSubmittableHeader();
					autoSubmittableFragment.setIsLoading(false);
				}
			}

			if (unfinishedPicturesEvent != null) {
				picturesFromPage.addAll(unfinishedPicturesEvent.getPictures());
				unfinishedAdapter.addPage(unfinishedPicturesEvent.getPictures(), unfinishedPicturesEvent.getPage(), unfinishedPicturesEvent.getTotalCount(), unfinishedPicturesEvent.hasMore());
				if (unfinishedFragment != null) {
					unfinishedFragment.updateListTitle();
					unfinishedFragment.setIsLoading(false);
				}
			}

			if (inReviewPicturesEvent != null) {
				picturesFromPage.addAll(inReviewPicturesEvent.getPictures());
				inReviewAdapter.addPage(inReviewPicturesEvent.getPictures(), inReviewPicturesEvent.getPage(), inReviewPicturesEvent.getTotalCount(), inReviewPicturesEvent.hasMore());
				if (inReviewFragment != null) {
					inReviewFragment.updateListTitle();
					inReviewFragment.setIsLoading(false);
				}
			}

			if (refusedPicturesEvent != null) {
				picturesFromPage.addAll(refusedPicturesEvent.getPictures());
				refusedAdapter.addPage(refusedPicturesEvent.getPictures(), refusedPicturesEvent.getPage(), refusedPicturesEvent.getTotalCount(), refusedPicturesEvent.hasMore());
				if (refusedFragment != null) {
					refusedFragment.updateListTitle();
					refusedFragment.setIsLoading(false);
				}
			}
			// A tab's presence is decided by the size of this event's list when the sub-event
			// exists, otherwise by the adapter's loaded count. For example, an unfinished
			// sub-event carrying 0 pictures removes the unfinished tab.
			refreshTabsVisibilityAndHeaders(autoSubmittablePicturesEvent != null ? autoSubmittablePicturesEvent.getPictures().size() : autoSubmittableAdapter.getCount(),
					unfinishedPicturesEvent != null ? unfinishedPicturesEvent.getPictures().size() : unfinishedAdapter.getCount(),
					inReviewPicturesEvent != null ? inReviewPicturesEvent.getPictures().size() : inReviewAdapter.getCount(),
					refusedPicturesEvent != null ? refusedPicturesEvent.getPictures().size() : refusedAdapter.getCount());
		}

		enableInfiniteScrollListeners();

		// Preload the pictures
		for (final Picture p : picturesFromPage) {
			if (p != null) {
				App.getInstance().getPictureManager().preCacheImage(p.getPathSizeSmall(false), 250, 250, Picture.PictureSize.SMALL);
				App.getInstance().getPictureManager().preCacheFullImage(p.getPathSizeBig());
				loadedPicturesCount++;
				updateOfflineProgress();
			}
		}

		// Re-evaluated after every event, since any branch may have changed the loaded counts.
		setTabsStripVisible(!noPicturesLoaded());

		// Keep the progress only while it is shown and tabs are still loading
		setInfiniteProgressBarVisible(((BaseActivity) getActivity()).isProgressBarInfiniteVisible() && isLoading());

		// Proceed to navigation
		navigate();
	}

	private void enableInfiniteScrollListeners() {
		if (autoSubmittableFragment != null)
			autoSubmittableFragment.enableInfiniteScrollListener();
		if (unfinishedFragment != null)
			unfinishedFragment.enableInfiniteScrollListener();
		if (inReviewFragment != null)
			inReviewFragment.enableInfiniteScrollListener();
		if (refusedFragment != null)
			refusedFragment.enableInfiniteScrollListener();
	}

	private void disableInfiniteScrollListeners() {
		if (autoSubmittableFragment != null)
			autoSubmittableFragment.disableInfiniteScrollListener();
		if (unfinishedFragment != null)
			unfinishedFragment.disableInfiniteScrollListener();
		if (inReviewFragment != null)
			inReviewFragment.disableInfiniteScrollListener();
		if (refusedFragment != null)
			refusedFragment.disableInfiniteScrollListener();
	}

	/**
	 * Runs the one-shot target set by setNavigation, then clears it so the navigate() calls after
	 * later events do nothing.
	 */
	private void navigate() {
		if (mNavigation != null) {
			if (mNavigation.equals("rejected_files")) {
				Intent intent = getActivity().getIntent();
				// The ids are read from mReceivedExtras but removed from the activity's intent, so
				// a later read of that intent no longer sees them.
				String imageServerIdParam = (mReceivedExtras != null ? mReceivedExtras.getString("II", null) : null);
				List<String> imageServerIds = (imageServerIdParam != null && !imageServerIdParam.equals("")) ? extractImageServerIds(imageServerIdParam) : null;
				// Consume the II extra so it is not handled again
				intent.removeExtra("II");
				navigateToRefusedTab();
				// The rejected-picture screen opens only when exactly one id was passed. Several
				// ids just land on the refused tab.
				if (imageServerIds != null && imageServerIds.size() == 1) {
					String imgServerId = imageServerIds.get(0);
					// -1 marks an id that failed to parse. Such an id skips the database lookup.
					int pictureId = -1;
					try {
						pictureId = Integer.parseInt(imgServerId);
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
					if (pictureId != -1) {
						Picture rejectedPicture = App.getInstance().getDatabase()
								.getPictureByServerId(pictureId);
						// The picture opens only if it is known locally and flagged as rejected.
						// Otherwise the user stays on the refused tab.
						if (rejectedPicture != null && rejectedPicture.isRejected()) {
							// If rejectedPicture == null, ImageServerId is invalid or is not a refused picture
							showRejectedActivity(rejectedPicture);
						}
					}
				}

			} else if (mNavigation.equals("auto_submittable_files")) {
				navigateToAutoSubmittableTab();

			} else if (mNavigation.equals("unfinished_files")) {
				navigateToUnfinishedTab();

			} else if (mNavigation.equals("awaiting_files")) {
				navigateToInReviewTab();

			} else if (mNavigation.equals("rejected_files")) {
				navigateToRefusedTab();
			}

			// Both fields are cleared whichever target matched, including an unknown one.
			mNavigation = null;
			mReceivedExtras = null;
		}
	}

	private void showRejectedActivity(Picture pic) {
		// The detach check keeps startActivity from being called on a fragment that has no host.
		if (!isAdded())
			return;

		Intent intent = new Intent();
		intent.setClass(getActivity(), ImageRejectedActivity.class);
		intent.putExtra("picture_object", pic);
		startActivity(intent);
	}

	/**
	 * Each count of 0 removes its tab and any other count adds it. The pager adapter's add and
	 * remove methods do nothing when the tab is already in that state.
	 */
	private void refreshTabsVisibilityAndHeaders(final int autoSubmittableTotalItems, final int unfinishedTotalItems, final int inReviewTotalItems, final int refusedTotalItems) {
		// Show or hide auto submittable tab
		if (autoSubmittableTotalItems == 0) {
			((PendingPagerAdapter) viewPager.getAdapter()).removeAutoSubmittableTab();
		} else {
			((PendingPagerAdapter) viewPager.getAdapter()).addAutoSubmittableTab();
		}

		// Show or hide unfinished tab
		if (unfinishedTotalItems == 0) {
			((PendingPagerAdapter) viewPager.getAdapter()).removeUnfinishedTab();
		} else {
			((PendingPagerAdapter) viewPager.getAdapter()).addUnfinishedTab();
		}

		// Show or hide in review tab
		if (inReviewTotalItems == 0) {
			((PendingPagerAdapter) viewPager.getAdapter()).removeInReviewTab();
		} else {
			((PendingPagerAdapter) viewPager.getAdapter()).addInReviewTab();
		}

		// Show or hide refused tab
		if (refusedTotalItems == 0) {
			((PendingPagerAdapter) viewPager.getAdapter()).removeRefusedTab();
		} else {
			((PendingPagerAdapter) viewPager.getAdapter()).addRefusedTab();
		}

		// Rebinds the strip to the pager after the tab list may have changed.
		tabStrip.setViewPager(viewPager);

		// With every adapter empty, edit mode is left, which also hides the strip and shows the
		// empty view.
		if (noPicturesLoaded()) {
			editModeOff();
		} else {
			editModeEnabled();
		}

		updateAutoSubmittableHeader();
	}

	private void setInfiniteProgressBarVisible(boolean visible) {
		// Skipped while detached, since the activity owns the progress bar.
		if (!isAdded())
			return;

		BaseActivity activity = (BaseActivity) getActivity();
		if (activity != null)
			activity.setProgressBarInfiniteVisible(visible);
	}

	/**
	 * Callback from the tab fragments. Each call pushes a full reload of all tabs 5 seconds into
	 * the future, so a burst of calls causes a single reload.
	 */
	@Override
	public void loadPage(int page) {
		// Reload all tabs 5 seconds after the last request, cancelling any pending reload
		if (reloadAllTabsTask != null) {
			reloadAllTabsTask.cancel();
		}
		reloadAllTabsTask = new TimerTask() {
			@Override
			public void run() {
				try {
					// TimerTask runs on the timer's thread, so the reload is moved to the UI
					// thread. If the fragment has no activity by then, the outer catch logs the
					// failure.
					getActivity().runOnUiThread(() -> {
						try {
							reloadAllTabs();
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// The timer is created lazily, because onDestroy nulls it and later calls need a new one.
		if (reloadTimer == null) {
			reloadTimer = new Timer();
		}
		reloadTimer.schedule(reloadAllTabsTask, 5000);
	}

	/**
	 * An inner class, so it can read the outer adapters and loading flags and record each tab
	 * fragment it creates in the outer fields. positions holds the visible tab names, and every
	 * add method keeps them in the order auto-submittable, unfinished, in review, refused.
	 */
	class PendingPagerAdapter extends FragmentPagerAdapter {

		/** The names of the tabs */
		public static final String AUTO_SUBMITTABLE_TAB_NAME = "auto_submittable";
		public static final String UNFINISHED_TAB_NAME = "unfinished";
		public static final String IN_REVIEW_TAB_NAME = "in_review";
		public static final String REFUSED_TAB_NAME = "refused";

		/**
		 * Fixed indexes of the tab order used by doAutoLoad. They are not pager positions, which
		 * shift as tabs are hidden.
		 */
		public static final int AUTO_SUBMITTABLE = 0;
		public static final int UNFINISHED = 1;
		public static final int IN_REVIEW = 2;
		public static final int REFUSED = 3;

		private List<String> positions = new ArrayList<>();

		public PendingPagerAdapter(FragmentManager fm) {
			super(fm);
			init();
		}

		/**
		 * The unfinished tab is always present at construction; each other tab appears only if its
		 * adapter already holds items.
		 */
		private void init() {
			if (autoSubmittableAdapter.getCount() > 0) {
				positions.add(PendingPagerAdapter.AUTO_SUBMITTABLE_TAB_NAME);
			}
			positions.add(PendingPagerAdapter.UNFINISHED_TAB_NAME);
			if (inReviewAdapter.getCount() > 0) {
				positions.add(PendingPagerAdapter.IN_REVIEW_TAB_NAME);
			}
			if (refusedAdapter.getCount() > 0) {
				positions.add(PendingPagerAdapter.REFUSED_TAB_NAME);
			}
		}

		/**
		 * Creates a new fragment on every call. It wires in the matching adapter and this fragment
		 * as loader, and stores it in the outer field so later calls reach the newest instance. An
		 * unknown name returns null.
		 */
		public Fragment getItem(String tabName) {
			Fragment fragment = null;
			if (tabName.equals(AUTO_SUBMITTABLE_TAB_NAME)) {
				fragment = AutoSubmittablePicturesFragment.newInstance(mAutoSubmittableLoading);
				((PicturesListFragment)fragment).setAdapter(autoSubmittableAdapter);
				autoSubmittableFragment = (AutoSubmittablePicturesFragment) fragment;
			} else if (tabName.equals(UNFINISHED_TAB_NAME)) {
				fragment = UnfinishedPicturesFragment.newInstance(mUnfinishedLoading);
				((PicturesListFragment)fragment).setAdapter(unfinishedAdapter);
				unfinishedFragment = (UnfinishedPicturesFragment) fragment;
			} else if (tabName.equals(IN_REVIEW_TAB_NAME)) {
				fragment = InReviewPicturesFragment.newInstance(mInReviewLoading);
				((PicturesListFragment)fragment).setAdapter(inReviewAdapter);
				inReviewFragment = (InReviewPicturesFragment) fragment;
			} else if (tabName.equals(REFUSED_TAB_NAME)) {
				fragment = RefusedPicturesFragment.newInstance(mRejectedLoading);
				((PicturesListFragment)fragment).setAdapter(refusedAdapter);
				refusedFragment = (RefusedPicturesFragment) fragment;
			}
			if (fragment != null) {
				((PicturesListFragment)fragment).setCombinedPicsLoader(PendingTabsFragment.this);
			}
			return fragment;
		}

		/**
		 * FragmentPagerAdapter calls this only when no fragment is stored under
		 * getItemId(position). Stable per-tab ids therefore let a tab keep its fragment when its
		 * position shifts.
		 */
		@Override
		public Fragment getItem(int position) {
			String cType = positions.get(position);
			return getItem(cType);
		}

		@Override
		public int getCount() {
			return positions.size();
		}

		/**
		 * An out-of-range position or an unknown name gives 0.
		 */
		@Override
		public long getItemId(int position) {
			if (position > positions.size() - 1) {
				return 0;
			}
			String id = positions.get(position);
			if (id.equals(AUTO_SUBMITTABLE_TAB_NAME))
				return AUTO_SUBMITTABLE_TAB_ID;
			if (id.equals(UNFINISHED_TAB_NAME))
				return UNFINISHED_TAB_ID;
			if (id.equals(IN_REVIEW_TAB_NAME))
				return IN_REVIEW_TAB_ID;
			if (id.equals(REFUSED_TAB_NAME))
				return REFUSED_TAB_ID;
			return 0;
		}

		/**
		 * Called by the pager after notifyDataSetChanged. A fragment reports its tab's new index,
		 * or POSITION_NONE once its tab is removed so the pager destroys it. Removing unfinished
		 * from [auto_submittable, unfinished, in_review] makes the in review fragment report 1.
		 */
		@Override
		public int getItemPosition(Object object) {
			PicturesListFragment obj = (PicturesListFragment) object;
			int index = -1;
			if (obj instanceof AutoSubmittablePicturesFragment) {
				index = positions.indexOf(AUTO_SUBMITTABLE_TAB_NAME);
			} else if (obj instanceof UnfinishedPicturesFragment) {
				index = positions.indexOf(UNFINISHED_TAB_NAME);
			} else if (obj instanceof InReviewPicturesFragment) {
				index = positions.indexOf(IN_REVIEW_TAB_NAME);
			} else if (obj instanceof RefusedPicturesFragment) {
				index = positions.indexOf(REFUSED_TAB_NAME);
			}
			if (index >= 0) {
				return index;
			}
			return POSITION_NONE;
		}

		/**
		 * Returns POSITION_NONE (-2) for a hidden tab, which callers detect as a negative value.
		 */
		public int getItemPos(String item) {
			for (int i = 0; i < positions.size(); i++) {
				if (positions.get(i).equals(item)) {
					return i;
				}
			}
			return POSITION_NONE;
		}

		/**
		 * The titles are fixed English strings. An unknown name gives null.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			String cType = positions.get(position);
			if (cType.equals(AUTO_SUBMITTABLE_TAB_NAME)) {
				return "Ready to submit";
			}
			if (cType.equals(UNFINISHED_TAB_NAME)) {
				return "Unfinished";
			}
			if (cType.equals(IN_REVIEW_TAB_NAME)) {
				return "Pending";
			}
			if (cType.equals(REFUSED_TAB_NAME)) {
				return "Refused";
			}
			return null;
		}

		/**
		 * The pager is notified only when the list actually changed, so repeated calls cost
		 * nothing.
		 */
		public void removeAutoSubmittableTab() {
			if (positions.contains(PendingPagerAdapter.AUTO_SUBMITTABLE_TAB_NAME)) {
				positions.remove(PendingPagerAdapter.AUTO_SUBMITTABLE_TAB_NAME);
				notifyDataSetChanged();
			}
		}

		public void addAutoSubmittableTab() {
			if (!positions.contains(PendingPagerAdapter.AUTO_SUBMITTABLE_TAB_NAME)) {
				// Auto-submittable always goes first.
				positions.add(0, PendingPagerAdapter.AUTO_SUBMITTABLE_TAB_NAME);
				notifyDataSetChanged();
			}
		}

		public void removeUnfinishedTab() {
			if (positions.contains(PendingPagerAdapter.UNFINISHED_TAB_NAME)) {
				positions.remove(PendingPagerAdapter.UNFINISHED_TAB_NAME);
				notifyDataSetChanged();
			}
		}

		public void addUnfinishedTab() {
			if (!positions.contains(PendingPagerAdapter.UNFINISHED_TAB_NAME)) {
				// Unfinished follows auto-submittable when that tab is present: [auto_submittable,
				// in_review] becomes [auto_submittable, unfinished, in_review].
				if (positions.contains(AUTO_SUBMITTABLE_TAB_NAME)) {
					positions.add(1, PendingPagerAdapter.UNFINISHED_TAB_NAME);
				} else {
					positions.add(0, PendingPagerAdapter.UNFINISHED_TAB_NAME);
				}
				notifyDataSetChanged();
			}
		}

		public void removeInReviewTab() {
			if (positions.contains(PendingPagerAdapter.IN_REVIEW_TAB_NAME)) {
				positions.remove(PendingPagerAdapter.IN_REVIEW_TAB_NAME);
				notifyDataSetChanged();
			}
		}

		public void addInReviewTab() {
			if (!positions.contains(PendingPagerAdapter.IN_REVIEW_TAB_NAME)) {
				// The insert index equals the number of earlier tabs present. With only unfinished
				// and refused shown, in review goes to index 1, between them.
				if (positions.contains(AUTO_SUBMITTABLE_TAB_NAME) && positions.contains(UNFINISHED_TAB_NAME)) {
					positions.add(2, PendingPagerAdapter.IN_REVIEW_TAB_NAME);
				} else if (positions.contains(AUTO_SUBMITTABLE_TAB_NAME) || positions.contains(UNFINISHED_TAB_NAME)) {
					positions.add(1, PendingPagerAdapter.IN_REVIEW_TAB_NAME);
				} else {
					positions.add(0, PendingPagerAdapter.IN_REVIEW_TAB_NAME);
				}
				notifyDataSetChanged();
			}
		}

		public void removeRefusedTab() {
			if (positions.contains(PendingPagerAdapter.REFUSED_TAB_NAME)) {
				positions.remove(PendingPagerAdapter.REFUSED_TAB_NAME);
				notifyDataSetChanged();
			}
		}

		public void addRefusedTab() {
			if (!positions.contains(PendingPagerAdapter.REFUSED_TAB_NAME)) {
				// Refused is always last, so appending keeps the order.
				positions.add(PendingPagerAdapter.REFUSED_TAB_NAME);
				notifyDataSetChanged();
			}
		}
	}

	public void navigateToAutoSubmittableTab() {
		navigateToTab(PendingPagerAdapter.AUTO_SUBMITTABLE_TAB_NAME);
	}

	public void navigateToUnfinishedTab() {
		navigateToTab(PendingPagerAdapter.UNFINISHED_TAB_NAME);
	}

	public void navigateToInReviewTab() {
		navigateToTab(PendingPagerAdapter.IN_REVIEW_TAB_NAME);
	}

	public void navigateToRefusedTab() {
		navigateToTab(PendingPagerAdapter.REFUSED_TAB_NAME);
	}

	/**
	 * An unknown name leaves the position at 0, the first tab. A hidden tab yields POSITION_NONE
	 * and the call returns without moving.
	 */
	private void navigateToTab(String tab) {
		int tabPosition = 0;
		if (tab.equals(PendingPagerAdapter.AUTO_SUBMITTABLE_TAB_NAME)) {
			tabPosition = fragmentPagerAdapter.getItemPos(PendingPagerAdapter.AUTO_SUBMITTABLE_TAB_NAME);
		} else if (tab.equals(PendingPagerAdapter.UNFINISHED_TAB_NAME)) {
			tabPosition = fragmentPagerAdapter.getItemPos(PendingPagerAdapter.UNFINISHED_TAB_NAME);
		} else if (tab.equals(PendingPagerAdapter.IN_REVIEW_TAB_NAME)) {
			tabPosition = fragmentPagerAdapter.getItemPos(PendingPagerAdapter.IN_REVIEW_TAB_NAME);
		} else if (tab.equals(PendingPagerAdapter.REFUSED_TAB_NAME)) {
			tabPosition = fragmentPagerAdapter.getItemPos(PendingPagerAdapter.REFUSED_TAB_NAME);
		}
		if (tabPosition < 0) {
			return;
		}
		viewPager.setCurrentItem(tabPosition);
		updateAutoSubmittableHeader();
	}

	/**
	 * The header shows only on the auto-submittable tab, and only when that tab has at least one
	 * picture. While the import preference is set it offers cancel; otherwise it shows the count.
	 * When hidden, the pager's bottom padding is zeroed.
	 */
	private void updateAutoSubmittableHeader() {
		if (isAutoSubmittableTab() && autoSubmittableAdapter.getTotalItemsCount() >= 1) {
			mHeaderLayout.setVisibility(View.VISIBLE);

			if (App.getInstance().getPreferences().getImportAutoSubmittable()) {
				mHeaderTextTv.setText(R.string.auto_submittable_header_title_submitting);
				mHeaderCountTv.setText(R.string.cancel);
			} else {
				mHeaderTextTv.setText(R.string.auto_submittable_header_title);
				mHeaderCountTv.setText(getString(R.string.auto_submittable_header_count, autoSubmittableAdapter.getTotalItemsCount()));
			}

			mPagerSpacer.setVisibility(View.VISIBLE);
		} else {
			mHeaderLayout.setVisibility(View.GONE);
			viewPager.setPadding(viewPager.getPaddingLeft(), viewPager.getPaddingTop(), viewPager.getPaddingRight(), 0);
			mPagerSpacer.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes the picture from the first adapter that has it and lowers that adapter's total by
	 * one. Tabs are then refreshed from the server totals, even when no adapter had the picture.
	 * The return value tells whether one did.
	 */
	protected boolean removeFromLists(Picture image) {
		PicturesListAdapter adapter = null;
		if (autoSubmittableAdapter.has(image)) {
			adapter = autoSubmittableAdapter;
		} else if (unfinishedAdapter.has(image)) {
			adapter = unfinishedAdapter;
		} else if (inReviewAdapter.has(image)) {
			adapter = inReviewAdapter;
		} else if (refusedAdapter.has(image)) {
			adapter = refusedAdapter;
		}
		if (adapter != null) {
			adapter.removePicture(image);
			adapter.setTotalItemsCount(adapter.getTotalItemsCount() - 1);
		}
		refreshTabsVisibilityAndHeaders(autoSubmittableAdapter.getTotalItemsCount(),
				unfinishedAdapter.getTotalItemsCount(), inReviewAdapter.getTotalItemsCount(),
				refusedAdapter.getTotalItemsCount());

		return (adapter != null);
	}

	@Subscribe
	public void onImageDeleted(ImageDeletedEvent event) {
		// The loading dialog is closed before the lists change.
		dismissLoadingDialog();
		removeFromLists(event.getPicture());
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		// More than one picture asks for confirmation before submitting or cancelling, while exactly
		// one is submitted or cancelled at once.
		if (viewId == R.id.auto_submittable_header_l) {
			// A tap on the header acts on the auto-submittable total. With 0 pictures it does
			// nothing.
			int picturesNr = autoSubmittableAdapter.getTotalItemsCount();
			if (picturesNr > 0) {
				if (App.getInstance().getPreferences().getImportAutoSubmittable()) {
					if (picturesNr > 1) {
						confirmCancelImportAutoSubmittable(picturesNr);
					} else {
						cancelImportAutoSubmittable();
					}
				} else {
					if (picturesNr > 1) {
						confirmImportAutoSubmittable(picturesNr);
					} else {
						importAutoSubmittable();
					}
				}
			}
		}
	}

	private void confirmCancelImportAutoSubmittable(int pictures){
		// Only the positive button, labelled cancel submission, stops the import.
		final BaseDialogFragment fragment = AlertDialogFragment.newInstance(
				AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.alert_cancel_import_auto_submittable_title),
				getString(R.string.alert_cancel_import_auto_submittable_message, pictures),
				getString(R.string.alert_cancel_submission),
				getString(R.string.alert_keep_submitting));
		fragment.setOnDismisListener((dialogId, code) -> {
			if (code == AlertDialog.BUTTON_POSITIVE) {
				cancelImportAutoSubmittable();
			}
		});
		fragment.show(getActivity().getSupportFragmentManager(), null);
	}

	private void confirmImportAutoSubmittable(int pictures) {
		// Only the positive button starts the import.
		final BaseDialogFragment fragment = AlertDialogFragment.newInstance(
				AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.alert_import_auto_submittable_title),
				getString(R.string.alert_import_auto_submittable_message, pictures),
				getString(R.string.ok),
				getString(R.string.cancel));
		fragment.setOnDismisListener((dialogId, code) -> {
			if (code == AlertDialog.BUTTON_POSITIVE) {
				importAutoSubmittable();
			}
		});
		fragment.show(getActivity().getSupportFragmentManager(), null);
	}

	private void importAutoSubmittable() {
		// The service is started first, so the header refresh can reflect whatever import state it
		// has recorded.
		ImportImagesService.importAutoSubmittable();
		updateAutoSubmittableHeader();
	}

	private void cancelImportAutoSubmittable() {
		// With the preference cleared, the header switches back from the cancel label to the count
		// text.
		App.getInstance().getPreferences().setImportAutoSubmittable(false);
		updateAutoSubmittableHeader();
		dismissLoadingDialog();
	}

	/**
	 * Reloads from the server when a submitted picture can be auto-submitted and neither
	 * submission flag is set yet; otherwise it re-feeds the offline data. Both paths end on the in
	 * review tab.
	 */
	@Subscribe
	public void onSubmitImages(SubmitImagesEvent event) {
		if (event == null) {
			return;
		}
		boolean shouldReload = false;
		if (event.getPictures() != null) {
			for (final Picture picture : event.getPictures()) {
				if (picture.getImportCanBeAutoSubmitted() && !picture.isSubmitted() && !picture.getImportSubmitted()) {
					shouldReload = true;
					break;
				}
			}
		}
		if (shouldReload) {
			((BaseActivity) getActivity()).showLoadingDialog(getString(R.string.please_wait), true, false, null);
			// With a reload, navigation waits for the reply, since processReceivedData calls
			// navigate() once the data arrives.
			setNavigation("awaiting_files");
			reloadAllTabs();
		} else {
			//force reload of all tabs from offline manager
			startOfflineManager();
			// The target is set after startOfflineManager, so the navigate() call inside that
			// synchronous processing cannot consume it. The explicit call below does.
			setNavigation("awaiting_files");
			navigate();
			dismissLoadingDialog();
		}
	}

	public void confirmDeleteAll() {
		// The tab id is captured before the dialog opens, so switching tabs while it is open does
		// not change what gets deleted.
		final int tabId = getCurrentTabId();
		if (tabId == 0) return;

		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.delete_images)
				.setMessage(R.string.are_you_sure_you_want_to_delete_images)
				.setNegativeButton(getResources().getString(R.string.no), null)
				.setPositiveButton(getResources().getString(R.string.yes), (di, which) -> {
					deleteAll(tabId);
					editModeOff();
				}).create().show();
	}

	/**
	 * Deletion runs in two phases. It first deletes the tab's pictures in the local database in
	 * batches of up to 200. Then it pages through the server's list for the tab, deleting the
	 * matching local records by server id. The last step, on the UI thread, empties that tab's
	 * offline cache and adapter.
	 */
	private class DeleteAllImagesTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			int type = params[0];
			// 0 is the "no tab" id from getCurrentTabId.
			if (type == 0)  return null;

			// Only used in log lines during the local phase.
			int currentPage = 0;

			// Show a progress dialog.
			try {
				((BaseActivity) getActivity()).showLoadingDialog(
						getString(R.string.please_wait), true, false,
						null);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Abort all unfinished uploads
			App.getInstance().getUploadManager().abortAllUploads();

			// While there are still files delete them in rounds.
			do {
				// The same first window of up to 200 ids is asked for each round. The loop depends
				// on the previous round's deletion taking those rows out, so that it ends on an
				// empty result.
				++currentPage;

				List<Integer> ids = new ArrayList<Integer>();

				if (type == AUTO_SUBMITTABLE_TAB_ID) {
					Log.d(TAG, "deleteAll: deleting auto submittable page " + currentPage);
					ids = App
							.getInstance()
							.getDatabase()
							.getAutoSubmittablePictureIds(
									String.valueOf(0) + ", "
											+ String.valueOf(200));
				} else if (type == UNFINISHED_TAB_ID) {
					Log.d(TAG, "deleteAll: deleting unprocessed page " + currentPage);
					ids = App.getInstance().getDatabase()
							.getUnprocessedPictureIds(
									String.valueOf(0) + ", "
											+ String.valueOf(200));
				} else if (type == IN_REVIEW_TAB_ID) {
					Log.d(TAG, "deleteAll: deleting in review page " + currentPage);
					ids = App
							.getInstance()
							.getDatabase()
							.getSubmittedPictureIds(
									String.valueOf(0) + ", "
											+ String.valueOf(200));
				}
				// The refused tab has no local query, so its list stays empty and this phase ends
				// at once.
				if (ids.size() == 0) {
					break;
				}

				// Delete the pictures locally and perform all required operations
				App.getInstance().getDatabase().deletePicturesLocallyByIds(ids);
				Log.d("Services2WorkersMigrate", "Start DeleteLocalPicturesDispatcher after delete pictures 1");
				DeleteLocalPicturesDispatcher.runNow(App.getInstance().getApplicationContext());
			} while (true);

			// Reset server call page
			currentPage = 1;

			// While there are still files delete them in rounds.
			do {
				ApiResponse response = null;
				// Default key names for the JSON list and its total. The unfinished response uses
				// different keys.
				String phpArrayName = "Images";
				String phpArrayCountName = "ImagesCount";
				if (type == AUTO_SUBMITTABLE_TAB_ID) {
					Log.d(TAG, "deleteAll: deleting auto submittable page " + currentPage);
					response = Connection.getAutoSubmittableImages(currentPage, 200, false);
				}

				if (type == UNFINISHED_TAB_ID) {
					Log.d(TAG, "deleteAll: deleting unfinished page " + currentPage);
					phpArrayName = "UnfinishedFiles";
					phpArrayCountName = "UnfinishedFilesCount";
					response = Connection.getUnfinishedFiles(currentPage, 200, false);
				}

				if (type == IN_REVIEW_TAB_ID) {
					Log.d(TAG, "deleteAll: deleting in review page " + currentPage);
					response = Connection.getPendingImages(currentPage, 200, false);
				}
				if (type == REFUSED_TAB_ID) {
					Log.d(TAG, "deleteAll: deleting refused page " + currentPage);
					response = Connection.getRefusedImages(currentPage, 200, false);
				}

				// The request failed.
				if (response == null || !response.isSuccess()) {
					Log.d(TAG, "deleteAll: error retrieving server page " + currentPage);
					break;
				}

				try {
					JSONArray pendingImages = response.data
							.getJSONArray(phpArrayName);

					List<Integer> imageServerIds = new ArrayList<Integer>();
					// Collect the server ids of the listed images.
					for (int i = 0; i < pendingImages.length(); ++i) {
						JSONObject image = pendingImages
								.getJSONObject(i);

						int curImageServerId;
						// Entries without an ImageId are skipped and not deleted.
						if (!image.has("ImageId"))
							continue;

						curImageServerId = image.getInt("ImageId");
						imageServerIds.add(curImageServerId);
					}

					if (imageServerIds.size() > 0) {
						// Delete pictures locally and perform all required operations
						App.getInstance().getDatabase().deletePicturesLocallyByServerIds(imageServerIds);
						Log.d("Services2WorkersMigrate", "Start DeleteLocalPicturesDispatcher after delete pictures 2");
						DeleteLocalPicturesDispatcher.runNow(App.getInstance().getApplicationContext());
					}

					// Stops once the pages fetched cover the reported total. With a total of 450,
					// page 2 (400) continues and page 3 (600) stops. With exactly 400, page 3 is
					// still fetched.
					if ((currentPage * 200) > response.data
							.getInt(phpArrayCountName)) {
						break;
					}
				} catch (JSONException e) {
					// Malformed JSON ends the server phase, keeping what was already deleted.
					e.printStackTrace();
					break;
				}
				++currentPage;

			} while (true);

			dismissLoadingDialog();

			// Without an activity there is no UI thread to update the lists on, so they keep their
			// stale data.
			FragmentActivity activity = getActivity();
			if (activity == null) {
				return null;
			}
			activity.runOnUiThread(() -> {
				try {
					OfflinePicturesManager offlinePicturesManager = null;
					PicturesListAdapter picturesListAdapter = null;
					if (type == AUTO_SUBMITTABLE_TAB_ID) {
						offlinePicturesManager = AutoSubmittablePicturesOfflineManager.getInstance();
						picturesListAdapter = autoSubmittableAdapter;
					}
					if(type == UNFINISHED_TAB_ID) {
						offlinePicturesManager = UnfinishedPicturesOfflineManager.getInstance();
						picturesListAdapter = unfinishedAdapter;
					}
					if(type == IN_REVIEW_TAB_ID) {
						offlinePicturesManager = InReviewPicturesOfflineManager.getInstance();
						picturesListAdapter = inReviewAdapter;
					}
					if(type == REFUSED_TAB_ID) {
						offlinePicturesManager = RefusedPicturesOfflineManager.getInstance();
						picturesListAdapter = refusedAdapter;
					}
					// Both the offline cache and the adapter are emptied, so that neither the next
					// resume nor the current screen shows the deleted pictures.
					if (offlinePicturesManager != null) {
						offlinePicturesManager.clearList();
						offlinePicturesManager.setListCount(0);
					}
					if (picturesListAdapter != null) {
						picturesListAdapter.reset();
						picturesListAdapter.setTotalItemsCount(0);
					}
					refreshTabsVisibilityAndHeaders(autoSubmittableAdapter == null ? 0 : autoSubmittableAdapter.getTotalItemsCount(),
							unfinishedAdapter == null ? 0 : unfinishedAdapter.getTotalItemsCount(),
							inReviewAdapter == null ? 0 : inReviewAdapter.getTotalItemsCount(),
							refusedAdapter == null ? 0 : refusedAdapter.getTotalItemsCount());
					// Only the unfinished tab feeds the activity's pending count, so only it is
					// reset to 0.
					if (type == UNFINISHED_TAB_ID) {
						((MainActivity) getActivity()).updatePendingCount(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			});

			return null;
		}

	}

	/**
	 * The type is one of the tab ids. Work runs off the UI thread through DeleteAllImagesTask.
	 */
	public void deleteAll(final int type) {
		new DeleteAllImagesTask().execute(type);
	}


}
