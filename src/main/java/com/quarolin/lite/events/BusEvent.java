/*
 * Base class for bus events, carrying a parameter Bundle that starts out empty. Two events are
 * equal when their bundles are the same object, are both null, or hold equal contents by key.
 * Subclasses build on this by calling super.equals and then comparing their own fields.
 */
package com.quarolin.lite.events;

import android.os.Bundle;

public class BusEvent {
    private Bundle bundle;
    
    public BusEvent() {
        bundle = new Bundle();
    }
    
    public Bundle getParams() {
        return bundle;
    }

    public void setParams(Bundle pBundle) {
        bundle = pBundle;
    }
    
    @Override
    public boolean equals(Object pEvent) {
        if(this == pEvent) {
            return true;
        }
        if(pEvent instanceof BusEvent) {
            BusEvent event = (BusEvent)pEvent;
            // Covers both bundles being null as well as the same bundle object, before
            // equalBundles is reached, since equalBundles cannot take nulls.
            if(bundle == event.getParams()) {
                return true;
            }
            if((bundle == null && event.getParams() != null)
                    || (bundle != null && event.getParams() == null)) {
                return false;
            }
            return equalBundles(bundle, event.getParams());
        }

        return false;
    }
    
    /**
     * Compares two non-null bundles key by key, going down recursively into nested bundles.
     * Because the sizes must match and every key of the first bundle must be found in the second,
     * the check holds in both directions.
     */
    public static boolean equalBundles(Bundle pBundle1, Bundle pBundle2) {
        // compare number of extra
        if (pBundle1.size() != pBundle2.size()) {
            return false;
        }
        // compare extras
        for (String key : pBundle1.keySet()) {
            Object value1 = pBundle1.get(key);
            Object value2 = pBundle2.get(key);

            if (value1 instanceof Bundle && value2 instanceof Bundle) {
                if (!equalBundles((Bundle)value1, (Bundle)value2)) {
                    return false;
                }
                continue;
            }

            // A null value matches only when the second bundle has the same key with a null value.
            // For example, {a: null} and {b: 1} have the same size but are not equal, because b's
            // bundle has no key a.
            if (value1 == null) {
                if (value2 == null && pBundle2.containsKey(key)) {
                    continue;
                }
                return false;
            }

            if (!value1.equals(value2)) {
                return false;
            }
        }
        return true;
    }
}
