/*
 * One campaign setting of an ad (e.g. "video_click_links_to_store"), kept as the text of its JSON
 * value. getValueBoolean reads "true"/"false" (any case) and gives the caller's default for
 * anything else.
 */
package com.seltevel.ads.models.vast;

import java.io.Serializable;

public class AdCampaignConfigurationSetting implements Serializable {
    private final String value;

    public AdCampaignConfigurationSetting(String value) {
        this.value = value;
    }

    public boolean getValueBoolean(boolean default_value) {
        if ("true".equalsIgnoreCase(value))
            return true;
        if ("false".equalsIgnoreCase(value))
            return false;
        return default_value;
    }
}
