/*
 * Reads model-release Persons from the database through where clauses built as strings, and turns
 * them into ModelRelease objects. The conversion can optionally keep only those whose names match
 * a filter.
 */
package com.quarolin.lite.modelrelease.repository;

import com.quarolin.lite.db.DatabaseHandler;
import com.quarolin.lite.entity.Person;
import com.quarolin.lite.modelrelease.models.ModelRelease;

import java.util.ArrayList;
import java.util.List;

public class ModelReleaseRepository {

    private DatabaseHandler dbHandler;

    public ModelReleaseRepository(DatabaseHandler dbHandler) {
        this.dbHandler = dbHandler;
    }

    public List<Person> all() {
        // Reuses argument 1 as the column for every term, producing state = 'NEW' OR state =
        // 'UPLOADED' and so on for the five listed states.
        String between = String.format("%1$s = '%2$s' OR %1$s = '%3$s' OR %1$s = '%4$s' OR %1$s = '%5$s' OR %1$s = '%6$s'",
                "state",
                Person.State.NEW.name(),
                Person.State.UPLOADED.name(),
                Person.State.PROCESSED.name(),
                Person.State.ACCEPTED.name(),
                Person.State.INVALID.name());

        return dbHandler.getModels(between);
    }

    public List<Person> findByIds(List<String> selectedIds) {
        // An empty id list returns a new empty list without touching the database.
        if (!selectedIds.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String id : selectedIds) {
                sb.append(id);
                sb.append(",");
            }
            // Drops the trailing comma, so ids 3 and 7 give _id IN ( 3,7 ).
            sb.deleteCharAt(sb.length() - 1);
            String in = String.format("%s IN ( %s )", "_id", sb.toString());
            return dbHandler.getModels(in);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Builds each ModelRelease and keeps it only if matchAgainst accepts the filter; a null filter
     * keeps all of them.
     */
    public static List<ModelRelease> convertPersonsToModelReleases(List<Person> persons, String filter) {
        List<ModelRelease> modelReleases = new ArrayList<>(persons.size());
        for (Person person : persons) {
            ModelRelease modelRelease = new ModelRelease(person);

            if (modelRelease.matchAgainst(filter)) {
                modelReleases.add(modelRelease);
            }
        }

        return modelReleases;
    }

    public static List<ModelRelease> convertPersonsToModelReleases(List<Person> persons) {
        return convertPersonsToModelReleases(persons, null);
    }
}
