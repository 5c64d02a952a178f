/*
 * Bus event asking for a model release to be downloaded, identified by its id string.
 */
package com.quarolin.lite.events;

public class DownloadModelReleaseEvent extends BusEvent {

    public String modelReleaseId;

    public DownloadModelReleaseEvent(String pModelReleaseId) {
        super();

        modelReleaseId = pModelReleaseId;
    }
}
