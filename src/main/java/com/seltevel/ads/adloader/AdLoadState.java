/*
 * The load state of each ad type (1 rewarded video, 2 interstitial video, 3 panel): NONE, LOADING
 * while AdLoader asks the ad server, LOADED when an ad of the type is waiting to be taken.
 * resetState puts a type back to NONE (the panel does it when its view is destroyed).
 */
package com.seltevel.ads.adloader;

import java.util.HashMap;

public class AdLoadState {
    public static final int NONE = 0;
    public static final int LOADING = 1;
    public static final int LOADED = 2;

    private static final HashMap<Integer, Integer> states = new HashMap<>();

    public static synchronized int getState(int ad_type) {
        Integer state = states.get(ad_type);
        return state == null ? NONE : state;
    }

    public static synchronized void setState(int ad_type, int state) {
        states.put(ad_type, state);
    }

    public static synchronized void resetState(int ad_type) {
        states.put(ad_type, NONE);
    }
}
