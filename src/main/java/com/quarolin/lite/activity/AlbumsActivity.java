/*
 * Lists the device's photo albums, one per media bucket, and offers site-import buttons plus a
 * one-time first-login dialog. onStart registers the event bus, a media broadcast receiver and a
 * MediaStore observer, and onStop undoes all three after aborting any running load. Media events
 * and database changes go through rebake, which restarts the WorkerTask only when the unmounted or
 * scanning state actually changes. WorkerTask reads the bucket ids, publishes each non-empty Album
 * as soon as it is built, then loads the thumbnails and asks the adapter to redraw. Import
 * availability is refetched over the bus on every resume, and each reply updates the shared
 * ImportStatus and the button row.
 */
package com.quarolin.lite.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import com.android.camera.gallery.IImageList;
import com.android.camera.gallery.ImageManager;
import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.adapter.AlbumsAdapter;
import com.quarolin.lite.events.FetchCommunityStatsEvent;
import com.quarolin.lite.events.LoadedCommunityStatsEvent;
import com.quarolin.lite.importimages.activity.ImportAlbumActivity;
import com.quarolin.lite.importimages.events.FetchImportStatusEvent;
import com.quarolin.lite.importimages.events.LoadedImportStatusEvent;
import com.quarolin.lite.importimages.models.ImportStatus;
import com.quarolin.lite.models.Album;
import com.quarolin.lite.permissionaware.PermissionAwareActivity;
import com.quarolin.lite.utils.Utils;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The album list is first filled when a required permission is granted, and later refilled by
 * media changes or a sort change.
 */
public class AlbumsActivity extends PermissionAwareActivity {

    public static final String TAG = "AlbumsActivity";

    public static final String EXTRA_FIRST_LOGIN = "first_login";

    /**
     * Sort modes passed to AlbumsAdapter.updateDisplay; mSort holds the current one and starts as
     * SORT_DATE.
     */
    public static final int SORT_DATE = 0;
    public static final int SORT_ALPHA = 1;

    private int mSort = SORT_DATE;

    private ListView mListView;
    private AlbumsAdapter mAdapter;

    /**
     * Built while the activity is constructed on the main thread, so runnables posted from the
     * background task and observer callbacks run on the UI thread.
     */
    private Handler mHandler = new Handler();

    private WorkerTask mWorkerTask;

    /**
     * Last media state seen by rebake; both are reset to false in onStart, and rebake acts only
     * when a new state differs from them.
     */
    private boolean mUnmounted;
    private boolean mScanning;

    private Dialog mMediaScanningDialog;

    private BroadcastReceiver mReceiver;
    private ContentObserver mDbObserver;

    private ImportStatus importStatus;
    /**
     * Keys must match the site strings used by onClick and by ImportStatus.getImportStatus.
     */
    private Map<String, LinearLayout> mImportButtons = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setProgressBarShowable(true);

        setContentView(R.layout.activity_albums);

        fixInsets();

