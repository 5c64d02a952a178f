/*
 * Bus event holding community stats as a raw JSONObject. The setter lets a receiver swap the
 * object after construction.
 */
package com.quarolin.lite.events;

import org.json.JSONObject;

public class LoadedCommunityStatsEvent extends BusEvent {

    private JSONObject stats;

    public LoadedCommunityStatsEvent(JSONObject stats){
        this.stats = stats;
    }

    public JSONObject getStats() {
        return stats;
    }

    public void setStats(JSONObject stats) {
        this.stats = stats;
    }
}
