/*
 * Bus event with the raw API response for model releases and the models page it belongs to.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.connection.ApiResponse;

public class LoadedModelRelease extends BusEvent {
    public ApiResponse result;
    public int modelsPage;

    public LoadedModelRelease(ApiResponse result, int modelsPage) {
        this.result = result;
        this.modelsPage = modelsPage;
    }
}
