/*
 * Drives a sign-up form that checks the email, username and password as they are typed, and sends
 * a username and email availability check 800 ms after each qualifying edit, as events on the host
 * activity's Otto bus. Replies come back through the @Subscribe handlers, which set each field's
 * check view to an OK icon, an error icon, or hidden. Until the user types in the username field,
 * the username is filled from the letters and digits of the email's local part. The create button
 * runs the local checks in order and then posts a registration event, whose reply either logs the
 * user in through the first-screen activity or shows an error dialog. Bus delivery only runs
 * between onResume and onPause, and a layout listener on the activity's root hides the logo on
 * short screens while the soft keyboard appears to be open.
 */
package com.quarolin.lite.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.activity.BaseActivity;
import com.quarolin.lite.activity.FirstScreenActivity;
import com.quarolin.lite.activity.ViewTermsActivity;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.events.CancelRegisterUserEvent;
import com.quarolin.lite.events.CheckEmailEvent;
import com.quarolin.lite.events.CheckUsernameEvent;
import com.quarolin.lite.events.EmailCheckedEvent;
import com.quarolin.lite.events.RegisterUserEvent;
import com.quarolin.lite.events.UserRegisteredEvent;
import com.quarolin.lite.events.UsernameCheckedEvent;
import com.quarolin.lite.fragments.dialogs.BaseDialogFragment;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * The host must be a BaseActivity, because the bus is reached through it, and for the layout
 * listener and login it must also be a FirstScreenActivity.
 */
public class RegisterFragment extends BaseFragment implements View.OnClickListener, BaseDialogFragment.OnCancelListener {

    /**
     * onActivityResult checks for this request code; a RESULT_OK reply with it submits the
     * registration with the current field values.
     */
    public static final int                 REQUEST_TERMS          = 2;
    private EditText                        mEditUser;
    private EditText                        mEditEmail;
    private EditText                        mEditPassword;
    private TextView                        mUserCheck;
    private TextView                        mEmailCheck;
    private TextView                        mPasswordCheck;
    private Button                          mCreateAccount;
    private TextView                        mTvTerms;
    /**
     * Bound to the looper of the thread that builds the fragment and used only for the 800 ms
     * delayed checks. Nothing cancels earlier posts, so each qualifying keystroke sends its own
     * request once its delay ends.
     */
    private Handler                         mHandler                          = new Handler();
    /**
     * Set in onAttach; the layout listener casts it to FirstScreenActivity to toggle the logo.
     */
    private Activity                        mActivity;
    /**
     * Becomes true once the username field changes while it has focus, which stops the email
     * watcher from rewriting or checking the username. It goes back to false only when the email
     * text has no '@'.
     */
    private boolean                         mStopOverridingUserName            = false;
    /**
     * Makes sure a server-suggested username is applied at most once; it is reset together with
     * the flag above.
     */
    private boolean                         mHasSuggestedUserName              = false;
    /**
     * Cleared on every username edit and set only by onUsernameChecked, so the create button
     * accepts a username only after a matching server reply or an applied suggestion.
     */
    private boolean                         mIsValidUsername;
    private ImageView mBtnClearUser;
    private ImageButton mShowPassButton;
    /**
     * Starts true in onCreateView, matching the eye_off icon; the show_pass click flips it.
     */
    private boolean mIsPassHidden;
    /**
     * Shorter passwords show the "too short" error: "abc12" (5 characters) fails, while "abc123"
     * passes the length check.
     */
    public static final int                 MINLENGTH_PASSWORD=6;
    /**
     * Also used as the limit in onUsernameChecked.
     */
    private static final int MINLENGTH_USERNAME =6;

    private RelativeLayout mRootLayout;
    /**
     * Kept so that onDestroyView can remove this exact listener instance from the activity's view
     * tree.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
    /**
     * The layout listener swaps these two: the empty spacer shows while the keyboard appears open,
     * and the transparent view shows otherwise.
     */
    private View mEmptyView, mTransparentView;
    private FrameLayout mFragmentLayout;
    private ImageView mLogoImageView;

