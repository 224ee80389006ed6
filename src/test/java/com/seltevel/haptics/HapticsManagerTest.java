/*
 * HapticsManager on the Robolectric vibrator, created with the application Context as the game
 * creates it: the waveform playEffect builds from a list of effects, the one-shot clicks, the
 * setLimit window, a malformed effect list and stop.
 */
package com.seltevel.haptics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test gets a fresh HapticsManager from setUp, and the assertions read back what the
 * Robolectric vibrator shadow recorded of its calls.
 */
@RunWith(RobolectricTestRunner.class)
public class HapticsManagerTest {
    private ShadowVibrator vibrator;
    private HapticsManager haptics;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // The application Context returns the shadowed system Vibrator, so every call
        // HapticsManager makes is recorded on this shadow.
        vibrator = shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
        // With both flags true, supportHaptics and hasAmplitudeControl report true, as the first
        // test checks, so amplitude samples are played.
        vibrator.setHasVibrator(true);
        vibrator.setHasAmplitudeControl(true);
        haptics = new HapticsManager(context);
    }

    @Test
    public void playEffect_playsTheComputedWaveform() {
        assertTrue(haptics.supportHaptics());
        assertTrue(haptics.hasAmplitudeControl());

        // At 20 ms per sample, 40 ms gives 2 samples, the 20 ms delay plus 60 ms gives 1 + 3 = 4,
        // and the last 60 ms gives 3, which makes the nine entries checked below.
        haptics.playEffect("["
                + "{\"duration\":40,\"delay\":0,\"pattern\":0,\"startIntensity\":0.5,\"endIntensity\":0.5},"
                + "{\"duration\":60,\"delay\":20,\"pattern\":1,\"startIntensity\":0.2,\"endIntensity\":0.8},"
                + "{\"duration\":60,\"delay\":0,\"pattern\":3,\"startIntensity\":0,\"endIntensity\":1}]");

        // On the 0-255 amplitude scale. none: 2 x 127; rise: the delay sample holds 127, then 102,
        // 153, 204; thump: (sin * 0.5 + 0.5) * 255
        int[] expected = {127, 127, 127, 102, 153, 204, 127, 253, 83};
        assertArrayEquals(new long[] {20, 20, 20, 20, 20, 20, 20, 20, 20}, vibrator.getPattern());
        // A repeat of -1 means the waveform plays once and does not loop.
        assertEquals(-1, vibrator.getRepeat());
        // The shadow keeps the played segments in a static field, which is read by reflection.
        List<Object> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        assertEquals(expected.length, segments.size());
        for (int i = 0; i < expected.length; i++) {
            // Segment amplitudes are floats from 0 to 1, so each expected 0-255 value is divided
            // by 255 and compared within 1e-4.
            assertEquals("sample " + i, expected[i] / 255f, ((StepSegment) segments.get(i)).getAmplitude(), 1e-4f);
        }
    }

    @Test
    public void malformedEffectList_leavesTheVibratorStill() {
        // Truncated JSON, then a list whose one effect has only a duration; playEffect must not
        // throw for either, or the test fails.
        haptics.playEffect("[{\"duration\":40,\"delay\":0");
        haptics.playEffect("[{\"duration\":40}]");

        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void clicksAndVibrateFor_playOneShots() {
        haptics.softClick();
        // Each one-shot replaces the duration the shadow last recorded: 50 ms for a soft click and
        // 200 ms for a simple click.
        assertEquals(50, vibrator.getMilliseconds());
        haptics.simpleClick();
        assertEquals(200, vibrator.getMilliseconds());
        haptics.vibrateFor(350);
        assertEquals(350, vibrator.getMilliseconds());
        assertTrue(vibrator.isVibrating());

        haptics.stop();
        assertTrue(vibrator.isCancelled());
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void setLimit_blocksAnEffectWhileTheLastOneStillPlays() {
        // With a limit of 1, the 10 s vibration is still running when softClick comes, so the
        // recorded duration stays 10000 instead of 50.
        haptics.setLimit(1);
        haptics.vibrateFor(10000);
        haptics.softClick();

        assertEquals(10000, vibrator.getMilliseconds());
    }
}
