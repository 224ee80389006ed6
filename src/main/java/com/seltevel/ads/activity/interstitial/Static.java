/* The base of the StaticDefault screen: see AdActivity for what it reads and sends. */
package com.seltevel.ads.activity.interstitial;

import com.seltevel.ads.activity.AdActivity;

public abstract class Static extends AdActivity {
}
