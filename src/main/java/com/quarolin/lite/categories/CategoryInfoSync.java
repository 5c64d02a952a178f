/*
 * Fetches the category list from the server, turns each entry of its Categories object into a
 * CategoryInfo and hands the whole list to the database in one call. Nothing happens on a failed
 * response, and the last-update time in Preferences is written only when the database call returns
 * true.
 */
package com.quarolin.lite.categories;

import android.content.Context;
import android.util.Log;

import com.quarolin.lite.App;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.entity.CategoryInfo;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryInfoSync {

    public static void syncNow(Context context) {
        ApiResponse resp = Connection.getCategories();

        Log.d("CategoryInfoSync", "Response code: " +resp.code);
        if (resp.isSuccess()) {
            ArrayList<CategoryInfo> list = new ArrayList<>();
            try {
                JSONObject categories = resp.data.getJSONObject("Categories");
                // The keys are ignored because ids come from each value's CategoryId field, and
                // values that are not JSON objects are skipped.
                for (Iterator<String> it = categories.keys(); it.hasNext(); ) {
                    String key = it.next();
                    Object v = categories.get(key);

                    if (v instanceof JSONObject) {
                        JSONObject categoryObj = (JSONObject) v;
                        // getString throws JSONException when a field is missing, which aborts the
                        // whole loop, so nothing is written and the timestamp stays unchanged.
                        String categoryId = categoryObj.getString("CategoryId");
                        String categoryName = categoryObj.getString("CategoryName");
                        String parentCategoryId = categoryObj.getString("ParentCategoryId");
                        CategoryInfo cat= new CategoryInfo(categoryId, categoryName, parentCategoryId);
                        list.add(cat);
                    }
                }

                if( App.getInstance().getDatabase().updateCategoriesInfo(list)){
                    App.getInstance().getPreferences().setLastCategoryInfoUpdate(System.currentTimeMillis());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
