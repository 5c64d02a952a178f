/*
 * Shows a PDF file's pages in a swipeable pager inside a sized, untitled dialog, with action
 * buttons that depend on the hosting activity and on whether the PDF is signed. onViewCreated
 * reads the file path, release id, release name, optional Person and signed flag from the
 * arguments, opens a PdfPageAdapter on the file and binds it to the ViewPager2, then
 * setupViewItems decides which buttons are visible. When a Person is supplied, a SignaturesDialog
 * is prepared with that person's minor flag, shown as a child dialog on request, and fed the
 * activity results this fragment receives. The adapter opened in onViewCreated is closed in
 * onDestroyView.
 */
package com.quarolin.lite.fragments.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.quarolin.lite.R;
import com.quarolin.lite.activity.ModelReleaseLibraryActivity;
import com.quarolin.lite.activity.NewPersonActivity;
import com.quarolin.lite.activity.ViewModelReleaseImagesActivity;
import com.quarolin.lite.entity.Person;
import com.quarolin.lite.pdf.PdfPageAdapter;

import java.io.File;

public class PdfViewDialog extends DialogFragment implements View.OnClickListener {
    /*
    Constants
     */
    public static final String PDF_FILE_PATH = "pdf_file_path";
    /**
     * Argument keys; the int stored under PDF_MR_ID is later sent to the images screen as a
     * string.
     */
    public static final String PDF_MR_ID = "pdf_local_id";
    public static final String PDF_PERSON = "pdf_person";
    /**
     * Read with getBoolean, so a missing key means the PDF is treated as unsigned.
     */
    public static final String PDF_SIGNED = "pdf_signed";

    /*
    Member data
     */
    private ViewPager2 pager;
    private PdfPageAdapter adapter;
    private String modelReleaseName;
    private String pdfFileLocation;
    private int mrID;
    private boolean isPdfSigned;
    private Person person;
    /**
     * Created only when a Person argument is present; while it stays null the signatures button
     * does nothing and activity results are not forwarded.
     */
    private SignaturesDialog signaturesDialog;

    public PdfViewDialog() {
        // Empty constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pdf_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() is used without a null check, so the dialog must always be created with
        // an argument bundle.
        pdfFileLocation = getArguments().getString(PDF_FILE_PATH);
        // getInt yields 0 when the key is absent.
        mrID = getArguments().getInt(PDF_MR_ID);
        // Read with a literal key rather than one of the constants, so callers must put the name
        // under "ModelReleaseName"; the same key is reused for the images screen.
        modelReleaseName = getArguments().getString("ModelReleaseName");
        if(getArguments().containsKey(PDF_PERSON)) {
            person = getArguments().getParcelable(PDF_PERSON);
        }
        isPdfSigned = getArguments().getBoolean(PDF_SIGNED);
        if (person != null) {
            signaturesDialog = new SignaturesDialog();
            signaturesDialog.setModelMinor(person.isMinor());
        }
        pager = view.findViewById(R.id.pdf_pager);

        // If open() throws, the exception is only printed and the pager is left without an
        // adapter, so no pages appear but the buttons below are still wired up.
        adapter = new PdfPageAdapter(requireContext(), new File(pdfFileLocation));
        try {
            adapter.open();
            pager.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Lets a NewPersonActivity host hide its progress indicator once the PDF view is ready.
        if (getActivity() instanceof NewPersonActivity) {
            ((NewPersonActivity) getActivity()).dismissProgress();
        }
        setupViewItems(view);
    }

    private void setupViewItems(View view) {
        Button cancel = view.findViewById(R.id.pdf_view_cancel_btn);
        cancel.setOnClickListener(this);
        Button addModelRelease = view.findViewById(R.id.pdf_view_add_model_release_btn);
        addModelRelease.setOnClickListener(this);
        Button collectSignatures = view.findViewById(R.id.pdf_view_signatures);
        collectSignatures.setOnClickListener(this);
        Button viewImages = view.findViewById(R.id.pdf_view_view_images_btn);
        viewImages.setOnClickListener(this);
        // A signed PDF shows the add button and hides signature collection; an unsigned one keeps
        // the layout's own visibilities.
        if (isPdfSigned) {
            addModelRelease.setVisibility(View.VISIBLE);
            collectSignatures.setVisibility(View.GONE);
        }
        // Runs after the signed check, so in the library activity the add and signature buttons
        // stay hidden whatever the signed flag is, leaving view images and a Close label.
        if (getActivity() instanceof ModelReleaseLibraryActivity) {
            addModelRelease.setVisibility(View.GONE);
            collectSignatures.setVisibility(View.GONE);
            viewImages.setVisibility(View.VISIBLE);
            cancel.setText(R.string.close);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        //safety check
        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is not shown as a dialog, and then no sizing is
        // done.
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        //20dp margin on the left and right
        //100dp margin on the top and bottom
        final int marginInDp = 20;
        // dp margins are scaled by display density; with density 2.0 the side margin is 40 px and
        // the vertical margin 200 px, so a 1080x1920 screen gives a 1000x1520 window.
        final int sideMarginPx = (int) (getResources().getDisplayMetrics().density * marginInDp);
        final int verticalMarginPx = (int) (getResources().getDisplayMetrics().density * (marginInDp * 5));
        window.setLayout(getResources().getDisplayMetrics().widthPixels - (sideMarginPx * 2), getResources().getDisplayMetrics().heightPixels - (verticalMarginPx * 2));
        window.setBackgroundDrawableResource(android.R.color.white);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // requestFeature has to happen before the dialog gets its content, which is why the title
        // bar is removed here at creation rather than in onStart.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pdf_view_cancel_btn:
                dismiss();
                break;
            case R.id.pdf_view_view_images_btn:
                Intent intent = new Intent(getActivity(), ViewModelReleaseImagesActivity.class);
                // The id goes out as a string, and the name travels under the same key it arrived
                // with.
                intent.putExtra("ModelReleaseId", String.valueOf(mrID));
                intent.putExtra("ModelReleaseName", modelReleaseName);
                startActivity(intent);
                break;
            case R.id.pdf_view_signatures:
                if (signaturesDialog != null) {
                    signaturesDialog.show(getChildFragmentManager(), null);
                }
                break;
            // The cast requires a NewPersonActivity host; this button is hidden in the library
            // activity, where the cast would not hold.
            case R.id.pdf_view_add_model_release_btn:
                ((NewPersonActivity) getActivity()).syncAndClose();
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Pass-through for onActivityResult
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only forwards when a SignaturesDialog was created, so that dialog can refresh its
        // signature previews.
        if(signaturesDialog != null) {
            signaturesDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the adapter opened in onViewCreated; adapter is null if that method never ran.
        if (adapter != null) {
            adapter.close();
        }
    }

}
