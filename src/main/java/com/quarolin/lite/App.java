/*
 * Application singleton that builds the app's shared services at startup and tracks whether any
 * activity is in the foreground. onCreate creates the database, preferences, event bus, Picasso
 * loader and managers, and stores the instance that the static getInstance, setIsInForeground and
 * NetworkStatusReceiver depend on. Activity lifecycle callbacks feed a debounced foreground flag.
 * Entering the foreground registers a connectivity receiver, starts PingService and triggers the
 * upload and review-check dispatchers; leaving it unregisters the receiver and stops the service.
 * Network changes are recomputed into a ConnectionStatus and rebroadcast locally through a static
 * Handler, alongside helpers for analytics, in-app review, FCM tokens and debug database export.
 */
package com.quarolin.lite;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.quarolin.lite.activity.FirstScreenActivity;
import com.quarolin.lite.checkinreview.CheckImagesInReviewDispatcher;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.importimages.manager.ImportManager;
import com.quarolin.lite.manager.HintManager;
import com.quarolin.lite.manager.LocalCache;
import com.quarolin.lite.manager.PictureManager;
import com.quarolin.lite.manager.UpgradeManager;
import com.quarolin.lite.manager.UserManager;
import com.quarolin.lite.modelrelease.UploadModelReleasesDispatcher;
import com.quarolin.lite.modelrelease.repository.ModelReleaseRepository;
import com.quarolin.lite.models.FirebaseItemData;
import com.quarolin.lite.models.OnlineFileDetails;
import com.quarolin.lite.models.Profile;
import com.quarolin.lite.notifications.NotificationsService;
import com.quarolin.lite.services.FCMMessagingService;
import com.quarolin.lite.services.PingService;
import com.quarolin.lite.upload.UploadManager;
import com.quarolin.lite.upload.UploadNotificationManager;
import com.quarolin.lite.upload.UploadPicturesDispatcher;
import com.quarolin.lite.utils.DeviceInfo;
import com.quarolin.lite.utils.RemoteLog;
import com.quarolin.lite.utils.Utils;
import com.quarolin.lite.workers.WorkersManager;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.otto.Bus;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.NameValuePair;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.parser.ContainerFactory;

/**
 * Registers itself as the lifecycle listener in onCreate, so each activity's transitions pass
 * through the callbacks below and drive the foreground flag.
 */
