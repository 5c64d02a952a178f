/*
 * Base for services that copy a paged server list into local storage in batches. Each handled
 * intent loads saved progress once and checks credentials and the one-hour period. It then
 * processes up to batchPagesCount pages after lastPageCached through processPage, which calls the
 * subclass hooks for the request, the page count and caching. Progress lives in instance fields
 * shared across intents. It is written to user preferences under "cache_sync_state_" plus getTag()
 * only once the list is finished.
 */
package com.quarolin.lite.services;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.connection.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ListCacheService extends BaseIntentService {
    protected static final String TAG = ListCacheService.class.getSimpleName();
    protected static final int PAGE_SIZE = 80;
    protected static final long UPDATE_PERIOD = 60L * 60L * 1000L;//1h

    protected int batchPagesCount = 3;
    protected final Preferences mPref = App.getInstance().getPreferences();

    protected boolean requireAuth = true;
    /**
     * Number of the last page stored. The next batch starts at lastPageCached + 1.
     */
    private int lastPageCached = 0;
    private boolean stateRead = false;

    protected int totalPagesCount = 0;
    protected boolean running = false;
    protected boolean finished = false;
    protected long lastCheckTime = 0;

    /**
     * When false, handleIntent starts a finished list again from page one once tooEarlyToRun turns
     * false.
     */
    protected boolean oneTime = false;

    public ListCacheService() {
        super(TAG);
    }

    protected boolean preExecute(){
        // With requireAuth set, an empty stored username or password stops the run before any
        // request is made.
        if(requireAuth && (TextUtils.isEmpty(mPref.getUsername()) || TextUtils.isEmpty(mPref.getPassword()))) return false;

        // A finished list is left alone until more than UPDATE_PERIOD has passed since
        // lastCheckTime. An unfinished list runs on every intent.
        if (finished && tooEarlyToRun()) return false;

        return true;
    }

    protected boolean tooEarlyToRun() {
        // UPDATE_PERIOD is 60 * 60 * 1000 = 3,600,000 ms, one hour.
        return System.currentTimeMillis() - lastCheckTime <= UPDATE_PERIOD;
    }

    @Override
    protected void handleIntent(Intent intent) {
        if (!stateRead) {
            readCurrentState();
            stateRead = true;
        }

        // running blocks a second batch while one is in progress. Both exits below clear it again.
        if (running || !preExecute()) return;

        running = true;

        if (!oneTime && finished) {
            resetState();
        }

        Log.d(TAG, "Running cache service...");

        int index = lastPageCached + 1;
        // For example, lastPageCached 3 and batchPagesCount 3 fetch pages 4, 5 and 6. The loop
        // stops early on a failed page or when a page marks the list finished.
        for (; index <= lastPageCached + batchPagesCount; index++) {
            if (!processPage(index, PAGE_SIZE)) {
                Log.d(TAG, "Error processing page " + index + " of " + totalPagesCount);
                // A failed page leaves lastPageCached and lastCheckTime unchanged, so the next
                // intent retries from the same page.
                running = false;
                return;
            }
            if (finished) break;

            Log.d(TAG, "Page processed " + index + " of " + totalPagesCount + ", page size: " + PAGE_SIZE);
        }

        // A break on finished leaves index at the page that ended the list. After a full batch,
        // index has already moved one past the last page: pages 4 to 6 leave index at 7, so 6 is
        // stored.
        lastPageCached = finished ? index : index - 1;

        running = false;
        lastCheckTime = System.currentTimeMillis();

        // For example 3 total pages with lastPageCached 3 marks the list finished.
        if(totalPagesCount <= lastPageCached){
            finished = true;
        }

        if (finished) {
            // Only a finished list is persisted. Partial progress lives only in this instance's
            // fields.
            saveCurrentState();
        }
    }

    protected void resetState() {
        lastPageCached = 0;
        finished = false;
    }

    protected boolean processPage(int pageNumber, int pageSize){
        ApiResponse response = performPageRequest(pageNumber, pageSize);
        if(response.isSuccess()){
            // Refreshed from every successful response, so the latest page's count decides when
            // the list counts as finished.
            totalPagesCount = extractTotalPageCount(response);

            return doCachePage(pageNumber, pageSize, response);
        }

        return false;
    }

    protected void saveCurrentState() {
        Preferences userPreferences = App.getInstance().getUserPreferences();
        JSONObject object = new JSONObject();
        try {
            object.put("lastPageCached", lastPageCached);
            object.put("finished", finished);
            object.put("lastCheckTime", lastCheckTime);
            userPreferences.setUserPreference("cache_sync_state_"+getTag(), object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void readCurrentState() {
        Preferences preferences = App.getInstance().getUserPreferences();

        String JSONString = preferences.getUserPreference("cache_sync_state_"+getTag());
        if (JSONString != null) {
            try {
                JSONObject json = new JSONObject(JSONString);
                lastPageCached = json.getInt("lastPageCached");
                finished = json.getBoolean("finished");
                lastCheckTime = json.getLong("lastCheckTime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public abstract String getTag();
    protected abstract ApiResponse performPageRequest(int pageNumber, int pageSize);
    protected abstract int extractTotalPageCount(ApiResponse response);
    protected abstract boolean doCachePage(int pageNumber, int pageSize, ApiResponse response);
}
