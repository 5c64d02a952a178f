/*
 * Earnings-history request using the same image and video id fields and the same equality as
 * FetchEarningEvent.
 */
package com.quarolin.lite.events;

public class FetchEarningsHistoryEvent extends FetchEarningEvent {

    public FetchEarningsHistoryEvent(String pImageId, String pVideoId) {
        super(pImageId, pVideoId);
    }

}
