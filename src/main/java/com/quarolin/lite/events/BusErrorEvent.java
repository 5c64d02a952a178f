/*
 * Error event carrying a numeric code and a message; the no-argument constructor leaves them as 0
 * and null.
 */
package com.quarolin.lite.events;

public class BusErrorEvent extends BusEvent {
    public int errorCode;
    public String errorMsg;

    public BusErrorEvent() {
        super();
    }
    
    public BusErrorEvent(int pErrorCode, String pErrorMsg) {
        super();
        errorCode = pErrorCode;
        errorMsg = pErrorMsg;
    }
}
