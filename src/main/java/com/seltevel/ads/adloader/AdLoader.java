/*
 * Loads the next ad of a type (1 rewarded video, 2 interstitial video, 3 panel) from the ad server
 * on a background thread, builds its AdModel and keeps it until the game takes it with
 * getLoadedAd. The ad server is an outside service; here com.seltevel.stubs.LocalAdServer stands in
 * for it. A panel is cached ahead only when none is loading or waiting.
 */
package com.seltevel.ads.adloader;

import android.content.Context;

import com.seltevel.ads.models.AdModel;
import com.seltevel.stubs.LocalAdServer;
import com.seltevel.tools.utils.Data;
import com.seltevel.utils.Logger;

import org.json.JSONObject;

import java.util.HashMap;

public class AdLoader {
    private static final HashMap<Integer, AdModel> loaded_ads = new HashMap<>();

    public static synchronized boolean canAutoCachePanel() {
        return AdLoadState.getState(3) != AdLoadState.LOADING && loaded_ads.get(3) == null;
    }

    public static void loadAd(Context context, final int ad_type) {
        // Picks up the codec flag a video screen stored in an earlier run.
        Data.init(context);
        AdLoadState.setState(ad_type, AdLoadState.LOADING);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String ad_json = LocalAdServer.nextAd(ad_type);
                    if (ad_json == null) {
                        Logger.d("TutoAds", "AdLoader:loadAd no ad of type " + ad_type + " to load");
                        AdLoadState.resetState(ad_type);
                        return;
                    }
                    AdModel ad_model = new AdModel(new JSONObject(ad_json));
                    synchronized (AdLoader.class) {
                        loaded_ads.put(ad_type, ad_model);
                    }
                    AdLoadState.setState(ad_type, AdLoadState.LOADED);
                    Logger.d("TutoAds", "AdLoader:loadAd loaded ad of type " + ad_type);
                } catch (Exception e) {
                    Logger.d("TutoAds", "AdLoader:loadAd failed loading ad of type " + ad_type + ". Message: " + e.getMessage());
                    AdLoadState.resetState(ad_type);
                }
            }
        }).start();
    }

    // Hands the loaded ad of the type to the game (null when none is loaded) and frees the slot.
    public static synchronized AdModel getLoadedAd(int ad_type) {
        AdModel ad_model = loaded_ads.remove(ad_type);
        if (ad_model != null)
            AdLoadState.resetState(ad_type);
        return ad_model;
    }
}
