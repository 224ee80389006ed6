/*
 * One effect of the list that the game sends to HapticsManager.playEffect as a JSON array. It is
 * read from the effect's JSONObject under the same names: duration and delay in milliseconds, the
 * pattern (one of HapticsManager's EFFECT_* values) and the start and end intensities from 0 to 1.
 */
package com.seltevel.haptics;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityVibrationEffect {
    public final int duration;
    public final int delay;
    public final int pattern;
    public final float startIntensity;
    public final float endIntensity;

    public UnityVibrationEffect(JSONObject json_object) throws JSONException {
        duration = json_object.getInt("duration");
        delay = json_object.getInt("delay");
        pattern = json_object.getInt("pattern");
        startIntensity = (float) json_object.getDouble("startIntensity");
        endIntensity = (float) json_object.getDouble("endIntensity");
    }
}
