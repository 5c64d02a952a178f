package com.quarolin.lite.activity;

/**
 * This activity is responsible for viewing the Terms of Services
 */
public class ViewTermsActivity extends ViewWebPageActivity {

    public final static String TAG = ViewTermsActivity.class.getName();

    @Override
    protected String getUrl() {
        return "https://www.stockimages.example/terms";
    }
}
