/*
 * Wraps a ProgressDialog in a fragment and keeps one static instance, so repeated newInstance
 * calls with the same id, title, message, indeterminate and cancel settings return the fragment
 * already made rather than a new one. Settings pass from the arguments into fields through
 * setArguments, onCreateDialog builds the ProgressDialog from those fields, and setProgress and
 * updateMessage push later changes into the dialog while it exists. onDestroy clears the static
 * instance only when it still points at this fragment. The optional cancel button calls a listener
 * and then dismisses.
 */
package com.quarolin.lite.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarolin.lite.R;

public class ProgressDialogFragment extends BaseDialogFragment {

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String INDETERMINATE = "indeterminate";
    private static final String SHOW_CANCEL = "show_cancel";
    private boolean isIndeterminate;
    private String mMessage;
    private String mTitle;
    private boolean showCancelButton;
    private ProgressDialog pd;
    private OnCancelButtonClickListener cancelClickListener;
    /**
     * Shared by every newInstance call; holds the most recent fragment until that fragment is
     * destroyed or replaced.
     */
    private static ProgressDialogFragment instance;
    /**
     * Stays -1 until arguments are set; onSaveInstanceState leaves the id out while it is -1.
     */
    private int mDialogId = -1;

    public interface OnCancelButtonClickListener {
        void onCancel(ProgressDialogFragment dialog);
    }

    /**
     * Create a ProgressDialogFragment, or get a ProgressDialogFragment with parameters equal to given parameters
     * @param dialogId : mandatory integer id associated with dialog
     * @param title : (optional) title of dialog
     * @param message : (optional) message of dialog
     * @param indeterminated : (optional) set if progress is indeterminated
     * @param showCancel : Set if cancel button is shown
     */
    public static ProgressDialogFragment newInstance(int dialogId, String title, String message, boolean indeterminated, boolean showCancel) {
        // Reuse happens only when every setting matches the cached instance; any difference builds
        // a new fragment.
        boolean isNewInstance = true;
        if (instance != null) {
            try {
                int instanceDialogId = instance.mDialogId;
                String instanceTitle = instance.mTitle;
                String instanceMessage = instance.mMessage;
                boolean instanceIndeterminated = instance.isIndeterminate;
                boolean instanceShowCancel = instance.showCancelButton;

                // Title and message match when both are null or equal by equals; an instance made
                // with (5, null, "Saving", true, false) is returned for those same five values,
                // while id 6 or a null message builds a new one.
                if (instanceDialogId == dialogId && 
                        (instanceTitle == null && title == null || instanceTitle != null && instanceTitle.equals(title)) &&
                        (instanceMessage == null && message == null || instanceMessage != null && instanceMessage.equals(message)) &&
                        instanceIndeterminated == indeterminated &&
                        instanceShowCancel == showCancel) {
                    isNewInstance = false;
                }
            } catch (Exception ignore) { }
        }
        
        if (isNewInstance) {
            // Replaces the shared reference; the previous fragment is no longer returned by
            // newInstance.
            instance = new ProgressDialogFragment();
            Bundle args = new Bundle();
            args.putInt("dialog_id", dialogId);
            // Null title and message are left out of the bundle, so setArguments reads them back
            // as null.
            if (title != null) {
                args.putString(ProgressDialogFragment.TITLE, title);
            }
            if (message != null) {
                args.putString(ProgressDialogFragment.MESSAGE, message);
            }
            args.putBoolean(INDETERMINATE, indeterminated);
            args.putBoolean(SHOW_CANCEL, showCancel);
            instance.setArguments(args);
        }
        
        return instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skips clearing when a newer instance has already taken the shared slot.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mDialogId != -1) {
            outState.putInt("dialog_id", mDialogId);
        }
        if (mTitle != null) {
            outState.putString(TITLE, mTitle);
        }
        if (mMessage != null) {
            outState.putString(MESSAGE, mMessage);
        }
        outState.putBoolean(INDETERMINATE, isIndeterminate);
        outState.putBoolean(SHOW_CANCEL, showCancelButton);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // getInt gives 0 if the key is missing.
        mDialogId = args.getInt("dialog_id");
        mTitle = args.getString(TITLE);
        mMessage = args.getString(MESSAGE);
        isIndeterminate = args.getBoolean(INDETERMINATE);
        showCancelButton = args.getBoolean(SHOW_CANCEL);
    }

    public static ProgressDialogFragment newInstance(Context context, int dialogId, int fromTitle, int fromMessage, boolean indeterminated, boolean showCancel) {
        // A resource id of 0 means no title or no message.
        String title = (fromTitle == 0) ? null : context.getString(fromTitle);
        String message = (fromMessage == 0) ? null : context.getString(fromMessage);
        return newInstance(dialogId, title, message, indeterminated, showCancel);
    }

    public static ProgressDialogFragment newInstance(Context context, int dialogId, int fromTitle, int fromMessage) {
        // Defaults to an indeterminate dialog with no cancel button.
        return newInstance(context, dialogId, fromTitle, fromMessage, true, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() already exists here because DialogFragment creates the dialog before the
        // view; touches outside do not dismiss it.
        getDialog().setCanceledOnTouchOutside(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        pd = new ProgressDialog(getActivity());
        pd.setIndeterminate(true);
        
        // Empty or null title and message are not applied.
        if (!TextUtils.isEmpty(mTitle)) {
            pd.setTitle(mTitle);
        }
        if (!TextUtils.isEmpty(mMessage)) {
            pd.setMessage(mMessage);
        }
        // Determinate mode switches to the horizontal bar, the style in which setProgress values
        // are shown.
        if (isIndeterminate) {
            pd.setIndeterminate(isIndeterminate);
        } else {
            pd.setIndeterminate(isIndeterminate);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        if (showCancelButton) {
            // The listener runs before dismiss, and only when one has been set.
            pd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> {
                if (cancelClickListener != null) {
                    cancelClickListener.onCancel(this);
                }
                dismiss();
            });
        }
        
        return pd;
    }

    /**
     * Returns true if the dialog is indeterminated (progress bar loops indefinitely).
     * Returns false when progress bar has a definite value
     * @return
     */
    public boolean isIndeterminate() {
        return isIndeterminate;
    }

    /**
     * Set the progress - only used when mode is determinate
     * @param value : the progress
     */
    public void setProgress(int value) {
        // Calls made while no dialog exists are dropped; no value is kept for later.
        if (getDialog() != null) {
            ((ProgressDialog) getDialog()).setProgress(value);
        }
    }

    /**
     * Set the progress (mode determinate) - give progress and max value
     * Progress will be calculated based on these values
     * @param value
     * @param max
     */
    public void setProgress(int value, int max) {
        // Max is set before progress so the value is measured against the new max; (30, 120) shows
        // 30 out of 120.
        if (getDialog() != null) {
            ((ProgressDialog) getDialog()).setMax(max);
            ((ProgressDialog) getDialog()).setProgress(value);
        }
    }

    /**
     * Update the progress dialog text message - used to give progress feedback...
     * @param value
     */
    public void updateMessage(String value) {
        // Stored even when no dialog exists, so a later onCreateDialog or saved state uses the new
        // text.
        mMessage = value;
        if (getDialog() != null) {
            ((ProgressDialog) getDialog()).setMessage(mMessage);
        }
    }

    /**
     * Set the OnCancelButtonClickListener
     * @param l
     */
    public void setCancelClickListener(OnCancelButtonClickListener l) {
        cancelClickListener = l;
    }
    
}
