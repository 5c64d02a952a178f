/*
 * Error event for a failed picture load. It adds no fields to BusErrorEvent.
 */
package com.quarolin.lite.events;

public class LoadedPicturesErrorEvent extends BusErrorEvent {
}
