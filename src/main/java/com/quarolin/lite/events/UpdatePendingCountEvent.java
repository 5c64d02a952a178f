/*
 * Bus event that carries no data, so its type alone is the message.
 */
package com.quarolin.lite.events;

public class UpdatePendingCountEvent extends BusEvent {
    public UpdatePendingCountEvent() {
    }
}
