/*
 * Bus event asking for account info, carrying a date that may be null. Two such events are equal
 * when their bundles match and their dates are equal or both null.
 */
package com.quarolin.lite.events;

import java.util.Date;

public class FetchAccountInfoEvent extends BusEvent {
    public Date date;

    public FetchAccountInfoEvent(Date pDate) {
        super();
        date = pDate;
    }

    @Override
    public boolean equals(Object pEvent) {
        if (super.equals(pEvent) && pEvent instanceof FetchAccountInfoEvent) {
            FetchAccountInfoEvent p = (FetchAccountInfoEvent)pEvent;
            // When exactly one of the dates is null the events differ; when both are null they
            // fall through to equal.
            if (date != null && p.date != null) {
                return this.date.equals(p.date);
            } else {
                if ((this.date == null && p.date != null)
                        || (this.date != null && p.date == null)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
