/*
 * Screen where the user draws a signature on a white Signature view placed inside the
 * signature_view frame. The signatureId from the starting intent is passed to Signature.save
 * together with the frame. Save and cancel both return RESULT_OK, and callers tell them apart by
 * the "status" extra, with "signaturePath" added only on save. Clear only resets the drawing.
 */
package com.quarolin.lite.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.quarolin.lite.R;
import com.quarolin.lite.utils.Signature;

public class CaptureSignatureActivity extends BaseActivity implements View.OnClickListener {

    private Signature mSignature;

    private View mView;

    private int signatureId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signature);

        fixInsets();

        setupViewItems();

        try {
            // Missing extras throw here and are only logged, leaving signatureId at 0.
            setSignatureId(getIntent().getExtras().getInt("signatureId"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupViewItems() {
        FrameLayout frame = (FrameLayout) findViewById(R.id.signature_view);
        mSignature = new Signature(this);
        mSignature.setBackgroundColor(Color.WHITE);
        frame.addView(mSignature, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mView = frame;

        // The view handed to Signature is the enclosing frame, and save later receives that same
        // frame.
        mSignature.setSignatureView(mView);

        Button save = (Button) findViewById(R.id.save);
        Button clear = (Button) findViewById(R.id.clear);
        Button cancel = (Button) findViewById(R.id.cancel);

        save.setOnClickListener(this);
        clear.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.save:
                // Drawing cache is enabled before save, which receives this frame.
                mView.setDrawingCacheEnabled(true);
                mSignature.save(mView, this.getSignatureId()); // saving the signature
                Bundle doneExtras = new Bundle(); // returning the result
                doneExtras.putString("status", "done");
                doneExtras.putString("signaturePath", mSignature.getSignaturePath());
                Intent doneResult = new Intent();
                doneResult.putExtras(doneExtras);
                setResult(RESULT_OK, doneResult);
                finish();

                break;

            case R.id.clear:
                Log.v("log_tag", "Panel Cleared");
                mSignature.clear();
                break;

            case R.id.cancel:

                Bundle cancelExtras = new Bundle();
                cancelExtras.putString("status", "cancel"); // returned when the user cancels without saving
                Intent cancelResult = new Intent();
                cancelResult.putExtras(cancelExtras);
                // Cancel also reports RESULT_OK, so callers must check "status" rather than the
                // result code.
                setResult(RESULT_OK, cancelResult);
                finish();

                break;
        }

    }

    public int getSignatureId() {
        return signatureId;
    }

    public void setSignatureId(int signatureId) {
        this.signatureId = signatureId;
    }

}
