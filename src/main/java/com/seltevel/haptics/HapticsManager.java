/*
 * Plays vibration feedback through the system Vibrator: fixed one-shot clicks, arbitrary
 * durations, and waveform effects built from a JSON array. Support and amplitude control are read
 * once in the constructor and only on API 26 and up, and the play paths return silently when these
 * checks fail. playEffect parses each entry and sums its duration and delay, then createPattern
 * fills one amplitude per 20 ms slot by calling the generator matching each entry's pattern code.
 * Each request also passes canPlayEffect, which caps overlapping vibrations once setLimit is given
 * a non-negative value.
 */
package com.seltevel.haptics;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HapticsManager {
    private static final String TAG = "TutoHaptics";
    private final Vibrator vibrator;
    private final boolean vibrationsEnabled;
    private final boolean hasAmplitudeControl;

    /**
     * Reuses one-shot effects keyed by duration in milliseconds; created only on API 26 and up,
     * the only path that reads it.
     */
    private final HashMap<Integer, VibrationEffect> effectsCache;

    private static final int INTERVAL_DURATION = 20;
    private static final int MAX_INTENSITY = 255;
    private static final int EFFECT_NONE = 0;
    private static final int EFFECT_LINEAR_RISE = 1;
    private static final int EFFECT_LINEAR_FALL = 2;
    private static final int EFFECT_THUMP = 3;

    public HapticsManager(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && vibrator != null) {
            vibrationsEnabled = vibrator.hasVibrator();
            hasAmplitudeControl = vibrator.hasAmplitudeControl();
            effectsCache = new HashMap<>();
        } else {
            vibrationsEnabled = false;
            hasAmplitudeControl = false;
            effectsCache = null;
        }

        if(!vibrationsEnabled) {
            Log.w(TAG, "System does not have a Vibrator, or the permission is disabled. " +
                    "HapticsManager has been turned rest. Subsequent calls to " +
                    "methods will have no effect.");
        }
    }

    /**
     * Maximum number of vibrations allowed to run at once; any negative value, the default, turns
     * the check off.
     */
    private int limit = -1;
    /**
     * Expected end time, in epoch milliseconds, of each vibration admitted by canPlayEffect.
     */
    final private ArrayList<Long> limitList = new ArrayList<>();

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public boolean supportHaptics() {
       return this.vibrationsEnabled;
    }

    public boolean hasAmplitudeControl() {
        return this.hasAmplitudeControl;
    }

    public void softClick() {
        apiIndependentVibrate(50);
    }

    public void simpleClick() {
        apiIndependentVibrate(200);
    }

    public void vibrateFor(int milliseconds){
        apiIndependentVibrate(milliseconds);
    }

    /**
     * Does nothing without amplitude control; a JSONException while parsing skips the whole effect
     * after printing the stack trace.
     */
    public void playEffect(String data) {
        if(vibrationsEnabled && hasAmplitudeControl) {
            try {
                long duration = 0;
                ArrayList<UnityVibrationEffect> effects = new ArrayList<>();

                JSONArray array = new JSONArray(data);

                for (int i = 0; i < array.length(); i++) {
                    JSONObject json_object = (JSONObject) array.get(i);
                    UnityVibrationEffect effect = new UnityVibrationEffect(json_object);
                    effects.add(effect);
                    duration += effect.duration + effect.delay;
                }

                createPattern(effects, duration);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void createPattern(ArrayList<UnityVibrationEffect> effects, long duration) {
        // One slot per 20 ms of total time, truncated, so 250 ms gives 12 slots. Each generator
        // writes (duration + delay) / 20 slots of its own, and the sum of those truncated counts
        // never exceeds this one, so indices stay in range and leftover slots stay at amplitude 0.
        int total_time_samples = (int)(duration / INTERVAL_DURATION);
        int[] amplitudes = new int[total_time_samples];
        long[] time_samples = new long[total_time_samples];
        Arrays.fill(time_samples, INTERVAL_DURATION);

        int index = 0;

        for(UnityVibrationEffect effect: effects) {
            // An unknown pattern code writes nothing and does not advance index, so later entries
            // start earlier and the tail stays 0.
            switch(effect.pattern) {
                case EFFECT_NONE:
                    index = generateNoneEffect(effect, index, amplitudes);
                    break;

                case EFFECT_LINEAR_RISE:
                case EFFECT_LINEAR_FALL:
                    index = generateLinearEffect(effect, index, amplitudes);
                    break;

                case EFFECT_THUMP:
                    index = generateThumpEffect(effect, index, amplitudes);
                    break;
            }
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < total_time_samples; i++) {
            sb.append(amplitudes[i]);
            sb.append(' ');
        }

        Log.d(TAG, "created pattern: " + sb);
        apiIndependentVibrate(time_samples, amplitudes);
    }

    public static int generateLinearEffect(UnityVibrationEffect effect, int index, int[] array_to_fill) {
        int total_time_samples = (effect.duration + effect.delay) / INTERVAL_DURATION;

        // Intensities are fractions scaled to 0..255 and clamped, so 0.5 becomes 127.
        int min = clamp((int)(effect.startIntensity * MAX_INTENSITY));
        int max = clamp((int)(effect.endIntensity * MAX_INTENSITY));
        // A single sample has no slope
        int steps = total_time_samples == 1 ? 0 : (max - min) / (total_time_samples - 1);

        // The step is integer-divided, so the ramp can stop short of max: 0 to 1 over 100 ms with
        // no delay gives 5 slots, step 63, values 0, 63, 126, 189, 252; a falling ramp has a
        // negative step. Delay slots repeat the previous slot, or 0 at the very start, and since i
        // counts from the start of the delay the first ramp slot is min + i * steps.
        for (int i = 0; i < total_time_samples; i++) {
            if(i * INTERVAL_DURATION < effect.delay) {
                if (index > 0) {
                    array_to_fill[index] = array_to_fill[index - 1];
                } else {
                    array_to_fill[index] = 0;
                }
            } else {
                array_to_fill[index] = min + i * steps;
            }

            index++;
        }

        return index;
    }

    public static int generateThumpEffect(UnityVibrationEffect effect, int index, int[] array_to_fill) {
        int total_time_samples = (effect.duration + effect.delay) / INTERVAL_DURATION;

        int min = clamp((int)(effect.startIntensity * MAX_INTENSITY));
        int max = clamp((int)(effect.endIntensity * MAX_INTENSITY));
        int range = max - min;

        for (int i = 0; i < total_time_samples; i++) {
            if(i * INTERVAL_DURATION < effect.delay) {
                if (index > 0) {
                    array_to_fill[index] = array_to_fill[index - 1];
                } else {
                    array_to_fill[index] = 0;
                }
            } else {
                // sin of i * 100 degrees is mapped from -1..1 to 0..1 and scaled into min..max, so
                // slot 0 lands halfway, 127 for 0 to 1, and the value swings every few slots.
                array_to_fill[index] = (int)((Math.sin(Math.toRadians(i * 100)) * 0.5 + 0.5) * range) + min;
            }

            index++;
        }

        return index;
    }

    public static int generateNoneEffect(UnityVibrationEffect effect, int index, int[] array_to_fill) {
        int total_time_samples = (effect.duration + effect.delay) / INTERVAL_DURATION;
        int effectStartIntensity = clamp((int)(effect.startIntensity * MAX_INTENSITY));

        // The start intensity fills delay and duration alike; the end intensity is not read.
        for (int i = 0; i < total_time_samples; i++) {
            array_to_fill[index] = effectStartIntensity;
            index++;
        }

        return index;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(MAX_INTENSITY, value));
    }

    private void apiIndependentVibrate(long milliseconds) {
        if (!vibrationsEnabled) return;
        if (!canPlayEffect(milliseconds)) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect effect = effectsCache.getOrDefault((int)milliseconds, null);

            if(effect == null) {
               effect = VibrationEffect.createOneShot(milliseconds,
                        VibrationEffect.DEFAULT_AMPLITUDE);

               effectsCache.put((int)milliseconds, effect);
            }

            vibrator.vibrate(effect);
        } else {
            //Deprecated in API 26
            vibrator.vibrate(milliseconds);
        }
    }

    private void apiIndependentVibrate(long[] milliseconds, int[] amplitudes) {
        if (!vibrationsEnabled || !hasAmplitudeControl) return;
        if (!canPlayEffect(milliseconds)) return;

        // Every timing is 20 ms and amplitudes run 0..255, where 0 leaves the motor off for that
        // slot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // -1: play once, no repeat
            vibrator.vibrate(VibrationEffect.createWaveform(milliseconds, amplitudes, -1));
        }
    }

    /**
     * The whole waveform counts as one vibration lasting the sum of its timings.
     */
    private boolean canPlayEffect(long[] milliseconds) {
        long sum = 0;

        for (long milli: milliseconds) {
            sum += milli;
        }

        return canPlayEffect(sum);
    }

    private boolean canPlayEffect(long milliseconds) {
        if (limit < 0)
            return true;

        long currentTime = System.currentTimeMillis();

        // Walks backwards so removals do not shift entries still to visit, dropping entries
        // already ended before counting. With a limit of 2, a third request made while two are
        // still running is refused, not queued.
        for (int i = limitList.size() - 1; i >= 0; --i) {
            if ( limitList.get(i) < currentTime)
                limitList.remove(i);
        }

        if ( limitList.size() < limit) {
            limitList.add(currentTime + milliseconds);
            Log.d(TAG, "canPlayEffect: Size: " + limitList.size() );
            return true;
        }

        return false;

    }

    public void stop() {
        vibrator.cancel();
    }
}
