/*
 * Pulls model releases from the server page by page and stores each page through
 * ModelReleaseDBCache. A page holds up to 80 records and at most 10 pages are fetched, so one run
 * covers at most 800 records. The loop ends at the first empty page, non-zero response code, or
 * JSON or database error. Pages stored before an error stay stored, and each stored page posts its
 * own bus event.
 */
package com.quarolin.lite.modelrelease.service;

import android.content.Context;

import com.quarolin.lite.App;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.db.DatabaseException;
import com.quarolin.lite.modelrelease.db.ModelReleaseDBCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelReleaseCacheSync {

    public static void syncNow(final Context context) {
        ModelReleaseDBCache cache = new ModelReleaseDBCache(App.getInstance().getDatabase());

        int maxPages = 10;
        int pageSize = 80;

        int page = 1; // initial page

        ApiResponse response;

        while (page <= maxPages) {
            response = Connection.getModelReleases(page, pageSize);
            // A response code of 0 is the only case that proceeds.
            if (response.code == 0) {
                JSONObject data;
                int count;
                try {
                    data = response.data;
                    JSONArray jsonModelReleases = data.getJSONArray("ModelReleases");

                    boolean hasRecords = jsonModelReleases.length() > 0;
                    if (hasRecords) {
                        cache.persist(jsonModelReleases);
                    } else {
                        // terminate sync due to zero records on page
                        break;
                    }
                    // Read after the page is persisted, so if the count is missing the stored page
                    // remains and the resulting JSONException still ends the sync.
                    count = data.getInt("ModelReleasesCount");

                    // set next page to sync
                    page++;
                } catch (JSONException | DatabaseException e) {
                    e.printStackTrace();
                    break;
                }
            } else {
                break;
            }
        }
    }
}
