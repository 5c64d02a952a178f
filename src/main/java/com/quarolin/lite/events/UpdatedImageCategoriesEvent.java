/*
 * Bus event with the raw API response to an image category update.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.connection.ApiResponse;

public class UpdatedImageCategoriesEvent extends BusEvent {
    public ApiResponse result;

    public UpdatedImageCategoriesEvent(ApiResponse result) {
        this.result = result;
    }
}
