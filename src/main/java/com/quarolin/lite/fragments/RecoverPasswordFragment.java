/*
 * Password-reset screen: the button starts ResetPasswordTask, which shows a loading dialog, calls
 * Connection.resetPassword off the main thread, and then shows either an error or a success
 * dialog. Cancelling the success dialog, or dismissing it with the positive button, returns the
 * host to its login page. A global layout listener on the activity's root layout guesses whether
 * the soft keyboard is open and hides the logo on short screens. On pause the task is cancelled
 * and the loading dialog dismissed, and onDestroyView removes the listener. Several casts require
 * the host to be a FirstScreenActivity.
 */
package com.quarolin.lite.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.activity.FirstScreenActivity;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.fragments.dialogs.BaseDialogFragment;
import com.quarolin.lite.fragments.dialogs.ProgressDialogFragment;

public class RecoverPasswordFragment extends BaseFragment implements BaseDialogFragment.OnCancelListener, BaseDialogFragment.OnDismissListener, View.OnClickListener {
        private static final String TAG = "RecoverPasswordFragment";
        private EditText mEditEmail;
        private View mEmptyView;
        private View mTransparentView;
        private ImageView mLogoImageView;
        private ResetPasswordTask mResetTask;
        private RelativeLayout mRootLayout;
        /**
         * Set in onAttach and cast to FirstScreenActivity inside the layout listener.
         */
        private Activity mActivity;
        private FrameLayout mFragmentLayout;
        private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View view;

