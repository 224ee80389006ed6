/*
 * The tracking links of one ad, by event name ("start", "firstQuartile", "midpoint",
 * "thirdQuartile", "complete", "pause", "mute", "fullscreen", "base_ad_impression",
 * "base_ad_click", ...). Built from the "tracker" object of the ad's JSON (name -> link).
 */
package com.seltevel.ads.models;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class Tracker implements Serializable {
    private final HashMap<String, String> event_links = new HashMap<>();

    public Tracker(JSONObject json) throws JSONException {
        Iterator<String> names = json.keys();
        while (names.hasNext()) {
            String name = names.next();
            if (!json.isNull(name))
                event_links.put(name, json.getString(name));
        }
    }

    // null when the ad has no link for this event; dispatching a null link sends nothing.
    public String getEventLink(String name) {
        return event_links.get(name);
    }
}
