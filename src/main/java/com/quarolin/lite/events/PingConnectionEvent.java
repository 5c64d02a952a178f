/*
 * Bus event reporting the result of a connection check. The package-visible flag is read through
 * hasConnection().
 */
package com.quarolin.lite.events;

public class PingConnectionEvent extends BusEvent {

    boolean hasConnection;

    public PingConnectionEvent(boolean hasConnection) {
        this.hasConnection = hasConnection;
    }

    public boolean hasConnection() {
        return hasConnection;
    }
}
