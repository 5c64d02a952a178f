package com.quarolin.lite.fragments.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog base that reports cancel and dismiss to listeners, tagged with its dialog id. On
 * dismiss it also reports the last clicked button.
 */
public abstract class BaseDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    protected static final String DIALOG_ID = "dialog_id";

    protected OnDismissListener mDismissListener;
    protected OnCancelListener mCancelListener;

    protected int mDialogId;
    protected int mWhich = 0;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(DIALOG_ID, mDialogId);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // args must not be null. A missing id reads as 0.
        mDialogId = args.getInt(DIALOG_ID);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The hosting activity is used as a listener only if it implements the interface and no
        // listener was set explicitly.
        if ((mDismissListener == null) && (activity instanceof OnDismissListener)) {
            setOnDismisListener((OnDismissListener)activity);
        }
        if ((mCancelListener == null) && (activity instanceof OnCancelListener)) {
            setOnCancelListener((OnCancelListener)activity);
        }
    }

    public void setOnDismisListener(OnDismissListener onDismisListener) {
        this.mDismissListener = onDismisListener;
    }

    public void setOnCancelListener(OnCancelListener onCancelListener) {
        this.mCancelListener = onCancelListener;
    }

    @Override public void onCancel(DialogInterface dialog) {
        if (mCancelListener != null) {
            mCancelListener.onDialogCancel(mDialogId);
        }
    }

    /**
     * A click only records the button. The dismiss listener hears about it in onDismiss.
     */
    @Override public void onClick(DialogInterface dialog, int which) {
        mWhich = which;
    }

    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDialogDismiss(mDialogId, mWhich);
        }
        // Reset, so a later dismiss without a click reports 0.
        mWhich = 0;
    }

    public int getDialogId() {
        return mDialogId;
    }

    public void setDialogId(int dialogId) {
        mDialogId = dialogId;
    }

    /**
     * Checks if the dialog is showing.
     *
     * @return true if showing, false otherwise.
     */
    public boolean isShowing() {
        // getDialog() can be null before the dialog is created, so it is checked before
        // isShowing().
        return isAdded() && !isHidden() && (getDialog() != null) && getDialog().isShowing();
    }

    /*********************************************************************
     * LISTENERS
     */
    public interface OnDismissListener {
        /**
         * Method called by the {@code BaseDialogFragment} when the dialog has been dismissed. If the dialog was dismissed by pressing on a button the `which` argument will contain the value of the pressed button, otherwise the `which` will be 0.
         *
         * @param which The button that was pressed.
         */
        void onDialogDismiss(int dialogId, int which);
    }

    public interface OnCancelListener {
        void onDialogCancel(int dialogId);
    }
}
