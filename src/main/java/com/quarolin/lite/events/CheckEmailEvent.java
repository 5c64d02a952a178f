/*
 * Bus event asking for an email address to be checked. Two such events are equal when their
 * parameter bundles match and their addresses match.
 */
package com.quarolin.lite.events;

public class CheckEmailEvent extends BusEvent {
    public String email;

    public CheckEmailEvent(String pEmail) {
        super();
        email = pEmail;
    }

    @Override
    public boolean equals(Object pEvent) {
        if (super.equals(pEvent)) {
            if (pEvent instanceof CheckEmailEvent) {
                CheckEmailEvent p = (CheckEmailEvent)pEvent;
                // Uses String.equals on this event's own address, so this event must carry an
                // email.
                return email.equals(p.email);
            }
        }
        return false;
    }
}
