/*
 * Device and app facts the ad screens ask for: tablet or phone (screen diagonal of 6.5 inches or
 * more), whether this app is in the foreground, the screen height, and stored flags in the
 * SharedPreferences file "TutoAdsPrefs". supports_hardware_codecs is true until a screen stores
 * false for it; init reads the stored value back at start.
 */
package com.seltevel.tools.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;

import java.util.List;

public class Data {
    private static final String PREFS_NAME = "TutoAdsPrefs";
    private static final String KEY_SUPPORTS_HARDWARE_CODECS = "supports_hardware_codecs";

    public static boolean supports_hardware_codecs = true;

    public static void init(Context context) {
        supports_hardware_codecs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_SUPPORTS_HARDWARE_CODECS, true);
    }

    public static boolean isTablet(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        float yInches = dm.heightPixels / dm.ydpi;
        float xInches = dm.widthPixels / dm.xdpi;

        double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);

        return (diagonalInches >= 6.5);
    }

    public static boolean inForeground(Context context) {
        ActivityManager activity_manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activity_manager.getRunningAppProcesses();
        if (processes == null)
            return false;
        String package_name = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(package_name))
                return true;
        }
        return false;
    }

    public static void setKeyValue(Context context, String key, boolean value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
        if (KEY_SUPPORTS_HARDWARE_CODECS.equals(key))
            supports_hardware_codecs = value;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }
}
