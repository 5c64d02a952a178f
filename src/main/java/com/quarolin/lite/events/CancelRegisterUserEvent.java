/*
 * Bus event asking to cancel user registration; it carries no fields.
 */
package com.quarolin.lite.events;

public class CancelRegisterUserEvent extends BusEvent {

    public CancelRegisterUserEvent() {
        super();
    }
}