                view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
                mEditEmail = view.findViewById(R.id.edit_email);
                View btnResetPassword = view.findViewById(R.id.btn_reset_password);
                btnResetPassword.setOnClickListener(this);
                // These views are looked up in the activity, not in this fragment's layout, so the
                // host layout must contain these ids.
                mLogoImageView = getActivity().findViewById(R.id.img_login_logo);
                mEmptyView = view.findViewById(R.id.empty_space);
                mTransparentView = view.findViewById(R.id.transparentView);
                mFragmentLayout = getActivity().findViewById(R.id.fragment_container);
                mRootLayout = getActivity().findViewById(R.id.base_layout);
                // The listener is added to the activity's root layout and removed in onDestroyView.
                // It checks isAdded in case it fires while this fragment is detached.
                mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {

                                if (isAdded()) {
                                        Display display = getActivity().getWindowManager().getDefaultDisplay();
                                        Point size = new Point();
                                        display.getSize(size);

                                        // The logo is toggled only on screens no taller than
                                        // LOGO_SCREEN_HEIGHT. Larger screens are left as they are.
                                        if (size.y <= FirstScreenActivity.LOGO_SCREEN_HEIGHT) {
                                                // Window root height minus the layout height. For
                                                // example, a 1280 px root and an 800 px layout give
                                                // 480, which is compared with KEYBOARD_HEIGHT_DIFF
                                                // to decide whether the keyboard is showing.
                                                int heightDiff = mRootLayout.getRootView().getHeight()
                                                        - mRootLayout.getHeight();
                                                if (heightDiff > FirstScreenActivity.KEYBOARD_HEIGHT_DIFF) { // if more than 150 pixels, its probably a
                                                        // keyboard...
                                                        ((FirstScreenActivity) mActivity).setLogoVisibility(View.GONE);
                                                        mEmptyView.setVisibility(View.VISIBLE);
                                                        mTransparentView.setVisibility(View.GONE);
                                                } else {
                                                        ((FirstScreenActivity) mActivity).setLogoVisibility(View.VISIBLE);
                                                        mEmptyView.setVisibility(View.GONE);
                                                        mTransparentView.setVisibility(View.VISIBLE);
                                                }
                                        }

                                }

                        }
                };
                mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
                return view;
        }

        @Override
        public void onDestroyView() {
                if (mRootLayout != null && mLayoutListener != null) {
                        // The root layout belongs to the activity and outlives this view, so the
                        // listener has to be removed here.
                        mRootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
                        mLayoutListener = null;
                }
                super.onDestroyView();
        }

        @Override
        public void onPause() {
                if (mResetTask != null) {
                        // A cancelled AsyncTask does not run onPostExecute, so a result arriving
                        // after pause shows no dialog.
                        mResetTask.cancel(true);
                        mResetTask = null;
                }
                dismissLoadingDialog();
                super.onPause();
        }

        @Override
        public void onResume() {
                super.onResume();

        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
                super.setUserVisibleHint(isVisibleToUser);
                // The screen name is reported only when the fragment becomes visible.
                if (isVisibleToUser) App.getInstance().sendFirebaseAnalyticsCurrentScreenName(TAG);
        }


        @Override
        public void onClick(View view) {
                switch (view.getId()) {

                        case R.id.btn_reset_password: {
                                String email = mEditEmail.getText().toString();

                                // Only an empty field is rejected; whitespace counts as input. A
                                // new request cancels any earlier task before starting, so at most
                                // one task is kept in mResetTask.
                                if (email.length() > 0) {
                                        InputMethodManager imm = (InputMethodManager) getActivity()
                                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(mEditEmail.getWindowToken(), 0);

                                        if (mResetTask != null) {
                                                mResetTask.cancel(true);
                                        }

                                        mResetTask = new ResetPasswordTask();
                                        mResetTask.execute(email);
                                } else {
                                        showInfoDialog(getString(R.string.please_enter_your_username_or_email));
                                }

                                break;
                        }
                }
        }

        /**
         * A {@link AsyncTask} used to reset the password.
         */
        private class ResetPasswordTask extends AsyncTask<String, Void, ApiResponse> {

                @Override
                protected void onPreExecute() {
                        super.onPreExecute();

                        // The dialog may be null. When it exists, cancelling it cancels the
                        // running task.
                        ProgressDialogFragment dialog = showLoadingDialog();
                        if (dialog != null) {
                                dialog.setOnCancelListener(new BaseDialogFragment.OnCancelListener() {
                                        @Override
                                        public void onDialogCancel(int requestCode) {
                                                if (mResetTask != null) {
                                                        mResetTask.cancel(true);
                                                        mResetTask = null;
                                                }
                                        }
                                });
                        }
                }

                @Override
                protected ApiResponse doInBackground(String... args) {
                        // args[0] is the email string passed to execute in onClick.
                        ApiResponse apiResponse = Connection.resetPassword(args[0]);

                        return apiResponse;
                }

                @Override
                protected void onPostExecute(ApiResponse response) {
                        // The task clears its own reference before any dialog is shown, so a later
                        // click starts fresh.
                        mResetTask = null;
                        dismissLoadingDialog();

                        // Code 0 means success. For other codes, too-many-requests gets a fixed
                        // message and anything else shows the server's ErrorMessage. Any exception
                        // while reading the response falls back to the connection error dialog.
                        if (response.code != 0) {
                                String error;
                                try {
                                        if (Connection.tooManyRequests(response.code)) {
                                                error = getString(R.string.error_reset_password);
                                        } else {
                                                error = response.data.getString("ErrorMessage");
                                        }
                                        showInfoDialog(error);
                                } catch (Exception ex) {
                                        showConnectionError();
                                        ex.printStackTrace();
                                }
                        } else {
                                // This fragment listens to the success dialog, so closing it leads
                                // back to the login page through the two callbacks below.
                                BaseDialogFragment dialog = showInfoDialog(getString(R.string.alert_recover_user));
                                dialog.setOnCancelListener(RecoverPasswordFragment.this);
                                dialog.setOnDismisListener(RecoverPasswordFragment.this);
                        }
                }
        }

        @Override
        public void onDialogCancel(int requestCode) {
                // getActivity is null once the fragment is detached, so no navigation happens
                // then.
                if (getActivity() == null) {
                        return;
                }
                ((FirstScreenActivity) getActivity()).showPage(FirstScreenActivity.PAGE_LOGIN);
        }

        @Override
        public void onDialogDismiss(int requestCode, int resultCode) {
                if (getActivity() == null) {
                        return;
                }

                // Only a dismissal through the positive button navigates.
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                        ((FirstScreenActivity) getActivity()).showPage(FirstScreenActivity.PAGE_LOGIN);
                }
        }

        @Override
        public void onAttach(Activity activity) {
                super.onAttach(activity);
                // Kept for the layout listener's cast to FirstScreenActivity.
                mActivity = activity;

        }

}
