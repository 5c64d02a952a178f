/*
 * Hosts a three-page pager for register, login and password recovery, and on each resume either
 * forwards to the next screen or keeps the user here while anonymous authentication runs.
 * Selecting a page updates mCurrentPage and starts a bottom-bar animation. A shared listener lays
 * out the final bar state once every running animation has finished. A login stores credentials
 * and posts FetchAccountInfoEvent on the bus, and the LoadedAccountInfoEvent reply calls advance.
 * advance chooses between a navigation extra, shared images and MainActivity. Bus registration
 * runs from onResume to onPause, so replies reach this activity only while it is resumed.
 */
package com.quarolin.lite.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.R;
import com.quarolin.lite.categories.CategoryInfoDispatcher;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.events.FetchAccountInfoEvent;
import com.quarolin.lite.events.LoadedAccountInfoEvent;
import com.quarolin.lite.fragments.LoginFragment;
import com.quarolin.lite.fragments.RecoverPasswordFragment;
import com.quarolin.lite.fragments.RegisterFragment;
import com.quarolin.lite.modelrelease.ModelInfoDispatcher;
import com.quarolin.lite.utils.Utils;
import com.quarolin.lite.views.ViewPagerFirstScreenParallax;
import com.quarolin.lite.workers.WorkersManager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstScreenActivity extends BaseActivity {
	public static final String RESULT_NAV_IMAGE = "image";
	public static final int PAGE_REGISTER = 0;
	public static final int PAGE_LOGIN = 1;
	public static final int PAGE_RECOVER = 2;
	/**
	 * Page count for both the pager and the adapter. The page constants 0, 1 and 2 must stay below
	 * it, because showPage rejects any index outside the adapter count.
	 */
	private static final int MAX_PAGES = 3;
    public static final double SCROLL_DURATION = 3;
	public static final int LOGO_SCREEN_HEIGHT = 1080;
	public static final int KEYBOARD_HEIGHT_DIFF = 150;
	public static final int MINIMUM_SCREEN_HEIGHT_FOR_LOGO = 426;
	private ViewPagerFirstScreenParallax pager;
	private FirstScreenPagerAdapter adapter;
	private AuthTask mAuthTask;
	private View mBottomBar;
	private View mLeftArrow;
	private View mRightArrow;
	private View mLoginMessage;
	private View mRegisterMessage;
	private View mForgotPassword;
	private ProgressDialog mDialog;
	private ImageView mLogoImage;
	/**
	 * The page the bottom bar is laid out for. animateBottomBarTransition reads it to pick the
	 * animation direction, and the listener reads it to pick the final layout, so it must be set
	 * before either of them runs.
	 */
	private int mCurrentPage;
	private static final String TAG = FirstScreenActivity.class.getName();
	public static final int REQUEST_NAVIGATE = 1;

	/**
	 * Counts AnimatorSets that have started but not yet ended. A new page can be selected before
	 * the previous set finishes, so the layout is refreshed only after the last set stops. For
	 * example, with two sets running, the first end drops the count to 1 and nothing happens; the
	 * second end drops it to 0 and refreshes.
	 */
	private Animator.AnimatorListener mBottomAnimationListener = new Animator.AnimatorListener() {
	    private int mAnimationCounter;
	    
        @Override
        public void onAnimationStart(Animator a) {
            ++mAnimationCounter;
        }
        
        @Override
        public void onAnimationEnd(Animator a) {
            // End and cancel both decrement the count, so a cancelled set still balances its
            // start.
            if (--mAnimationCounter == 0) {
                refreshBottomPageLayout(mCurrentPage);
            }
        }
        
        @Override
        public void onAnimationCancel(Animator a) {
            if (--mAnimationCounter == 0) {
                refreshBottomPageLayout(mCurrentPage);
            }
            
        }
        
        @Override
        public void onAnimationRepeat(Animator a) {
        }
    };
	
	@Override  
	protected void onCreate(Bundle instance) {
		App.setIsInForeground(true);
		setProgressBarShowable(false);
		super.onCreate(instance);
		
		setContentView(R.layout.activity_first_view);
		
		fixInsets();
		
		pager = (ViewPagerFirstScreenParallax) findViewById(R.id.pager);
		pager.setScrollDurationFactor(SCROLL_DURATION);
		pager.set_max_pages(MAX_PAGES);
		pager.setBackgroundAsset(R.drawable.bg_bubbles500x640);
		
		adapter = new FirstScreenPagerAdapter(getSupportFragmentManager());
		mBottomBar = findViewById(R.id.bottom_bar);
		mLeftArrow = findViewById(R.id.arrow_left);
		mLeftArrow.setOnClickListener(this);
		mRightArrow = findViewById(R.id.arrow_right);
		mLogoImage = (ImageView) findViewById(R.id.img_login_logo);
		mRightArrow.setOnClickListener(this);
		mRegisterMessage = findViewById(R.id.register_message);
		mRegisterMessage.setOnClickListener(this);
		mLoginMessage = findViewById(R.id.login_message);
		mLoginMessage.setOnClickListener(this);
		mForgotPassword = findViewById(R.id.forgot_password);
		mForgotPassword.setOnClickListener(this);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                
            }
            
            @Override
            public void onPageSelected(int pagePosition) {
            	// mCurrentPage is assigned before the visibility call because the animation
            	// started inside that call switches on it.
            	if( pagePosition == PAGE_LOGIN ) {
            		mCurrentPage = PAGE_LOGIN;
            		setVisibilityForLogin();
            	} else if( pagePosition == PAGE_REGISTER ) {
            		mCurrentPage = PAGE_REGISTER;
                	setVisibilityForRegister();
            	} else if (pagePosition == PAGE_RECOVER) {
            		mCurrentPage = PAGE_RECOVER;
            		setVisibilityForRecover();
            	}
            }
        });
		// On first use the register page opens; otherwise the login page opens.
		if (App.getInstance().getPreferences().isFirstUse()) {
			setVisibilityForRegister();
			mCurrentPage = PAGE_REGISTER;
		} else {
			setVisibilityForLogin();
			mCurrentPage = PAGE_LOGIN;
		}
		showPage(mCurrentPage);
		
		mDialog = new ProgressDialog(this);
	}
	
	/**
	 * Makes the incoming elements visible before the animation so old and new elements can
	 * crossfade. refreshBottomPageLayout hides whichever elements do not belong to the page once
	 * the animation ends.
	 */
	public void setVisibilityForRegister(){
		mBottomBar.setVisibility(View.VISIBLE);
		mLoginMessage.setVisibility(View.VISIBLE);
		mRightArrow.setVisibility(View.VISIBLE);
		animateBottomBarTransition();
	}
	
	public void setVisibilityForLogin(){
		mBottomBar.setVisibility(View.VISIBLE);
		mRegisterMessage.setVisibility(View.VISIBLE);
		mLeftArrow.setVisibility(View.VISIBLE);
		mForgotPassword.setVisibility(View.VISIBLE);
		animateBottomBarTransition();
	}
	
	/**
	 * The bar is hidden at once, and no animation is started here.
	 */
	public void setVisibilityForRecover(){
		mBottomBar.setVisibility(View.GONE);
	}

    /**
     * On the login page the left arrow slides in from off the left edge and the right arrow slides
     * toward the bar's right edge, while the register and forgot-password views fade in and the
     * login message fades out. The register page plays the reverse. For example, if the left
     * arrow's right edge is at 120px, it starts at translationX -120, which puts its right edge at
     * x=0.
     */
    private void animateBottomBarTransition() {
        AnimatorSet animationSet = new AnimatorSet();
        animationSet.addListener(mBottomAnimationListener);
        switch (mCurrentPage) {
        case PAGE_LOGIN :
            animationSet.playTogether(ObjectAnimator.ofFloat(mLeftArrow, "translationX", -mLeftArrow.getRight(), 0),
                                      ObjectAnimator.ofFloat(mRightArrow, "translationX", 0, mBottomBar.getWidth() - mRightArrow.getLeft()),
                                      ObjectAnimator.ofFloat(mRegisterMessage, "alpha", 0, 1),
                                      ObjectAnimator.ofFloat(mForgotPassword, "alpha", 0, 1),
                                      ObjectAnimator.ofFloat(mLoginMessage, "alpha", 1, 0));
            break;

        case PAGE_REGISTER :
            animationSet.playTogether(ObjectAnimator.ofFloat(mLeftArrow, "translationX", 0, -mLeftArrow.getRight()),
                                      ObjectAnimator.ofFloat(mRightArrow, "translationX", mBottomBar.getWidth() - mRightArrow.getLeft(), 0),
                                      ObjectAnimator.ofFloat(mRegisterMessage, "alpha", 1, 0),
                                      ObjectAnimator.ofFloat(mForgotPassword, "alpha", 1, 0),
                                      ObjectAnimator.ofFloat(mLoginMessage, "alpha", 0, 1));
            break;
        }
        // A single duration from an integer resource applies to every child animator.
        animationSet.setDuration(getResources().getInteger(R.integer.login_animation_time));
        animationSet.start();
    }

	/**
	 * Hands the credentials to the user service, then asks for account info using the last server
	 * date. The reply arrives in onAccountInfoLoaded.
	 */
	public void loginDone(String username, String password, String token) {
		App app = App.getInstance();
		app.getUserService().login(username, password, token);
		Preferences prefs = App.getInstance().getPreferences();
		getBus().post(new FetchAccountInfoEvent(prefs.getLastServerDate()));
	}

	/**
	 * getString throws JSONException when AuthToken is absent, and this happens before any login
	 * is attempted.
	 */
	public void loginDone(JSONObject responseJson, String username, String password) throws JSONException {
		loginDone(username, password, responseJson.getString("AuthToken"));
	}

	@Subscribe
        public void onAccountInfoLoaded(LoadedAccountInfoEvent event) {
		dismissLoadingDialog();
		// Code 0 advances. Codes 200 to 208 inclusive are ignored with no dialog and no advance,
		// and every other code shows the error message. For example, 204 does nothing and 401
		// shows the dialog.
		if( event.result.code == 0 ) {
			advance(userHasActivity());
		} else if(event.result.code < 200 || event.result.code > 208 )
			showInfoDialog(event.result.errorMessage);
	}

    /**
     * Sets the resting state once animations end: visibility for each page, then translation and
     * alpha reset to neutral so the next animation starts from known values. Arrows become
     * INVISIBLE, which keeps their layout space, while messages become GONE.
     */
    private void refreshBottomPageLayout(int page) {
        switch (page) {
        case PAGE_REGISTER:
            mBottomBar.setVisibility(View.VISIBLE);
            mRegisterMessage.setVisibility(View.GONE);
            mForgotPassword.setVisibility(View.GONE);
            mLeftArrow.setVisibility(View.INVISIBLE);
            mRightArrow.setVisibility(View.VISIBLE);
            mLoginMessage.setVisibility(View.VISIBLE);
            break;
        case PAGE_LOGIN:
            mBottomBar.setVisibility(View.VISIBLE);
            mRegisterMessage.setVisibility(View.VISIBLE);
            mForgotPassword.setVisibility(View.VISIBLE);
            mLeftArrow.setVisibility(View.VISIBLE);
            mRightArrow.setVisibility(View.INVISIBLE);
            mLoginMessage.setVisibility(View.GONE);
            break;
        case PAGE_RECOVER:
            mBottomBar.setVisibility(View.INVISIBLE);
            break;
        }
        // These resets run for every page, including recovery.
        mLeftArrow.setTranslationX(0);
        mRightArrow.setTranslationX(0);
        mRegisterMessage.setAlpha(1);
        mLoginMessage.setAlpha(1);
        mForgotPassword.setAlpha(1);
    }
	
	/**
	 * Called from onResume, so the user is assumed to have activity and no "no_activity" extra is
	 * added.
	 */
	private void advance() {
		advance(true);
	}
	
	private void advance( boolean hasActivity ) {
		App app = App.getInstance();
		Preferences preferences = app.getPreferences();
		final String anonymousToken = preferences.getAnonymousToken();
		final String token = preferences.getToken();
		final String username = preferences.getUsername();
		final String password = preferences.getPassword();
		// Credentials are pushed to Connection on every call, even when incomplete, so later
		// requests use the current preference values.
		Connection.setCredentials(username, password, anonymousToken, token, preferences.getSessionUrl());
		Log.d(TAG, "advance");
		// Token, password and username must all be non-null to leave this screen; empty strings
		// still pass. Otherwise the current page is shown again, and any running anonymous
		// authentication is cancelled and replaced.
		if (token != null && password != null && username != null) {
			runInfoServices();
			preferences.setLoggedIn(true);
			checkFcmRegister();
			gotoNextScreen(hasActivity);
		} else {
			showPage(mCurrentPage);
			if (mAuthTask != null) {
				mAuthTask.cancel(true);
			}
			mAuthTask = new AuthTask();
			mAuthTask.execute();
		}
	}
	
	private void runInfoServices() {
		ModelInfoDispatcher.runNow(this);
		CategoryInfoDispatcher.runNow(this);
	}

	/**
	 * Priority runs from a navigation extra, then shared images, then MainActivity. The intent is
	 * then replaced with an empty one, so a later advance, such as on the next resume, cannot
	 * replay the same navigation or share.
	 */
	private void gotoNextScreen(boolean hasActivity) {
		if (!navigation()) {
			if (!handleSendUris()) {
				startMainActivity(hasActivity);
			}
		}
		setIntent(new Intent());
	}

	/**
	 * The "no_activity" extra is added only when hasActivity is false. finish closes this screen
	 * after MainActivity starts.
	 */
	private void startMainActivity(boolean hasActivity) {
		Intent mainActivityIntent = new Intent(FirstScreenActivity.this, MainActivity.class);
		if (!hasActivity) {
			mainActivityIntent.putExtra("no_activity", true);
		}
		startActivity(mainActivityIntent);
		finish();
	}
	
	private boolean navigation() {
		Intent navigationIntent = getIntent();
		if (navigationIntent.hasExtra("navigation")) {
			String nav = navigationIntent.getStringExtra("navigation");
			Intent mainActivityIntent = new Intent(FirstScreenActivity.this, MainActivity.class);
			mainActivityIntent.putExtras(navigationIntent.getExtras());
			startActivityForResult(mainActivityIntent, REQUEST_NAVIGATE);
			if (nav.equals("url")) {
				String url = navigationIntent.getStringExtra("url");
				String link = Utils.generateWebLink(App.getInstance().getUserPreferences().getToken(),
						url, App.getInstance().getUserPreferences().isLoggedIn());
				if (!TextUtils.isEmpty(link)) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					Uri parsedUri = Uri.parse(link);
					browserIntent.setData(parsedUri.getScheme() == null ? Uri.parse("https://" + link) : parsedUri);
					startActivity(browserIntent);
				}
			}
			return true;
		}
		return false;
	}
	
	private boolean handleSendUris() {
		Intent sendIntent = getIntent();
		String action = sendIntent.getAction();
		String type = sendIntent.getType();
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if (type.startsWith("image/")) {
				Uri uri = sendIntent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (uri != null) {
				    // The single URI is wrapped in a list so both send paths share gotoUpload.
				    List<Uri> uriList = new ArrayList<Uri>(1);
				    uriList.add(uri);
					gotoUpload(uriList);
					return true;
				}
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			if (type.startsWith("image/") || type.startsWith("*/*")) {
				ArrayList<Uri> uriList = sendIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (uriList != null) {
					gotoUpload(uriList);
					return true;
				}
			}
		}
		return false;
	}

	
	/**
	 * Passes the URIs as strings under "extra_image_uris". An empty list shows an error dialog
	 * instead, but handleSendUris has already returned true, so MainActivity is not started.
	 */
	private void gotoUpload(List<Uri> uriList) {
	    ArrayList<String> uris = new ArrayList<String>();
	    if (uriList != null && !uriList.isEmpty()) {
    		for (Uri uri : uriList) {
    		    uris.add(uri.toString());
    		}
    		Intent uploadIntent = new Intent(FirstScreenActivity.this, ImageUploadActivity.class);
    		uploadIntent.putExtra("extra_image_uris", uris);
    		startActivity(uploadIntent);
	    } else {
            showInfoDialog(getString(R.string.err_upload_no_images));
	    }
	}

	/**
	 * Valid indexes are 0 to getCount()-1, which is 0 to 2, so 3 or -1 throws. mCurrentPage is not
	 * changed here; the page listener updates it.
	 */
	public void showPage(int i) {
		if (i > adapter.getCount() - 1 || i < 0) {
			throw new IllegalArgumentException("Page number out of bounds.");
		}
		pager.setCurrentItem(i, true);
	}

	/**
	 * A new fragment is created for each position, and the mapping must match the page constants.
	 */
	private class FirstScreenPagerAdapter extends FragmentStatePagerAdapter {
		public FirstScreenPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			if (position == PAGE_REGISTER) {
				return new RegisterFragment();
			} else if (position == PAGE_LOGIN) {
				return new LoginFragment();
			} else if (position == PAGE_RECOVER) {
				return new RecoverPasswordFragment();
			} else {
				throw new IllegalArgumentException("page: " + position);
			}
		}
		
		@Override
		public int getCount() {
			return MAX_PAGES;
		}
	}

	@Override
	protected void onPause() {
		// Cancels the running authentication and unregisters from the bus, so events posted while
		// paused are not delivered to this activity.
		if (mAuthTask != null) {
			mAuthTask.cancel(true);
		}
		getBus().unregister(this);
		super.onPause();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so that advance, when run from onResume, reads its navigation or
		// share data.
		setIntent(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "Resuming FirstScreenActivity...");
        WorkersManager.clearAllWorkerNotifications(this);
		// Restarts authentication that onPause cancelled. advance, called below, cancels and
		// replaces it again if credentials are still incomplete.
		if (mAuthTask != null && mAuthTask.isCancelled()) {
			mAuthTask = new AuthTask();
			mAuthTask.execute();
		}
		// Registers on the bus before advance, so a reply to any later request can reach
		// onAccountInfoLoaded.
		getBus().register(this);
		advance();
	}

	@Override
	public void onClick(View v) {
		// The register message and left arrow both lead to registration; unmatched ids go to
		// BaseActivity.
		switch(v.getId()) {
		case R.id.register_message:
		case R.id.arrow_left:
            showPage(PAGE_REGISTER);
            break;
        case R.id.login_message:
        case R.id.arrow_right:
            showPage(PAGE_LOGIN);
            break;
        case R.id.forgot_password:
            showPage(PAGE_RECOVER);
            break;
        default:
        	super.onClick(v);
		}
	}
	
	@Override
	public void onBackPressed() {
	    // Back steps from recovery to login and from login to register; only on the register page
	    // does the default back behaviour run.
	    switch (pager.getCurrentItem()) {
	    case PAGE_REGISTER:
	        super.onBackPressed();
	        break;
	    case PAGE_LOGIN:
	        showPage(PAGE_REGISTER);
	        break;
	    case PAGE_RECOVER:
	        showPage(PAGE_LOGIN);
	        break;
	    }
	}
	
	/**
	 * Runs anonymous authentication off the main thread. onPostExecute clears mAuthTask, so
	 * onResume's isCancelled check never restarts a task that has finished.
	 */
	private class AuthTask extends AsyncTask<Void, Void, ApiResponse> {
		
		@Override
		protected ApiResponse doInBackground(Void... params) {
			return Connection.authenticateAnonymously();
		}
		
		@Override
		protected void onPostExecute(ApiResponse result) {
			mAuthTask = null;
			// The result code is read but not acted upon
			int code = result.code;
		}
	}
	
	public void setLogoVisibility( int visibility ) {
	    mLogoImage.setVisibility(visibility);
	}

	/**
	 * The user counts as active when the upload count is above zero or the database reports local
	 * activity. The result decides the "no_activity" extra.
	 */
	private boolean userHasActivity() {
		boolean hasLocalActivity = App.getInstance().getDatabase().userHasLocalActivity();
		return App.getInstance().getPreferences().getUploads() > 0 || hasLocalActivity;
	}
	
	/**
	 * Returning false tells BaseActivity that this screen does not require authenticated access.
	 */
	@Override
	protected boolean requireAuthenticatedAccess() {
		return false;
	}
}
