/*
 * Base for responses that keep a reference to the request event they answer.
 */
package com.quarolin.lite.events;

public class ResponseBusEvent extends BusEvent {
    public BusEvent requestEvent;

    public ResponseBusEvent(BusEvent requestEvent) {
        this.requestEvent = requestEvent;
    }
}
