/*
 * Response marking the task for requestEvent as throttled. It adds no fields.
 */
package com.quarolin.lite.events;

public class TaskThrottledEvent extends ResponseBusEvent {
    public TaskThrottledEvent(BusEvent requestEvent) {
        super(requestEvent);
    }
}
