/*
 * Bus event reporting the pending count. The constructor always overwrites the 0 initializer.
 */
package com.quarolin.lite.events;

public class LoadedPendingCountEvent extends BusEvent {
    public int count = 0;

    public LoadedPendingCountEvent(int count) {
        this.count = count;
    }
}
