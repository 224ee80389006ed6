/*
 * Keeps the last ad click in the SharedPreferences file "TutoAdsPrefs": the advertised app's bundle
 * id, its referrer, the campaign id and the click time (ms since the epoch).
 */
package com.seltevel.tools.providers;

import android.content.Context;

public class TutoAdsPrefsManager {
    public static final String PREFS_NAME = "TutoAdsPrefs";

    public static void setAdClick(Context context, String bundle_id, String referrer, int campaign_id) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("ad_click_bundle_id", bundle_id)
                .putString("ad_click_referrer", referrer)
                .putInt("ad_click_campaign_id", campaign_id)
                .putLong("ad_click_time", System.currentTimeMillis())
                .apply();
    }
}
