/*
 * Runs the app's main screen: a bottom radio bar switches one fragment container between a profile
 * tab and a pending-pictures tab, with an upload button and a badge for the pending count. The
 * currentTab field is the shared state. Radio checks, Otto bus events and intent navigation all
 * set it, and updateCurrentTab turns it into a fragment swap and the matching checked button. On
 * resume, an intent with a navigation extra is processed, or held until required permissions are
 * granted, and then cleared so it runs only once. Bus and local-broadcast registrations, and a
 * delayed review prompt, last only from onResume to onPause.
 */
package com.quarolin.lite.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarolin.common.consent.ConsentManager;
import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.events.FetchCommunityStatsEvent;
import com.quarolin.lite.events.LoadedAutoSubmittablePicturesEvent;
import com.quarolin.lite.events.LoadedCommunityStatsEvent;
import com.quarolin.lite.events.LoadedPendingCountEvent;
import com.quarolin.lite.events.LoadedUnfinishedPicturesEvent;
import com.quarolin.lite.fragments.PendingTabsFragment;
import com.quarolin.lite.fragments.ProfileFragment;
import com.quarolin.lite.importimages.activity.ImportAlbumActivity;
import com.quarolin.lite.permissionaware.PermissionAwareActivity;
import com.quarolin.lite.utils.StringUtils;
import com.squareup.otto.Subscribe;

public class MainActivity extends PermissionAwareActivity implements RadioGroup.OnCheckedChangeListener {
    private static final String TAG = "MainActivity";

    private static final int TAB_PROFILE = 1;
    private static final int TAB_PENDING = 2;

    private RadioGroup mMenuGroup;
    private TextView mPendingCount;
    private ProfileFragment mProfileFragment;
    private PendingTabsFragment mPendingFragment;

    /**
     * Starts on the profile tab; the value has no visible effect until updateCurrentTab applies
     * it.
     */
    private int currentTab = TAB_PROFILE;
    private Bundle extras;

