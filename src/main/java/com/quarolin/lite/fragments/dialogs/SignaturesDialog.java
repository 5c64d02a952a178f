/*
 * Collects signature images for a model release from the photographer, witness, model and parent.
 * Each button starts CaptureSignatureActivity through the host activity, using a request code from
 * 1 to 4 that equals its "signatureId" extra. When a result with status "done" reaches
 * onActivityResult, setSignatureImage loads the matching PNG from the cache directory, shows it
 * and records its path. The add button checks the required paths, which depend on the minor flag
 * set before showing, then asks NewPersonActivity to generate the PDF and dismisses both this
 * dialog and its parent PdfViewDialog.
 */
package com.quarolin.lite.fragments.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.quarolin.lite.App;
import com.quarolin.lite.R;
import com.quarolin.lite.activity.CaptureSignatureActivity;
import com.quarolin.lite.activity.NewPersonActivity;

import java.io.File;

public class SignaturesDialog extends DialogFragment implements View.OnClickListener {
    private static final String TAG = SignaturesDialog.class.getName();
    /**
     * Each path stays null until its PNG is found in the cache; null marks that signature as
     * missing when the add button validates.
     */
    private String signatureModelPath = null;
    private String signaturePhotographerPath = null;
    private String signatureParentPath = null;
    private String signatureWitnessPath=null;
    private TextView modelSignatureError;
    private TextView photographerSignatureError;
    private TextView witnessSignatureError;
    private TextView parentSignatureError;
    private ImageView ivSignaturePhotographer;
    private ImageView ivSignatureWitness;
    private ImageView ivSignatureModel;
    private ImageView ivSignatureParent;
    /**
     * Set by the parent before showing; chooses between the model and parent sections and which
     * signatures are required.
     */
    private boolean modelMinor;

