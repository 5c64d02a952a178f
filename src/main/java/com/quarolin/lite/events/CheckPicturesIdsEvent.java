/*
 * Bus event asking for picture ids to be checked; it carries no fields.
 */
package com.quarolin.lite.events;

public class CheckPicturesIdsEvent extends BusEvent {

    public CheckPicturesIdsEvent() {
        super();
    }
}
