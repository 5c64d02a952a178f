/*
 * Base screen for the app's activities, wrapping each subclass layout inside a shared frame that
 * holds a determinate upload progress bar, an indeterminate bar and a dismissable "no connection"
 * bar. onResume registers the battery receiver, two local-broadcast receivers and an Otto ping
 * handler, and onPause unregisters the same set, so the two calls must stay paired. Upload
 * progress arrives as "sequence_progress" broadcasts and is mirrored into App so the next resumed
 * activity can restore the bar. onStart sends unauthenticated users to FirstScreenActivity unless
 * a subclass overrides requireAuthenticatedAccess. It also keeps a single loading dialog and a
 * single info dialog per activity.
 */
package com.quarolin.lite.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.R;
import com.quarolin.lite.events.PingConnectionEvent;
import com.quarolin.lite.fragments.dialogs.AlertDialogFragment;
import com.quarolin.lite.fragments.dialogs.BaseDialogFragment;
import com.quarolin.lite.fragments.dialogs.ProfileIncompleteDialogFragment;
import com.quarolin.lite.fragments.dialogs.ProgressDialogFragment;
import com.quarolin.lite.utils.Utils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public abstract class BaseActivity extends AppCompatActivity implements
        View.OnClickListener,
        BaseDialogFragment.OnDismissListener,
        BaseDialogFragment.OnCancelListener {

    public static final String TAG = "BaseActivity";

    /**
     * Negative dialog ids passed to the shared dialog fragments, so onDialogDismiss and
     * onDialogCancel can tell these built-in dialogs from subclass dialogs.
     */
    public static final int DIALOG_LOADING = -1;
    public static final int DIALOG_INFO = -2;

    private ProgressDialogFragment mProgressDialog;
    /**
     * Set only after a successful show and cleared by dismissLoadingDialog; while true,
     * showLoadingDialog refuses to open a second dialog.
     */
    private boolean mProgressDialogVisible;

    private AlertDialogFragment mAlertDialog;

    /** Whether the activity is currently stopped */
    private boolean mInstanceStopped;
    /**
     * Set after super.onDestroy and returned by the isDestroyed override below.
     */
    private boolean mDestroyed;

    /** Whether the progress bar for this activity is visible or not */
    private boolean mProgressBarVisible;
    /** Whether this activity shows a progress bar or not */
    private boolean mProgressBarShowable;
    /** Global progress bar */
    protected ProgressBar mProgressBar;
    /** Infinite progress bar */
    protected ProgressBar mInfiniteProgressBar;
    /** Container for the progress bar */
    private View mProgressBarCt;

    /** Used to show the "No internet connection" bar */
    protected View mNoConnectionBar;

    /**
     * Button inside the no-connection bar; init wires it to onClick.
     */
    protected View mDismiss;

    /**
     * Gate for every show/hide of the no-connection bar; onCreate clears it, so subclasses must
     * call enableNoConnectivityNotif to get the bar.
     */
    protected boolean noConnectivityNotifEnabled;

    private Bus mBus;

    /**
     * @return Whether the activity is currently stopped
     */
    public boolean isInstanceStopped() {
        return mInstanceStopped;
    }

    /**
     * Listens for the two actions added to progressFilter in onResume. The progress value is a
     * fraction: 0.4 stores 0.4 in App and fills 40% of the bar. Completion only hides the bar.
     */
    private final BroadcastReceiver mProgressBarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("sequence_progress".equals(intent.getAction())) {
                float progress = intent.getFloatExtra("progress", 0.0f);

                App.getInstance().setCurrentProgress(progress);

                setProgressBarVisible(true);
                setProgressBarProgress(progress);
            }
            else if ("upload_sequence_completed".equals(intent.getAction())) {
                setProgressBarVisible(false);
            }
        }
    };

    private void setProgressBarProgress(float progress) {
        if (mProgressBar != null) {
            Log.d(TAG, "setProgressBarProgress(): Progress: " + progress + ", max: " + mProgressBar.getMax());

            // Scales the 0..1 fraction to the bar's range, e.g. 0.25 with max 100 gives 25; the
            // cast truncates, so 0.999 with max 100 gives 99.
            mProgressBar.setProgress((int) (progress * mProgressBar.getMax()));
        }
    }

    /**
     * @return Whether the global infinite progress bar is shown or not
     */
    public boolean isProgressBarInfiniteVisible() {
        // isShown also requires every ancestor to be visible, so this is false before the base
        // layout is attached.
        return mInfiniteProgressBar.isShown();
    }

    /**
     * Show / hide the global indeterminate progress bar
     * @param show Whether to show the progress bar or not
     */
    public void setProgressBarInfiniteVisible(boolean show) {
        setProgressBarInfinite(show);
    }

    protected void fixInsets() {
        final View view = findViewById(android.R.id.content);

        // Pads the content view by the status and navigation bar insets and returns the insets
        // unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            v.setPadding(systemBarsInsets.left,
                    systemBarsInsets.top,
                    systemBarsInsets.right,
                    systemBarsInsets.bottom);

            return insets;
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forces the light theme for every screen, whatever the system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO
                    | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_SHOW_TITLE);
        }

        LocalBroadcastManager.getInstance(this);

        // The connectivity bar starts disabled for each activity; subclasses that want it enable
        // it after calling super.
        disableNoConnectivityNotif();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves as back; the two debug items are handled here and consumed even
        // when their debug checks fail, so they never reach subclasses.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.debug_save_db:
                if (App.isDbDebugMode()) {
                    if (App.getInstance().isDebuggable()) {
                        App.getInstance()._debugCopyDatabaseToSdcard();
                    }
                }
                return true;
            case R.id.debug_test_review:
                /**
                 * for testing in-app review in debug mode
                 */
                if (App.isDebugMode()) {
                    // Runs the review check on the main thread after 2000 ms, giving the menu time
                    // to close first.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        App.getInstance().checkLaunchReview(this);

                    }, 2000);
                }
                return true;
            default:

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean mnu = super.onCreateOptionsMenu(menu);

        if (App.isDbDebugMode()) {
            if (App.getInstance().isDebuggable()) {
                // Debug items get orders 100 and 101 so they sort after ordinary menu items.
                menu.add(Menu.NONE, R.id.debug_save_db, 100, "Debug: save database to sdcard");
            }
        }

        if (App.isDebugMode()) {
            menu.add(Menu.NONE, R.id.debug_test_review, 101, "Debug: test in-app review");
        }

        return mnu;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dismiss:
                // Stored on App rather than here, so after one dismissal showNoConnectionNotif
                // keeps the bar hidden in every activity.
                App.getInstance().dismissNoNetworkBar = true;

                hideNoConnectionNotif();
                break;

            default:
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Checked on every start, not only on create, so returning to a stacked screen after
        // sign-out also redirects.
        secureFirstActivity();
    }

    protected void secureFirstActivity() {
        if (requireAuthenticatedAccess()) {
            if (!isAuthenticated()) {
                Intent intent = new Intent(this, FirstScreenActivity.class);
                // CLEAR_TOP removes activities above an existing FirstScreenActivity, and finish
                // drops this one so back cannot return to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);

                finish();
            }
        }
    }

    /**
     * Subclasses for screens reachable without an account override this to return false.
     */
    protected boolean requireAuthenticatedAccess() {
        return true;
    }

    /**
     * Counts as authenticated only when token, username and password are all stored; an empty
     * string still passes, only null fails.
     */
    protected boolean isAuthenticated() {
        Preferences prefs = App.getInstance().getPreferences();

        String token = prefs.getToken();
        String userName = prefs.getUsername();
        String pwd = prefs.getPassword();

        if (token != null && pwd != null&& userName != null)
            return true;
        else
            return false;
    }


    /**
     * Broadcast receiver to intercept invalid token messages
     */
    private BroadcastReceiver mInvalidTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Signs out only if still logged in, so repeated invalid-token broadcasts do not sign
            // out twice.
            if (App.getInstance().getPreferences().isLoggedIn())
                App.signOut(BaseActivity.this);
        }
    };

    /**
     * Broadcast receiver for battery changes
     */
    private BroadcastReceiver mBatteryBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setBatteryLevel(intent);
        }
    };


    private void setBatteryLevel(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Battery level as a fraction, e.g. level 45 with scale 100 gives 0.45.
        float batteryLevel = (float) level / (float) scale;

        App.getInstance().setBatteryLevel(batteryLevel);
    }

    @Override
    protected void onResume() {
        super.onResume();

        App.getInstance().refreshConnectionStatus();

        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryIntent;

        // From API 26 the receiver is registered with RECEIVER_NOT_EXPORTED; before that the
        // two-argument form is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            batteryIntent = registerReceiver(mBatteryBroadcastReceiver, batteryFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            batteryIntent = registerReceiver(mBatteryBroadcastReceiver, batteryFilter);
        }

        // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the latest battery intent
        // and the level is set at once instead of waiting for the next change.
        setBatteryLevel(batteryIntent);

        // Cleared here, so dialogs can be shown from onResume onward.
        mInstanceStopped = false;

        LocalBroadcastManager messenger = LocalBroadcastManager.getInstance(this);

        IntentFilter exitFilter = new IntentFilter("invalid_token_action");

        messenger.registerReceiver(mInvalidTokenReceiver, exitFilter);

        IntentFilter progressFilter = new IntentFilter("sequence_progress");

        progressFilter.addAction("upload_sequence_completed");

        messenger.registerReceiver(mProgressBarReceiver, progressFilter);

        // Registration failures on the bus are only logged, so a resume never crashes on the ping
        // handler.
        try {
            getBus().register(mPingEventHandler);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (mProgressBarShowable) {
            if (mProgressBarCt != null) {
                mProgressBarCt.setVisibility(View.VISIBLE);
            }

            // Restores the fill that the previous activity saved to App in onPause.
            if (App.getInstance().isGlobalProgressBarVisible()) {
                setProgressBarProgress(App.getInstance().getCurrentProgress());
            }
        }
        else {
            if (mProgressBarCt != null) {
                mProgressBarCt.setVisibility(View.GONE);
            }
        }

        // The determinate bar stays visible only while the restored progress is running. Otherwise
        // it is hidden until the next "sequence_progress" broadcast makes it visible.
        setProgressBarVisible(mProgressBarShowable && App.getInstance().isGlobalProgressBarVisible()
                && App.getInstance().getUploadManager().isUploadInProgress());

        // Applies the last known connection state at once instead of waiting for the next ping
        // event.
        showHideNoConnectionNotif(App.getInstance().isConnectionActive());
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager messenger = LocalBroadcastManager.getInstance(this);

        messenger.unregisterReceiver(mInvalidTokenReceiver);

        messenger.unregisterReceiver(mProgressBarReceiver);

        try {
            getBus().unregister(mPingEventHandler);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        unregisterReceiver(mBatteryBroadcastReceiver);

        // Hands the bar's visibility to App so the next resumed activity can restore it in
        // onResume.
        App.getInstance().setGlobalProgressBarVisible(isProgressBarVisible());

        super.onPause();
    }

    @Override
    protected void onStop() {
        // Persists App's last server date on every stop.
        App.getInstance().getPreferences().setLastServerDate(
                App.getInstance().getLastServerDate());

        // Set before super.onStop; while true, showLoadingDialog returns null and
        // dismissLoadingDialog skips dismiss.
        mInstanceStopped = true;

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mDestroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                break;
        }
    }

    /** @return The current showing {@link ProgressDialogFragment} or null if there is none */
    public ProgressDialogFragment showLoadingDialog() {
        // Default loading dialog: indeterminate, no cancel button, no dismiss listener.
        return showLoadingDialog(getString(R.string.loading),true, false, null);
    }

    public ProgressDialogFragment showLoadingDialog(String message, boolean indeterminate, boolean showCancel,
                                                    BaseDialogFragment.OnDismissListener listener) {
        // Returns null while stopped or while a loading dialog is already up, so callers must
        // handle null.
        if (mInstanceStopped) {
            return null;
        }

        if (mProgressDialogVisible) {
            return null;
        }

        // A null message falls back to the R.string.loading resource variant of the factory.
        if (message != null) {
            mProgressDialog = ProgressDialogFragment.newInstance(DIALOG_LOADING, null,
                    message, indeterminate, showCancel);
        }
        else {
            mProgressDialog = ProgressDialogFragment.newInstance(this, DIALOG_LOADING, 0,
                    R.string.loading, indeterminate, showCancel);
        }

        mProgressDialog.setCancelable(true);

        // With a listener the dialog is made non-cancelable, so it closes only through a dismiss
        // that reaches the listener; without one it can be cancelled.
        if (listener != null) {
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnDismisListener(listener);
        }
        else {
            mProgressDialog.setOnDismisListener(null);
        }

        mProgressDialog.setProgress(0);

        if (!mProgressDialog.isShowing()) {

            try {
                mProgressDialog.show(getSupportFragmentManager(), null);
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
                return null;
            }

            mProgressDialogVisible = true;
        }

        mProgressDialog.setOnCancelListener(null);

        return mProgressDialog;
    }

    public void dismissLoadingDialog() {
        if (mProgressDialog != null && mProgressDialogVisible && !mInstanceStopped) {
            try {
                mProgressDialog.dismiss();
            }
            catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        // Reset even when stopped or when dismiss threw, so a later showLoadingDialog is not
        // blocked.
        mProgressDialogVisible = false;
    }

    public boolean isLoadingDialogVisible() {
        if (mProgressDialog != null) {
            // Asks the fragment itself rather than mProgressDialogVisible.
            return mProgressDialog.isShowing();
        }

        return false;
    }

    /**
     * Show a system info dialog. This will ask for a message to be shown to the user
     *
     * @param message The message to be shown
     */
    public BaseDialogFragment showInfoDialog(String message) {
        return showInfoDialog(null, message, null);
    }

    /**
     * Show a system info dialog. This will ask for a title & message to be shown to the user
     *
     * @param title The title to be shown
     * @param message The message to be shown
     */
    public BaseDialogFragment showInfoDialog(String title, String message) {
        return showInfoDialog(title, message, null);
    }

    /**
     * Show a system info dialog. This will ask for a message to be shown to the user
     *
     * @param message The message to be shown
     * @param onDismissListener Called when the dialog is dismissed
     */
    public BaseDialogFragment showInfoDialog(String message,
                                              BaseDialogFragment.OnDismissListener onDismissListener) {
        return showInfoDialog(null, message, onDismissListener);
    }

    /**
     * Show a system info dialog. This will ask for a message to be shown to the user
     *
     * @param title The title to be shown
     * @param message The message to be shown
     * @param onDismissListener Called when the dialog is dismissed
     */
    public BaseDialogFragment showInfoDialog(String title, String message,
                                              BaseDialogFragment.OnDismissListener onDismissListener) {
        // Only one info dialog at a time: any previous one is dismissed and dropped first.
        if (mAlertDialog != null) {
            try {
                mAlertDialog.dismiss();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            mAlertDialog = null;
        }

        try {
            // Single OK button, non-cancelable, so the user must press OK to close it.
            mAlertDialog = AlertDialogFragment.newInstance(DIALOG_INFO, title, message, getString(R.string.ok), null);

            mAlertDialog.setCancelable(false);

            mAlertDialog.show(getSupportFragmentManager(), null);
            mAlertDialog.setOnDismisListener(onDismissListener);
            mAlertDialog.setOnCancelListener(null);
        }
        catch (Exception e) {
            e.printStackTrace();

            if (mAlertDialog != null) {
                try {
                    mAlertDialog.dismiss();
                }
                catch (Exception f) {
                    f.printStackTrace();
                }

                mAlertDialog = null;
            }
        }

        return mAlertDialog;
    }

    /**
     * Empty defaults for the dialog callbacks; subclasses override to react by dialog id.
     */
    @Override
    public void onDialogDismiss(int dialogId, int result) {

    }

    @Override
    public void onDialogCancel(int dialogId) {

    }

    private String getProfileLink() {
        String s = "/" + App.getInstance().getPreferences().getUsernameForURL();

        return "https://www.quarolin.com" + s + "_info";
    }

    protected void showProfileIncompleteDialog(Intent intent) {
        ProfileIncompleteDialogFragment dialog = ProfileIncompleteDialogFragment.newInstance(intent);

        // Uses the platform fragment manager, not the support one used by the other dialogs, under
        // a fixed tag.
        dialog.show(getFragmentManager(), "alert-profile-incomplete");
    }

    public BaseDialogFragment showConnectionError() {
        return showInfoDialog(getString(R.string.error_connection));
    }

    /**
     * A null message falls back to the generic connection error text.
     */
    public void showConnectionError(String message) {
        if (message != null) {
            showInfoDialog(message);
        }
        else {
            showConnectionError();
        }
    }

    /** Just show a connection warning to the user without any action buttons */
    public void showConnectionToast() {
        // Posted to the main looper, so this can be called from a background thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this,
                        getString(R.string.error_connection), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every content-view variant inflates the base layout first and places the subclass
        // content in its inner frame.
        getLayoutInflater().inflate(layoutResID, init(), true);
    }

    @Override
    public void setContentView(View view) {
        init().addView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        init().addView(view, params);
    }

    /**
     * Replaces the whole content view with the base layout and looks up the shared bars, so
     * setProgressBarShowable must be called before setContentView for the showable check to apply.
     * Returns the frame that holds subclass content.
     */
    private ViewGroup init() {
        super.setContentView(R.layout.activity_base);

        mProgressBar = (ProgressBar) findViewById(R.id.activity_bar);
        mInfiniteProgressBar = (ProgressBar) findViewById(R.id.progress_bar_indeterminate);
        mProgressBarCt = findViewById(R.id.progress_bar_ct);

        if (!isProgressBarShowable()) {
            mProgressBar.setVisibility(View.GONE);
        }

        Drawable drawable = getResources().getDrawable(R.drawable.global_progressbar_indeterminate);

        mProgressBar.setIndeterminateDrawable(drawable);

        mNoConnectionBar = findViewById(R.id.no_connection_layout);
        mDismiss = findViewById(R.id.dismiss);
        mDismiss.setOnClickListener(this);

        return (ViewGroup) findViewById(R.id.activity_frame);
    }

    /**
     * @return Whether this activity shows a progress bar or not
     */
    protected boolean isProgressBarShowable() {
        return mProgressBarShowable;
    }

    /**
     * Sets whether this activity shows a progress bar or not
     * @param show Should the bar be shown
     */
    protected void setProgressBarShowable(boolean show) {
        mProgressBarShowable = show;
    }

    /**
     * @return Whether the progress bar of this activity is visible or not
     */
    protected boolean isProgressBarVisible() {
        return mProgressBarVisible;
    }

    /**
     * Shows the progress bar of this activity
     * @param visible Should this be shown or not
     */
    public void setProgressBarVisible(boolean visible) {
        // Stores the flag before touching views, so onPause reports the requested state even
        // before the layout exists.
        mProgressBarVisible = visible;

        if (!visible && mProgressBar != null) {
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.GONE);
        }
        else {
            if (mInfiniteProgressBar != null) {
                // The determinate bar is shown only when the indeterminate bar is gone, so the two
                // never appear together.
                if (mInfiniteProgressBar.getVisibility() == View.GONE) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Show / Hide the infinite progress bar
     * @param show Whether to show the bar or not
     */
    public void setProgressBarInfinite(boolean show) {
        // The two bars swap: showing the indeterminate bar hides the determinate one, and hiding
        // it shows the determinate one again.
        mInfiniteProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            mProgressBar.setVisibility(View.GONE);
        }
        else {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @return The bus used for message subscription
     */
    public Bus getBus() {
        // Falls back lazily to App's shared bus unless setBus injected another one.
        if (mBus == null) {
            mBus = App.getInstance().getBus();
        }

        return mBus;
    }

    /**
     * Sets the bus to be used by this activity for messages
     * @param bus The otto bus
     */
    public void setBus(Bus bus) {
        mBus = bus;
    }

    /**
     * Ignores exceptions thrown while saving the instance state
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handling ping events
     */
    private final Object mPingEventHandler = new Object() {
        @Subscribe
        public void onPingConnection(PingConnectionEvent event) {
            boolean connectionActive = event.hasConnection();

            showHideNoConnectionNotif(connectionActive);
        }
    };

    public void showHideNoConnectionNotif(boolean connectionActive) {
        // Ignored entirely unless enableNoConnectivityNotif was called.
        if (!noConnectivityNotifEnabled) {
            return;
        }

        if (!connectionActive) {
            showNoConnectionNotif();
        }
        else {
            hideNoConnectionNotif();
        }
    }

    public void hideNoConnectionNotif() {
        if (noConnectivityNotifEnabled) {
            if (mNoConnectionBar != null) {
                mNoConnectionBar.setVisibility(View.GONE);
            }
        }
    }

    public void showNoConnectionNotif() {
        if (mNoConnectionBar != null) {
            // Stays hidden once the user has dismissed the bar anywhere in the app.
            mNoConnectionBar.setVisibility(App.getInstance().dismissNoNetworkBar ? View.GONE : View.VISIBLE);
        }
    }

    public void enableNoConnectivityNotif() {
        this.noConnectivityNotifEnabled = true;
    }

    public void disableNoConnectivityNotif() {
        this.noConnectivityNotifEnabled = false;
    }

    protected void checkFcmRegister() {
        Preferences prefs = App.getInstance().getPreferences();

        if (prefs.isLoggedIn()) {
            String lastReg = prefs.getGcmLastRegistered();

            // Registers when no registration date is stored or when the stored string sorts before
            // Utils.getDate(), i.e. at most once per distinct value of that string.
            if (lastReg == null || lastReg.compareTo(Utils.getDate()) < 0) {
                App.getInstance().fcmRegister();
            }
        }
    }
}
