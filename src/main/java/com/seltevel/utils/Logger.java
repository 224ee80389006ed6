/*
 * The SDK's debug log, written to Logcat.
 */
package com.seltevel.utils;

import android.util.Log;

public class Logger {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
