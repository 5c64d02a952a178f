package com.quarolin.lite.modelrelease.repository;

import android.content.ContentValues;

import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.Person;
import com.quarolin.lite.modelrelease.models.ModelRelease;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelReleaseRepositoryTest {

    /**
     * all() keeps this account's releases in the five states, newest row first, and leaves out a
     * row with any other state and the rows of another account; findByIds and the name filter
     * work on top of it.
     */
    @Test
    public void theStateFiltersKeepTheAccountsReleases() {
        DatabaseHandler db = App.getInstance().getDatabase();
        Preferences prefs = App.getInstance().getPreferences();
        prefs.initUserPreferences("bob");
        prefs.setClientId("200");
        db.updateModel(person("Other", Person.State.ACCEPTED));
        prefs.initUserPreferences("ana");
        prefs.setClientId("100");
        for (Person.State state : Person.State.values()) {
            db.updateModel(person(state.name(), state));
        }
        ContentValues old = new ContentValues();
        old.put("first_name", "Deleted");
        old.put("last_name", "Roy");
        old.put("state", "DELETED");
        old.put("client_id", "100");
        db.getWritableDatabase().insert(DatabaseHandler.TABLE_MODELS, null, old);

        ModelReleaseRepository repository = App.getInstance().getModelReleaseRepository();
        List<Person> all = repository.all();
        List<String> names = new ArrayList<>();
        for (Person p : all) {
            names.add(p.getFirstName());
            assertEquals(p.getFirstName(), p.getState().name());
        }
        assertEquals(Arrays.asList("INVALID", "ACCEPTED", "PROCESSED", "UPLOADED", "NEW"), names);

        List<Person> found = repository.findByIds(Arrays.asList(String.valueOf(all.get(0).getLocalId()),
                String.valueOf(all.get(4).getLocalId())));
        assertEquals(Arrays.asList(Person.State.INVALID, Person.State.NEW),
                Arrays.asList(found.get(0).getState(), found.get(1).getState()));
        assertTrue(repository.findByIds(Collections.<String>emptyList()).isEmpty());

        List<ModelRelease> filtered = ModelReleaseRepository.convertPersonsToModelReleases(all, "roy proc");
        assertEquals(1, filtered.size());
        assertEquals(Person.State.PROCESSED, filtered.get(0).getState());
        assertEquals(5, ModelReleaseRepository.convertPersonsToModelReleases(all).size());
    }

    private static Person person(String firstName, Person.State state) {
        Person p = new Person();
        p.setFirstName(firstName);
        p.setLastName("Roy");
        p.setState(state);
        return p;
    }
}
