/*
 * Routes dialog and toast requests to the hosting BaseActivity and turns local table-update
 * broadcasts into calls on the overridable onDatabaseUpdate hook. The receiver is registered in
 * onResume and unregistered in onPause, so broadcasts are received only while the fragment is
 * resumed. Each broadcast is passed through a Handler holding a weak reference, which calls the
 * hook with the table name carried in the intent. onCreate also fetches the shared event bus, and
 * a helper parses a JSON array of server ids.
 */
package com.quarolin.lite.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarolin.lite.App;
import com.quarolin.lite.activity.BaseActivity;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.fragments.dialogs.BaseDialogFragment;
import com.quarolin.lite.fragments.dialogs.ProgressDialogFragment;
import com.squareup.otto.Bus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BaseFragment extends Fragment {

    /**
     * Set in onCreate, so it is null before that.
     */
    protected Bus mBus;

    /**
     * Built when the fragment is constructed, so the no-argument Handler constructor binds it to
     * that thread's looper, and the hook runs on that thread.
     */
    private DbHandler mDatabaseHandler = new DbHandler(this);

    private BroadcastReceiver mDatabaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // handleMessage ignores the what value and reads only obj, which is null when the
            // intent carries no table extra.
            Message msg = mDatabaseHandler.obtainMessage(0, intent.getStringExtra("table"));
            mDatabaseHandler.sendMessage(msg);
        }
    };

    protected ProgressDialogFragment showLoadingDialog() {

        // Each helper below returns null or does nothing when the fragment is detached, and throws
        // ClassCastException if the host is not a BaseActivity.
        if (getActivity() == null) return null;

        BaseActivity activity = (BaseActivity) getActivity();
        return activity.showLoadingDialog();
    }

    protected void dismissLoadingDialog() {

        if (getActivity() == null) return;

        BaseActivity activity = (BaseActivity) getActivity();
        activity.dismissLoadingDialog();
    }

    protected BaseDialogFragment showInfoDialog(String message) {

        if (getActivity() == null) return null;

        BaseActivity activity = (BaseActivity) getActivity();
        return activity.showInfoDialog(message);
    }

    protected BaseDialogFragment showConnectionError() {

        if (getActivity() == null) return null;

        BaseActivity activity = (BaseActivity) getActivity();
        return activity.showConnectionError();
    }

    protected void showConnectionToast() {

        if (getActivity() == null) return;

        BaseActivity activity = (BaseActivity) getActivity();
        activity.showConnectionToast();
    }

    /**
     * Parses a JSON array string in order, e.g. ["a7","b2"] gives [a7, b2]. Malformed input
     * returns null rather than an empty list, so callers must check for null.
     */
    protected List<String> extractImageServerIds(String contentProviderIds) {
        List<String> serverIds = new ArrayList<String>();

        try {
            JSONArray serverIdsArray = new JSONArray(contentProviderIds);
            for (int index = 0; index < serverIdsArray.length(); index++) {
                serverIds.add(index, serverIdsArray.getString(index));
            }
        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
            return null;
        }

        return serverIds;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBus = App.getInstance().getBus();
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter updateFilter = new IntentFilter(DatabaseHandler.ACTION_TABLE_UPDATED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDatabaseReceiver, updateFilter);
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause mirrors registering after super.onResume, keeping the
        // receiver active only between the two.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDatabaseReceiver);
        super.onPause();
    }

    /**
     * Subclasses override this to refresh when a table changes. Messages already queued at pause
     * can still arrive afterwards.
     */
    protected void onDatabaseUpdate(String table) {
        /* Do nothing, i'm here to be overridden. */
    }

    private static class DbHandler extends Handler {
        /**
         * The weak reference lets the fragment be collected while messages are queued; a message
         * arriving after that is dropped.
         */
        private final WeakReference<BaseFragment> mFragment;

        public DbHandler(BaseFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            BaseFragment fragment = mFragment.get();

            if (fragment != null) {
                String table = (String) inputMessage.obj;
                fragment.onDatabaseUpdate(table);
            }
        }
    }
}
