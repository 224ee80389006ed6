/* The base of the VideoDefault screen: see AdActivity for what it reads and sends. */
package com.seltevel.ads.activity.video;

import com.seltevel.ads.activity.AdActivity;

public abstract class Video extends AdActivity {
}
