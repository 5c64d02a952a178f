/*
 * Runs one-time migration steps when the stored preferences version differs from the version this
 * code reports, then records the version. getInstance builds one shared instance from the app
 * preferences on first use. doUpgrade compares getCurrentVersion with getPreviousVersion and
 * applies each step whose threshold lies between them.
 */
package com.quarolin.lite.manager;

import android.util.Log;

import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.utils.FileUtils;

import java.io.File;

public class UpgradeManager {

    private static final String LOCAL_CACHE_DIR = "images";
    private static final String PICASSO_CACHE_DIR = "picasso-cache";
    private static String TAG = UpgradeManager.class.getName();

    private Preferences preferences;
    private static UpgradeManager instance;

    public static UpgradeManager getInstance() {
        if (null == instance) {
            instance = new UpgradeManager(App.getInstance().getPreferences());
        }
        return instance;
    }

    public UpgradeManager(Preferences preferences) {
        this.preferences = preferences;
    }

    public int getPreviousVersion() {
        return preferences.getPreferencesVersion();
    }

    public void doUpgrade() {
        // A step runs when the previous version is below its threshold and the current one reaches
        // it. A jump from 20 to 23 runs all three steps, while a jump from 22 to 23 runs only the
        // last access step.
        if (getCurrentVersion()!= getPreviousVersion()) {
            if (getCurrentVersion() >= 21 && getPreviousVersion() < 21) {
                Log.d(TAG, "Upgrading to version 21.");
                // Remove Picasso cache
                deletePicassoCache();
                // Remove local cache
                deleteLocalCache();
                // Runs after both deletions, so the app sets up its local cache again once the old
                // data is gone.
                App.getInstance().setupLocalCache();
            }
            if(getCurrentVersion()>=22 && getPreviousVersion()<22) {
                logout();
            }
            // This step needs the current version to be exactly 23, not at least 23.
            if(getCurrentVersion()==23 && getPreviousVersion()<23) {
                preferences.setLastAccess();
            }
        }
        // Runs on every call, whether or not any step ran.
        preferences.updatePreferencesVersion();
    }

    protected void deletePicassoCache() {
        File file = new File(App.getInstance().getApplicationContext().getCacheDir() , PICASSO_CACHE_DIR);
        if (file.exists()) {
            FileUtils.deleteDirectory(file);
        }
    }

    protected void deleteLocalCache() {
        File file = new File(App.getInstance().getApplicationContext().getFilesDir() , LOCAL_CACHE_DIR);
        if (file.exists()) {
            FileUtils.deleteDirectory(file);
            // Recreate empty dir
            file.mkdirs();
        }
    }

    protected void logout() {
        App.getInstance().getUserService().logout(App.getInstance().getApplicationContext());
    }

    public int getCurrentVersion() {
        return 23;
    }
}
