/*
 * Parses an import-status response for a site into typed fields, keeping a default whenever a key
 * is absent or unreadable.
 */
package com.quarolin.lite.importimages.events;

import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.events.BusEvent;
import com.quarolin.lite.utils.StringUtils;

import org.json.JSONException;

public class LoadedImportStatusEvent extends BusEvent {
    public String site;
    public ApiResponse result;
    public String importStatus;
    /**
     * Minus one in either count field means the response did not supply it.
     */
    public int imagesCount = -1;
    public int maxImportId = -1;
    public boolean canAutoImport;
    public boolean hasOlder;

    public LoadedImportStatusEvent(String site, ApiResponse result) {
        this.site = site;
        this.result = result;
        if (result != null &&
                result.data != null) {
            // Keys are read in order inside one try, so a JSONException on one key leaves it and
            // every later key at its default. For example, a bad MaxImportId leaves maxImportId,
            // canAutoImport and hasOlder unset.
            try {
                if (!StringUtils.jsonIsNullOrEmpty(result.data, "ImportStatus")) {
                    importStatus = result.data.getString("ImportStatus");
                }
                if (!StringUtils.jsonIsNullOrEmpty(result.data, "ImagesCount")) {
                    imagesCount = result.data.getInt("ImagesCount");
                }
                if (!StringUtils.jsonIsNullOrEmpty(result.data, "MaxImportId")) {
                    maxImportId = result.data.getInt("MaxImportId");
                }
                if (!StringUtils.jsonIsNullOrEmpty(result.data, "CanAutoImport")) {
                    // Only the value 1 gives true; any other integer gives false.
                    canAutoImport = result.data.getInt("CanAutoImport") == 1;
                }
                if (!StringUtils.jsonIsNullOrEmpty(result.data, "HasOlder")) {
                    hasOlder = result.data.getInt("HasOlder") == 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
