/*
 * Shows a login form, checks that username and password are filled in, and runs authentication on
 * a background AsyncTask whose result goes to the hosting FirstScreenActivity. A global layout
 * listener on the activity's base layout swaps the logo and spacer views when the soft keyboard
 * appears on small screens. The task reference mAuthUser is shared by userLogin, onPause, the
 * dialog cancel callback and the task's own callbacks, and it is cleared on cancel or completion.
 * If a failed response carries no readable error message, the task tries an offline login with
 * previously stored credentials.
 */
package com.quarolin.lite.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.activity.FirstScreenActivity;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.fragments.dialogs.BaseDialogFragment;
import com.quarolin.lite.utils.RemoteLog;

import org.json.JSONObject;

public class LoginFragment extends BaseFragment implements View.OnClickListener, BaseDialogFragment.OnCancelListener {
	
	private static final String TAG = "LoginFragment";
	
	private ImageButton mShowPassButton;
	private View mEmptyView;
	private View mTransparentView;
	private EditText mEditUser;
	private EditText mEditPassword;
	/**
	 * True while the password field masks its text; set in onCreateView and flipped on each
	 * show_pass click.
	 */
	private boolean mIsPassHidden;

	private RelativeLayout mRootLayout;
	private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
	
	private ImageView mLogoImageView;
	
	/**
	 * The running authentication task, or null; userLogin cancels any previous task before
	 * starting a new one, so one result is expected at a time.
	 */
	private AuthUserTask mAuthUser;
	
