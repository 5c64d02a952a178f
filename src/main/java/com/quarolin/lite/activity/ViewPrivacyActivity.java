package com.quarolin.lite.activity;

/**
 * This activity is responsible for viewing the Privacy Policy
 */
public class ViewPrivacyActivity extends ViewWebPageActivity {

    public final static String TAG = ViewPrivacyActivity.class.getName();

    @Override
    protected String getUrl() {
        return "https://www.stockimages.example/privacy";
    }
}
