/*
 * Shows the terms in a web view with an Agree button. Agree ends the screen with RESULT_OK, so the
 * caller can tell acceptance from leaving another way, which keeps the default result.
 */
package com.quarolin.lite.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.quarolin.lite.R;

public class TermsActivity extends ViewTermsActivity implements View.OnClickListener {

    private TextView mErrorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        fixInsets();

        mErrorMessage = (TextView) findViewById(R.id.tvErrorMessage);

        // Hands the web view, the error label and this activity to setWebView from the parent
        // class chain.
        setWebView((WebView) findViewById(R.id.wvTerms), mErrorMessage, this);

        Button btnAgree = (Button) findViewById(R.id.btnAgree);
        btnAgree.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAgree:
                // The only place this class sets a result.
                setResult(RESULT_OK);
                finish();
                break;
            default:
                super.onClick(view);
                break;
        }
    }
}
