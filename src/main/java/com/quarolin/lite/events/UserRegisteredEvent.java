/*
 * Bus event with the API response to a registration, plus the username and password that were
 * sent, held in public fields.
 */
package com.quarolin.lite.events;

import com.quarolin.lite.connection.ApiResponse;

public class UserRegisteredEvent extends BusEvent {
    public ApiResponse result;
    public String username;
    public String password;

    public UserRegisteredEvent(ApiResponse result, String username, String password) {
        this.result = result;
        this.username = username;
        this.password = password;
    }

}
