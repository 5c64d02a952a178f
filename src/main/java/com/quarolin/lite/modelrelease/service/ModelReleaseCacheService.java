/*
 * Pages the server's model release list into a local database cache through the batching loop of
 * ListCacheService. For each page that loop calls performPageRequest, then extractTotalPageCount,
 * then doCachePage. Each run covers up to ten pages. oneTime is false, so a finished list is
 * cached again from page one once the update period has passed.
 */
package com.quarolin.lite.modelrelease.service;

import android.content.Context;
import android.content.Intent;

import com.quarolin.lite.App;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.db.DatabaseException;
import com.quarolin.lite.modelrelease.db.ModelReleaseDBCache;
import com.quarolin.lite.services.ListCacheService;
import com.quarolin.lite.services.ServiceManager;

import org.json.JSONArray;
import org.json.JSONException;

public class ModelReleaseCacheService extends ListCacheService {
    private static String TAG = ModelReleaseCacheService.class.getName();

    protected ModelReleaseDBCache mrCache;

    public ModelReleaseCacheService() {
        batchPagesCount = 10;
        oneTime = false;

        mrCache = new ModelReleaseDBCache(App.getInstance().getDatabase());
    }

    @Override
    public String getTag() {
        return "ModelRelease";
    }

    @Override
    protected boolean doCachePage(int pageNumber, int pageSize, ApiResponse response) {
        // Only code 0 counts as a storable page. Any other code returns false, which ends the
        // current batch in the base loop without advancing progress.
        if(response.code == 0){
            try {
                JSONArray models = response.data.getJSONArray("ModelReleases");
                if(models.length() > 0) {
                    mrCache.persist(models);
                } else {
                    // An empty page marks the list as finished even if the reported record count
                    // suggests more pages.
                    finished = true;
                }
                // True is returned for both a stored page and an empty page. A JSON or database
                // error falls through to false.
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (DatabaseException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected int extractTotalPageCount(ApiResponse response) {
        int totalRecordsCount = 0;
        try {
            totalRecordsCount = response.data.getInt("ModelReleasesCount");
            // For example, 170 records with PAGE_SIZE 80 give ceil(2.125) = 3 pages. A missing
            // count yields 0 pages.
            return (int) Math.ceil(totalRecordsCount / (double) PAGE_SIZE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    protected ApiResponse performPageRequest(int pageNumber, int pageSize) {
        return Connection.getModelReleases(pageNumber, pageSize);
    }

    public static void startService(Context context) {
        ServiceManager.startService(context, new Intent(context, ModelReleaseCacheService.class));
    }
}
