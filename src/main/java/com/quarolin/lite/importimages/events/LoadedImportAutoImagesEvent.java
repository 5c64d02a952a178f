/*
 * Result event for the auto-import images listing; it adds no fields and passes every argument to
 * the base constructor. Its own class lets a subscriber declared for it receive only these
 * results.
 */
package com.quarolin.lite.importimages.events;

import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.entity.Picture;

import java.util.List;

public class LoadedImportAutoImagesEvent extends LoadedImportImagesEvent {

    public LoadedImportAutoImagesEvent(FetchImportImagesEvent requestEvent, boolean isOffline,
                                       String site, ApiResponse result, List<Picture> pictures,
                                       int newLastPageLoaded, int newTotalItemsCount,
                                       boolean hasMore, Picture.ImportStatus importStatus) {
        super(requestEvent, isOffline, site, result, pictures, newLastPageLoaded,
                newTotalItemsCount, hasMore, importStatus);
    }
}
