/*
 * Maps a rewarded video ad's creative layout keyword to the activity that plays it and to a phone
 * or tablet layout resource. The launch always targets VideoDefault. Four named keywords select
 * their own layouts, and anything else uses the default pair.
 */
package com.seltevel.ads.activityfactory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.seltevel.R;
import com.seltevel.ads.activity.video.VideoDefault;
import com.seltevel.ads.models.AdModel;
import com.seltevel.tools.utils.Data;

public class RewardedVideoFactory {
    private final String LAYOUT_KEYWORD_DEFAULT = "default";
    private static final String LAYOUT_KEYWORD_PINKV1 = "pinkv1";
    private static final String LAYOUT_KEYWORD_RAINBOWV1 = "rainbowv1";
    private static final String LAYOUT_KEYWORD_GREENV1 = "greenv1";
    private static final String LAYOUT_KEYWORD_PURPLEV1 = "purplev1";

    public static Intent getActivityIntent(Context context, AdModel adModel) {
        // With only a default branch, every keyword launches VideoDefault, and a null keyword
        // throws NullPointerException from the String switch.
        switch (adModel.getCreativeLayoutKeyword()) {
            default:
                // The model travels as an extra, so the started activity receives the same ad data
                // the caller passed.
                return new Intent(context, VideoDefault.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("ad_model", adModel);
        }
    }

    public static int getLayoutID(Activity context, AdModel model) {
        String layoutKeyword = model.getCreativeLayoutKeyword();
        boolean isTablet = Data.isTablet(context);
        // For example, "greenv1" on a phone returns activity_rewarded_video_phone_greenv1.
        // "greenv2" matches no case, so on a phone it returns
        // activity_rewarded_video_phone_default.
        switch (layoutKeyword) {
            case LAYOUT_KEYWORD_PINKV1:
                return isTablet ? R.layout.activity_rewarded_video_tablet_pinkv1 : R.layout.activity_rewarded_video_phone_pinkv1;
            case LAYOUT_KEYWORD_RAINBOWV1:
                return isTablet ? R.layout.activity_rewarded_video_tablet_rainbowv1 : R.layout.activity_rewarded_video_phone_rainbowv1;
            case LAYOUT_KEYWORD_GREENV1:
                return isTablet ? R.layout.activity_rewarded_video_tablet_greenv1 : R.layout.activity_rewarded_video_phone_greenv1;
            case LAYOUT_KEYWORD_PURPLEV1:
                return isTablet ? R.layout.activity_rewarded_video_tablet_purplev1 : R.layout.activity_rewarded_video_phone_purplev1;
            default:
                return isTablet ? R.layout.activity_rewarded_video_tablet_default : R.layout.activity_rewarded_video_phone_default;
        }
    }
}
