/*
 * Takes a JSON array of model releases from the server, marks each one ACCEPTED and writes it to
 * the local database, then posts an OnMRCacheUpdateEvent on the app bus. It runs in two passes.
 * The first pass builds every Person, reusing the stored row found by server id or else building
 * one from JSON. The second pass writes each Person with matchAndUpdateModel. A JSONException in
 * the first pass therefore stops the method before any database write, and no event is posted.
 */
package com.quarolin.lite.modelrelease.db;

import com.quarolin.lite.App;
import com.quarolin.lite.db.DBCache;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.Person;
import com.quarolin.lite.events.BusEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelReleaseDBCache extends DBCache {

    private static final String TAG = ModelReleaseDBCache.class.getName();

    public ModelReleaseDBCache(DatabaseHandler db) {
        super(db);
    }

    public void persist(JSONArray data) {
        List<Person> modelReleases = new ArrayList<Person>(data.length());
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject jsonModelRelease = data.getJSONObject(i);
                int serverId = jsonModelRelease.getInt("ModelReleaseId");

                // A row already cached keeps its stored fields, and only its state is forced to
                // ACCEPTED; values in the incoming JSON are not applied to it.
                Person modelFromDB = mDb.getModelByServerId(serverId);
                Person modelRelease;

                if (modelFromDB != null) { // we have the model release in the database cache
                    modelRelease = modelFromDB;
                    if (modelFromDB.getState() != Person.State.ACCEPTED) {
                        modelRelease.setState(Person.State.ACCEPTED);
                    }
                } else {
                    // it means we don't have this model release in cache
                    modelRelease = Person.createFromJson(jsonModelRelease);
                    modelRelease.setState(Person.State.ACCEPTED);
                }

                modelReleases.add(modelRelease);
            }

            for (Person model : modelReleases) {
                // Writes after the whole array has parsed, passing the column names listed here to
                // the database handler.
                mDb.matchAndUpdateModel(model, "state", "server_id",
                        "first_name", "last_name",
                        "gender", "ageGroup",
                        "ethnics", "country");
            }
            //notify bus that model releases are available
            App.getInstance().getBus().post(new OnMRCacheUpdateEvent());
        } catch (JSONException e) {
            // The error is printed and swallowed, so callers cannot tell a failed batch from a
            // successful one except by the missing bus event.
            e.printStackTrace();
        }
    }

    public static class OnMRCacheUpdateEvent extends BusEvent {
    }
}
