/*
 * Base screen that loads one web address into a WebView. A progress dialog shows while resources
 * load, and an error text replaces the page if loading fails. onCreate inflates the layout and
 * passes its views to setWebView. setWebView builds the link from the stored token, getUrl() and
 * needLogIn(), starts the load with getHeaders(), and installs a client. Subclasses change the
 * behaviour by overriding those hooks and shouldOverrideUrlLoading. The client calls
 * shouldOverrideUrlLoading on the activity it was given.
 */
package com.quarolin.lite.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.utils.Utils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class WebActivity extends BaseActivity implements View.OnClickListener {
	protected String getUrl() {
		return "https://www.quarolin.com/";
	}

	/**
	 * By default the login flag used for the link follows the stored session state.
	 */
	protected boolean needLogIn() {
		return App.getInstance().getUserPreferences().isLoggedIn();
	}

	public static final String TAG = WebActivity.class.getName();

	private TextView mErrorMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_terms);
		fixInsets();

		mErrorMessage = findViewById(R.id.tvErrorMessage);
		WebView webView = findViewById(R.id.wvTerms);
		// Passing this activity matters because the client casts it back to WebActivity to decide
		// link handling.
		setWebView(webView, mErrorMessage, this);

		enableNoConnectivityNotif();
	}

	public void setWebView(final WebView webView, final TextView errorMessage, final Activity activity) {
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(getString(R.string.please_wait));

		webView.setBackgroundColor(getResources().getColor(R.color.image_details_background));
		webView.loadUrl(Utils.generateWebLink(App.getInstance().getUserPreferences().getToken(), getUrl(), needLogIn()), getHeaders());
		progressDialog.setMax(1);
		webView.setWebViewClient(new WebViewClient() {
			// The client shows the dialog only while this counter is 1. The first timer that finds
			// the dialog showing raises it to 2, and after that later resource loads no longer
			// reopen the dialog. If onPageFinished dismisses the dialog first, the counter stays
			// at 1.
			int show = 1;

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				// Skipping the dialog while the activity is finishing avoids showing it on a
				// screen that is closing.
				if (show == 1 && !activity.isFinishing()) {
					progressDialog.show();
				}
				// Each resource load schedules its own one-shot timer for one second. Cancelling
				// the timer inside run lets its thread end after the task.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (progressDialog.isShowing()) {
							show++;
							progressDialog.dismiss();
						}
						timer.cancel();
					}
				}, 1000);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// The page is hidden and the error text shown in its place for any reported load
				// error.
				webView.setVisibility(View.GONE);
				errorMessage.setVisibility(View.VISIBLE);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// This cast requires the activity passed to setWebView to be a WebActivity.
				return ((WebActivity) activity).shouldOverrideUrlLoading(view, url);
			}
		});
	}

	/**
	 * The default is null, so the first load sends no extra headers unless a subclass returns a
	 * map.
	 */
	protected Map<String, String> getHeaders() {
		return null;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Returning false lets the WebView follow links itself.
	 */
	protected boolean shouldOverrideUrlLoading(WebView webView, String url) {
		return false;
	}

	@Override
	protected void secureFirstActivity() {}
}
