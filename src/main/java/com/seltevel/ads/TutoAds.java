/*
 * The ads SDK's global settings and its tracking sender. is_video_closeable lets the rewarded video
 * show its close pop-up, video_interstitial_duration is how long (ms) the interstitial video must
 * play before it can be closed. dispatchEvent sends a tracking link as an HTTP GET on a background
 * thread; a null or empty link sends nothing.
 */
package com.seltevel.ads;

import com.seltevel.ads.models.AdEventData;
import com.seltevel.utils.Logger;

import java.net.HttpURLConnection;
import java.net.URL;

public class TutoAds {
    public static boolean is_video_closeable = true;
    public static long video_interstitial_duration = 5000L;

    public static void dispatchEvent(final AdEventData event_data) {
        if (event_data.url == null || event_data.url.isEmpty())
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(event_data.url).openConnection();
                    connection.setRequestMethod("GET");
                    int code = connection.getResponseCode();
                    Logger.d("TutoAds", "TutoAds:dispatchEvent ad_type " + event_data.ad_type + " event_type " + event_data.event_type + " sent, response " + code);
                } catch (Exception e) {
                    Logger.d("TutoAds", "TutoAds:dispatchEvent failed sending " + event_data.url + ". Message: " + e.getMessage());
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }
        }).start();
    }
}
