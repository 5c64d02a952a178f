/*
 * Bus event signalling that the countries have been loaded; it carries no fields.
 */
package com.quarolin.lite.events;

public class CountriesLoadedEvent extends BusEvent {

    public CountriesLoadedEvent() {
        super();
    }
}
