/*
 * What the game hears from the ads: Unity hands in its own implementation through
 * EventDispatcher.event_listener.
 */
package com.seltevel.events;

public interface AdEventListener {
    void onStaticError(String message);
    void onStaticClosed();
    void onPanelError(String message);
    void onPanelShow();
    void onPanelClick();
    void onVideoError(String message);
    void onVideoCompleted();
    void onVideoClosed();
    void onVideoInterstitialError(String message);
    void onVideoInterstitialCompleted();
    void onVideoInterstitialClosed();
}
