package com.quarolin.lite.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * Query parameter that carries the user's token, so the web page opens logged in.
     */
    public static final String WEB_LINK_TOKEN_PARAM = "AuthToken";

    /**
     * Returns the url with the token added as a query parameter when the user is logged in and a
     * token exists (before any "#fragment"). Otherwise, or when the url already carries the token
     * (a notification's link passes here twice), the url is returned unchanged.
     */
    public static String generateWebLink(String token, String url, boolean loggedIn) {
        if (url == null || !loggedIn || TextUtils.isEmpty(token) || url.contains(WEB_LINK_TOKEN_PARAM + "=")) {
            return url;
        }
        String fragment = "";
        int hash = url.indexOf('#');
        if (hash >= 0) {
            fragment = url.substring(hash);
            url = url.substring(0, hash);
        }
        String encodedToken;
        try {
            encodedToken = URLEncoder.encode(token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedToken = token;
        }
        return url + (url.contains("?") ? "&" : "?") + WEB_LINK_TOKEN_PARAM + "=" + encodedToken + fragment;
    }

    /**
     * Today's date as "yyyy-MM-dd"; such strings sort in date order.
     */
    public static String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isConnectedToNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Launches the app with the given package, passing data when non-null. When the app is not
     * installed its store page is opened instead.
     */
    public static void openApp(Context context, String packageName, Uri data) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                context.startActivity(intent);
            }
            return;
        }
        if (data != null) {
            intent.setData(data);
        }
        context.startActivity(intent);
    }
}
