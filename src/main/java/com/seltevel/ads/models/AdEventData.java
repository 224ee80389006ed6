/*
 * One tracking event to send: the tracking link, the ad type (1 rewarded video, 2 interstitial
 * video, 3 panel) and the event type (e.g. 1 impression, 5 click), as TutoAds.dispatchEvent
 * takes it.
 */
package com.seltevel.ads.models;

public class AdEventData {
    public final String url;
    public final int ad_type;
    public final int event_type;

    public AdEventData(String url, int ad_type, int event_type) {
        this.url = url;
        this.ad_type = ad_type;
        this.event_type = event_type;
    }
}
