/*
 * Supplies the "instagram" site name and its import base URL to the shared sign-in flow.
 */
package com.quarolin.lite.importimages.activity;

public class ImportAuthWithInstagramActivity extends ImportAuthActivity {

    @Override
    protected String getSite() {
        return "instagram";
    }

    @Override
    protected String getImportBaseUrl() {
        return "https://www.quarolin.com/api/import/instagram/";
    }
}
