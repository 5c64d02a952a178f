package com.quarolin.lite;

import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.BatteryManager;

import androidx.work.testing.WorkManagerTestInitHelper;

/**
 * The app as Robolectric hosts it (robolectric.properties names it). A device creates the
 * manifest's content providers before Application.onCreate, keeps a sticky battery broadcast and
 * runs scheduled work through its job scheduler; Robolectric does none of these. This does the
 * first two, gives WorkManager the test scheduler (tests drive it through
 * WorkManagerTestInitHelper.getTestDriver, as the system's scheduler would; androidx.startup's
 * WorkManager initializer then leaves it as it is), and runs the app's own onCreate.
 */
public class HostApp extends App {

    @Override
    public void onCreate() {
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        WorkManagerTestInitHelper.initializeTestWorkManager(this);
        try {
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            for (ProviderInfo info : providers) {
                ((ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance()).attachInfo(this, info);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