	public LoginFragment(){}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_login, container, false);
		
		mEditUser = (EditText) rootView.findViewById(R.id.edit_username);
		mEditPassword = (EditText) rootView.findViewById(R.id.edit_password);		
		
		mEditPassword.setTypeface(Typeface.DEFAULT);
		
		rootView.findViewById(R.id.btn_login).setOnClickListener(this);
		
		mLogoImageView = (ImageView) getActivity().findViewById(R.id.img_login_logo);
		mEmptyView = rootView.findViewById(R.id.empty_space);
		mTransparentView = rootView.findViewById(R.id.transparentView);
		
		mShowPassButton = (ImageButton) rootView.findViewById(R.id.show_pass);
		mIsPassHidden = true;
		mShowPassButton.setImageResource(R.drawable.eye_off);
		mShowPassButton.setOnClickListener(this);
				
		mEditPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView view, int actionId,KeyEvent event) {
				// IME action buttons deliver a null event, while a hardware Enter key sends both
				// down and up events; acting only on null or key-down starts one login per press,
				// and returning false leaves the action unconsumed.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
					userLogin();
				}
				return false;
			}
		});
		
		//detects the soft keyboard by comparing the root view height with the layout height
		mRootLayout = (RelativeLayout) getActivity().findViewById(R.id.base_layout);
		mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			  @Override
			  public void onGlobalLayout() {
				if (isAdded()&& getActivity() != null) {
					Display display = getActivity().getWindowManager().getDefaultDisplay();
					Point displaySize = new Point();
					display.getSize(displaySize);
					
					// Only displays no taller than LOGO_SCREEN_HEIGHT get the keyboard-dependent
					// layout; on taller screens the views are left as they are.
					if (displaySize.y <= FirstScreenActivity.LOGO_SCREEN_HEIGHT) {
						//smartphone screens
						int heightDiff = mRootLayout.getRootView().getHeight() - mRootLayout.getHeight();
						// When the keyboard opens, the layout shrinks while its root view keeps
						// full height, so a difference above KEYBOARD_HEIGHT_DIFF is treated as
						// keyboard shown.
						if (heightDiff > FirstScreenActivity.KEYBOARD_HEIGHT_DIFF){
							((FirstScreenActivity)getActivity()).setLogoVisibility(View.GONE);
							mEmptyView.setVisibility(View.VISIBLE);
							mTransparentView.setVisibility(View.GONE);
						}
						else {
							((FirstScreenActivity)getActivity()).setLogoVisibility(View.VISIBLE);
							mEmptyView.setVisibility(View.GONE);
							mTransparentView.setVisibility(View.VISIBLE);
						}
					}
				}
			  }
			};
		// The listener is attached to the activity's layout, which outlives this fragment's view,
		// so onDestroyView must remove it.
		mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
		return rootView;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			userLogin();
			break;			
		case R.id.show_pass:
			if (mIsPassHidden) {
				// Changing the input type moves the cursor, so its position is saved and restored;
				// the typeface is reset because password input types switch the field to
				// monospace.
				int selectionStart = mEditPassword.getSelectionStart();
				mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				mEditPassword.setSelection(selectionStart);
				mEditPassword.setTypeface(Typeface.DEFAULT);
				mIsPassHidden = false;
				mShowPassButton.setImageResource(R.drawable.eye_on);
				break;
			} 
			else {
				int selectionStart = mEditPassword.getSelectionStart();
				mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				mEditPassword.setSelection(selectionStart);
				mEditPassword.setTypeface(Typeface.DEFAULT);
				mIsPassHidden = true;
				mShowPassButton.setImageResource(R.drawable.eye_off);
				break;
			}
		}
	}
	
	@Override
	public void onResume() {	
		super.onResume();	
	}

	@Override
	public void onDestroyView() {
		// Without removal the listener would keep touching this fragment's views after they are
		// destroyed; the null checks cover a view that was never created.
		if (mRootLayout != null && mLayoutListener != null) {
			mRootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
			mLayoutListener = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onPause() {

		// A paused fragment should not receive a login result, so the task is cancelled and its
		// loading dialog, which the task would otherwise dismiss, is closed here.
		if (mAuthUser != null) {
			mAuthUser.cancel(true);
			mAuthUser = null;
		}
		
		dismissLoadingDialog();

		super.onPause();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// Analytics are sent only when the fragment becomes visible, not when it is hidden.
			App.getInstance().sendFirebaseAnalyticsCurrentScreenName(TAG);
		}
	}
	
	//validates the input and starts the authentication
	private void userLogin() {
		String error = "";
		// The username is lowercased before checking and sending, while the password is kept
		// exactly as typed; an empty username is reported before an empty password.
		String username = mEditUser.getText().toString().toLowerCase();
		String password = mEditPassword.getText().toString();
		
		if (username.length() == 0) {
			error = getString(R.string.error_empty_username);
		} 
		else if (password.length() == 0) {
			error = getString(R.string.error_empty_password);
		}
		else {
		
			if (mAuthUser != null) {
				mAuthUser.cancel(true);
			}
			mAuthUser = new AuthUserTask(username, password);
			mAuthUser.execute();
		}
		
		if (error.length() > 0) {
			Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDialogCancel(int id) {
		// Only a positive-button cancel from the loading dialog stops the task.
		if (id == DialogInterface.BUTTON_POSITIVE) {
			if (mAuthUser != null) {
				mAuthUser.cancel(true);
				mAuthUser = null;
			}
		}
	}
	
	private class AuthUserTask extends AsyncTask<Void, Void, ApiResponse> {
		
		private String username;
		private String password;
		
		public AuthUserTask(String username, String password) {
			super();
			this.username = username;
			this.password = password;
		}

		//meth ran before background task
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			
			// Registering the fragment as cancel listener routes dialog cancellation to
			// onDialogCancel.
			BaseDialogFragment dialog = showLoadingDialog();
			if (dialog != null) {
				dialog.setOnCancelListener(LoginFragment.this);
			}
		}
		
		//meth that runs in background thread
		@Override
		protected ApiResponse doInBackground(Void... arg0) {
			//authenticate user on server
			return Connection.authenticate(username, password);
		}

		@Override
		protected void onCancelled() {
			// A cancelled task's onCancelled runs after userLogin has already stored a newer task,
			// so this check keeps it from clearing the newer reference.
			if (mAuthUser == this) {
				mAuthUser = null;
			}
		}
		
		//manages api call response
		@Override
		protected void onPostExecute(ApiResponse response) {
			
			// Cleared before handling so onPause or a new login no longer targets a finished task.
			mAuthUser = null;
				
			//error
			if(response.code!=0) {

				dismissLoadingDialog();
				
				try {
				
					// A null data object or a missing ErrorMessage key throws, which sends control
					// to the offline fallback below.
					String errorMessage = response.data.getString("ErrorMessage");
					showInfoDialog(errorMessage);
				
					return;
				}
				catch (Exception e) {
			
					e.printStackTrace();
					
					//check if user has been logged in before
					String sessionToken = App.getInstance().getUserService().loginOffline(username, password);
					
					if (sessionToken != null) {
						// The fragment may already be detached when the result arrives, in which
						// case the login is silently dropped.
						if(getActivity() !=null){
							((FirstScreenActivity) getActivity()).loginDone(username,password,sessionToken);
						}
					}
					else{
						showConnectionError();
						
						RemoteLog.d(TAG,"Connection error for username " + username + ", app v" + App.getInstance().getAppVersion()+", raw data: "+response.rawData);
						RemoteLog.d(TAG,e);
						RemoteLog.sendLog();
					}
				}
			}
			//success
			else {

				try {

					// On success the whole JSON payload is handed to loginDone; any exception it
					// throws dismisses the dialog and reports a connection error.
					JSONObject data = response.data;
					if(getActivity() !=null){
						((FirstScreenActivity) getActivity()).loginDone(data,username,password);
					}
					
				} catch (Exception e) {
					
					e.printStackTrace();
					
					dismissLoadingDialog();
				
					showConnectionError();
					
					RemoteLog.d(TAG,"Connection error for username " + username + ", app v" + App.getInstance().getAppVersion()+", raw data: "+response.rawData);
					RemoteLog.d(TAG,e);
					RemoteLog.sendLog();
					return;
				}
			}
		}
	}
}
