/*
 * Tells the user their profile is incomplete and, when OK is tapped, opens EditProfileActivity,
 * passing on the Intent given to newInstance under the "returnTo" extra. The Intent travels
 * through the fragment arguments, so it is read back in onClick.
 */
package com.quarolin.lite.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.quarolin.lite.R;
import com.quarolin.lite.activity.EditProfileActivity;

public class ProfileIncompleteDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    
    /**
     * Create new instance
     * @param returnTo : extra returnTo - intent passed on to the edit profile activity
     * @return
     */
    public static ProfileIncompleteDialogFragment newInstance(Intent returnTo) {
        Bundle args = new Bundle();
        // Kept in the arguments so onClick can read it back later.
        args.putParcelable("returnTo", returnTo);
        ProfileIncompleteDialogFragment fragment = new ProfileIncompleteDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(null);
        builder.setMessage(R.string.profile_incomplete_text);
        // The only button; its tap goes to onClick, which does not check which button was pressed.
        builder.setPositiveButton(R.string.ok, this);
        return builder.create();
    }

    /*
     * (non-Javadoc)
     * @see
     * android.content.DialogInterface.OnClickListener#onClick(android.content
     * .DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(getActivity(), EditProfileActivity.class);
        // The cast selects the Parcelable overload of putExtra so the stored Intent is forwarded
        // under the same key.
        intent.putExtra("returnTo", (Parcelable) getArguments().getParcelable("returnTo"));
        startActivity(intent);
    }
}
