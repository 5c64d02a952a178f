/*
 * Response marking the task for requestEvent as cancelled. It adds no fields.
 */
package com.quarolin.lite.events;

public class TaskCancelledEvent extends ResponseBusEvent {
    public TaskCancelledEvent(BusEvent requestEvent) {
        super(requestEvent);
    }
}
