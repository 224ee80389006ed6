/*
 * Serves static interstitial ads. One method builds the Intent that opens StaticDefault with the
 * model attached. An overloaded lookup turns a layout keyword and the tablet flag into an
 * interstitial layout resource. The AdModel overload only extracts the keyword and delegates, so
 * callers holding just a keyword string can pick a layout without a model.
 */
package com.seltevel.ads.activityfactory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.seltevel.R;
import com.seltevel.ads.activity.interstitial.StaticDefault;
import com.seltevel.ads.models.AdModel;
import com.seltevel.tools.utils.Data;

public class StaticFactory {
    private static final String LAYOUT_KEYWORD_DEFAULT = "default";
    private static final String LAYOUT_KEYWORD_PINKV1 = "pinkv1";
    private static final String LAYOUT_KEYWORD_RAINBOWV1 = "rainbowv1";
    private static final String LAYOUT_KEYWORD_GREENV1 = "greenv1";
    private static final String LAYOUT_KEYWORD_PURPLEV1 = "purplev1";

    public static Intent getActivityIntent(Context context, AdModel adModel) {
       // Every keyword falls to the default branch, so the launched activity is always
       // StaticDefault.
       switch (adModel.getCreativeLayoutKeyword()) {
           default:
               return new Intent(context, StaticDefault.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("ad_model", adModel);
       }
    }

    public static int getLayoutID(Activity context, AdModel model) {
       // Delegating keeps a single copy of the keyword table. A null model throws before the
       // lookup starts.
       return getLayoutID(context,model.getCreativeLayoutKeyword());
    }

    public static int getLayoutID(Activity context, String layoutKeyword) {
        boolean isTablet = Data.isTablet(context);
        // A null layoutKeyword throws NullPointerException here. An unknown string such as
        // "bluev1" returns the phone or tablet default interstitial layout.
        switch (layoutKeyword) {
            case LAYOUT_KEYWORD_PINKV1:
                return isTablet? R.layout.activity_interstitial_tablet_pinkv1 : R.layout.activity_interstitial_phone_pinkv1;
            case LAYOUT_KEYWORD_RAINBOWV1:
                return isTablet? R.layout.activity_interstitial_tablet_rainbowv1 : R.layout.activity_interstitial_phone_rainbowv1;
            case LAYOUT_KEYWORD_GREENV1:
                return isTablet? R.layout.activity_interstitial_tablet_greenv1 : R.layout.activity_interstitial_phone_greenv1;
            case LAYOUT_KEYWORD_PURPLEV1:
                return isTablet? R.layout.activity_interstitial_tablet_purplev1 : R.layout.activity_interstitial_phone_purplev1;
            default:
                return isTablet? R.layout.activity_interstitial_tablet_default : R.layout.activity_interstitial_phone_default;
        }
    }
}
