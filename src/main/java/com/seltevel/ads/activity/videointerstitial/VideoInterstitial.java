/* The base of the VideoInterstitialDefault screen: see AdActivity for what it reads and sends. */
package com.seltevel.ads.activity.videointerstitial;

import com.seltevel.ads.activity.AdActivity;

public abstract class VideoInterstitial extends AdActivity {
}
