/*
 * Bus event naming a downloaded model release by mrId, together with its type.
 */
package com.quarolin.lite.events;

public class ModelReleaseDownloadedEvent extends BusEvent {
    public String mrId;
    public String type;

    public ModelReleaseDownloadedEvent(String mrId, String type) {
        this.mrId = mrId;
        this.type = type;
    }
}