    /**
     * Sent as the analytics screen name whenever the fragment becomes visible to the user.
     */
    private static final String TAG = "RegisterFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment machinery adds the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        mEditEmail = (EditText) view.findViewById(R.id.edit_email);
        mEditUser = (EditText) view.findViewById(R.id.edit_username);
        mEditPassword = (EditText) view.findViewById(R.id.edit_password);
        mTvTerms = (TextView) view.findViewById(R.id.tvTermsOfService);
        mTvTerms.setOnClickListener(this);
        mEmailCheck = (TextView) view.findViewById(R.id.edit_email_check);
        mUserCheck = (TextView) view.findViewById(R.id.edit_username_check);
        mPasswordCheck = (TextView) view.findViewById(R.id.edit_password_check);
        mShowPassButton = (ImageButton) view.findViewById(R.id.show_pass);
        mUserCheck.setOnClickListener(this);
        mBtnClearUser = (ImageView) view.findViewById(R.id.username_clear);
        mBtnClearUser.setOnClickListener(this);
        Button btnCreate=(Button) view.findViewById(R.id.btn_create_account);
        btnCreate.setOnClickListener(this);
        mBtnClearUser.setOnClickListener(this);
        mEditUser.addTextChangedListener(mUserTextWatcher);
        mEditPassword.addTextChangedListener(mPasswordTextWatcher);
        mShowPassButton.setBackgroundResource(R.drawable.eye_off);
        mShowPassButton.setOnClickListener(this);
        mIsPassHidden=true;
        // Validating on focus loss is what shows the invalid-email error. While the user types,
        // the watcher calls isEmailValid(false), so no error appears in the middle of typing.
        mEditEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                    isEmailValid();
            }
        });
        mEditEmail.addTextChangedListener(mEmailTextWatcher);

        // This is the same view as btnCreate above; it only keeps a field reference.
        mCreateAccount = (Button) view.findViewById(R.id.btn_create_account);


        mEmptyView = view.findViewById(R.id.empty_space);
        mTransparentView = view.findViewById(R.id.transparentView);
        mEmptyView = view.findViewById(R.id.empty_space);
        mFragmentLayout= (FrameLayout) view.findViewById(R.id.fragment_container);

        // Listens on the activity's root layout, so it is removed again in onDestroyView;
        // isAdded() guards the case of a detached fragment.
        mRootLayout = (RelativeLayout)getActivity().findViewById(R.id.base_layout);
        // The observer belongs to the activity's layout, not to this fragment's view, so it keeps
        // firing for as long as the listener stays registered.
        ViewTreeObserver vto = mRootLayout.getViewTreeObserver();
        mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isAdded()) {
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point sizePoint = new Point();
                    display.getSize(sizePoint);
                    // The logo toggles only on displays whose height is at most
                    // LOGO_SCREEN_HEIGHT. heightDiff is the whole window's height minus the base
                    // layout's height, and it grows when the layout shrinks for the keyboard.
                    if (sizePoint.y <= FirstScreenActivity.LOGO_SCREEN_HEIGHT) {
                        int heightDiff = mRootLayout.getRootView().getHeight() - mRootLayout.getHeight();
                        if (heightDiff > FirstScreenActivity.KEYBOARD_HEIGHT_DIFF) { // if more than 150 pixels, it's probably the soft keyboard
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
        vto.addOnGlobalLayoutListener(mLayoutListener);

        return view;
    }


    /**
     * Revalidates on every keystroke, so the indicator and the same-as-username toast follow the
     * password as it is typed.
     */
    private TextWatcher mPasswordTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            isPasswordValid();
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Watches the email to keep the auto-filled username in step, and schedules an email
     * availability check once the text parses as an address.
     */
    private TextWatcher mEmailTextWatcher = new TextWatcher() {
        // The last username derived from the email. It stops repeat checks when an edit leaves the
        // local part the same: "jo.doe@ex" and then "jo.doe@exa" both give "jodoe", so only the
        // first sends a check.
        private String currentUser;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            final String email = s.toString();
            int index = email.indexOf("@");
            String user;
            if (index > -1) {
                user = email.substring(0, index).replaceAll("[^0-9a-zA-Z]", "");
            } else {
                user = email.replaceAll("[^0-9a-zA-Z]", "");
            }

            // With no '@' yet, the suggestion flags reset, so typing an address again restarts
            // auto-fill and suggestions, and the email indicator is hidden.
            if (index == -1) {
                mStopOverridingUserName = false;
                mHasSuggestedUserName = false;
                clearFieldCheck(mEmailCheck);
            } else {
                // The silent pattern check decides whether to ask the server. The runnable
                // captures the email as it was at this keystroke.
                if (isEmailValid(false)) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkEmail(email);
                        }
                    }, 800);
                }
            }

            // Runs only while the user has not typed a username, and only when the derived part
            // changed since the last pass.
            if (!mStopOverridingUserName && (currentUser == null || !currentUser.equals(user))) {
                if (index >= 0) {
                    currentUser = user;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkUsername(user);
                        }
                    }, 800);
                } else {
                    // Removing the '@' also clears the auto-filled username. The field is not
                    // focused here, so the username watcher only clears its indicator and sends no
                    // request.
                    mEditUser.setText("");
                    clearFieldCheck(mUserCheck);
                    currentUser = null;
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Handles both typed and programmatic username changes; focus is what tells them apart.
     */
    private TextWatcher mUserTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any change makes the username invalid again until a server reply for this exact text
            // arrives.
            mIsValidUsername = false;
            int currentLength = s.length();
            mBtnClearUser.setVisibility(View.GONE);
            mUserCheck.setText(null);
            mUserCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            int length = s.length();
            // Only a focused field counts as user typing. setText calls made while another field
            // has focus leave the flag alone, and once set it stays set until the email loses its
            // '@'.
            if (mEditUser.isFocused()) {

                mStopOverridingUserName = true;
            }

            final String username = s.toString();
            // An empty field just hides the indicator and sends no request.
            if(currentLength==0){
                mUserCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mUserCheck.setText(null);
            } else if (mStopOverridingUserName) {
                // Typed names below the minimum get a local error and no request: "alice" (5
                // characters) shows "too short", while "alice1" is sent for checking 800 ms later.
                // Auto-filled names are checked by the email watcher instead.
                if (length < MINLENGTH_USERNAME && mEditUser.isFocused()) {
                    showFieldCheckError(mUserCheck, getResources().getString(R.string.error_too_short));
                    return;
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkUsername(username);
                    }
                }, 800);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * If the delayed runnable fires after the fragment has been detached, getActivity() returns
     * null and the check is dropped.
     */
    private void checkUsername(String username) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.getBus().post(new CheckUsernameEvent(username));
        }
    }

    private void checkEmail(String email) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.getBus().post(new CheckEmailEvent(email));
        }
    }

    /**
     * The loading dialog is shown before the event is posted. It is dismissed by
     * onUserRegistered's failure paths or by onPause. The app's package name is sent along with
     * the credentials.
     */
    private void registerUser(String username, String password, String email) {
        showLoadingDialog();
        ((BaseActivity) getActivity()).getBus().post(new RegisterUserEvent(username, password, email, getActivity().getApplicationInfo().packageName));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // The first failing check chooses the single toast. For example, a valid email with an
            // empty username reports only the username, even if the password is empty too.
            // isEmailValid() here also marks the email field, and isPasswordValid() may show its
            // own toast.
            case R.id.btn_create_account:
                String showError = "";
                if (mEditEmail.getText().length() == 0) {
                    showError = getString(R.string.error_empty_email_only);
                } else if (!isEmailValid()) {
                    showError = getString(R.string.error_invalid_email);
                } else if (mEditUser.getText().length() == 0) {
                    // The username is judged only by mIsValidUsername, which no local length check
                    // sets.
                    showError = getString(R.string.error_empty_username_only);
                } else if (!mIsValidUsername) {
                    showError = getString(R.string.error_invalid_username);
                } else if (!isPasswordValid()) {
                    showError = getString(R.string.error_invalid_password);
                } else {
                    registerUser(mEditUser.getText().toString(), mEditPassword.getText().toString(), mEditEmail.getText().toString());

                }
                if (showError.length() > 0) {
                    Toast.makeText(getActivity(), showError, Toast.LENGTH_SHORT).show();
                }
                break;
            // Clearing the text fires the username watcher, which resets validity and hides the
            // indicator.
            case R.id.username_clear:
                mEditUser.setText(null);
                break;
            case R.id.edit_username_check:
                mEditUser.setText(null);
                break;
            // Swaps the input type between the visible and hidden password variations.
            case R.id.show_pass:
                if (mIsPassHidden) {
                    // The caret position is saved before setInputType and restored afterwards, so
                    // the caret stays where it was. The typeface is then set to default so both
                    // modes use the same font.
                    int cursorPosition = mEditPassword.getSelectionStart();
                    mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mEditPassword.setSelection(cursorPosition);
                    mEditPassword.setTypeface(Typeface.DEFAULT);
                    mIsPassHidden = false;
                    mShowPassButton.setBackgroundResource(R.drawable.eye_on);
                } else {
                    int cursorPosition = mEditPassword.getSelectionStart();
                    mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mEditPassword.setSelection(cursorPosition);
                    mEditPassword.setTypeface(Typeface.DEFAULT);
                    mIsPassHidden = true;
                    mShowPassButton.setBackgroundResource(R.drawable.eye_off);
                }
                break;
            // Opens the terms with a plain startActivity, so no result comes back from this call.
            case R.id.tvTermsOfService:
                Intent i = new Intent(getActivity(), ViewTermsActivity.class);
                startActivity(i);
                break;
        }
    }

    /**
     * Returns true only for a non-empty password of at least MINLENGTH_PASSWORD characters that
     * differs exactly (case-sensitively) from the username. An empty password hides the indicator
     * and still returns false.
     */
    private boolean isPasswordValid() {
        boolean isValidPassword = false;
        String username = mEditUser.getText().toString();
        String password = mEditPassword.getText().toString();
        if (password.length() == 0) {
            mPasswordCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mPasswordCheck.setText(null);
            return isValidPassword;
        } else if (password.length() < MINLENGTH_PASSWORD) {
            showFieldCheckError(mPasswordCheck, getResources().getString(R.string.error_too_short));
            return isValidPassword;
        }else if(password.equals(username)){
            // With username "alice1" and password "alice1", this shows a toast and an error icon
            // with no text.
            Toast.makeText(getActivity(), getString(R.string.error_passwords_as_username), Toast.LENGTH_SHORT).show();
            showFieldCheckError(mPasswordCheck, null);
            return isValidPassword;
        }
        showFieldCheckOk(mPasswordCheck);
        return true;
    }

    private boolean isEmailValid() {
        return isEmailValid(true);
    }

    /**
     * Full match against Patterns.EMAIL_ADDRESS. A valid address does not touch the indicator,
     * because its OK icon comes only from onEmailChecked. Empty text hides the indicator and
     * returns false.
     */
    private boolean isEmailValid(boolean showError) {
        String email = mEditEmail.getText().toString();

        if (email.length() == 0) {
            clearFieldCheck(mEmailCheck);
        } else {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            boolean emailMatch = emailPattern.matcher(email).matches();
            if (emailMatch) {
                return true;
            } else {
                if (showError) {
                    showFieldCheckError(mEmailCheck, getString(R.string.error_invalid_email));
                }
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Submits with whatever the fields hold at that moment, without re-running the checks in
        // onClick.
        if (requestCode == REQUEST_TERMS && resultCode == Activity.RESULT_OK) {
            registerUser(mEditUser.getText().toString(), mEditPassword.getText().toString(), mEditEmail.getText().toString());
        }
    }

    /**
     * A null message leaves only the error icon showing, as the password-equals-username case
     * uses.
     */
    private void showFieldCheckError(TextView view, String message) {
        view.setVisibility(View.VISIBLE);
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0);
        view.setText(message);
    }

    private void showFieldCheckOk(TextView view) {
        view.setVisibility(View.VISIBLE);
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_correct, 0);
        view.setText(null);
    }

    private void clearFieldCheck(TextView view) {
        view.setVisibility(View.GONE);
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        view.setText(null);
    }

    /**
     * Nulling the listener makes a second call skip the removal.
     */
    @Override
    public void onDestroyView() {
        if (mRootLayout != null && mLayoutListener != null) {
            mRootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
            mLayoutListener = null;
        }
        super.onDestroyView();
    }

    /**
     * Unregistering here pairs with the register call in onResume. Check or registration replies
     * posted while the fragment is paused are not delivered to it.
     */
    @Override
    public void onPause() {
        dismissLoadingDialog();
        ((BaseActivity) getActivity()).getBus().unregister(this);
        super.onPause();
    }

    /**
     * Reports the screen each time it becomes visible, for example on each swipe back to it in a
     * pager.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            App.getInstance().sendFirebaseAnalyticsCurrentScreenName(TAG);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseActivity activity = (BaseActivity) getActivity();
        activity.getBus().register(this);
    }

    /**
     * Result code 0 shows OK, and codes 3000, 3001 and 3002 each show their own message. A code
     * that Connection.tooManyRequests accepts also shows OK, so rate limiting does not block
     * sign-up. Any other code leaves the indicator as it was.
     */
    @Subscribe
    public void onEmailChecked(EmailCheckedEvent event) {
        if (event.result.code == 0) {
            showFieldCheckOk(mEmailCheck);
        } else {
            int textId = -1;
            boolean error = event.result.code == 3000;
            if (error) {
                textId = R.string.error_no_email;
            } else {
                error = event.result.code == 3001;
                if (error) {
                    textId = R.string.error_invalid_email;
                } else {
                    error = event.result.code == 3002;
                    if (error) {
                        textId = R.string.error_email_taken;
                    } else {
                        // This is the only way error becomes true without setting textId, so the
                        // OK branch below is taken for this case alone.
                        error = Connection.tooManyRequests(event.result.code);
                    }
                }
            }
            if (textId != -1) {
                showFieldCheckError(mEmailCheck, getResources().getString(textId));
            }
            if (error && textId == -1) {
                showFieldCheckOk(mEmailCheck);
            }
        }
    }

    /**
     * Only result code 0 is handled. A missing key in the data throws a JSONException, which is
     * printed, and the indicator stays unchanged.
     */
    @Subscribe
    public void onUsernameChecked(UsernameCheckedEvent event) {
        if (event.result.code == 0) {
            try {
                JSONObject json = event.result.data;
                int taken = json.getInt("UsernameTaken");
                // A name that is taken or shorter than the minimum gets the server's
                // SuggestedUsername when that is allowed; otherwise it shows the "taken" error.
                if (taken > 0 || event.text.length() < MINLENGTH_USERNAME) {
                    String suggestedUsername = json.getString("SuggestedUsername");
                    // A suggestion is applied only if it is non-empty, none has been applied
                    // before, and the user is not currently editing the username.
                    if (!TextUtils.isEmpty(suggestedUsername) && !mHasSuggestedUserName && !mEditUser.isFocused()) {
                        mHasSuggestedUserName = true;
                        // The watcher is detached around setText so the programmatic change
                        // neither resets mIsValidUsername nor schedules another check. The
                        // suggestion is accepted without being checked.
                        mEditUser.removeTextChangedListener(mUserTextWatcher);
                        mBtnClearUser.setVisibility(View.VISIBLE);
                        mUserCheck.setVisibility(View.VISIBLE);
                        mUserCheck.setCompoundDrawables(null,null, null, null);
                        mUserCheck.setText(R.string.suggested_username);
                        mEditUser.setText(suggestedUsername);
                        mIsValidUsername = true;
                        mEditUser.addTextChangedListener(mUserTextWatcher);
                    } else {
                        showFieldCheckError(mUserCheck, getString(R.string.error_taken));
                    }
                } else {
                    if (event.text.length() >= MINLENGTH_USERNAME) {
                        mBtnClearUser.setVisibility(View.GONE);
                        mUserCheck.setText(null);
                        showFieldCheckOk(mUserCheck);
                        // In auto-fill mode the checked name is written into the field. setText
                        // fires the watcher, which clears the indicator, so the OK icon is set
                        // again right after.
                        if (!mEditUser.isFocused() && !mStopOverridingUserName && !TextUtils.equals(event.text, mEditUser.getText())) {
                            mEditUser.setText(event.text);
                            showFieldCheckOk(mUserCheck);
                        }
                        // A reply for older text cannot validate the current text: a reply for
                        // "alice12" that arrives while the field reads "alice123" leaves the
                        // username invalid.
                        mIsValidUsername = TextUtils.equals(event.text, mEditUser.getText());
                    } else {
                        showFieldCheckError(mUserCheck, getResources().getString(R.string.error_too_short));

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the server's reply to RegisterUserEvent.
     */
    @Subscribe
    public void onUserRegistered(UserRegisteredEvent event) {
        String message = null;
        // On success the first-login preference is set, and the server data, the lowercased
        // username and the password go to loginDone. If that throws, only the loading dialog is
        // dismissed.
        if (event.result.code == 0) {
            try {
                JSONObject json = event.result.data;
                App.getInstance().getPreferences().setFirstLogin(true);
                ((FirstScreenActivity) getActivity()).loginDone(json, event.username.toLowerCase(), event.password);
            } catch (Exception e) {
                dismissLoadingDialog();
                e.printStackTrace();
            }
            // The conversion is reported only if the fragment is still attached, since it needs
            // the activity's application context.
            if (isAdded()) {
                AdWordsConversionReporter.reportWithConversionId(getActivity().getApplicationContext(), "YOUR_CONVERSION_ID",
                        "YOUR_CONVERSION_LABEL", "0.00", true);
            }
        } else {
            dismissLoadingDialog();
            try {
                JSONObject json = event.result.data;
                // The server's ErrorMessage is used only when Status is "Error". Null data or a
                // missing key leaves message null, so the connection error string is used instead.
                if (json.getString("Status").equals("Error")) {
                    message = json.getString("ErrorMessage");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The isAdded checks keep getString and the dialog from running on a detached
            // fragment.
            if (TextUtils.isEmpty(message) && isAdded()) {
                message = getString(R.string.error_connection);
            }
            if (message != null && isAdded()) {
                showInfoDialog(message);
            }
        }
    }

    /**
     * The positive button posts CancelRegisterUserEvent on the bus; any other button index is
     * ignored.
     */
    @Override
    public void onDialogCancel(int index) {
        switch (index) {
            case DialogInterface.BUTTON_POSITIVE:
                BaseActivity activity = (BaseActivity) getActivity();
                activity.getBus().post(new CancelRegisterUserEvent());
                break;
        }
    }

    /**
     * Keeps the activity reference that the keyboard layout listener uses.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }
}
