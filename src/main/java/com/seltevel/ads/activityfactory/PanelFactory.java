/*
 * Picks the controller object and the layout resource for a panel ad from its creative layout
 * keyword. The layout choice is further split by whether the device is a tablet.
 */
package com.seltevel.ads.activityfactory;

import android.app.Activity;

import com.seltevel.R;
import com.seltevel.ads.activity.panel.Panel;
import com.seltevel.ads.activity.panel.PanelDefault;
import com.seltevel.ads.models.AdModel;
import com.seltevel.tools.utils.Data;

public class PanelFactory {
    private final String LAYOUT_KEYWORD_DEFAULT = "default";
    private static final String LAYOUT_KEYWORD_RAINBOWV1 = "rainbowv1";

    public static Panel GetController(Activity context, AdModel model) {
        // With only a default branch, every model gets a PanelDefault bound to the given Activity,
        // and a null keyword throws NullPointerException.
        switch (model.getCreativeLayoutKeyword()) {
            default:
                return new PanelDefault(context, model);
        }
    }

    public static int GetLayoutID(Activity context, AdModel model) {
        String layoutKeyword = model.getCreativeLayoutKeyword();
        boolean isTablet = Data.isTablet(context);
        // Only "rainbowv1" has its own layout pair. Any other keyword, including "default", gets
        // the default phone or tablet button layout.
        switch (layoutKeyword) {
            case LAYOUT_KEYWORD_RAINBOWV1:
                return isTablet ? R.layout.activity_panel_button_tablet_rainbowv1 : R.layout.activity_panel_button_phone_rainbowv1;
            default:
                return isTablet ? R.layout.activity_panel_button_tablet_default : R.layout.activity_panel_button_phone_default;
        }
    }
}
