/*
 * Error event for a failed earnings load. It passes the error code and message straight to
 * BusErrorEvent.
 */
package com.quarolin.lite.events;

public class LoadedEarningsErrorEvent extends BusErrorEvent {
    public LoadedEarningsErrorEvent(int errorCode, String message) {
        super(errorCode, message);
    }
}
