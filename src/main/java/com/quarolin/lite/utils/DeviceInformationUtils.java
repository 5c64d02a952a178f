package com.quarolin.lite.utils;

import android.os.Build;

public class DeviceInformationUtils {

    /**
     * Manufacturer and model, e.g. "Samsung SM-G991B". The manufacturer is not repeated when the
     * model already starts with it.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model == null) {
            return StringUtils.ucFirst(manufacturer);
        }
        if (manufacturer == null || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return StringUtils.ucFirst(model);
        }
        return StringUtils.ucFirst(manufacturer) + " " + model;
    }

    /**
     * E.g. "Android 14 (API 34)".
     */
    public static String getOsAndVersion() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
