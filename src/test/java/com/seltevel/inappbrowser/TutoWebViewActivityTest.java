/*
 * TutoWebViewActivity started as the game starts it, with the Intent extra "request" and its
 * argument: the requests, back, the page events that reach the game's listener, links that leave
 * the browser and the display options.
 */
package com.seltevel.inappbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seltevel.inappbrowser.data.DisplayOptions;
import com.seltevel.inappbrowser.unity.BrowserEventListener;
import com.seltevel.inappbrowser.unity.EventDispatcher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Each test starts the activity through a Robolectric controller with an Intent built by request,
 * and records listener calls as strings.
 */
@RunWith(RobolectricTestRunner.class)
public class TutoWebViewActivityTest {
    /**
     * A loopback URL, which setUp registers as handled by a web browser activity so the page stays
     * in the WebView.
     */
    private static final String PAGE = "http://127.0.0.1:8000/page.html";
    /**
     * Each listener call appends one string naming the event and its arguments, so one list
     * comparison checks both order and content.
     */
    private final List<String> events = new ArrayList<>();
    private ActivityController<TutoWebViewActivity> controller;

    @Before
    public void setUp() {
        // The listener is a static field, cleared in tearDown so a later test does not write into
        // this test's list.
        EventDispatcher.event_listener = new BrowserEventListener() {
            public void onBrowserClosed() { events.add("closed"); }
            public void onBrowserStartedLoading(String url) { events.add("started " + url); }
            public void onBrowserFinishedLoading(String url) { events.add("finished " + url); }
            public void onBrowserFinishedLoadingWithError(String url, String error) { events.add("error " + url + " " + error); }
            public void onBrowserHttpResponse(String url, String status) { events.add("http " + url + " " + status); }
            public void onBrowserJSCallback(String value) { events.add("js " + value); }
        };
        // The device's web browser takes http links, so the activity keeps them in its WebView.
        ResolveInfo browser = new ResolveInfo();
        // A ResolveInfo naming a browser package and activity, which the package manager returns
        // for a view Intent on PAGE.
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.chrome";
        browser.activityInfo.name = "com.google.android.apps.chrome.Main";
        // The resolve entry matches only an ACTION_VIEW Intent for exactly PAGE.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)), browser);
    }

    @After
    public void tearDown() {
        EventDispatcher.event_listener = null;
        // Display options are static on the activity, so the defaults are restored after
        // displayOptions_blockNavigationAndDisableInputs changes them.
        TutoWebViewActivity.setDisplayOptions(DisplayOptions.getDefault());
    }

    /**
     * Requests that need no argument pass a null value under "url".
     */
    private static Intent request(String request, String key, String value) {
        return new Intent(RuntimeEnvironment.getApplication(), TutoWebViewActivity.class)
                .putExtra("request", request).putExtra(key, value);
    }

    private TutoWebViewActivity start(String request, String key, String value) {
        // setup drives the activity through create, start and resume, so the first request has
        // been handled before the assertions; the controller is kept so newIntent can send later
        // requests to the same activity.
        controller = Robolectric.buildActivity(TutoWebViewActivity.class, request(request, key, value)).setup();
        return controller.get();
    }