    public SignaturesDialog() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_signatures, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViewItems();
        // Only the photographer file is checked on open, so a photographer PNG already in the
        // cache counts as captured at once.
        setSignatureImage(ivSignaturePhotographer, 1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
    
    private void setupViewItems() {
        // getView() is non-null here because this runs from onViewCreated.
        modelSignatureError = getView().findViewById(R.id.tv_model_signature_error);
        photographerSignatureError = getView().findViewById(R.id.tv_photographer_signature_error);
        witnessSignatureError = getView().findViewById(R.id.tv_witness_signature_error);
        parentSignatureError = getView().findViewById(R.id.tv_parent_signature_error);
        ivSignaturePhotographer = getView().findViewById(R.id.iv_photographer_signature);
        ivSignatureWitness = getView().findViewById(R.id.iv_witness_signature);
        ivSignatureModel = getView().findViewById(R.id.iv_model_signature);
        ivSignatureParent = getView().findViewById(R.id.iv_parent_signature);

        Button btnSignaturePhotographer = getView().findViewById(R.id.btn_photographer_signature);
        btnSignaturePhotographer.setOnClickListener(this);

        Button btnSignatureWitness = getView().findViewById(R.id.btn_witness_signature);
        btnSignatureWitness.setOnClickListener(this);

        Button btnSignatureModel = getView().findViewById(R.id.btn_model_signature);
        btnSignatureModel.setOnClickListener(this);

        Button btnSignatureParent = getView().findViewById(R.id.btn_parent_signature);
        btnSignatureParent.setOnClickListener(this);

        Button addButton = getView().findViewById(R.id.signatures_add_btn);
        addButton.setOnClickListener(this);

        Button cancelButton = getView().findViewById(R.id.signatures_cancel_btn);
        cancelButton.setOnClickListener(this);

        LinearLayout modelWrapper = getView().findViewById(R.id.signatures_model_wrapper);
        LinearLayout parentWrapper = getView().findViewById(R.id.signatures_parent_wrapper);
        // A minor's release shows the parent section in place of the model section.
        if (isModelMinor()) {
        	modelWrapper.setVisibility(View.GONE);
            parentWrapper.setVisibility(View.VISIBLE);
        } else {
        	modelWrapper.setVisibility(View.VISIBLE);
            parentWrapper.setVisibility(View.GONE);
        }
        
    }
    /**
     * Codes 1 to 4 map to the photographer, witness, model and parent files in the cache
     * directory, and the photographer name includes the client id from preferences. The image and
     * path field are updated only when the file exists, so a missing file leaves the earlier path
     * in place.
     */
    private void setSignatureImage(ImageView imageV,int selectedSign){
        if(imageV !=null) {
            String filePath=null;
            String fileName=null;
            String dirLocation=  getContext().getCacheDir().getAbsolutePath();
            switch (selectedSign){
                case 1:
                    fileName = "/signature_"+App.getInstance().getPreferences().getClientId()+".png";
                    filePath = dirLocation + fileName;
                break;
                case 2:
                    filePath = dirLocation+"/signature_witness.png";
                break;
                case 3:
                    filePath = dirLocation+"/signature_model.png";
                break;
                case 4:
                    filePath = dirLocation+"/signature_parent.png";
                    break;
            }
            File sign=new File(filePath);
            if(sign.exists()){
                Bitmap bitmap = BitmapFactory.decodeFile(sign.getAbsolutePath());
                imageV.setImageBitmap(bitmap);
                switch (selectedSign){
                    case 1:
                        signaturePhotographerPath = filePath;
                        break;
                    case 2:
                        signatureWitnessPath = filePath;
                        break;
                    case 3:
                        signatureModelPath = filePath;
                        break;
                    case 4:
                        signatureParentPath = filePath;
                        break;
                }
            }
        }
    }
    private void setSignaturesErrors(boolean errors){
        // With true, each view whose path is null gets an error; with false every error is
        // cleared.
        modelSignatureError.setError(signatureModelPath == null && errors ? "" : null);
        photographerSignatureError.setError(signaturePhotographerPath == null && errors ? "" : null);
        witnessSignatureError.setError(signatureWitnessPath == null && errors ? "":null);
        parentSignatureError.setError(signatureParentPath == null && errors ? "" : null);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_model_signature:
                final Intent modelIntent = new Intent(getActivity(), CaptureSignatureActivity.class);
                // Extra and request code carry the same number, so onActivityResult can route on
                // the request code alone.
                modelIntent.putExtra("signatureId", 3);
                // Started from the host activity, so the result arrives at the activity first; it
                // reaches this dialog only when passed along, as PdfViewDialog does.
                getActivity().startActivityForResult(modelIntent, 3);
                break;
            case R.id.btn_parent_signature:
                final Intent parentIntent = new Intent(getActivity(), CaptureSignatureActivity.class);
                parentIntent.putExtra("signatureId", 4);
                getActivity().startActivityForResult(parentIntent, 4);
                break;
            case R.id.btn_photographer_signature:
                final Intent photographerIntent = new Intent(getActivity(), CaptureSignatureActivity.class);
                photographerIntent.putExtra("signatureId", 1);
                getActivity().startActivityForResult(photographerIntent, 1);
                break;
            case R.id.btn_witness_signature:
                final Intent witnessIntent = new Intent(getActivity(), CaptureSignatureActivity.class);
                witnessIntent.putExtra("signatureId", 2);
                getActivity().startActivityForResult(witnessIntent, 2);
                break;
            case R.id.signatures_add_btn:
                Log.d(TAG, "isModelMinor: "+isModelMinor());
                Log.d(TAG, "TextUtils.isEmpty(signatureParentPath): "+TextUtils.isEmpty(signatureParentPath));
                // An adult model needs the model, photographer and witness signatures; a minor
                // needs only the parent's. A minor with just a parent signature passes, while an
                // adult missing the witness gets error marks. On success the host, cast to
                // NewPersonActivity, generates the PDF and the parent PdfViewDialog and this
                // dialog are dismissed.
                if((!isModelMinor() && (signatureModelPath == null ||
                        signaturePhotographerPath == null ||
                        signatureWitnessPath == null)) ||
                        (isModelMinor() && signatureParentPath == null)){
                    setSignaturesErrors(true);
                }else{
                        ((NewPersonActivity)getActivity()).generatePDF(false, true);
                        ((PdfViewDialog)getParentFragment()).dismiss();
                        dismiss();
                   }
                break;
            case R.id.signatures_cancel_btn:
                dismiss();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Each case reads the "status" extra and refreshes only on "done"; data and that extra
            // are used without null checks, so the capture activity must always return them.
            case 3:

                final Bundle signatureModelBundle = data.getExtras();

                if (signatureModelBundle.getString("status").equalsIgnoreCase("done")) {
                    setSignatureImage(ivSignatureModel,3);
                    // Clears every error mark, not only the one for this signature.
                    setSignaturesErrors(false);
                }
                break;
            case 2:
                final Bundle signatureWitnessBundle = data.getExtras();
                if (signatureWitnessBundle.getString("status").equalsIgnoreCase("done")) {
                    setSignatureImage(ivSignatureWitness,2);
                    setSignaturesErrors(false);
                }
                break;
            case 4:

                final Bundle signatureParentBundle = data.getExtras();
                if (signatureParentBundle.getString("status").equalsIgnoreCase("done")) {
                    setSignatureImage(ivSignatureParent,4);
                    setSignaturesErrors(false);
                }
                break;
            case 1:

                final Bundle signatureBundle = data.getExtras();
                if (signatureBundle.getString("status").equalsIgnoreCase("done")) {
                    setSignatureImage(ivSignaturePhotographer,1);
                    setSignaturesErrors(false);
                }
                break;
        }

    }

    public boolean isModelMinor() {
        return modelMinor;
    }

    public void setModelMinor(boolean modelMinor) {
        this.modelMinor = modelMinor;
    }


}
