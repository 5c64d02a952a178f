/*
 * Bus event asking for one page of the images attached to the model release with the given id.
 */
package com.quarolin.lite.events;

public class GetModelReleaseImagesEvent extends BusEvent {

    public int page;
    public String modelReleaseId;

    public GetModelReleaseImagesEvent(int pPage, String pModelReleaseId) {
        super();

        page = pPage;
        modelReleaseId = pModelReleaseId;
    }
}
