/*
 * Builds the launch Intent and picks the layout resource for a playable ad. Neither method varies
 * by the model's layout keyword, so the layout depends only on the tablet check.
 */
package com.seltevel.ads.activityfactory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.seltevel.R;
import com.seltevel.ads.activity.playable.PlayableDefault;
import com.seltevel.ads.models.AdModel;
import com.seltevel.tools.utils.Data;

public class PlayableFactory {
    private final String LAYOUT_KEYWORD_DEFAULT = "default";

    public static Intent getActivityIntent(Context context, AdModel adModel) {
        switch (adModel.getCreativeLayoutKeyword()) {
            default:
                // Only NEW_TASK is set, which is what lets a non-Activity Context start this
                // Intent.
                return new Intent(context, PlayableDefault.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("ad_model", adModel);
        }
    }

    public static int getLayoutID(Activity context, AdModel model) {
        String layoutKeyword = model.getCreativeLayoutKeyword();
        boolean isTablet = Data.isTablet(context);
        // A null keyword still throws NullPointerException here, because the String switch
        // evaluates its value even though only a default branch exists.
        switch (layoutKeyword) {
            default:
                return isTablet ? R.layout.activity_playable_tablet_default : R.layout.activity_playable_phone_default;
        }
    }
}
