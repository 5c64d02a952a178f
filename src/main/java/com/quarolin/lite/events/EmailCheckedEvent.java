/*
 * Bus event carrying the API response to an email check.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.connection.ApiResponse;

public class EmailCheckedEvent extends BusEvent {
    public ApiResponse result;

    public EmailCheckedEvent(ApiResponse pResult) {
        super();
        result = pResult;
    }
}
