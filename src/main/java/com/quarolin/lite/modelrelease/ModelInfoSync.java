/*
 * Downloads the model-release option lists and stores them in the local database. syncNow reads
 * four JSON objects, Genders, AgeGroups, Ethnics and Countries. Each key becomes an integer id and
 * each value a label for a ModelInfo of the matching type, and all entries are written in one
 * database call.
 */
package com.quarolin.lite.modelrelease;

import android.content.Context;
import android.util.Log;

import com.quarolin.lite.App;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.entity.ModelInfo;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelInfoSync {

    public static void syncNow(Context context) {
        ApiResponse response = Connection.getModelReleaseLists();
        Log.d("ModelInfoSync", "Response code: " + response.code);
        // A failed response leaves the database and the last update time untouched.
        if (response.isSuccess()) {
            List<ModelInfo> modelInfos = new LinkedList<>();
            try {
                JSONObject json = response.data;
                // getJSONObject throws when a section is missing, which abandons the whole sync,
                // so no partial list is ever written.
                JSONObject jsonGenders = json.getJSONObject("Genders");
                Iterator<String> keys = jsonGenders.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonGenders.getString(key);
                    // A key such as "3" becomes id 3; a non-numeric key throws
                    // NumberFormatException, which this method does not catch.
                    ModelInfo modelInfo = new ModelInfo(ModelInfo.Type.GENDER, Integer.parseInt(key), value);
                    modelInfos.add(modelInfo);
                }
                JSONObject jsonAgeGroups = json.getJSONObject("AgeGroups");
                keys = jsonAgeGroups.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonAgeGroups.getString(key);
                    ModelInfo modelInfo = new ModelInfo(ModelInfo.Type.AGE_GROUP, Integer.parseInt(key), value);
                    modelInfos.add(modelInfo);
                }
                JSONObject jsonEthnics = json.getJSONObject("Ethnics");
                keys = jsonEthnics.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonEthnics.getString(key);
                    ModelInfo modelInfo = new ModelInfo(ModelInfo.Type.ETHNIC, Integer.parseInt(key), value);
                    modelInfos.add(modelInfo);
                }
                JSONObject jsonCountries = json.getJSONObject("Countries");
                keys = jsonCountries.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonCountries.getString(key);
                    ModelInfo modelInfo = new ModelInfo(ModelInfo.Type.COUNTRY, Integer.parseInt(key), value);
                    modelInfos.add(modelInfo);
                }
                // The update time is only recorded when the database reports success, so a failed
                // write keeps the previous time.
                boolean succeeded = App.getInstance().getDatabase().updateModelsInfo(modelInfos);
                if (succeeded) {
                    App.getInstance().getPreferences().setLastModelInfoUpdate(System.currentTimeMillis());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
