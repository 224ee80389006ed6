/*
 * Keeps what the user did on an ad screen: the asset type shown ("image", "video") and each click
 * (time in ms since the screen opened, x and y in percent of the screen).
 */
package com.seltevel.ads.activity;

import java.util.ArrayList;
import java.util.List;

public class TutoPulseTracker {
    private String asset_type;
    private final List<float[]> clicks = new ArrayList<>();

    public void setAssetType(String asset_type) {
        this.asset_type = asset_type;
    }

    public String getAssetType() {
        return asset_type;
    }

    public void addClick(long time, float x, float y) {
        clicks.add(new float[]{time, x, y});
    }

    public List<float[]> getClicks() {
        return clicks;
    }
}