    private static ShadowWebView webView(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.BrowserWebView));
    }

    @Test
    public void openURL_loadsThePageAndCloseBrowserClosesIt() {
        TutoWebViewActivity activity = start("openURL", "url", PAGE);

        assertEquals(PAGE, webView(activity).getLastLoadedUrl());
        assertTrue(TutoWebViewActivity.is_browser_displayed);
        assertFalse(activity.isFinishing());

        // closeBrowser reaches the running activity through newIntent and reports one closed event
        // before finishing.
        controller.newIntent(request("closeBrowser", "url", null));
        assertEquals(Arrays.asList("closed"), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void back_playsTheCloseAnimationThenCloses() {
        TutoWebViewActivity activity = start("openURL", "url", PAGE);

        // Back does not finish at once; the close runs only after the main looper clock is moved
        // on 5 seconds, and the closed event comes with it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(Arrays.asList("closed"), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageEvents_reachTheListenerAndAnErrorReplacesTheFinishedEvent() {
        TutoWebViewActivity activity = start("openURL", "url", PAGE);
        WebView view = activity.findViewById(R.id.BrowserWebView);
        WebViewClient client = shadowOf(view).getWebViewClient();

        client.onPageStarted(view, PAGE, null);
        client.onPageFinished(view, PAGE);
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "http://bad/");
        client.onPageFinished(view, "http://bad/");
        client.onPageFinished(view, PAGE);

        assertEquals(Arrays.asList("started " + PAGE, "finished " + PAGE,
                "error http://bad/ net::ERR_NAME_NOT_RESOLVED", "finished " + PAGE), events);
    }

    /** Keeps what the activity asks of the device's web engine about remote debugging. */
    @Implements(WebView.class)
    public static class DebuggingShadowWebView extends ShadowWebView {
        /**
         * A Boolean rather than a boolean, so null means the activity never called
         * setWebContentsDebuggingEnabled, and the check below tells that case apart from a call
         * with false.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) { debugging = enabled; }
    }

    @Test
    @Config(shadows = DebuggingShadowWebView.class)
    public void releaseBuild_allowsNoDebuggingAndNoFileAccessFromFilePages() {
        TutoWebViewActivity activity = start("openURL", "url", PAGE);
        WebSettings settings = ((WebView) activity.findViewById(R.id.BrowserWebView)).getSettings();

        // The activity must have called setWebContentsDebuggingEnabled with false; null here means
        // it was never called.
        assertEquals(Boolean.FALSE, DebuggingShadowWebView.debugging);
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertTrue(settings.getJavaScriptEnabled());
    }

    @Test
    public void loadHTML_andExecuteJS_reachTheWebViewAndTheResultTheListener() {
        // The percent sign and the hash are characters that loadData treats specially unless the
        // data is base64, so the decoded text must match exactly.
        String html = "<p>50% off, #1 deal</p>";
        TutoWebViewActivity activity = start("loadHTML", "html", html);
        ShadowWebView web = webView(activity);
        assertEquals("base64", web.getLastLoadData().encoding);
        assertEquals(html, new String(Base64.decode(web.getLastLoadData().data, Base64.DEFAULT), java.nio.charset.StandardCharsets.UTF_8));
        assertTrue(TutoWebViewActivity.is_browser_displayed);

        controller.newIntent(request("executeJS", "js_command", "1 + 1"));
        // executeJS passes the command on unchanged; the test then calls the stored callback
        // itself with "2", and the activity forwards it as a js event.
        assertEquals("1 + 1", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals(Arrays.asList("js 2"), events);

        // clearCache needs no argument and reaches the WebView of the running activity.
        controller.newIntent(request("clearCache", "url", null));
        assertTrue(web.wasClearCacheCalled());
    }

    @Test
    public void otherAppLink_leavesTheBrowser() {
        // An intent URI naming another app's package: the activity starts that app with the
        // browsable category and finishes instead of loading the link.
        String link = "intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end";
        TutoWebViewActivity activity = start("openURL", "url", link);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("com.google.zxing.client.android", started.getPackage());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkThatNoAppTakes_staysInTheBrowser() {
        // A real device throws ActivityNotFoundException for a link no app takes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checks on, starting an Intent no installed app resolves throws; for an
        // empty URL the activity stays open and loads it in the WebView.
        TutoWebViewActivity activity = start("openURL", "url", "");

        assertFalse(activity.isFinishing());
        assertEquals("", webView(activity).getLastLoadedUrl());

        String link = "intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end";
        // The scanner package is not installed here, so the hand-off fails and the link is loaded
        // in the WebView instead; start also replaces the controller.
        activity = start("openURL", "url", link);
        assertFalse(activity.isFinishing());
        assertEquals(link, webView(activity).getLastLoadedUrl());
    }

    @Test
    public void displayOptions_blockNavigationAndDisableInputs() {
        DisplayOptions options = DisplayOptions.getDefault();
        options.navigation_enabled = false;
        options.input_html_tags_enabled = false;
        TutoWebViewActivity.setDisplayOptions(options);
        options.navigation_enabled = true; // the activity keeps its own copy

        TutoWebViewActivity activity = start("openURL", "url", PAGE);
        WebView view = activity.findViewById(R.id.BrowserWebView);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // Even though the flag was set back to true after setDisplayOptions, navigation stays
        // blocked: true means the WebView does not load the URL, and no other app is started.
        assertTrue(client.shouldOverrideUrlLoading(view, PAGE));
        assertNull(shadowOf(activity).getNextStartedActivity());
        client.onPageFinished(view, PAGE);
        // After a page finishes with input tags disabled, the activity runs JavaScript that sets
        // the inputs to disabled.
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("disabled = true"));

        // Options set after the activity has started still take effect, so the same client now
        // lets the WebView load PAGE.
        TutoWebViewActivity.setDisplayOptions(DisplayOptions.getDefault());
        assertFalse(client.shouldOverrideUrlLoading(view, PAGE));
    }
}
