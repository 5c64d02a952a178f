/*
 * Builds a standard alert dialog from a title, a message and up to two button labels passed in as
 * fragment arguments. The factories put only non-null strings into the bundle, and the overridden
 * setArguments copies them into fields that onCreateDialog reads, so the arguments must be set
 * before the dialog is created. Both buttons use this fragment as their click listener, and the
 * inherited onClick records the pressed button for the base class's dismiss callback.
 */
package com.quarolin.lite.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

public class AlertDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    private String mTitle;
    private String mMessage;
    private String mPositiveButton;
    private String mNegativeButton;
    private boolean mIsHtml = false;

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String IS_HTML = "is_html";
    private static final String POSITIVE_BUTTON = "positive_button";
    private static final String NEGATIVE_BUTTON = "negative_button";

    public static AlertDialogFragment newInstance(int dialogId, String title, String message, String positiveButton, String negativeButton) {
        return newInstance(dialogId, title, false, message, positiveButton, negativeButton);
    }

    public static AlertDialogFragment newInstance(Context context, int dialogId, int title, int message, int positiveButton, int negativeButton) {
        // A resource id of 0 means no text for that slot; it becomes null, so the key is left out
        // of the bundle.
        return newInstance(dialogId, title == 0 ? null : context.getString(title), message == 0 ? null
            : context.getString(message), positiveButton == 0 ? null : context.getString(positiveButton),
            negativeButton == 0 ? null : context.getString(negativeButton));
    }

    /**
     * Creates an instance of {@link AlertDialogFragment} with the given parameters.
     */
    public static AlertDialogFragment newInstance(int dialogId, String title, boolean isHtml, String message, String positiveButton,
        String negativeButton) {
        AlertDialogFragment f = new AlertDialogFragment();

        Bundle args = new Bundle();
        // Stored under the base class key, which the base setArguments reads back into the dialog
        // id.
        args.putInt(DIALOG_ID, dialogId);
        if (title != null) {
            args.putString(TITLE, title);
        }
        // The HTML flag is always stored, unlike the strings, which are stored only when non-null.
        args.putBoolean(IS_HTML, isHtml);
        if (message != null) {
            args.putString(MESSAGE, message);
        }
        if (positiveButton != null) {
            args.putString(POSITIVE_BUTTON, positiveButton);
        }
        if (negativeButton != null) {
            args.putString(NEGATIVE_BUTTON, negativeButton);
        }
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

        // A null or empty label adds no button, so a dialog can end up with no buttons at all.
        if (!TextUtils.isEmpty(mPositiveButton)) {
            adb.setPositiveButton(mPositiveButton, this);
        }

        if (!TextUtils.isEmpty(mNegativeButton)) {
            adb.setNegativeButton(mNegativeButton, this);
        }

        if (!TextUtils.isEmpty(mTitle)) {
            adb.setTitle(mTitle);
        }

        if (mIsHtml) {
            TextView tvMessage=new TextView(getActivity());
            // In HTML mode the message is parsed with Html.fromHtml into a TextView set as the
            // dialog's view, instead of going through setMessage, so the markup is rendered.
            tvMessage.setText(Html.fromHtml(mMessage));
            // The padding is 50 pixels left and right and 30 pixels top and bottom; the text size
            // of 16 is in sp.
            tvMessage.setPadding(50, 30, 50, 30);
            tvMessage.setTextSize(16);
            adb.setView(tvMessage);
        } else if (!TextUtils.isEmpty(mMessage)) {
            adb.setMessage(mMessage);
        }

        return adb.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Non-null strings are saved under the same keys the arguments use.
        if (mTitle != null) {
            outState.putString(TITLE, mTitle);
        }

        if (mMessage != null) {
            outState.putString(MESSAGE, mMessage);
        }

        if (mPositiveButton != null) {
            outState.putString(POSITIVE_BUTTON, mPositiveButton);
        }

        if (mNegativeButton != null) {
            outState.putString(NEGATIVE_BUTTON, mNegativeButton);
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // Missing keys come back as null strings and as false for IS_HTML, which matches what the
        // factories leave out.
        mTitle = args.getString(TITLE);
        mMessage = args.getString(MESSAGE);
        mIsHtml = args.getBoolean(IS_HTML);
        mPositiveButton = args.getString(POSITIVE_BUTTON);
        mNegativeButton = args.getString(NEGATIVE_BUTTON);
    }
}
