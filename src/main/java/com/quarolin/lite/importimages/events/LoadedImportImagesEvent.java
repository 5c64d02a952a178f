/*
 * Carries one page of imported pictures together with the request that produced it and two extra
 * values read from the response data.
 */
package com.quarolin.lite.importimages.events;

import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.LoadedPicturesEvent;
import com.quarolin.lite.utils.StringUtils;

import java.util.List;

import org.json.JSONException;

/**
 * <p>Represents an event signaled when images were loaded from an import site.</p>
 */
public class LoadedImportImagesEvent extends LoadedPicturesEvent {

    public FetchImportImagesEvent requestEvent;
    public boolean isOffline;
    public String site;
    public ApiResponse result;
    public Picture.ImportStatus importStatus;

    public boolean canSelectAll = false;
    /**
     * Minus one means the response gave no valid count.
     */
    public int validCount = -1;

    public LoadedImportImagesEvent(FetchImportImagesEvent requestEvent, boolean isOffline,
                                   String site, ApiResponse result, List<Picture> pictures,
                                   int newLastPageLoaded, int newTotalItemsCount,
                                   boolean hasMore, Picture.ImportStatus importStatus) {
        super(pictures, newLastPageLoaded, newTotalItemsCount, hasMore);
        this.requestEvent = requestEvent;
        this.isOffline = isOffline;
        this.site = site;
        this.result = result;
        this.importStatus = importStatus;

        // With no result or no data, canSelectAll stays false and validCount stays -1.
        if (result != null &&
                result.data != null) {
            // Both keys are read inside one try, so a JSONException on CanSelectAll also skips
            // ValidCount. The error is printed and both fields keep their defaults.
            try {
                if (!StringUtils.jsonIsNullOrEmpty(result.data, "CanSelectAll")) {
                    // Only the value 1 turns this on: 1 gives true, while 0 or 2 give false.
                    canSelectAll = result.data.getInt("CanSelectAll") == 1;
                }

                if (!StringUtils.jsonIsNullOrEmpty(result.data, "ValidCount")) {
                    validCount = result.data.getInt("ValidCount");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves the request, site, result and status null and isOffline false, so nothing is read
     * from the response.
     */
    public LoadedImportImagesEvent(List<Picture> pictures, int newLastPageLoaded, int newTotalItemsCount, boolean hasMore) {
        super(pictures, newLastPageLoaded, newTotalItemsCount, hasMore);
    }
}
