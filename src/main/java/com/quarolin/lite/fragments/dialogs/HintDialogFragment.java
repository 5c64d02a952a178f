/*
 * Shows a frameless, titleless hint dialog that displays the text from its "message" argument and
 * closes when the user touches outside it.
 */
package com.quarolin.lite.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.quarolin.lite.R;

public class HintDialogFragment extends DialogFragment {

    private TextView tvMessage;

    public static HintDialogFragment newInstance(String message) {
        Bundle args = new Bundle();
        args.putString("message", message);

        HintDialogFragment f = new HintDialogFragment();
        f.setArguments(args);
        // A theme of 0 keeps the default theme that goes with STYLE_NO_FRAME.
        f.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be requested before the window gets content, so it is done here,
        // before the inflated view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        getDialog().setCanceledOnTouchOutside(true);
        return inflater.inflate(R.layout.dialog_hint, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        tvMessage = (TextView) view.findViewById(R.id.message);
        String message = getArguments().getString("message");
        tvMessage.setText(message);
    }

    public void show(String tag) {
        // Ignores this instance's own arguments: it builds a new dialog with the gallery long-tap
        // hint text and shows it through the activity's support fragment manager under the given
        // tag.
        HintDialogFragment dialog = newInstance(getString(R.string.gallery_hint_longtap));
        dialog.show(getActivity().getSupportFragmentManager(), tag);
    }
}
