/*
 * What the full-screen ad screens (Static, Video, VideoInterstitial, PlayableDefault) share: the
 * Intent extras read on create, the click-through links and events that the screens fill in,
 * trackEvent and handleClick.
 */
package com.seltevel.ads.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.seltevel.ads.TutoAds;
import com.seltevel.ads.models.AdEventData;
import com.seltevel.ads.models.AdModel;
import com.seltevel.tools.providers.TutoAdsPrefsManager;

public abstract class AdActivity extends Activity {
    protected AdModel ad_model;
    /** True when the screen follows a video; its own open and close events are then not sent. */
    protected boolean is_end_card;
    /** The ad type that the events are sent for: 1 rewarded video, 2 interstitial video. */
    protected int parent_ad_type;
    protected String event_open, event_close, event_error;
    protected String url_store, url_web, referrer;
    protected String event_video_start, event_video_first_quartile, event_video_midpoint,
            event_video_third_quartile, event_video_completed, event_video_pause, event_video_mute,
            event_video_fullscreen;
    protected TutoPulseTracker tutoPulseTracker = new TutoPulseTracker();
    private boolean is_click_already_tracked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        ad_model = (AdModel) intent.getSerializableExtra("ad_model");
        is_end_card = intent.getBooleanExtra("is_end_card", false);
        parent_ad_type = intent.getIntExtra("parent_ad_type", 0);
        // A screen started by its factory takes its events from the ad's tracker; an end card is
        // handed those of the video before it.
        event_open = intent.hasExtra("event_open") ? intent.getStringExtra("event_open") : ad_model.getTracker().getEventLink("base_ad_open");
        event_close = intent.hasExtra("event_close") ? intent.getStringExtra("event_close") : ad_model.getTracker().getEventLink("base_ad_close");
        event_error = intent.hasExtra("event_error") ? intent.getStringExtra("event_error") : ad_model.getTracker().getEventLink("base_ad_error");
    }

    /** Event types: 1 open, 2 impression, 3 close, 4 error, 5 click. */
    protected void trackEvent(int event_type, int ad_type) {
        String url;
        switch (event_type) {
            case 1: url = event_open; break;
            case 2: url = ad_model.getTracker().getEventLink("base_ad_impression"); break;
            case 3: url = event_close; break;
            case 4: url = event_error; break;
            case 5: url = ad_model.getTracker().getEventLink("base_ad_click"); break;
            default: return;
        }
        TutoAds.dispatchEvent(new AdEventData(url, ad_type, event_type));
    }

    protected void handleClick(int ad_type) {
        int campaign_id = 0;
        try {
            campaign_id = Integer.parseInt(ad_model.getVastModel().getProductionAppId().trim());
        } catch (Exception exception) {
        }
        TutoAdsPrefsManager.setAdClick(this, ad_model.getVastModel().getBundleId(), referrer, campaign_id);

        if (url_store == null) {
            return;
        }
        if (!is_click_already_tracked) {
            trackEvent(5, ad_type);
            is_click_already_tracked = true;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_store)));
        } catch (ActivityNotFoundException anfe) {
            if (url_web != null) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_web)));
                } catch (Exception exception) {
                }
            }
        }
    }
}