public class App extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = App.class.getSimpleName();
    public static final String ACTION_CONNECTION_STATUS_CHANGED = "connection_status_changed";
    public static final String CONNECTION_STATUS = "connection_status";
    private static final String IMAGES_FOLDER = "images";
    private static final String MODEL_RELEASES_FOLDER = "modelrelease";
    /**
     * 250 * 1024 * 1024 = 262,144,000 bytes, the upper bound that getCacheSize may lower but never
     * raise for the Picasso memory cache.
     */
    public static final long PICASSO_MEMORY_CACHE_MAX_SIZE = 250 * 1024 * 1024;
    public static final float CACHE_SIZE_PERCENTAGE = 0.3f; // use up to 30% of remaining free memory
    public static final int CACHE_COUNT = 2; // cache 2 images
    private static final String FCM_APP_NAME = "DTS";

    /**
     * Assigned in onCreate. The static helpers dereference it without a null check, so they must
     * not run before the Application has been created.
     */
    private static App sInstance;
    /**
     * Written only under lockObj inside setIsInForeground, but read here without the lock.
     */
    private static boolean isInForeground;
    private static final Object lockObj = new Object();
    private Picasso mPicasso;
    private LruCache mLruCache;
    private File mFolder;
    private File mModelFolder;
    private boolean mIsDebuggable;
    private String mDeviceId;
    /**
     * Otto bus wrapped in MainThreadBus; onCreate registers the user manager, the picture manager
     * and this App on it.
     */
    private Bus mBus = new MainThreadBus(new Bus());
    private Profile mCurrentProfile = new Profile();
    private HintManager hintManager;

    public static boolean isInForeground() {
        return isInForeground;
    }

    /**
     * Applies one foreground transition under lockObj, so receiver registration and service start
     * or stop from overlapping calls do not interleave. It is reached through broadcastForeground,
     * which can deliver the same value several times in a row, so each step tolerates repeats by
     * catching and logging its failure.
     */
    public static void setIsInForeground(boolean value) {
        synchronized (lockObj) {
            App.isInForeground = value;
            Log.d(TAG, "app is in foreground: " + value);
            if (value) {
                // Each entry to the foreground first lets the upload notification manager drop a
                // notification it judges stale.
                new UploadNotificationManager(sInstance.getApplicationContext()).checkAndClearStaleNotification();
                // The field can be null here, so a receiver is created before registering to
                // guarantee an instance exists.
                if (sInstance.mNetworkStatusReceiver == null) {
                    sInstance.mNetworkStatusReceiver = new NetworkStatusReceiver();
                }

                final IntentFilter receiverFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

                // A failed registration is logged and ignored so that the service start and the
                // dispatchers below still run.
                try {
                    // From API 26 the flag-taking overload is used with RECEIVER_NOT_EXPORTED, so
                    // other apps cannot send to this receiver while system connectivity broadcasts
                    // still arrive.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) { // Android 8.0
                       ReceiverCompat.registerReceiver(sInstance, sInstance.mNetworkStatusReceiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        sInstance.registerReceiver(sInstance.mNetworkStatusReceiver, receiverFilter);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Network receiver already registered", e);
                }

                try {
                    // Start failures are logged rather than rethrown, so the foreground transition
                    // continues.
                    Intent pingService = new Intent(sInstance.getApplicationContext(), PingService.class);
                    sInstance.getApplicationContext().startService(pingService);
                } catch(Exception e) {
                    Log.w(TAG, "Failed to start PingService", e);
                }

                DatabaseHandler db = sInstance.getDatabase();
                // Both upload dispatchers start only when the database has pictures eligible for
                // upload. The check of pictures in review runs on every entry to the foreground.
                if (db != null && db.hasPicturesEligibleForUpload()) {
                    Log.d("Services2WorkersMigrate", "Start UploadPicturesDispatcher from App set in foreground");
                    UploadPicturesDispatcher.runNow(sInstance.getApplicationContext(), true);
                    Log.d("Services2WorkersMigrate", "Start UploadModelReleasesDispatcher from App set in foreground");
                    UploadModelReleasesDispatcher.runNow(sInstance.getApplicationContext(), true);
                }
                CheckImagesInReviewDispatcher.runNow(sInstance.getApplicationContext(), true);

            } else {
                // Leaving the foreground stops connectivity listening. Unregistering a receiver
                // that is not registered throws, and that case is logged and ignored.
                NetworkStatusReceiver receiver = sInstance.mNetworkStatusReceiver;
                if (receiver != null) {

                    try {
                        sInstance.unregisterReceiver(receiver);
                    } catch (Exception e) {
                        Log.w(TAG, "Network receiver not registered", e);
                    }
                }

                try {
                    // PingService is stopped on every background transition, mirroring the start
                    // above.
                    Intent pingService = new Intent(sInstance.getApplicationContext(), PingService.class);
                    sInstance.getApplicationContext().stopService(pingService);
                } catch(Exception e) {
                    Log.w(TAG, "Failed to stop PingService", e);
                }
            }
        }
    }

    private PictureManager mPictureManager;
    private NotificationsService mNotificationsService;
    private DatabaseHandler mDatabase;
    private Preferences mPref;
    private DisplayMetrics mDisplayMetrics;
    private UploadManager mUploadManager;
    private ImportManager mImportManager;
    private ModelReleaseRepository mModelReleaseRepository;
    private UserManager mUserManager;

    private ConnectionStatus mConnectionStatus;

    private LocalCache mLocalCache;

    /**
     * Histories filled by setBatteryLevel and setCharging. Each call appends one timestamped
     * entry, and the getters hand out these live lists.
     */
    private ArrayList<BatteryLevelWithTime> mBatteryLevel = new ArrayList<BatteryLevelWithTime>();
    private ArrayList<ChargingWithTime> mCharging = new ArrayList<ChargingWithTime>();

    /**
     * Starts true. The first refresh that finds no network therefore flips it and broadcasts,
     * while a connected first refresh broadcasts because the status changes from null.
     */
    private AtomicBoolean mConnectionActive = new AtomicBoolean(true);
    /**
     * Static so every App method shares one handler; it turns each message into a local
     * ACTION_CONNECTION_STATUS_CHANGED broadcast.
     */
    private static final Handler mConnectionActiveHandler = new ConnectionStatusChangedHandler();

    /**
     * Keyed by image dimension when one is given, otherwise by image name. Every read and write in
     * this class holds mImageDetailsMapLock.
     */
    private HashMap<String, OnlineFileDetails> mImageDetailsMap = new HashMap<String, OnlineFileDetails>();
    private ReentrantLock mImageDetailsMapLock = new ReentrantLock();

    private boolean mGlobalProgressBarVisible = false;

    private float mCurrentProgress = 0;

    private Date mLastServerDate;
    /**
     * Created eagerly. setIsInForeground also recreates it if it has been set to null.
     */
    private NetworkStatusReceiver mNetworkStatusReceiver = new NetworkStatusReceiver();

    private FirebaseAnalytics mFirebaseAnalytics;

    private ReviewManager reviewManager;
    private ReviewInfo reviewInfo;
    public boolean dismissNoNetworkBar = false;

    public enum ConnectionStatus {
        WIFI, MOBILE, NONE
    }

    /**
     * Charging state paired with the Utils.getDate string taken when it was recorded.
     */
    public static class ChargingWithTime {
        public boolean charging;
        public String date;

        public ChargingWithTime(boolean charging, String date) {
            this.charging = charging;
            this.date = date;
        }
        public String toString() {
            return "charging status: " + charging + " date: " + date + "\n";
        }
    }

    /**
     * Battery level paired with the Utils.getDate string taken when it was recorded.
     */
    public static class BatteryLevelWithTime {
        public float batteryLevel;
        public String date;

        public BatteryLevelWithTime(float batteryLevel, String date) {
            this.batteryLevel = batteryLevel;
            this.date = date;
        }

        public String toString() {
            return "batteryLevel: " + batteryLevel + " date: " + date + "\n";
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed before any class from a secondary dex is loaded, which is why
        // this runs here, ahead of onCreate.
        MultiDex.install(this);
    }

    /**
     * Constructed along with the App, so it is bound to the main thread's looper, and the
     * debounced foreground updates run there.
     */
    private final Handler broadcastHandler = new Handler();
    /**
     * Debounces lifecycle events. Each call cancels whatever is still pending and posts its own
     * value 100 ms later, so only the last event in a burst applies. For example, paused(A)
     * followed by resumed(B) within 100 ms applies only true, and the app never drops to
     * background between activities.
     */
    private void broadcastForeground(final boolean isForeground) {
        broadcastHandler.removeCallbacksAndMessages(null);
        broadcastHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                App.setIsInForeground(isForeground);
            }
        }, 100);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated: " + activity.getClass().getName());
        // Creation, start and resume all signal foreground; only pause signals background, and a
        // following resume cancels it.
        broadcastForeground(true);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "onActivityStarted: " + activity.getClass().getName());
        broadcastForeground(true);
    }


    /**
     * Shows the Play in-app review only after a chain of gates. The first call with no recorded
     * install date just stores now and returns. After that it requires an app age of at least 5
     * days, at least 10 app openings and a recorded app start. It also needs 30 days since the
     * last review, unless none is recorded. The age, openings and 30-day gates are skipped in
     * debug mode, which uses FakeReviewManager instead.
     */
    public void checkLaunchReview(Activity activity) {
        // Preconditions
        final long install = mPref.getAppInstallDate();
        if (install <= 0) {
            mPref.setAppInstallDate(System.currentTimeMillis());
            return;
        } else {
            // and the app is at least 5 days old... or isDebugMode()
            if (!isDebugMode() && System.currentTimeMillis() - install < 5*24*60*60*1000) {
                return;
            }

            // and let's give them a chance to navigate a bit... or isDebugMode()
            if (!isDebugMode() && App.getInstance().getUserPreferences().getOpeningAppCount() < 10) {
                return;
            }

            // only after a recorded app start
            if (mPref.getLastAppStart() == 0) { return; }

            // but not less than 30 days apart
            if (!isDebugMode()) {
                long timestamp = mPref.getLastReview();
                // The L suffix is needed because 30 days in ms is 2,592,000,000, which exceeds
                // Integer.MAX_VALUE (2,147,483,647) and would overflow in int arithmetic.
                if (timestamp > 0 && System.currentTimeMillis() - timestamp < 30L * 24 * 60 * 60 * 1000) {
                    return;
                }
            }
        }

        if (isDebugMode()) {
            reviewManager = new FakeReviewManager(activity);
        } else {
            reviewManager = ReviewManagerFactory.create(activity);
        }

        // Both steps are asynchronous: requesting the ReviewInfo and then launching the flow with
        // it, each reporting through a completion listener.
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                reviewInfo = task.getResult();
                Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                Log.d("ReviewFlow", "launchReviewFlow() called, waiting for completion...");
                flow.addOnCompleteListener(doneTask -> {
                    // The flow has finished.
                    Log.d("ReviewFlow", "launchReviewFlow() completed. Success="+doneTask.isSuccessful());
                    // The review timestamp is stored whenever the flow completes, successful or
                    // not, so the 30-day gate restarts after any attempt.
                    mPref.setLastReview();
                    // send firebase analytics
                    Map<String, String> parameters = new HashMap<>();
                    String clientId = mPref.getClientId();
                    parameters.put(FirebaseItemData.Id.toString(), clientId);
                    parameters.put(FirebaseItemData.Category.toString(), "UX");
                    parameters.put(FirebaseItemData.Action.toString(), "Review App - In-App");
                    App.getInstance().sendFirebaseAnalytics(parameters);
                });
            } else {
                // There was some problem getting the ReviewInfo.
                Log.w("ReviewFlow", "Failed to get ReviewInfo.");
            }
        });

    }


    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "onActivityResumed: " + activity.getClass().getName());
        broadcastForeground(true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "onActivityPaused: " + activity.getClass().getName());
        // Pause posts false, and a resume within 100 ms cancels it.
        broadcastForeground(false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Stopping an activity only logs and does not change the foreground state.
        Log.d(TAG, "onActivityStopped: " + activity.getClass().getName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d(TAG, "onActivitySaveInstanceState: ");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "onActivityDestroyed: " + activity.getClass().getName());
        // Each destroyed activity stamps the last-access time in preferences.
        App.getInstance().getPreferences().setLastAccess();
    }

    /**
     * The order below matters. sInstance must be set before anything calls getInstance, the
     * preferences must exist before the credentials and the upgrade use them, and the managers are
     * created before they are registered on the bus.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        // Set before the getInstance calls that follow, otherwise they would return null.
        sInstance = this;
        mDatabase = new DatabaseHandler(this);
        mPref = new Preferences(this);

        mFolder = new File(getInstance().getFilesDir(), IMAGES_FOLDER);
        mFolder.mkdirs();

        mModelFolder = new File(getInstance().getFilesDir(), MODEL_RELEASES_FOLDER);
        mModelFolder.mkdirs();

        String androidId = Settings.Secure
                .getString(getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);

        // When ANDROID_ID is null or empty, the id falls back to brand and model joined by an
        // underscore, which is not unique per device.
        mDeviceId = TextUtils.isEmpty(androidId) ? Build.BRAND + "_" + Build.MODEL : androidId;

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Computes the initial ConnectionStatus and broadcasts it before any screen queries it.
        refreshConnectionStatus();

        // Managers are created only if absent, then registered on the bus so they receive its
        // events.
        if (mUserManager == null) {
            mUserManager = new UserManager(this);
        }
        mBus.register(mUserManager);

        if (mPictureManager == null) {
            mPictureManager = new PictureManager(mBus, getApplicationContext());
        }
        mBus.register(mPictureManager);
        mBus.register(this);

        // The memory cache size comes from free memory at startup and is capped at
        // PICASSO_MEMORY_CACHE_MAX_SIZE.
        mLruCache = new LruCache(getCacheSize(PICASSO_MEMORY_CACHE_MAX_SIZE));
        Picasso.Builder picassoBuilder = new Picasso.Builder(this);
        picassoBuilder.memoryCache(mLruCache);
        // Picasso's debug indicators follow isListDebugMode, and its internal logging is turned
        // off.
        picassoBuilder.indicatorsEnabled(isListDebugMode()).loggingEnabled(false);
        picassoBuilder.listener(new Picasso.Listener() {
            @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                // Failed image loads are only printed and not otherwise reported.
                exception.printStackTrace();
            }
        });
        mPicasso = picassoBuilder.build();
        mDisplayMetrics = getResources().getDisplayMetrics();
        // Taken from the manifest's debuggable flag, not from isDebugMode.
        mIsDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (isDbDebugMode()) {
            // StrictMode leak detection with log-only penalties, enabled only when isDbDebugMode
            // returns true.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedClosableObjects() // tracks cursor leaks
                    .detectLeakedSqlLiteObjects()
                    .penaltyLog()
                    .build());
        }
        setupLocalCache();
        if (mPref != null) {
            // The per-user and per-email preferences are loaded only for a logged-in user;
            // resetting the last picture details runs for everyone.
            if (mPref.isLoggedIn()) {
                mPref.initUserPreferences(mPref.getUsername());
                mPref.initEmailPreferences(mPref.getEmail());
            }
            mPref.resetLastPictureDetails();
        }

        // Seeds the network layer with whatever credentials and tokens are stored; for a
        // signed-out user these are the stored values as they stand.
        Connection.setCredentials(mPref.getUsername(), mPref.getPassword(), mPref.getAnonymousToken(), mPref.getToken(), mPref.getSessionUrl());
        mNotificationsService = new NotificationsService(this);
        WorkersManager.initializeAllWorkers(this);
        hintManager = new HintManager(this);

        UpgradeManager upgrade = UpgradeManager.getInstance();
        // The upgrade runs after the database, preferences and workers are in place.
        upgrade.doUpgrade();

        // checkLaunchReview refuses to run until this timestamp is non-zero.
        getPreferences().setLastAppStart();
    }

    public void setupLocalCache() {
        mLocalCache = new LocalCache();
    }

    public File getImagesFolder() {
        return mFolder;
    }

    public File getModelFolder() {
        return mModelFolder;
    }

    public String getUniqueDeviceId() {
        return mDeviceId;
    }

    public PictureManager getPictureManager() {
        return mPictureManager;
    }

    public DisplayMetrics getDisplayMetrics() {
        return mDisplayMetrics;
    }

    public Bus getBus() {
        return mBus;
    }

    public Picasso getPicassoImageLibrary() {
        return mPicasso;
    }

    public DatabaseHandler getDatabase() {
        return mDatabase;
    }

    public Preferences getPreferences() {
        return mPref;
    }

    /**
     * Unlike getPreferences, this reloads the user and email preferences on every call, so it
     * reflects an account change at the cost of re-initialising.
     */
    public Preferences getUserPreferences() {
        if (mPref != null) {
            mPref.initUserPreferences(mPref.getUsername());
            mPref.initEmailPreferences(mPref.getEmail());
        }
        return mPref;
    }

    public UploadManager getUploadManager() {
        // Created lazily on first use and reused afterwards.
        if (mUploadManager == null) {
            mUploadManager = new UploadManager(this);
        }
        return mUploadManager;
    }

    public ImportManager getImportManager() {
        if (mImportManager == null) {
            mImportManager = new ImportManager();
        }
        return mImportManager;
    }

    public NotificationsService getNotificationsService() {
        return mNotificationsService;
    }

    public void putInImageDetailsMap(String imageDimension, String imageName, OnlineFileDetails details) {
        mImageDetailsMapLock.lock();
        try {
            // A null dimension falls back to the name as the key, so a dimension and a name with
            // the same text share one entry.
            mImageDetailsMap.put(imageDimension == null ? imageName : imageDimension, details);
        } finally {
            mImageDetailsMapLock.unlock();
        }
    }

    public ModelReleaseRepository getModelReleaseRepository() {
        if (mModelReleaseRepository == null) {
            mModelReleaseRepository = new ModelReleaseRepository(getDatabase());
        }

        return mModelReleaseRepository;
    }

    public OnlineFileDetails getImageOnlineDetails(String imageDimension, String imageName) {
        mImageDetailsMapLock.lock();
        try {
            return mImageDetailsMap.get(imageDimension == null ? imageName : imageDimension);
        } finally {
            mImageDetailsMapLock.unlock();
        }
    }

    public ConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }

    /**
     * WIFI always allows upload, MOBILE only when cellular upload is enabled in preferences, and
     * NONE or a still-null status never allows it.
     */
    public boolean canUploadNow() {
        ConnectionStatus status = getConnectionStatus();
        Preferences pref = getPreferences();

        return (status == ConnectionStatus.WIFI || (status == ConnectionStatus.MOBILE && pref.isCellularUpload()));
    }

    /**
     * Maps the active network to a ConnectionStatus and reports changes through
     * setConnectionActive. A connected network that is neither Wi-Fi nor mobile leaves the
     * previous status in place, so on the first call it stays null.
     */
    public ConnectionStatus refreshConnectionStatus() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            ConnectionStatus previous = mConnectionStatus;
            if (network.getType() == ConnectivityManager.TYPE_WIFI) {
                mConnectionStatus = ConnectionStatus.WIFI;
            } else if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
                mConnectionStatus = ConnectionStatus.MOBILE;
            }
            // Passing the old and new types lets a switch between Wi-Fi and mobile broadcast even
            // though connectivity stayed on.
            setConnectionActive(true, mConnectionStatus, previous);
        } else {
            mConnectionStatus = ConnectionStatus.NONE;
            setConnectionActive(false);
        }
        return mConnectionStatus;
    }

    /**
     * Without statuses, a broadcast happens only when the active flag itself flips.
     */
    public void setConnectionActive(boolean value) {
        setConnectionActive(value, null, null);
    }

    public void setConnectionActive(boolean value, ConnectionStatus current, ConnectionStatus previous) {
        // getAndSet swaps the flag atomically and returns the old value for comparison. For
        // example, true to true with WIFI to MOBILE broadcasts, while true to true with WIFI to
        // WIFI does not.
        boolean previousValue = mConnectionActive.getAndSet(value);
        if (previousValue != value || current != previous) {
            Message message = new Message();
            Bundle messageData = new Bundle();
            // Listeners receive only the boolean under CONNECTION_STATUS, not the Wi-Fi or mobile
            // type.
            messageData.putBoolean(CONNECTION_STATUS, value);
            message.setData(messageData);
            mConnectionActiveHandler.sendMessage(message);
        }
    }

    public boolean isConnectionActive() {
        return mConnectionActive.get();
    }

    public ArrayList<BatteryLevelWithTime> getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(float batteryLevel) {
        // Appends a new reading each call and never replaces an earlier one.
        mBatteryLevel.add(new BatteryLevelWithTime(batteryLevel, Utils.getDate()));
    }

    public ArrayList<ChargingWithTime> getChargingHistory() {
        return mCharging;
    }

    public void setCharging(boolean isCharging) {
        mCharging.add(new ChargingWithTime(isCharging, Utils.getDate()));
    }

    public String getDeviceName() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceVersion() {
        return Build.VERSION.RELEASE;
    }


    public String getAppName() {
        // Resolves the manifest label resource into text.
        return getString(getApplicationInfo().labelRes);
    }

    public String getAppVersion() {
        String versionName;
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionName = pinfo.versionName;
        return versionName;
    }

    public String getFcmAppName() {
        return FCM_APP_NAME;
    }

    public boolean isDebuggable() {
        return mIsDebuggable;
    }


    /**
     * json-simple containers that keep insertion order: LinkedHashMap for objects and LinkedList
     * for arrays, so parsed keys come back in document order.
     */
    ContainerFactory mOrderedKeyFactory = new ContainerFactory() {
        @Override
        public List creatArrayContainer() {
            return new LinkedList();
        }

        @Override
        public Map createObjectContainer() {
            return new LinkedHashMap();
        }
    };

    public ContainerFactory getOrderedKeyFactory() {
        return mOrderedKeyFactory;
    }

    public static App getInstance() {
        return sInstance;
    }

    public boolean isGlobalProgressBarVisible() {
        return mGlobalProgressBarVisible;
    }

    public void setGlobalProgressBarVisible(boolean value) {
        mGlobalProgressBarVisible = value;
    }

    public float getCurrentProgress() {
        return mCurrentProgress;
    }

    public void setCurrentProgress(float value) {
        mCurrentProgress = value;
    }

    public LocalCache getLocalCache() {
        return mLocalCache;
    }

    public HintManager getHintManager() {
        return hintManager;
    }

    @Override
    public void onTerminate() {
        // The database is closed before the cache; a cache close failure is printed and does not
        // stop super.onTerminate.
        mDatabase.close();
        try {
            mLocalCache.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onTerminate();
    }

    public void sendFirebaseAnalyticsCurrentScreenName(String screenName) {
        Map<String, String> parameters = new HashMap<>();
        // A screen view is sent as the Screen parameter, which sendFirebaseAnalytics maps to
        // ITEM_NAME.
        parameters.put(FirebaseItemData.Screen.toString(), screenName);
        sendFirebaseAnalytics(parameters);
    }

    /**
     * Logs a select_content event built from the given id, action or screen and category parameters.
     */
    public void sendFirebaseAnalytics(Map<String, String> parameters) {
        Bundle bundle = new Bundle();
        if (parameters.containsKey(FirebaseItemData.Id.toString())) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, parameters.get(FirebaseItemData.Id.toString()));
        }

        // When both Action and Screen are present, Action wins as ITEM_NAME and Screen is dropped.
        if (parameters.containsKey(FirebaseItemData.Action.toString())) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, parameters.get(FirebaseItemData.Action.toString()));
        } else if (parameters.containsKey(FirebaseItemData.Screen.toString())) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, parameters.get(FirebaseItemData.Screen.toString()));
        }

        if (parameters.containsKey(FirebaseItemData.Category.toString())) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, parameters.get(FirebaseItemData.Category.toString()));
        }
        // Always logged as SELECT_CONTENT; any keys that are absent are simply left out of the
        // bundle.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public Date getLastServerDate() {
        return mLastServerDate;
    }

    public void setLastServerDate(Date value) {
        mLastServerDate = value;
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Does nothing when no view in the activity has focus.
        if (activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Walks the view tree depth-first. The listener goes on every view except EditText, including
     * the containers themselves, so touching anywhere outside a text field reaches onTouch.
     */
    public static void setupUI(View view, final View.OnTouchListener onTouch) {
        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(onTouch);
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView, onTouch);
            }
        }
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset: 16
     * bytes become 32 characters. An empty string is returned if MD5 is unavailable.
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte into 0 to 255. Byte 0x0A yields "a",
                // which the loop pads to "0a", so every byte becomes exactly two characters.
                String hex = Integer.toHexString(0xFF & aMessageDigest);
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public File _debugGetDatabaseFile() throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = getPackageManager().getPackageInfo(
                getPackageName(), 0);
        // Builds the database path inside the app's data directory by joining dataDir,
        // "/databases/" and the file name.
        String path = packageInfo.applicationInfo.dataDir + "/databases/"
                + "dreamstime.db";
        File dbFile = new File(path);
        return dbFile;
    }

    public FileInputStream _debugGetDatabaseInputStream() throws PackageManager.NameNotFoundException, FileNotFoundException {
        File dbFile = _debugGetDatabaseFile();
        FileInputStream fis = new FileInputStream(dbFile);
        return fis;
    }

    public void _debugCopyDatabaseToSdcard() {
        try {
            File outputFile = new File("/mnt/sdcard/" + "dreamstime.db");
            // try-with-resources closes both streams even when a copy write throws.
            try (FileInputStream fis = _debugGetDatabaseInputStream();
                 FileOutputStream fos = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[4096];
                int read;
                // Copies in 4 KB chunks until read returns -1 at end of file.
                while ((read = fis.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Error Package name not found ", e);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.w(TAG, "Database file not found/not accessible", e);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void _debugSendDatabase() {
        // Runs on a new thread because network I/O is not allowed on the main thread. Errors are
        // printed and sent through RemoteLog rather than thrown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    String urlString = "https://api.example/api/service.php";
                    URL uploadUrl = new URL(urlString);
                    connection = (HttpURLConnection) uploadUrl.openConnection();
                    connection.setRequestMethod("POST");
                    // Allow Inputs & Outputs
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    final String boundary = "*****";
                    connection.setRequestProperty("Content-Type",
                            "multipart/form-data; boundary=" + boundary);
                    DataOutputStream os = new DataOutputStream(connection.getOutputStream());
                    // Each part is preceded by a boundary line, starting with this opening one,
                    // and each device-info part ends with the next boundary.
                    os.writeBytes("--" + boundary + "\r\n");

                    List<NameValuePair> values = DeviceInfo.getInfoAsList(App.getInstance().getApplicationContext());
                    for (NameValuePair nvp : values) {
                        String nvpName = nvp.getName();
                        String nvpValue = nvp.getValue();
                        if (nvpValue == null) {
                            // A missing value is sent as an empty field so the part stays well
                            // formed.
                            nvpValue = "";
                        }
                        os.writeBytes("Content-Disposition: form-data; name=" + "\"" + nvpName + "\"" + "\r\n");
                        os.writeBytes("\r\n");
                        os.writeBytes(nvpValue);
                        os.writeBytes("\r\n");
                        os.writeBytes("--" + boundary + "\r\n");
                    }


                    // The file part's field name carries the app label, so uploads from different
                    // app labels can be told apart.
                    os.writeBytes("Content-Disposition: form-data; name=\"database."
                            + App.this.getAppName() + "\"; filename=\"database\"\r\n");

                    os.writeBytes("\r\n");

                    File dbFile = App.getInstance()._debugGetDatabaseFile();
                    try (FileInputStream fis = new FileInputStream(dbFile)) {

                        // Reads in chunks of at most 1 MB sized by available(). An empty file
                        // gives a zero-length buffer, so the loop writes nothing.
                        int bufferSize = Math.min(fis.available(), 1 * 1024 * 1024); // 1MB
                        byte[] buffer = new byte[bufferSize];

                        // we read max. bufferSize bytes from uploadFIle, no questions asked
                        int bytesRead = fis.read(buffer, 0, bufferSize);
                        while (bytesRead > 0) {
                            os.write(buffer, 0, bytesRead);
                            bufferSize = Math.min(fis.available(), 1 * 1024 * 1024);
                            bytesRead = fis.read(buffer, 0, bufferSize);
                        }
                    }
                    os.writeBytes("\r\n");
                    // A trailing "--" after the boundary closes the multipart body.
                    os.writeBytes("--" + boundary + "--" + "\r\n");


                    // Response code from the server
                    connection.getResponseCode();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    RemoteLog.d(TAG, e);
                } catch (IOException e) {
                    e.printStackTrace();
                    RemoteLog.d(TAG, e);
                } finally {
                    if (connection != null) {
                        // Runs on success and on error, so the connection is released either way.
                        connection.disconnect();
                    }
                }
            }
        }).start();

    }

    public void updateCurrentProfile(JSONObject dto) {
        try {
            // On a JSON or date parse failure the exception is printed and the previous profile is
            // kept.
            mCurrentProfile = new Profile(dto);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public Profile getCurrentProfile() {
        return mCurrentProfile;
    }

    public static void signOut(Context context) {
        // Sent through RemoteLog as an Exception so the sign-out carries a stack trace of its
        // caller.
        RemoteLog.d(TAG, new Exception("App sign out"));
        App.getInstance().getUserService().logout(context);
        Intent signOutIntent = new Intent(context, FirstScreenActivity.class);
        // NEW_TASK lets this start from a non-activity context, and CLEAR_TASK removes the
        // existing back stack so the user cannot navigate back into signed-in screens.
        signOutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(signOutIntent);
    }

    /**
     * Sizes the image memory cache from current free memory. Example: 1,000,000,000 free bytes *
     * 0.3 / 2 = 150,000,000, which is below the 262,144,000 cap and so is used. With zero free
     * memory the computed size is not positive and the cap is returned unchanged.
     */
    public static int getCacheSize(long maxSize) {
        long memory = DeviceInfo.getFreeMemory();
        String readableMemory = DeviceInfo.bytesToHuman(memory);

        Log.d(TAG, "free device memory: " + readableMemory);

        long size = (long)(memory * CACHE_SIZE_PERCENTAGE) / CACHE_COUNT;

        if (size > 0) {
            maxSize = Math.min(maxSize, size);
        }

        Log.d(TAG, "max cache size: " + DeviceInfo.bytesToHuman(maxSize));

        // Math.round on the long yields an int, and that int is what Picasso's LruCache takes as
        // its size.
        return Math.min(Integer.MAX_VALUE, Math.round(maxSize));
    }

    public UserManager getUserService() {
        return mUserManager;
    }

    /**
     * Fetches the FCM token asynchronously and passes it to FCMMessagingService.register. A failed
     * task is logged remotely, and an empty token is ignored.
     */
    public void fcmRegister() {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            RemoteLog.d(TAG, task.getException());
                            return;
                        }

                        // Get the FCM registration token
                        String token = task.getResult();

                        if (!TextUtils.isEmpty(token)) {
                            FCMMessagingService.register(getApplicationContext(), token);
                        }
                    });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors fcmRegister, but hands the current token to FCMMessagingService.unregister.
     */
    public void fcmUnregister() {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            RemoteLog.d(TAG, task.getException());
                            return;
                        }

                        // Get the FCM registration token
                        String token = task.getResult();

                        if (!TextUtils.isEmpty(token)) {
                            FCMMessagingService.unregister(getApplicationContext(), token);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PendingIntent getPendingIntent() {
        Intent intent = new Intent(getApplicationContext(), FirstScreenActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse and update the same
        // PendingIntent. FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public boolean hasReadPermission() {
        // API 33 replaced broad storage reads with READ_MEDIA_IMAGES, so the permission checked
        // depends on the running version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        } else {
            return (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED);
        }
    }

    public boolean isBuyersAppInstalled() {
        // Asks Utils whether the companion buyer package is installed on the device.
        return Utils.isAppInstalled(getApplicationContext(), "com.quarolin.buy");
    }

    public void openBuyersApp(Context activity, Uri updateFormData) {
        Utils.openApp(activity, "com.quarolin.buy", updateFormData);
    }

    public void openBuyersApp(Context activity) {
        openBuyersApp(activity, null);
    }

    /**
     * Fixed debug switches: each of these returns false as written, so the code paths gated on
     * them are not taken.
     */
    public static boolean isListDebugMode() {
        return false;
    }

    /**
     * Runs on the looper that was current when the class initialised the handler. It forwards the
     * message bundle as extras on a local broadcast that stays inside the app.
     */
    private static class ConnectionStatusChangedHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent(App.ACTION_CONNECTION_STATUS_CHANGED);
            intent.putExtras(msg.getData());
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        }
    }

    /**
     * @return true or false depending if the debug mode is on or off
     */
    public static boolean isDebugMode() {
        return false;
    }

    public static boolean isApiLogDebugMode() {
        return false;
    }

    public static boolean isDbDebugMode() {
        return false;
    }

    /**
     * Connectivity receiver registered while the app is in the foreground. Each broadcast
     * refreshes the status first, so canUploadNow below sees the new network.
     */
    public static class NetworkStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent ) {

            App.getInstance().refreshConnectionStatus();
            // Uploads restart only if the app is still in the foreground, the connection allows
            // upload and the database holds eligible pictures.
            if (App.isInForeground() &&
                    App.getInstance().canUploadNow()) {
                DatabaseHandler db = App.getInstance().getDatabase();
                if (db != null && db.hasPicturesEligibleForUpload()) {
                    Log.d("Services2WorkersMigrate", "Start UploadPicturesDispatcher from App network receiver");
                    UploadPicturesDispatcher.runNow(App.getInstance().getApplicationContext(), true);
                    Log.d("Services2WorkersMigrate", "Start UploadModelReleasesDispatcher from App network receiver");
                    UploadModelReleasesDispatcher.runNow(App.getInstance().getApplicationContext(), true);
                }
            }
        }
    }



}
