/*
 * One ad as the screens see it: media paths, click-through links, CTA text, video size and length,
 * the VAST referrers and ids, the tracking links and the campaign settings. The game builds it from
 * the ad's JSON description (snake_case keys named after the getters) and hands it to a factory;
 * it travels to the ad activity as the Serializable Intent extra "ad_model". Missing strings are
 * null, a missing layout keyword is "default", a missing video width/height is -1 (the screens
 * then skip the frame fitting), and a missing vast/tracker block gives empty ones.
 */
package com.seltevel.ads.models;

import com.seltevel.ads.models.vast.AdCampaignConfigurationSetting;
import com.seltevel.ads.models.vast.VastModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class AdModel implements Serializable {
    private final String creative_layout_keyword;
    private final String image_link;
    private final String video_link;
    private final String playable_link;
    private final String click_through_link;
    private final String click_through_alternative_link;
    private final String click_through_video_link;
    private final String click_through_alternative_video_link;
    private final String click_through_video_interstitial_link;
    private final String click_through_alternative_video_interstitial_link;
    private final String cta_button_text;
    private final boolean delete_files_after_closing_ad;
    private final int video_duration;                    // In seconds
    private final int video_height;                      // In pixels, -1 when unknown
    private final int video_width;                       // In pixels, -1 when unknown
    private final VastModel vast;
    private final Tracker tracker;
    private final HashMap<String, AdCampaignConfigurationSetting> ad_campaign_configuration_settings = new HashMap<>();

    public AdModel(JSONObject json) throws JSONException {
        String keyword = getString(json, "creative_layout_keyword");
        creative_layout_keyword = keyword == null ? "default" : keyword;
        image_link = getString(json, "image_link");
        video_link = getString(json, "video_link");
        playable_link = getString(json, "playable_link");
        click_through_link = getString(json, "click_through_link");
        click_through_alternative_link = getString(json, "click_through_alternative_link");
        click_through_video_link = getString(json, "click_through_video_link");
        click_through_alternative_video_link = getString(json, "click_through_alternative_video_link");
        click_through_video_interstitial_link = getString(json, "click_through_video_interstitial_link");
        click_through_alternative_video_interstitial_link = getString(json, "click_through_alternative_video_interstitial_link");
        cta_button_text = getString(json, "cta_button_text");
        delete_files_after_closing_ad = json.has("delete_files_after_closing_ad") && json.getBoolean("delete_files_after_closing_ad");
        video_duration = json.has("video_duration") ? json.getInt("video_duration") : 0;
        video_height = json.has("video_height") ? json.getInt("video_height") : -1;
        video_width = json.has("video_width") ? json.getInt("video_width") : -1;
        vast = new VastModel(json.has("vast") ? json.getJSONObject("vast") : new JSONObject());
        tracker = new Tracker(json.has("tracker") ? json.getJSONObject("tracker") : new JSONObject());

        if (json.has("ad_campaign_configuration_settings")) {
            JSONObject settings = json.getJSONObject("ad_campaign_configuration_settings");
            Iterator<String> names = settings.keys();
            while (names.hasNext()) {
                String name = names.next();
                ad_campaign_configuration_settings.put(name, new AdCampaignConfigurationSetting(String.valueOf(settings.get(name))));
            }
        }
    }

    // A missing key or a JSON null gives null instead of the "" that optString would give.
    private static String getString(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    public String getCreativeLayoutKeyword() { return creative_layout_keyword; }

    public String getImageLink() { return image_link; }

    public String getVideoLink() { return video_link; }

    public String getPlayableLink() { return playable_link; }

    public String getClickThroughLink() { return click_through_link; }

    public String getClickThroughAlternativeLink() { return click_through_alternative_link; }

    public String getClickThroughVideoLink() { return click_through_video_link; }

    public String getClickThroughAlternativeVideoLink() { return click_through_alternative_video_link; }

    public String getClickThroughVideoInterstitialLink() { return click_through_video_interstitial_link; }

    public String getClickThroughAlternativeVideoInterstitialLink() { return click_through_alternative_video_interstitial_link; }

    public String getCTAButtonText() { return cta_button_text; }

    public boolean shouldDeleteFilesAfterClosingAd() { return delete_files_after_closing_ad; }

    public int getVideoDuration() { return video_duration; }

    public int getVideoHeight() { return video_height; }

    public int getVideoWidth() { return video_width; }

    public VastModel getVastModel() { return vast; }

    public Tracker getTracker() { return tracker; }

    // null when the campaign does not set it.
    public AdCampaignConfigurationSetting getAdCampaignConfigurationSetting(String name) {
        return ad_campaign_configuration_settings.get(name);
    }
}
