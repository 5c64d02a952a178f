/*
 * Supplies the "google" site name and its import base URL to the shared sign-in flow.
 */
package com.quarolin.lite.importimages.activity;

public class ImportAuthWithGoogleActivity extends ImportAuthActivity {

    @Override
    protected String getSite() {
        return "google";
    }

    @Override
    protected String getImportBaseUrl() {
        return "https://www.quarolin.com/api/import/google/";
    }
}
