/*
 * Bus event asking for a username to be checked. Two such events are equal when their bundles
 * match and their usernames are equal strings.
 */
package com.quarolin.lite.events;

public class CheckUsernameEvent extends BusEvent {
    public String username;

    public CheckUsernameEvent(String pUsername) {
        super();
        username = pUsername;
    }

    @Override
    public boolean equals(Object pEvent) {
        if (super.equals(pEvent)) {
            if (pEvent instanceof CheckUsernameEvent) {
                CheckUsernameEvent p = (CheckUsernameEvent)pEvent;
                // Uses String.equals on this event's own username, so that value must be set.
                return username.equals(p.username);
            }
        }
        return false;
    }
}