        mListView = (ListView)findViewById(R.id.lvAlbums);
        // Each list item is an Album, which starts its own screen for the tapped album.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            Album album = (Album)parent.getItemAtPosition(position);
            album.launch(AlbumsActivity.this);
        });


        // ImportStatus is a shared instance, so any status already loaded decides the first
        // toggleImport call before the network replies arrive.
        importStatus = ImportStatus.getInstance();
        mImportButtons.put("instagram", (LinearLayout) findViewById(R.id.import_instagram));
        mImportButtons.put("google", (LinearLayout) findViewById(R.id.import_google));

        toggleImport();

        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                onReceiveMediaBroadcast(intent);
            }
        };

        mDbObserver = new ContentObserver(mHandler) {

            @Override
            public void onChange(boolean selfChange) {
                // Any change under the external images URI re-checks whether the scanner is
                // running; rebake then ignores the change unless the mount or scanning state
                // flipped.
                rebake(false, ImageManager.isMediaScannerScanning(getContentResolver()));
            }
        };

        mAdapter = new AlbumsAdapter(getLayoutInflater());

        mListView.setAdapter(mAdapter);

        enableNoConnectivityNotif();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refetches the status of every import site on each resume; the replies arrive in
        // onImportStatusLoaded.
        getImportStatus();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so that later getIntent calls, such as the first-login check
        // in onStart, see the new extras.
        setIntent(intent);

        String errorMessage = null;

        final Uri data = intent.getData();
        // Authorization failures come back as a "dts" scheme URI whose host names the failed site;
        // each host maps to its own toast text.
        if (data != null && "dts".equals(data.getScheme()) && "auth_instagram_error".equals(data.getHost())) {
            errorMessage = "Instagram authorization failed";
        }

        if (data != null && "dts".equals(data.getScheme()) && "auth_google_error".equals(data.getHost())) {
            errorMessage = "Google Photos authorization failed";
        }

        if (errorMessage != null) {
            final String finalErrorMessage = errorMessage;

            // The toast is posted to the main looper instead of being shown inline.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AlbumsActivity.this, finalErrorMessage, Toast.LENGTH_LONG).show();
                }
            });
        }


    }

    @Override
    protected void onStart() {
        // Registered before the first-login check, so the LoadedCommunityStatsEvent reply to the
        // fetch posted below can reach this activity.
        App.getInstance().getBus().register(this);

        // Without cached community stats the dialog waits: a loading dialog is shown and the stats
        // are fetched, and onCommunityStatsLoaded calls firstLogin later.
        if (getIntent().hasExtra(EXTRA_FIRST_LOGIN)){
            if (App.getInstance().getPreferences().getCommunityStats() == null) {
                showLoadingDialog();
                getBus().post(new FetchCommunityStatsEvent());
            } else {
                firstLogin();
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);

        // Media mount and scanner broadcasts carry a file-scheme data URI, and a filter with no
        // data scheme would not match them.
        filter.addDataScheme("file");
        // From Android O the flagged overload is used, so the receiver is registered as not
        // exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }


        getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mDbObserver);

        // Resetting here means the first broadcast or observer change after a restart is compared
        // against a mounted, idle state.
        mUnmounted = false;
        mScanning = false;

		super.onStart();
	}

	@Override
	public void onStop() {
        // Cancels the load first, so no progress reaches the adapter after the receivers and the
        // bus are gone.
        abortWorker();

        App.getInstance().getBus().unregister(this);

        unregisterReceiver(mReceiver);

        getContentResolver().unregisterContentObserver(mDbObserver);

		super.onStop();
	}

    @Override
    protected void onDestroy() {
        // Empties the adapter and detaches it from the list before the activity is destroyed.
        AlbumsAdapter adapter = (AlbumsAdapter)mListView.getAdapter();
        if (adapter != null) {
            adapter.clear();
        }
        mListView.setAdapter(null);

        super.onDestroy();
    }

    @Override
    public void onPermissionGranted(String permission) {
        // Optional permissions do not start a load; only a required grant does.
        if (isOptionalPermission(permission)) {
            return;
        }

        startWorker();
    }

    AlertDialog mFirstLoginDialog;
    /**
     * Builds the dialog once and reuses it; the extra is removed afterwards so that later onStart
     * or stats callbacks do not show it again.
     */
    public void firstLogin() {

        JSONObject communityStats = App.getInstance().getPreferences().getCommunityStats();
        String messageArg = getString(R.string.million, "34");

        if (communityStats != null){
            try{
                // The user total is shown in whole millions, rounded down: 34,500,000 / 1E06 =
                // 34.5, floor gives 34.0, and the "#" format prints "34". Without stats, or when
                // the key cannot be read, the text falls back to "34".
                Double millionContributors = Math.floor(communityStats.getInt("TotalUsers") / 1E06);
                messageArg = getString(R.string.million, new DecimalFormat("#").format(millionContributors));

            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        if (mFirstLoginDialog == null){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle(getString(R.string.alert_contributor_title));
            alertDialogBuilder.setMessage(getString(R.string.alert_contributor_message, messageArg));
            alertDialogBuilder.setPositiveButton(R.string.alert_contributor_ok, null);
            mFirstLoginDialog = alertDialogBuilder.create();
            mFirstLoginDialog.setCancelable(false);
        }

        if(!mFirstLoginDialog.isShowing()){
            mFirstLoginDialog.show();
        }
        getIntent().removeExtra(EXTRA_FIRST_LOGIN);
    }

    private void startWorker() {
        // The list is emptied before the new task runs, because the task re-adds every album from
        // scratch.
        mAdapter.clear();

        if (mWorkerTask != null) {
            mWorkerTask.cancel(true);
        }

        mWorkerTask = new WorkerTask();
        mWorkerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	private void toggleImport(){
        // The toolbar starts out following the global enabled flag, but any site with a usable
        // status forces it visible in the loop below.
        findViewById(R.id.import_toolbar).setVisibility(importStatus.isEnabled() ? View.VISIBLE : View.GONE);

        for (String site: mImportButtons.keySet()){
            final String siteStatus = importStatus.getImportStatus(site);

            // A null status or "NotAllowed" hides the button and removes its listener, so it
            // cannot be tapped.
            if (siteStatus == null || "NotAllowed".equals(siteStatus)) {
                mImportButtons.get(site).setVisibility(View.GONE);
                mImportButtons.get(site).setOnClickListener(null);
            } else {
                findViewById(R.id.import_toolbar).setVisibility(View.VISIBLE);
                mImportButtons.get(site).setVisibility(View.VISIBLE);
                // Taps go to this activity's onClick, which maps the view id back to its site key.
                mImportButtons.get(site).setOnClickListener(this);
            }
        }
	}

    @Override
    public void onClick(View view) {
        final String site;
        final String siteUrl;

        switch (view.getId()) {
            case R.id.import_instagram:
                site = "instagram";
                siteUrl = "https://www.photostock.example/api/import/instagram/";
                break;
            case R.id.import_google:
                site = "google";
                siteUrl = "https://www.photostock.example/api/import/google/";
                break;
            default:
                super.onClick(view);
                return;
        }

        // The status is checked again at tap time, since it may have changed since toggleImport
        // last ran.
        final String siteStatus = importStatus.getImportStatus(site);
        if (siteStatus == null || "NotAllowed".equals(siteStatus)) {
            return;
        }

        // "NotAuthenticated" or "Errored" opens the site's reauth page in a Custom Tab, built with
        // the user's token and login state; any other allowed status opens ImportAlbumActivity for
        // that site.
        if ("NotAuthenticated".equals(siteStatus) || "Errored".equals(siteStatus)) {
            final String reauthUrl = siteUrl + "?reauth=1";
            final String auth = App.getInstance().getUserPreferences().getToken();

            final String tabUrl = Utils.generateWebLink(auth, reauthUrl, App.getInstance().getUserPreferences().isLoggedIn());

            final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl(this, Uri.parse(tabUrl));
        } else {
            final Intent intent = new Intent(this, ImportAlbumActivity.class);
            intent.putExtra("site", site);
            startActivity(intent);
        }
    }


    /**
     * Shows the progress dialog only while scanning with an empty list, and cancels it otherwise.
     * With no dialog, scanning and zero albums, it is shown; with a dialog and either scanning
     * stopped or albums present, it is cancelled.
     */
    public void updateScanningDialog(boolean scanning) {
        boolean isDialogShowing = (mMediaScanningDialog != null);
        if (isDialogShowing == scanning && mAdapter.getCount() == 0) {
            return;
        }
        if (isDialogShowing) {
            mMediaScanningDialog.cancel();
            mMediaScanningDialog = null;
        } else if (scanning && mAdapter.getCount() == 0) {
            mMediaScanningDialog = ProgressDialog.show(this, null,
                    getResources().getString(R.string.please_wait), true, true);
        }
    }

    private void onReceiveMediaBroadcast(Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            // nothing to do on mount
        } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            rebake(true, false);
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
            rebake(false, true);
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            rebake(false, false);
        } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
            rebake(true, false);
        }
    }

    private void rebake(boolean unmounted, boolean scanning) {
        // Works only on a real state change. For example, from mounted and idle, SCANNER_STARTED
        // calls rebake(false, true): the load is aborted, the state is stored, the dialog is
        // updated and a new load starts. A repeat of the same event does nothing.
        if (unmounted != mUnmounted || scanning != mScanning) {
            abortWorker();

            mUnmounted = unmounted;
            mScanning = scanning;

            updateScanningDialog(mScanning);

            // No reload while the media is unmounted or ejected; the list keeps what it held until
            // the next mount or scan change.
            if (!mUnmounted) {
                startWorker();
            }
        }
    }

    private void abortWorker() {
        dismissLoadingDialog();

        if (mWorkerTask != null) {
            mWorkerTask.cancel(true);
        }
    }

    /**
     * The adapter is re-sorted after every added album, so the list stays in order while albums
     * stream in.
     */
    private void updateItem(Album album) {
        mAdapter.addItem(album);
        mAdapter.updateDisplay(mSort);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The sort menu is inflated only when albums exist; onPostExecute calls
        // invalidateOptionsMenu so this runs again once the load finishes.
        if (mAdapter.getCount() > 0) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.albums, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int sort;

        switch (item.getItemId()) {
            case R.id.menu_sort_date:
                sort = SORT_DATE;
                break;
            case R.id.menu_sort_alpha:
                sort = SORT_ALPHA;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // A new sort order reloads every album through a new task. Choosing the current order
        // returns false and changes nothing.
        if (sort != mSort) {
            mSort = sort;
            startWorker();
            return true;
        }

        return false;
    }

    /**
     * Result is true when at least one non-empty album was found. Progress with an Album adds it
     * to the list, and progress with no arguments only asks for a redraw after a thumbnail loads.
     */
    class WorkerTask extends AsyncTask<Void, Album, Boolean> {

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The scanner state is read on this thread, but the dialog update is posted to the
            // main thread through mHandler.
            boolean scanning = ImageManager.isMediaScannerScanning(getContentResolver());

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateScanningDialog(scanning);
                }
            });

            // The task checks for cancellation after each costly step, and closes any image list
            // it has just opened before it returns.
            if (isCancelled()) {
                return false;
            }

            IImageList allImages;

            // While scanning or unmounted, an empty list is used, so the task ends with no albums
            // and the empty view is shown.
            if (!mScanning && !mUnmounted) {
                allImages = ImageManager.makeImageList(getContentResolver(),
                        ImageManager.DataLocation.EXTERNAL, 1, 1 + 1, null);
            } else {
                allImages = ImageManager.makeEmptyImageList();
            }

            if (isCancelled()) {
                allImages.close();
                return false;
            }

            // Maps each bucket id to its name; the full list is closed right after, and each
            // bucket then gets its own list below.
            HashMap<String, String> hashMap = allImages.getBucketIds();
            allImages.close();

            if (isCancelled()) {
                return false;
            }

            List<Album> updatedAlbums = new ArrayList<Album>();

            for (Map.Entry<String, String> entry : hashMap.entrySet()) {
                // Entries whose bucket id is null are skipped.
                if (entry.getKey() == null) {
                    continue;
                }

                if (isCancelled()) {
                    return false;
                }

                IImageList imageList = ImageManager.makeImageList(getContentResolver(),
                            ImageManager.DataLocation.EXTERNAL, 1, 1 + 1, entry.getKey());

                if (isCancelled()) {
                    imageList.close();
                    return false;
                }

                Album album = new Album(5, entry.getKey(), entry.getValue(), imageList);
                // Only buckets with at least one image become albums. Each one is published as
                // soon as it is built, before its thumbnail is loaded.
                if (imageList.getCount() > 0) {
                    updatedAlbums.add(album);
                    publishProgress(album);
                }
            }

            if (isCancelled()) {
                return false;
            }

            // Thumbnails are loaded in a second pass so the names appear first; every finished
            // thumbnail triggers an empty publish that redraws the list.
            for (Album album : updatedAlbums) {
                Bitmap thumb = album.getThumb();

                if (isCancelled()) {
                    return false;
                }

                album.setThumbBitmap(thumb);
                publishProgress();
            }


            
            return !updatedAlbums.isEmpty();
        }

        @Override
        protected void onProgressUpdate(Album... albums) {
            // The first album to arrive dismisses the loading dialog.
            if (albums.length > 0) {
                dismissLoadingDialog();

                for (Album album : albums) {
                    updateItem(album);
                }
            } else if (mAdapter != null) {
                mAdapter.updateDisplay(mSort);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // With no albums, the list switches to the no-images view.
            if (!result) {
                mListView.setEmptyView(findViewById(R.id.NoImagesView));
            }

            invalidateOptionsMenu();
            dismissLoadingDialog();
        }

        @Override
        protected void onCancelled() {
            dismissLoadingDialog();
        }
    }

    @Subscribe
    public void onCommunityStatsLoaded(LoadedCommunityStatsEvent event){
        App.getInstance().getPreferences().setCommunityStats(event.getStats());

        if (isLoadingDialogVisible()){
            dismissLoadingDialog();
        }

        if (getIntent().hasExtra(EXTRA_FIRST_LOGIN)){
            firstLogin();
        }
    }


    /**
     * Posts one fetch event per known site; each reply is handled on its own by
     * onImportStatusLoaded.
     */
    private void getImportStatus() {
        for (String site : importStatus.getSites()) {
            App.getInstance().getBus().post(new FetchImportStatusEvent(site));
        }
    }

    @Subscribe
    public void onImportStatusLoaded(LoadedImportStatusEvent event){
        if (isLoadingDialogVisible()){
            dismissLoadingDialog();
        }

        // Failed or empty replies leave the stored status and the buttons unchanged, but the
        // loading dialog is still dismissed above.
        if (event == null || event.result == null || !event.result.isSuccess()) {
            return;
        }

        final String site = event.site;
        // Stores the reply in the shared ImportStatus, so the next toggleImport and onClick call
        // read the new value for this site.
        importStatus.fromEvent(event);

        if ("Errored".equals(importStatus.getImportStatus(site))) {
            dismissLoadingDialog();
        }

        // Rebuilds the whole button row from the updated status, so a site can appear or disappear
        // after each reply.
        toggleImport();
    }
}
