/*
 * The in-app browser's events as the game hears them. Unity hands in its own implementation through
 * EventDispatcher.event_listener; status is the HTTP status code of an error response, value the
 * result of a script run by executeJS.
 */
package com.seltevel.inappbrowser.unity;

public interface BrowserEventListener {
    void onBrowserClosed();
    void onBrowserStartedLoading(String url);
    void onBrowserFinishedLoading(String url);
    void onBrowserFinishedLoadingWithError(String url, String error);
    void onBrowserHttpResponse(String url, String status);
    void onBrowserJSCallback(String value);
}
