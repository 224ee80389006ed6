/*
 * Holds the listener that the game sets to hear the in-app browser's events. TutoWebViewActivity
 * calls it when it is set and skips the event when it is null.
 */
package com.seltevel.inappbrowser.unity;

public class EventDispatcher {
    public static BrowserEventListener event_listener;
}