    /**
     * Registered in onResume and unregistered in onPause, so the profile button name is refreshed
     * from this broadcast only while the activity is in the foreground.
     */
    private BroadcastReceiver mAccountInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Update the Profile menu item
            setProfileButtonName();
        }
    };

    private TextView mTvProfileButton;
    /**
     * Holds an intent whose navigation was put off because permissions were missing;
     * onPermissionGranted replays it once and then clears it.
     */
    private Intent lastIntent;

    /**
     * Both flags are set again on each resume. preventUploadRedirect is true when the intent asks
     * for explicit navigation, and that blocks the no_activity upload redirect during the same
     * resume.
     */
    public boolean canNavigateToUnfinished = true;
    public boolean preventUploadRedirect = false;

    /**
     * Bound to the main looper so the delayed review check runs on the UI thread; onPause clears
     * every callback queued on it.
     */
    private Handler reviewHandler = new Handler(Looper.getMainLooper());
    private boolean isActivityVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setProgressBarShowable(true);
        super.onCreate(savedInstanceState);

        // remove title from toolbar
        getSupportActionBar().setDisplayOptions(0,
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.drawable.action_bar_logo_text);

        setContentView(R.layout.activity_main);
        fixInsets();

        // Setup the upload button
        findViewById(R.id.btn_upload).setOnClickListener(this);
        // Setup the menu group
        mMenuGroup = (RadioGroup) findViewById(R.id.menu_group);
        mMenuGroup.setOnCheckedChangeListener(this);

        // Update the pending count
        mPendingCount = (TextView) findViewById(R.id.pending_count);
        // mMenuGroup must be assigned before this call because updatePendingVisibility reads its
        // checked id; a count of 0 gives null text, so the badge starts hidden.
        updatePendingCount(0);

        // Instantiate the tab-content fragments
        mProfileFragment = new ProfileFragment();
        // The fragments are only created here; the replace that attaches one happens in
        // updateCurrentTab, which onResume calls.
        mPendingFragment = new PendingTabsFragment();

        // Setup the profile button
        mTvProfileButton = (TextView) findViewById(R.id.btn_profile);
        setProfileButtonName();

        // we've no connectivity dialog
        enableNoConnectivityNotif();

        // Counts activity creations, not resumes, so rotation or recreation also adds one.
        App.getInstance().getUserPreferences().setOpeningAppCount(App.getInstance().getUserPreferences().getOpeningAppCount() + 1);

        checkFcmRegister();
    }

    /**
     * Bus events arrive only between onResume and onPause. A non-empty list moves the user to the
     * pending tab, while an empty one just re-applies the current tab. Once pending is showing,
     * later events are ignored, so nothing here ever switches back to profile.
     */
    @Subscribe public void autoSubmittableLoadedEvent(LoadedAutoSubmittablePicturesEvent event) {
        if (currentTab != TAB_PENDING) {
            if (event.getPictures().size() > 0) {
                currentTab = TAB_PENDING;
            }

            updateCurrentTab();
        }
    }

    /**
     * Same rule as the auto-submittable handler: a non-empty unfinished list moves off profile to
     * the pending tab.
     */
    @Subscribe public void unfinishedLoadedEvent(LoadedUnfinishedPicturesEvent event) {
        if (currentTab != TAB_PENDING) {
            if (event.getPictures().size() > 0) {
                currentTab = TAB_PENDING;
            }

            updateCurrentTab();
        }
    }

    private void navigate() {
        final Intent intent = getIntent();

        if (intent == null) {
            return;
        }

        // Without the required permissions the intent is stored rather than processed;
        // onPermissionGranted later passes it to processIntent.
        if (!hasAllPermissions()) {
            lastIntent = intent;
            return;
        }
        processIntent(intent);
    }

    private void processIntent(Intent intent) {
        // Stored in the field because the posted runnable below reads it after this method
        // returns.
        extras = intent.getExtras();
        final String navigate = intent.getStringExtra(Navigation.EXTRA_NAVIGATE);
        final String resultNavigation = intent.getStringExtra("result_navigation");

        // The four pending-tab targets, "not_completed", and a result_navigation of
        // "navigation_return" check the pending button; any other value, including null, checks
        // profile. The check fires onCheckedChanged, which sets currentTab and swaps the fragment
        // unless the instance is stopped.
        if (Navigation.EXTRA_NAV_AWAITING_FILES.equals(navigate)
                || Navigation.EXTRA_NAV_REJECTED_FILES.equals(navigate)
                || "not_completed".equals(navigate)
                || "navigation_return".equals(resultNavigation)
                || Navigation.EXTRA_NAV_AUTO_SUBMITTABLE.equals(navigate)
                || Navigation.EXTRA_NAV_UNFINISHED.equals(navigate)) {
            mMenuGroup.check(R.id.btn_pending);
        } else {
            mMenuGroup.check(R.id.btn_profile);
        }

        // Posted to the radio group's queue so the sub-navigation runs after this call chain, once
        // the tab switch has been requested. For example, "rejected_files" checks pending above,
        // and then this runnable hands the extras and "rejected_files" to the pending fragment.
        mMenuGroup.post(new Runnable() {
            @Override
            public void run() {
                if (navigate != null) {
                    if ((navigate.equals(Navigation.EXTRA_NAV_AWAITING_FILES)
                            || navigate.equals(Navigation.EXTRA_NAV_REJECTED_FILES)
                            || navigate.equals(Navigation.EXTRA_NAV_AUTO_SUBMITTABLE)
                            || navigate.equals(Navigation.EXTRA_NAV_UNFINISHED)
                    )
                            && mPendingFragment != null) {
                        mPendingFragment.setReceivedExtras(extras);
                        mPendingFragment.setNavigation(navigate);
                    } else if (navigate.equals(Navigation.EXTRA_NAV_PROFILE_EARNINGS)
                            || navigate.equals(Navigation.EXTRA_NAV_PROFILE_ONLINE_FILES)) {
                        if (mProfileFragment != null) {
                            mProfileFragment.setReceivedExtras(extras);
                            mProfileFragment.navigate(navigate);
                        }
                    } else if (navigate.equals(Navigation.EXTRA_NAV_ALBUMS)) {
                        // Albums and import targets leave the profile tab checked and start
                        // another activity on top of it.
                        final Intent albumsIntent = new Intent(getApplicationContext(), AlbumsActivity.class);
                        startActivity(albumsIntent);
                    } else if (navigate.equals(Navigation.EXTRA_NAV_IMPORT_INSTAGRAM)) {
                        final Intent importIntent = new Intent(getApplicationContext(), ImportAlbumActivity.class);
                        importIntent.putExtra("site", "instagram");
                        startActivity(importIntent);
                    } else if (navigate.equals(Navigation.EXTRA_NAV_IMPORT_GOOGLE)) {
                        final Intent importIntent = new Intent(getApplicationContext(), ImportAlbumActivity.class);
                        importIntent.putExtra("site", "google");
                        startActivity(importIntent);
                    }
                }
            }
        });

        // Clear the intent so its navigation is not handled again
        setIntent(new Intent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This call is required if you want it to handle every new intent and not the old one
        setIntent(intent);
    }

    /**
     * Sets the name for the Profile button
     */
    private void setProfileButtonName() {
        // Reduce the name until at
        String username = StringUtils.ucFirst(App.getInstance().getPreferences().getUsername());
        // If the '@' sits at index 4, only the first 4 characters are shown; with no '@' (-1) the
        // whole capitalized name is used.
        int indexOfAt = username.indexOf('@');
        String displayName = username.substring(0, indexOfAt == -1 ? username.length() : indexOfAt);

        mTvProfileButton.setText(displayName);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read by the delayed review runnable so it can tell whether the user is still on this
        // screen.
        isActivityVisible = true;

        preventUploadRedirect = false;

        // Hook account info changes
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(
                        mAccountInfoReceiver,
                        new IntentFilter("account_info_available")
                );

        // Register for bus events
        getBus().register(this);

        // Post an event to fetch the community stat
        getBus().post(new FetchCommunityStatsEvent());

        // Handle the navigation requested by the intent
        if (getIntent().getStringExtra(Navigation.EXTRA_NAVIGATE) != null) {
            // Set before navigate so the no_activity redirect below can't also fire. That matters
            // when navigation is put off for permissions, because the intent then keeps its
            // extras.
            canNavigateToUnfinished = false;
            preventUploadRedirect = true;
            navigate();
        }

        // Runs whether or not navigation happened, so the fragment for currentTab is attached and
        // the checked button matches it on every resume.
        updateCurrentTab();

        Intent intent = getIntent();
        boolean noActivity = intent.getBooleanExtra(Navigation.EXTRA_NO_ACTIVITY, false);

        // no_activity sends the user straight to the upload flow, but only when this resume did
        // not handle an explicit navigation. The extra is removed so the next resume does not
        // redirect again.
        if (!preventUploadRedirect && noActivity) {
            canNavigateToUnfinished = false;
            intent.removeExtra(Navigation.EXTRA_NO_ACTIVITY);
            redirectToUpload();
        }
        if (hasRequiredPermissions()) {
            // Consent is requested only once the required permissions are held; the completion
            // callback does nothing.
            ConsentManager.requestIfNeeded(this, R.mipmap.ic_launcher, () -> {});
        }

        Log.d("ReviewFlow", "Activity resumed, scheduling review in 5s...");
        // onPause both clears isActivityVisible and removes queued callbacks, so each resume
        // leaves at most one pending review check; the visibility test is a second guard.
        reviewHandler.postDelayed(() -> {
            if (isActivityVisible) {
                Log.d("ReviewFlow", "Activity still in foreground after 5s, launching review...");
                App.getInstance().checkLaunchReview(this);
            } else {
                Log.d("ReviewFlow", "Activity not visible after 5s, skipping review.");
            }
        }, 5000); // Review appears ONLY if user stays on this activity for 5s

    }

    @Override
    protected void onPause() {
        isActivityVisible = false;

        reviewHandler.removeCallbacksAndMessages(null);

        // Undoes the onResume registrations so neither the receiver nor the bus holds this
        // activity while it is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAccountInfoReceiver);
        // Stop listening for bus events
        getBus().unregister(this);

        super.onPause();
    }

    /**
     * Updates the number of pending pictures
     *
     * @param event The event
     */
    @Subscribe
    public void onPendingCountLoaded(LoadedPendingCountEvent event) {
        // The raw count is passed through updatePendingCount, which caps and hides it for display.
        updatePendingCount(event.count);
    }

    /**
     * Update community stats after stats fetched
     *
     * @param event The event containing the data
     */
    @Subscribe
    public void onCommunityStatsLoaded(LoadedCommunityStatsEvent event) {
        // Stores the stats answering the FetchCommunityStatsEvent posted in onResume.
        App.getInstance().getPreferences().setCommunityStats(event.getStats());
    }

    @Override
    public void onClick(View v) {
        // Only the upload button is handled here; other clicks go to the base class.
        if (v.getId() == R.id.btn_upload) {
            redirectToUpload();
        } else {
            super.onClick(v);
        }
    }

    /**
     * Updates the number of pending pictures
     *
     * @param count The number of currently pending pictures
     */
    public void updatePendingCount(int count) {
        // Guards calls made before onCreate has assigned the view. Examples: 150 gives "99+", 5
        // gives "5", and 0 or a negative count gives null text, which hides the badge.
        if (mPendingCount != null) {
            String displayText = null;

            if (count > 99) {
                displayText = "99+";
            } else if (count > 0) {
                displayText = String.valueOf(count);
            }

            mPendingCount.setText(displayText);
            updatePendingVisibility();
        }
    }

    /**
     * Updates the pending count badge visibility - shown when not on pending tab
     * and has unsubmitted files
     */
    private void updatePendingVisibility() {
        // The badge shows only when the pending tab is not checked and the text is non-empty, so
        // it stays hidden on the pending tab whatever the count.
        boolean shouldShow = !(mMenuGroup.getCheckedRadioButtonId() == R.id.btn_pending)
                && !TextUtils.isEmpty(mPendingCount.getText());
        mPendingCount.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    private void updateCurrentTab() {
        // Returns early when called before the layout is set, for example from an early bus event.
        if (mMenuGroup == null) {
            return;
        }

        final FragmentManager supportFragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = supportFragmentManager.beginTransaction();

        // Temporarily remove the listener
        mMenuGroup.setOnCheckedChangeListener(null);

        // With the listener detached, check() below updates the button without re-entering
        // onCheckedChanged, which would call this method again and request a review. Any fragment
        // reference that is null is recreated before the replace.
        switch (currentTab) {
            case TAB_PROFILE:
                if (mProfileFragment == null) {
                    mProfileFragment = new ProfileFragment();
                }

                transaction.replace(R.id.fragment_container, mProfileFragment);
                mMenuGroup.check(R.id.btn_profile);
                break;

            case TAB_PENDING:
                if (mPendingFragment == null) {
                    mPendingFragment = new PendingTabsFragment();
                }

                transaction.replace(R.id.fragment_container, mPendingFragment);
                mMenuGroup.check(R.id.btn_pending);
                break;
        }

        // Re-instate the listener
        mMenuGroup.setOnCheckedChangeListener(this);

        // Unlike commit, this does not throw when state has already been saved; the swap may then
        // be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
        // Recomputed after the checked button changes, because badge visibility depends on which
        // tab is checked.
        updatePendingVisibility();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ignores checks that arrive after the activity has stopped.
        if (isInstanceStopped()) return;

        if (checkedId == R.id.btn_pending) {
            currentTab = TAB_PENDING;
        } else if (checkedId == R.id.btn_profile) {
            currentTab = TAB_PROFILE;
        }


        // Each tab change that reaches here asks the app whether to launch a review, with no
        // delay.
        App.getInstance().checkLaunchReview(this);

        updateCurrentTab();
    }

    /**
     * Hides or shows the bottom bar
     *
     * @param isVisible Should the bar be visible
     */
    public void setBottomBarVisible(boolean isVisible) {
        findViewById(R.id.bottom_bar).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void redirectToUpload() {
        final Intent intent = new Intent(this, AlbumsActivity.class);
        // An incomplete account gets a dialog that carries the albums intent instead of going
        // there directly.
        if (!App.getInstance().getUserService().isAccountInfoComplete()) {
            showProfileIncompleteDialog(intent);
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void onPermissionGranted(String permission) {
        // Only required-permission grants replay the deferred navigation; optional ones leave
        // lastIntent untouched.
        if (isOptionalPermission(permission)) {
            return;
        }
        if (lastIntent != null) {
            processIntent(lastIntent);
            lastIntent = null;
        }
    }
}
