/*
 * Bus event carrying the raw API response with information about an uploaded image.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.connection.ApiResponse;

public class LoadedUploadedImageInfoEvent extends BusEvent {

    public ApiResponse result;

    public LoadedUploadedImageInfoEvent(ApiResponse result) {
        this.result = result;
    }
}
