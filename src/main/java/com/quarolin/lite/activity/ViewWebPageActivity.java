/*
 * Shows a web page with scrollbars that stay visible, and sends every link the user follows to an
 * outside app instead of loading it in place. The parent class loads the page and installs the
 * WebView client, and this class then restyles the view. The first load passes false as its login
 * flag.
 */
package com.quarolin.lite.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.utils.Utils;

public abstract class ViewWebPageActivity extends WebActivity {
	@Override
	public void setWebView(WebView webView, TextView errorMessage, Activity activity) {
		// The parent call starts the load and installs the client that forwards link clicks to
		// shouldOverrideUrlLoading below, so the styling here comes after the load has begun.
		super.setWebView(webView, errorMessage, activity);
		webView.setBackgroundColor(getResources().getColor(R.color.image_details_background));
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);
		webView.setScrollbarFadingEnabled(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView webView, String url) {
		Context context = webView.getContext();
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(Utils.generateWebLink(App.getInstance().getUserPreferences().getToken(), url, App.getInstance().getUserPreferences().isLoggedIn())));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	protected boolean needLogIn() {
		return false;
	}
}
