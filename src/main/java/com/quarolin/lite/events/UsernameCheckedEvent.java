/*
 * Bus event with the API response to a username check and the text that was checked.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.connection.ApiResponse;

public class UsernameCheckedEvent extends BusEvent {

    public ApiResponse result;
    public String text;

    public UsernameCheckedEvent(ApiResponse result, String text) {
        this.result = result;
        this.text = text;
    }
}
