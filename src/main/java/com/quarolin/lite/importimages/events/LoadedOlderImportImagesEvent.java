/*
 * Marker event with no fields; its class alone identifies it to subscribers.
 */
package com.quarolin.lite.importimages.events;

import com.quarolin.lite.events.BusEvent;

public class LoadedOlderImportImagesEvent extends BusEvent {}
