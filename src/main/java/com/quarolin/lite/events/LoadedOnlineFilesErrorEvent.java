/*
 * Error event for a failed online files load. The code and message go to BusErrorEvent unchanged.
 */
package com.quarolin.lite.events;

public class LoadedOnlineFilesErrorEvent extends BusErrorEvent {
    public LoadedOnlineFilesErrorEvent(int errorCode, String message) {
        super(errorCode, message);
    }
}
