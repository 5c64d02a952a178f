/*
 * Bus event carrying the API response that holds the loaded account info.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.connection.ApiResponse;

public class LoadedAccountInfoEvent extends BusEvent {
    public ApiResponse result;

    public LoadedAccountInfoEvent(ApiResponse pResult) {
        super();

        result = pResult;
    }
}
