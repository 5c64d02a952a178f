/*
 * Refreshes the local categories table from the server on the IntentService worker thread. It
 * fetches when the last recorded refresh is at least 24 hours old or the table is empty. Each
 * object under Categories becomes a CategoryInfo holding id, name and parent id strings, and the
 * list is stored in one database call. The refresh time is saved only when that call succeeds.
 */
package com.quarolin.lite.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quarolin.lite.App;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.entity.CategoryInfo;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryInfoService extends BaseIntentService {
    private static final String TAG = CategoryInfoService.class.getSimpleName();

    private static final int UPDATE_INTERVAL = 1000 * 60 * 60 * 24;//24 hours

    public static void startService(Context context) {
        ServiceManager.startService(context, new Intent(context, CategoryInfoService.class));
    }

    public CategoryInfoService() {
        super(TAG);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // With an interval of 86,400,000 ms, a refresh recorded 23 hours ago is skipped unless the
        // categories table is empty.
        boolean shouldUpdate = System.currentTimeMillis() - App.getInstance().getPreferences().getLastCategoryInfoUpdate() >= UPDATE_INTERVAL;

        if(!shouldUpdate){
            shouldUpdate = App.getInstance().getDatabase().count("categories") <= 0;
        }

        if(shouldUpdate){
            ApiResponse response = Connection.getCategories();
            Log.d(TAG, "Response code: " + response.code);
            if(response.isSuccess()){
                ArrayList<CategoryInfo> categories = new ArrayList<>();

                try {
                    JSONObject dataObject = response.data.getJSONObject("Categories");
                    Iterator<String> keysIterator = dataObject.keys();
                    while(keysIterator.hasNext()){
                        String idString = keysIterator.next();
                        Object value = dataObject.get(idString);
                        // Values that are not JSON objects are skipped. The outer key is never
                        // used; the id comes from the CategoryId field.
                        if(value instanceof JSONObject){
                            JSONObject category = (JSONObject) value;
                            String categoryId = category.getString("CategoryId");
                            String name = category.getString("CategoryName");
                            String parentId = category.getString("ParentCategoryId");

                            categories.add(new CategoryInfo(categoryId, name, parentId));
                        }
                    }

                    if(App.getInstance().getDatabase().updateCategoriesInfo(categories)){
                        App.getInstance().getPreferences().setLastCategoryInfoUpdate(System.currentTimeMillis());
                    }

                } catch (JSONException e) {
                    // A missing CategoryId, CategoryName or ParentCategoryId in any category
                    // abandons the whole list before storage, leaving the old rows and timestamp
                    // in place.
                    e.printStackTrace();
                }
            }
        }
    }
}
