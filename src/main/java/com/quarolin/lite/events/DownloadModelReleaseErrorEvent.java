/*
 * Carries the error message from a failed model-release download; this is not a BusEvent, so it
 * has no bundle.
 */
package com.quarolin.lite.events;

public class DownloadModelReleaseErrorEvent {

    public String errorMessage;

    public DownloadModelReleaseErrorEvent(String pErrorMessage) {
        super();

        errorMessage = pErrorMessage;
    }
}
