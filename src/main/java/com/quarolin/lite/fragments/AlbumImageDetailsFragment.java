/*
 * Shows one album image at screen size with a selection checkbox and reports check changes to a
 * single registered listener. newInstance stores only the adapter position in the arguments, and
 * onCreateView resolves that position against the hosting AlbumActivity's list adapter, so the
 * host must be that activity and its adapter must already hold the item. The checkbox is wired
 * only when an image was found. onCheckedChanged then forwards each toggle to the listener set
 * through addOnImageSelectionChangedListener.
 */
package com.quarolin.lite.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.RequestBuilder;
import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.activity.AlbumActivity;
import com.quarolin.lite.glide.ImageLoaderFactory;
import com.quarolin.lite.models.AlbumImage;
import com.quarolin.lite.views.OnAlbumImageCheckChanged;

/**
 * Shows a single album image full screen, with a checkbox to select it.
 * The image is taken from the list adapter of the hosting {@link AlbumActivity}.
 */
public class AlbumImageDetailsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = AlbumImageDetailsFragment.class.getName();

    private ImageView mFullScreenImageView;
    private static final String ARG_POSITION = "position";

    private AlbumImage albumImage;
    private CheckBox imageCheck;

    private OnAlbumImageCheckChanged imageCheckChangedListener;

    /**
     * Returns a new instance of this fragment for the given adapter
     * position.
     */
    public static AlbumImageDetailsFragment newInstance(int position) {
        AlbumImageDetailsFragment fragment = new AlbumImageDetailsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, which is why the
     * position travels in the arguments bundle rather than as a constructor parameter.
     */
    public AlbumImageDetailsFragment() {
        /* Empty constructor */
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without arguments, albumImage stays null and the view below is returned with neither the
        // image loaded nor the checkbox wired.
        if (getArguments() != null) {
            int position = getArguments().getInt(ARG_POSITION);
            // The cast throws if the fragment is hosted by any other activity.
            albumImage = (AlbumImage) ((AlbumActivity) getActivity()).getListAdapter().getItem(position);
        }

        View rootView = inflater.inflate(
                R.layout.fragment_gallery_details, container, false);
        mFullScreenImageView = (ImageView) rootView.findViewById(R.id.full_screen_image);

        if (albumImage != null) {
            // The request is sized to the full display, for example 1080 by 1920 pixels, rather
            // than to the measured view.
            ImageLoaderFactory.getFullRequestBuilder(requireContext(), albumImage.getImagePath())
                    .override(App.getInstance().getDisplayMetrics().widthPixels, App.getInstance().getDisplayMetrics().heightPixels)
                    .into(mFullScreenImageView);

            imageCheck = (CheckBox) rootView.findViewById(R.id.chkSelect);
            // Images already used cannot be toggled, and invalid ones get a separate background.
            imageCheck.setEnabled(!albumImage.isUsed());
            imageCheck.setBackgroundResource(albumImage.isInvalid() ? R.drawable.chk_image_i_100 : R.drawable.chk_image_big);
            imageCheck.setOnCheckedChangeListener(this);
        }

        return rootView;
    }

    /**
     * Only one listener is kept: a second call replaces the first, and toggles made before any
     * call are not reported.
     */
    public void addOnImageSelectionChangedListener(OnAlbumImageCheckChanged listener) {
        imageCheckChangedListener = listener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Invalid images stay unchecked; the listener is detached so the reset doesn't re-enter here.
        if (albumImage.isInvalid()) {
            buttonView.setOnCheckedChangeListener(null);
            buttonView.setChecked(false);
            buttonView.setOnCheckedChangeListener(this);
        }

        // isChecked keeps the value passed in, so for an invalid image the listener still receives
        // the state from before the reset above.
        if (imageCheckChangedListener != null) {
            if (isChecked) {
                imageCheckChangedListener.onChecked(albumImage);
            } else {
                imageCheckChangedListener.onUnchecked(albumImage);
            }
        }

    }

}
