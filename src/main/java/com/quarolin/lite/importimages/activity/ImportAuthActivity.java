/*
 * Runs a site sign-in inside a WebView and then opens the album import screen. The page loads the
 * subclass's base URL plus a reauth query, with JavaScript, cookies and a fixed user agent
 * enabled. When navigation reaches the auth-close page under that base URL, the activity shows a
 * success toast, starts ImportAlbumActivity in a fresh task with the site name, and finishes
 * itself.
 */
package com.quarolin.lite.importimages.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.activity.WebActivity;
import com.quarolin.lite.utils.StringUtils;

public abstract class ImportAuthActivity extends WebActivity {

    public static final String USER_AGENT = "Mozilla/5.0 (Dreamstime Companion; Mobile; rv:109.0) Gecko/20100101 Firefox/109.0";

    @Override
    protected String getUrl() {
        return getImportUrl();
    }

    protected abstract String getSite();

    protected abstract String getImportBaseUrl();

    protected String getImportUrl() {
        // The query is appended as-is, so the base URL is expected to end in a slash with no
        // query, e.g. ".../import/google/?reauth=1".
        return getImportBaseUrl() + "?reauth=1";
    }

    protected String getAuthCloseUrl() {
        // Used as a prefix in shouldOverrideUrlLoading, so
        // ".../import/instagram/auth_close.php?x=1" also counts as finished sign-in.
        return getImportBaseUrl() + "auth_close.php";
    }

    private void showSuccessToast() {
        // Posting to the main looper shows the toast on the UI thread, and the application context
        // keeps it valid after this activity finishes.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Context context = App.getInstance().getApplicationContext();
                String success = getString(R.string.alert_import_success, StringUtils.ucFirst(getSite()));
                Toast.makeText(context, success, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true keeps the WebView from loading the close page itself.
        if (null != url && url.startsWith(getAuthCloseUrl())) {
            showSuccessToast();
            Intent activity = new Intent(this, ImportAlbumActivity.class);
            // Clearing the task keeps Back from returning to the sign-in page.
            activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.putExtra("site", getSite());
            startActivity(activity);
            finish();
            return true;
        }
        return false;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void setWebView(WebView webView, TextView progressBar, Activity activity) {
        super.setWebView(webView, progressBar, activity);
        webView.setBackgroundColor(getResources().getColor(R.color.white));
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.getSettings().setJavaScriptEnabled(true);

        // setAcceptThirdPartyCookies exists only from Lollipop, so older devices get just the
        // global cookie flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        }
        else {
            CookieManager.getInstance().setAcceptCookie(true);
        }

        WebSettings settings = webView.getSettings();
        settings.setUserAgentString(USER_AGENT);
    }

}
