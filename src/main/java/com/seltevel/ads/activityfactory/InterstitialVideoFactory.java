/*
 * Chooses how an interstitial video ad is shown, based on the creative layout keyword in its
 * model. One method builds the Intent that launches the video activity. The other combines the
 * keyword with the device's tablet flag to pick a layout resource. Each method reads the keyword
 * from the model on its own, and an unrecognized keyword falls back to the default layout pair.
 */
package com.seltevel.ads.activityfactory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.seltevel.R;
import com.seltevel.ads.activity.videointerstitial.VideoInterstitialDefault;
import com.seltevel.ads.models.AdModel;
import com.seltevel.tools.utils.Data;

public class InterstitialVideoFactory {
    private static final String LAYOUT_KEYWORD_DEFAULT = "default";
    private static final String LAYOUT_KEYWORD_PINKV1 = "pinkv1";
    private static final String LAYOUT_KEYWORD_RAINBOWV1 = "rainbowv1";
    private static final String LAYOUT_KEYWORD_GREENV1 = "greenv1";
    private static final String LAYOUT_KEYWORD_PURPLEV1 = "purplev1";

    public static Intent getActivityIntent(Context context, AdModel adModel) {
        // Every keyword reaches the single default branch, so all models launch
        // VideoInterstitialDefault. A null keyword throws NullPointerException, because a String
        // switch calls hashCode on its value.
        switch (adModel.getCreativeLayoutKeyword()) {
            default:
                // NEW_TASK lets the Intent start from a non-Activity Context. CLEAR_TOP closes
                // activities above an already-running instance in the task instead of stacking
                // another one on top.
                return new Intent(context, VideoInterstitialDefault.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("ad_model", adModel);
        }
    }

    public static int getLayoutID(Activity context, AdModel model) {
        String layoutKeyword = model.getCreativeLayoutKeyword();
        boolean isTablet = Data.isTablet(context);
        // Matching is exact and case-sensitive: "pinkv1" on a tablet returns the tablet pinkv1
        // layout, while "PinkV1" takes the default branch.
        switch (layoutKeyword) {
            case LAYOUT_KEYWORD_PINKV1:
                return isTablet ? R.layout.activity_interstitial_video_tablet_pinkv1 : R.layout.activity_interstitial_video_phone_pinkv1;
            case LAYOUT_KEYWORD_RAINBOWV1:
                return isTablet ? R.layout.activity_interstitial_video_tablet_rainbowv1 : R.layout.activity_interstitial_video_phone_rainbowv1;
            case LAYOUT_KEYWORD_GREENV1:
                return isTablet ? R.layout.activity_interstitial_video_tablet_greenv1 : R.layout.activity_interstitial_video_phone_greenv1;
            case LAYOUT_KEYWORD_PURPLEV1:
                return isTablet ? R.layout.activity_interstitial_video_tablet_purplev1 : R.layout.activity_interstitial_video_phone_purplev1;
            default:
                return isTablet ? R.layout.activity_interstitial_video_tablet_default : R.layout.activity_interstitial_video_phone_default;
        }
    }
}
