/*
 * Shows a cached image for a model release in a titleless dialog, with a close button and a button
 * that opens the screen listing that release's images. The release id, image type and release name
 * come from the fragment arguments. onViewCreated wires the views before loading the file, so the
 * ImageView field is already set when the bitmap is decoded.
 */
package com.quarolin.lite.fragments.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.quarolin.lite.R;
import com.quarolin.lite.activity.ViewModelReleaseImagesActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ModelReleaseImageDialog extends DialogFragment implements View.OnClickListener {
    public static final String KEY_IMAGE_TYPE = "imageType";
    public static final String KEY_MR_ID = "mr_id";
    private String mrID;
    private ImageView imageView;
    private String modelReleaseName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_image_view, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() works here because onCreateView has already returned the inflated layout.
        setupViewItems();

        mrID = getArguments().getString(KEY_MR_ID);
        modelReleaseName = getArguments().getString("ModelReleaseName");
        // The cache file name is "mr_" plus the id, a dot and the image type; for example id 12
        // with type jpg reads mr_12.jpg.
        loadImageFromStorage("mr_" + mrID + "." + getArguments().getString(KEY_IMAGE_TYPE));
    }

    private void setupViewItems() {
        imageView = getView().findViewById(R.id.image_view);

        Button btnClose = getView().findViewById(R.id.image_view_cancel_btn);
        btnClose.setOnClickListener(this);

        Button btnViewImages = getView().findViewById(R.id.image_view_images);
        btnViewImages.setOnClickListener(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature is requested on the new dialog's window before any content is
        // added, which requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_view_cancel_btn:
                dismiss();
                break;

            case R.id.image_view_images:
                Intent intent = new Intent(getActivity(), ViewModelReleaseImagesActivity.class);
                // Passes both the release id and the release name on, so the images screen has the
                // same release this dialog shows.
                intent.putExtra("ModelReleaseId", String.valueOf(mrID));
                intent.putExtra("ModelReleaseName", modelReleaseName);
                startActivity(intent);
                break;
        }
    }

    /**
     * A missing file is caught and printed, leaving the ImageView empty. Try-with-resources closes
     * the stream after decoding, and data that cannot be decoded gives a null bitmap, which clears
     * the image.
     */
    private void loadImageFromStorage(String path) {

        try {
            File f = new File(getActivity().getCacheDir(), path);
            try (FileInputStream in = new FileInputStream(f)) {
                Bitmap b = BitmapFactory.decodeStream(in);
                imageView.setImageBitmap(b);
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
