/*
 * Exposes the metadata of the last submitted image, reading and writing each field straight
 * through to Preferences without holding copies. Text fields pass through unchanged. Categories
 * and model releases are stored as sets, so lists are converted on the way in and out.
 */
package com.quarolin.lite.manager;

import com.quarolin.lite.Preferences;

import java.util.ArrayList;
import java.util.HashSet;

public class LastSubmittedImageInfoProvider {

    protected Preferences sharedPrefs;
    public LastSubmittedImageInfoProvider(Preferences prefs){
        sharedPrefs = prefs;

    }
    public String getTitle()
    {
        return sharedPrefs.getLastTitle();
    }
    public void setTitle(String title)
    {
        sharedPrefs.setLastTitle(title);
    }
    public String getDescription()
    {
        return sharedPrefs.getLastDescription();
    }
    public void setDescription(String description)
    {
        sharedPrefs.setLastDescription(description);
    }

    public String getKeywords()
    {
        return sharedPrefs.getLastKeywords();
    }
    public void setKeywords(String keywords)
    {
        sharedPrefs.setLastKeywords(keywords);
    }

    public String getKeymasterComments()
    {
        return sharedPrefs.getLastKeymasterComments();
    }
    public void setKeymasterComments(String comments)
    {
        sharedPrefs.setLastKeymasterComments(comments);
    }
    public ArrayList<String> getCategories()
    {
        // Returns an empty list rather than null when nothing is stored, so callers can iterate
        // without a null check.
        ArrayList<String> categories = new ArrayList<>();
        if(sharedPrefs.getLastCategories()!=null){
            categories = new ArrayList<>(sharedPrefs.getLastCategories());
        }
        return categories;

    }
    public void setCategories(ArrayList<String> categories)
    {
        // A null list stores null, which differs from storing an empty set. Converting to a
        // HashSet drops duplicates and order, so ["a","b","a"] comes back as two items in
        // unspecified order.
        HashSet<String> categs=null;
        if(categories!=null) {
            categs = new HashSet<>();
            categs.addAll(categories);
        }
        sharedPrefs.setLastCategories(categs);
    }

    public ArrayList<String> getModelReleases()
    {
        ArrayList<String> modelReleases = new ArrayList<>();

        if(sharedPrefs.getLastModelReleases()!=null) {
            modelReleases = new ArrayList<>(sharedPrefs.getLastModelReleases());
        }
        return modelReleases;

    }
    public void setModelReleases(ArrayList<String> modelReleases)
    {
        // Same null and duplicate handling as setCategories: null stays null, and repeated entries
        // collapse to one.
        HashSet<String> modelReleaseSet = null;
        if(modelReleases!=null) {
            modelReleaseSet = new HashSet<>();
            modelReleaseSet.addAll(modelReleases);
        }
        sharedPrefs.setLastModelReleases(modelReleaseSet);
    }


}
