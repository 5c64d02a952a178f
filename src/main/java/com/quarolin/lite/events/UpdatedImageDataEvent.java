/*
 * Holds the raw API response to an image data update, as a plain class with no superclass.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.connection.ApiResponse;

public class UpdatedImageDataEvent {
    public ApiResponse result;

    public UpdatedImageDataEvent(ApiResponse result) {
        this.result = result;
    }
}
