/*
 * Refreshes the local lookup table of genders, age groups, ethnic groups and countries from the
 * server. handleIntent runs on the IntentService worker thread. It fetches when the last recorded
 * refresh is at least 24 hours old or the models_info table is empty. It parses the four JSON
 * objects of id-to-name pairs into ModelInfo entries and stores them in one database call. The
 * refresh timestamp is saved only when that call reports success, so a failed store is retried on
 * the next start.
 */
package com.quarolin.lite.modelrelease.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quarolin.lite.App;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.entity.ModelInfo;
import com.quarolin.lite.services.BaseIntentService;
import com.quarolin.lite.services.ServiceManager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelInfoService extends BaseIntentService {
    private static final String TAG = ModelInfoService.class.getSimpleName();

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int.
     */
    private static final int UPDATE_INTERVAL = 1000 * 60 * 60 * 24;//24 hours

    public static void startService(Context context) {
        ServiceManager.startService(context, new Intent(context, ModelInfoService.class));
    }

    public ModelInfoService() {
        super(TAG);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // If the stored timestamp is 0, the difference is the full current time, which is far past
        // the interval, so the service fetches.
        boolean shouldUpdate = System.currentTimeMillis() - App.getInstance().getPreferences().getLastModelInfoUpdate() >= UPDATE_INTERVAL;

        if(!shouldUpdate){
            // A recent timestamp is overridden when the table has no rows, so an emptied table is
            // refilled at once.
            shouldUpdate = App.getInstance().getDatabase().count("models_info") <= 0;
        }

        if(shouldUpdate){
            ApiResponse response = Connection.getModelReleaseLists();
            Log.d(TAG, "Response code: " + response.code);
            // A failed request leaves both the database and the timestamp untouched, so the next
            // start tries again.
            if(response.isSuccess()){
                List<ModelInfo> models = new LinkedList<>();

                try {
                    JSONObject jsonObject = response.data;
                    JSONObject genders = jsonObject.getJSONObject("Genders");
                    Iterator<String> keysIterator = genders.keys();
                    // Each key is parsed as the integer id and its string value becomes the name.
                    // For example, {"3":"X"} yields a GENDER entry with id 3 and name X.
                    while(keysIterator.hasNext()){
                        String idString = keysIterator.next();
                        String name = genders.getString(idString);

                        models.add(new ModelInfo(ModelInfo.Type.GENDER, Integer.parseInt(idString), name));
                    }

                    JSONObject ages = jsonObject.getJSONObject("AgeGroups");
                    keysIterator = ages.keys();
                    while(keysIterator.hasNext()){
                        String idString = keysIterator.next();
                        String name = ages.getString(idString);

                        models.add(new ModelInfo(ModelInfo.Type.AGE_GROUP, Integer.parseInt(idString), name));
                    }

                    JSONObject ethnics = jsonObject.getJSONObject("Ethnics");
                    keysIterator = ethnics.keys();
                    while(keysIterator.hasNext()){
                        String idString = keysIterator.next();
                        String name = ethnics.getString(idString);

                        models.add(new ModelInfo(ModelInfo.Type.ETHNIC, Integer.parseInt(idString), name));
                    }

                    JSONObject countries = jsonObject.getJSONObject("Countries");
                    keysIterator = countries.keys();
                    while(keysIterator.hasNext()){
                        String idString = keysIterator.next();
                        String name = countries.getString(idString);

                        models.add(new ModelInfo(ModelInfo.Type.COUNTRY, Integer.parseInt(idString), name));
                    }

                    if(App.getInstance().getDatabase().updateModelsInfo(models)){
                        App.getInstance().getPreferences().setLastModelInfoUpdate(System.currentTimeMillis());
                    }

                } catch (JSONException e) {
                    // A missing section or a non-string value stops parsing before the database
                    // call, so the entries parsed so far are dropped and the old rows and
                    // timestamp stay.
                    e.printStackTrace();
                }
            }
        }
    }
}
