/*
 * Builds a list-picking AlertDialog whose title comes from a string resource and whose items come
 * from either an array resource id or a String array. Each newInstance factory stores the dialog
 * id, the title and one choice source in the arguments, and the overridden setArguments copies
 * them into fields straight away for onCreateDialog to read. Item taps are delivered to this
 * fragment as the click listener, through what BaseDialogFragment implements.
 */
package com.quarolin.lite.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

public class PickDialogFragment extends BaseDialogFragment {
    
    private static final String TITLE_RES = "title_res";
    private static final String CHOICES = "choices";
    private static final String CHOICES_STRINGS = "choices_strings";
    private int mTitleResources;
    private int mChoicesResources;
    private String[] mChoicesStrings;

    /**
     * Array-resource variant; CHOICES_STRINGS is never set, so the string array field ends up
     * null.
     */
    public static PickDialogFragment newInstance(int dialogId, int titleRes, int choices) {
        PickDialogFragment pickDialogFragment = new PickDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_id", dialogId);
        args.putInt(TITLE_RES, titleRes);
        args.putInt(CHOICES, choices);
        pickDialogFragment.setArguments(args);
        return pickDialogFragment;
    }

    /**
     * String-array variant; CHOICES is not set, so getInt gives 0 and onCreateDialog falls through
     * to the strings.
     */
    public static PickDialogFragment newInstance(int dialogId, int titleRes, String[] choices) {
        PickDialogFragment pickDialogFragment = new PickDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_id", dialogId);
        args.putInt(TITLE_RES, titleRes);
        args.putStringArray(CHOICES_STRINGS, choices);
        pickDialogFragment.setArguments(args);
        return pickDialogFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the fields under the same keys the arguments use.
        outState.putInt(TITLE_RES, mTitleResources);
        outState.putInt(CHOICES, mChoicesResources);
        outState.putStringArray(CHOICES_STRINGS, mChoicesStrings);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mTitleResources = args.getInt(TITLE_RES);
        mChoicesResources = args.getInt(CHOICES);
        mChoicesStrings = args.getStringArray(CHOICES_STRINGS);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mTitleResources);
        
        // A nonzero array resource wins over the strings; with neither set the dialog shows only
        // its title.
        if (mChoicesResources != 0) {
            builder.setItems(mChoicesResources, this);
        } else if (mChoicesStrings != null) {
            builder.setItems(mChoicesStrings, this);
        }
        Dialog dialog = builder.create();
        // Tapping outside the list cancels the dialog.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
    
    
}
