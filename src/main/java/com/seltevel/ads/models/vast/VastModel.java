/*
 * The VAST part of an ad: the install referrers for the static, video and video interstitial
 * clicks, the production app id (the campaign id, a number in text) and the advertised app's
 * bundle id. Built from the "vast" object of the ad's JSON; a missing key gives null.
 */
package com.seltevel.ads.models.vast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class VastModel implements Serializable {
    private final String referrer;
    private final String referrer_video;
    private final String referrer_video_interstitial;
    private final String production_app_id;
    private final String bundle_id;

    public VastModel(JSONObject json) throws JSONException {
        referrer = getString(json, "referrer");
        referrer_video = getString(json, "referrer_video");
        referrer_video_interstitial = getString(json, "referrer_video_interstitial");
        production_app_id = getString(json, "production_app_id");
        bundle_id = getString(json, "bundle_id");
    }

    private static String getString(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    public String getReferrer() { return referrer; }

    public String getReferrerVideo() { return referrer_video; }

    public String getReferrerVideoInterstitial() { return referrer_video_interstitial; }

    public String getProductionAppId() { return production_app_id; }

    public String getBundleId() { return bundle_id; }
}
