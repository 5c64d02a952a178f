/*
 * Bus event asking for one pending picture by its server id; the implicit super call still gives
 * it an empty bundle.
 */
package com.quarolin.lite.events;

public class FetchPendingPictureEvent extends BusEvent {

    private int imageServerId;

    public FetchPendingPictureEvent(int pImageServerId) {

        imageServerId = pImageServerId;
    }

    public int getImageServerId(){
        return imageServerId;
    }

}
