/*
 * Passes the ad screens' events to the game. The game registers its listener in event_listener;
 * while none is set the events are dropped.
 */
package com.seltevel.events;

/**
 * Every method is static and reads the one shared field, so whichever listener was assigned last
 * hears the events of all ad screens, the static, panel, rewarded and interstitial ones alike.
 */
public class EventDispatcher {
    /**
     * The game assigns this field directly; it is read anew on each dispatch, so setting it to
     * null stops delivery at once and changing it switches the receiver for all later events.
     */
    public static AdEventListener event_listener;

    public static void staticError(String message) {
        // Each method repeats the null check because the listener may be cleared between two
        // events; an event sent while it is null is lost, not queued for a later listener.
        if (event_listener != null)
            event_listener.onStaticError(message);
    }

    public static void staticClosed() {
        if (event_listener != null)
            event_listener.onStaticClosed();
    }

    public static void panelError(String message) {
        if (event_listener != null)
            event_listener.onPanelError(message);
    }

    public static void panelShow() {
        if (event_listener != null)
            event_listener.onPanelShow();
    }

    public static void panelClick() {
        if (event_listener != null)
            event_listener.onPanelClick();
    }

    public static void videoError(String message) {
        if (event_listener != null)
            event_listener.onVideoError(message);
    }

    /**
     * In the tests a video that plays to its end sends this before videoClosed, while a failed
     * video sends videoError and then videoClosed with no completed event.
     */
    public static void videoCompleted() {
        if (event_listener != null)
            event_listener.onVideoCompleted();
    }

    public static void videoClosed() {
        if (event_listener != null)
            event_listener.onVideoClosed();
    }

    public static void videoInterstitialError(String message) {
        if (event_listener != null)
            event_listener.onVideoInterstitialError(message);
    }

    public static void videoInterstitialCompleted() {
        if (event_listener != null)
            event_listener.onVideoInterstitialCompleted();
    }

    public static void videoInterstitialClosed() {
        if (event_listener != null)
            event_listener.onVideoInterstitialClosed();
    }
}
