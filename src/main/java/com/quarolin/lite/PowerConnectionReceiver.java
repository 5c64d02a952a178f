/*
 * Turns a battery-status broadcast into a charging flag and a 0..1 charge fraction, and stores
 * both on the App singleton.
 */
package com.quarolin.lite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * checks if device is charging or not and its battery level
 *
 */
public class PowerConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, as long as the status reports it.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        // The level is divided by the scale to give a fraction, e.g. level 45 and scale 100 give
        // 0.45.
        float batteryLevel = level / (float)scale;

        App app = App.getInstance();
        app.setBatteryLevel(batteryLevel);
        app.setCharging(isCharging);
    }
}
