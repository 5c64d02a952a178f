package com.quarolin.lite.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

public class DeviceInfo {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

    /**
     * Byte count in the largest 1024-based unit that keeps it at least 1, e.g. 1536 gives
     * "1.5 KB".
     */
    public static String bytesToHuman(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
    }

    /**
     * Memory the app can still allocate: the heap limit minus what is in use.
     */
    public static long getFreeMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    /**
     * Facts about the app build and the device, as form fields.
     */
    public static List<NameValuePair> getInfoAsList(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        List<NameValuePair> values = new ArrayList<>();
        values.add(new BasicNameValuePair("package", context.getPackageName()));
        values.add(new BasicNameValuePair("version_name", packageInfo.versionName));
        values.add(new BasicNameValuePair("version_code", String.valueOf(packageInfo.versionCode)));
        values.add(new BasicNameValuePair("manufacturer", Build.MANUFACTURER));
        values.add(new BasicNameValuePair("brand", Build.BRAND));
        values.add(new BasicNameValuePair("model", Build.MODEL));
        values.add(new BasicNameValuePair("device", Build.DEVICE));
        values.add(new BasicNameValuePair("product", Build.PRODUCT));
        values.add(new BasicNameValuePair("os_version", Build.VERSION.RELEASE));
        values.add(new BasicNameValuePair("sdk_int", String.valueOf(Build.VERSION.SDK_INT)));
        values.add(new BasicNameValuePair("locale", Locale.getDefault().toString()));
        values.add(new BasicNameValuePair("free_memory", bytesToHuman(getFreeMemory())));
        return values;
    }
}
