/*
 * The example: it plays the game's part (the Unity host, which is not rebuilt) on a Robolectric
 * device. For the job named by -Djob it builds the input from -Dinput (an ad JSON file with its
 * media files, a haptic effect list file, or the browser request's argument), calls the plug-in's
 * own classes as the game would, hands in the game's listeners and prints what comes back.
 * Start it as the README says: mvn -B -q test -Dtest=Example -Djob=... -Dinput=...
 * The device's web engine does not load pages under Robolectric: for the browser job the example
 * fetches the page from this machine and reports the load to the WebView's client, as the engine
 * would.
 */
package com.seltevel.example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltevel.ads.activity.panel.Panel;
import com.seltevel.ads.activityfactory.InterstitialVideoFactory;
import com.seltevel.ads.activityfactory.PanelFactory;
import com.seltevel.ads.activityfactory.PlayableFactory;
import com.seltevel.ads.activityfactory.RewardedVideoFactory;
import com.seltevel.ads.activityfactory.StaticFactory;
import com.seltevel.ads.models.AdModel;
import com.seltevel.ads.models.AdOffset;
import com.seltevel.events.AdEventListener;
import com.seltevel.events.EventDispatcher;
import com.seltevel.haptics.HapticsManager;
import com.seltevel.inappbrowser.TutoWebViewActivity;
import com.seltevel.inappbrowser.unity.BrowserEventListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The Robolectric application context, used as the Context for the factories, HapticsManager,
     * the package manager and the shared preferences in every job.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // With neither property set, the static job runs on example/ads/static.json.
        String job = System.getProperty("job", "static");
        String input = System.getProperty("input", "example/ads/static.json");
        System.out.println("== job " + job + ", input " + input);
        // Set before any screen starts so that each ad event the SDK dispatches through
        // EventDispatcher is printed; the browser job sets the in-app browser's own dispatcher
        // separately in runBrowser.
        EventDispatcher.event_listener = new PrintingAdListener();
        // Frames come with the clock, as on a device, so the ads' endless animations don't stall it.
        ShadowChoreographer.setPaused(true);
        // With the choreographer paused and a 16 ms frame delay, frames are posted only as the
        // main looper's clock moves, so idle(ms) delivers roughly one frame per 16 ms of device
        // time.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // Robolectric hands each frame to the first Choreographer made; on a device the main
        // thread's is there before the video player's own, so it is made first here too.
        Choreographer.getInstance();
        // The second argument of runActivity is how many seconds to watch the screen: 80 for the
        // two video jobs, 0 for static and playable, which are then only started, clicked and
        // closed.
        switch (job) {
            case "static": runActivity(StaticFactory.getActivityIntent(app, loadAd(input)), 0); break;
            case "rewarded": runActivity(RewardedVideoFactory.getActivityIntent(app, loadAd(input)), 80); break;
            case "interstitial": runActivity(InterstitialVideoFactory.getActivityIntent(app, loadAd(input)), 80); break;
            case "playable": runActivity(PlayableFactory.getActivityIntent(app, loadAd(input)), 0); break;
            case "panel": runPanel(loadAd(input)); break;
            // The whole effect file is read as UTF-8 text and handed to playEffect unparsed.
            case "haptics": runHaptics(new String(Files.readAllBytes(new File(input).toPath()), StandardCharsets.UTF_8)); break;
            // Here -Dinput is the request's argument itself, not a file path; -Drequest chooses
            // openURL (the default), loadHTML or a script.
            case "browser": runBrowser(System.getProperty("request", "openURL"), input); break;
            default: System.out.println("unknown job " + job);
        }
    }

    // The game downloads the ad's media into its cache and gives the model their local paths.
    private AdModel loadAd(String path) throws Exception {
        // Media paths in the JSON are relative to the JSON file's folder: with
        // example/ads/static.json and an image_link of img/a.png, example/ads/img/a.png is copied
        // to <temp dir>/a.png.
        File file = new File(path);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        File cache = Files.createTempDirectory("ad-cache").toFile();
        for (String key : new String[] {"image_link", "video_link", "playable_link"}) {
            if (json.has(key)) {
                File media = new File(file.getParentFile(), json.getString(key));
                File cached = new File(cache, media.getName());
                // A media file that does not exist is not copied, yet its key is still rewritten
                // to the cache path; two links with the same file name share one cached copy.
                if (media.exists()) Files.copy(media.toPath(), cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
                json.put(key, cached.getAbsolutePath());
            }
        }
        return new AdModel(json);
    }

    private void runActivity(Intent intent, int seconds) throws Exception {
        ActivityController<? extends Activity> controller = start(intent);
        Activity activity = controller.get();
        // Each step sleeps 100 ms of wall time and runs 100 ms of device time, so seconds * 10
        // steps cover both clocks; 80 seconds gives at most 800 steps, ending early once the
        // screen finishes.
        for (int i = 0; i < seconds * 10 && !activity.isFinishing(); i++) {
            Thread.sleep(100); // the screens time themselves by the wall clock, the player by the device's
            idle(100);
            // Peeked rather than taken, so only an explicit intent (one with a component) counts
            // as the end card; the store intent from the first click was already taken in start.
            Intent end_card = shadowOf(activity).peekNextStartedActivity();
            if (end_card != null && end_card.getComponent() != null) {
                shadowOf(activity).getNextStartedActivity();
                // The step count gives the time: step 153 prints "~15.3 s".
                System.out.println("video ended after ~" + (i / 10.0) + " s; end card: " + end_card.getComponent().getShortClassName());
                closeScreen(start(end_card));
                System.out.println("back from the end card");
                // The video screen is paused and resumed again, as an activity is when the screen
                // on top of it closes.
                controller.pause().resume();
                idle(500);
                break;
            }
            // Prints the visible views once per watched second, on steps 0, 10, 20 and so on.
            if (i % 10 == 0) System.out.println("t=" + (i / 10) + " s " + texts(activity.getWindow().getDecorView()));
        }
        // A screen still open after the watch time, or after its end card, is closed as a player
        // would close it.
        if (!activity.isFinishing()) closeScreen(controller);
        System.out.println("finished: " + activity.isFinishing());
    }

    private ActivityController<? extends Activity> start(Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views exist before they are read.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(classOf(intent), intent).setup();
        Activity activity = controller.get();
        System.out.println("screen " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished at once)" : ""));
        View root = activity.getWindow().getDecorView();
        System.out.println("  views: " + texts(root));
        WebView web = find(root, WebView.class);
        if (web != null) System.out.println("  web view shows: " + shadowOf(web).getLastLoadedUrl());
        // The player clicks the ad: the install button, or the playable's link to the store.
        View install = findInstall(root);
        if (install != null) {
            install.performClick();
        } else if (web != null) {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.example.game");
        }
        // Taking the intent removes it from the queue, so runActivity's end-card check sees only
        // intents started later; null means the click started nothing.
        Intent store = shadowOf(activity).getNextStartedActivity();
        System.out.println("  click opened: " + (store == null ? "nothing" : store.getAction() + " " + store.getData()));
        return controller;
    }

    private void closeScreen(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        View close = null;
        for (View v : all(activity.getWindow().getDecorView()))
            if (v.getVisibility() == View.VISIBLE && v.getId() != View.NO_ID && name(v).contains("close") && v.isClickable()) close = v;
        if (close != null) {
            System.out.println("  press " + name(close));
            close.performClick();
        } else {
            System.out.println("  press back");
            activity.onBackPressed();
        }
        // Robolectric does not run the rest of the lifecycle after finish on its own, so the
        // controller drives pause, stop and destroy so that the screen's teardown code runs.
        if (activity.isFinishing()) controller.pause().stop().destroy();
        idle(100);
    }

    private void runPanel(AdModel model) throws Exception {
        // A bare activity plays the game's activity that the panel's view is added to.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Panel panel = PanelFactory.GetController(game, model);
        View root = game.findViewById(android.R.id.content);
        panel.showAd(true);
        // 2000 ms at 16 ms per frame is 125 frames (t = 0, 16, …, 1984), enough for the panel's
        // show animation to run.
        frames(root, 2000);
        System.out.println("panel shown: " + texts(root));
        panel.setOffset(new AdOffset(10, 20));
        View click_area = game.findViewById(com.seltevel.R.id.panel_click_area);
        click_area.performClick();
        Intent store = shadowOf(game).getNextStartedActivity();
        // The game activity's started intents are checked first, then the application's, as either
        // Context could have started the store.
        if (store == null) store = shadowOf(app).getNextStartedActivity();
        System.out.println("click opened: " + (store == null ? "nothing" : store.getAction() + " " + store.getData()));
        // Mode 0 is Context.MODE_PRIVATE; the dump shows what handleClick's
        // TutoAdsPrefsManager.setAdClick stored for the click.
        System.out.println("stored click: " + app.getSharedPreferences("TutoAdsPrefs", 0).getAll());
        panel.hideAd(true);
        frames(root, 2000);
        // isShown is false when the view or any ancestor is not visible, or when it is no longer
        // attached.
        System.out.println("panel after hideAd: " + (click_area.isShown() ? "visible" : "hidden"));
    }

    private void runHaptics(String effects) {
        // The shadow vibrator reports hardware with amplitude control, so HapticsManager's support
        // checks pass; each print reads the shadow's record of the last one-shot vibration.
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE));
        vibrator.setHasVibrator(true);
        vibrator.setHasAmplitudeControl(true);
        HapticsManager haptics = new HapticsManager(app);
        System.out.println("supportHaptics " + haptics.supportHaptics() + ", hasAmplitudeControl " + haptics.hasAmplitudeControl());
        haptics.softClick();
        System.out.println("softClick: " + vibrator.getMilliseconds() + " ms");
        haptics.simpleClick();
        System.out.println("simpleClick: " + vibrator.getMilliseconds() + " ms");
        haptics.vibrateFor(333);
        System.out.println("vibrateFor(333): " + vibrator.getMilliseconds() + " ms");
        haptics.playEffect(effects);
        // getPattern holds the timing array of the last waveform vibration.
        System.out.println("playEffect waveform timings: " + Arrays.toString(vibrator.getPattern()));
        haptics.stop();
        System.out.println("after stop vibrating: " + vibrator.isVibrating());
        haptics.setLimit(1);
        haptics.vibrateFor(5000);
        haptics.softClick();
        System.out.println("setLimit(1), vibrateFor(5000) then softClick: last one-shot " + vibrator.getMilliseconds() + " ms");
    }

    private void runBrowser(String request, String argument) throws Exception {
        com.seltevel.inappbrowser.unity.EventDispatcher.event_listener = new PrintingBrowserListener();
        // Maps the request to its Intent extra: openURL to url, loadHTML to html, any other
        // request, such as executeJS, to js_command.
        String key = request.equals("openURL") ? "url" : request.equals("loadHTML") ? "html" : "js_command";
        // The device has a web browser that takes the link, and nothing opens what no app takes.
        android.content.pm.ResolveInfo browser_app = new android.content.pm.ResolveInfo();
        browser_app.activityInfo = new android.content.pm.ActivityInfo();
        browser_app.activityInfo.packageName = "com.android.chrome";
        browser_app.activityInfo.name = "Main";
        // A browser app is registered only for a view intent on exactly this URL; with
        // checkActivities(true), starting an activity that nothing resolves throws
        // ActivityNotFoundException, as on a device.
        if (!argument.isEmpty() && request.equals("openURL"))
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(argument)), browser_app);
        shadowOf(app).checkActivities(true);
        Intent intent = new Intent(app, TutoWebViewActivity.class).putExtra("request", request).putExtra(key, argument);
        ActivityController<TutoWebViewActivity> controller = Robolectric.buildActivity(TutoWebViewActivity.class, intent).setup();
        TutoWebViewActivity browser = controller.get();
        WebView web = browser.findViewById(com.seltevel.inappbrowser.R.id.BrowserWebView);
        if (web != null) {
            // getLastLoadData holds the arguments of the last loadData call; base64 data is
            // decoded so the HTML prints as text.
            org.robolectric.shadows.ShadowWebView.LoadData data = shadowOf(web).getLastLoadData();
            // The device's web engine decodes base64 data before it shows it.
            System.out.println("web view url: " + shadowOf(web).getLastLoadedUrl() + ", data: " + (data == null ? null
                    : "base64".equals(data.encoding) ? new String(android.util.Base64.decode(data.data, android.util.Base64.DEFAULT), StandardCharsets.UTF_8) : data.data));
            // The page is fetched only when the activity actually called loadUrl, and the
            // request's argument is fetched rather than the loaded URL.
            if (request.equals("openURL") && shadowOf(web).getLastLoadedUrl() != null) load(web, argument);
            // A callback exists only when the activity called evaluateJavascript.
            if (shadowOf(web).getLastEvaluatedJavascriptCallback() != null) runScript(web);
        }
        // Any intent the browser started, such as handing a link to the registered browser app.
        Intent left = shadowOf(browser).getNextStartedActivity();
        if (left != null) System.out.println("left the browser for: " + left.getAction() + " " + left.getData());
        if (!browser.isFinishing()) {
            browser.onBackPressed();
            // 1000 ms gives 63 frames (t = 0 to 992), letting a close animation run before
            // isFinishing is checked.
            frames(browser.getWindow().getDecorView(), 1000);
        }
        System.out.println("browser finished: " + browser.isFinishing());
    }

    // What the device's web engine does on a load: fetch the page and report it to the client.
    private void load(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                // The body is printed only; it is not given to the WebView.
                System.out.println("page: " + new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
            }
        } catch (Exception e) {
            // Any failure (bad URL, unreachable host, or an HTTP error status, for which
            // getInputStream throws) is reported as ERROR_HOST_LOOKUP with the exception text, and
            // onPageFinished still follows.
            client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, String.valueOf(e), url);
        }
        client.onPageFinished(web, url);
    }

    // The device draws a frame every 16 ms; the views' animations run as they are drawn.
    private static void frames(View root, long ms) {
        // One pixel is added to each side because Bitmap.createBitmap rejects a width or height of
        // zero, which an unlaid-out root has.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth() + 1, root.getHeight() + 1, android.graphics.Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 16) {
            // Each frame runs 16 ms of main-looper time, then draws, so animations that step while
            // drawing advance.
            idle(16);
            root.draw(canvas);
        }
    }

    // What the device's web engine does with a script: run it and hand its value back (Rhino here).
    private static void runScript(WebView web) {
        // Context.enter binds a Rhino context to this thread, and the exit in finally must pair
        // with it; each script runs in a fresh standard scope.
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            Object value = js.evaluateString(js.initStandardObjects(), shadowOf(web).getLastEvaluatedJavascript(), "executeJS", 1, null);
            // The result goes back as its JavaScript string form: the script 'a' + 'b' hands back
            // ab.
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(org.mozilla.javascript.Context.toString(value));
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    private static void idle(long ms) {
        // Runs the main looper's tasks that fall due within ms of device time, advancing its
        // clock; with the paused choreographer, frames come only from these calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Needs an explicit intent: the component's class name is loaded to build the
            // activity, and a class that cannot be found ends the run with IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static java.util.List<View> all(View v) {
        // Lists the view, then each child's subtree in order, depth first, so the root is always
        // first.
        java.util.List<View> views = new java.util.ArrayList<>();
        views.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.addAll(all(((ViewGroup) v).getChildAt(i)));
        return views;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Returns the first match in all's order, or null when there is none.
        for (View v : all(root)) if (type.isInstance(v)) return type.cast(v);
        return null;
    }

    private static View findInstall(View root) {
        // Matches only a shown view whose resource name ends in btn_install, so a hidden install
        // button is skipped.
        for (View v : all(root)) if (v.getId() != View.NO_ID && name(v).endsWith("btn_install") && v.isShown()) return v;
        return null;
    }

    private static String name(View v) {
        try {
            // Views whose ids have no resource entry, such as generated ones, throw here and get
            // an empty name.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }

    private static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        for (View v : all(root)) {
            // Skips views with no id, no resource name, or not shown; a shown TextView named title
            // that reads Play adds: title(TextView "Play").
            if (v.getId() == View.NO_ID || name(v).isEmpty() || !v.isShown()) continue;
            sb.append(name(v)).append('(').append(v.getClass().getSimpleName());
            if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
            // Image sizes are the drawable's intrinsic width and height, which show whether the
            // cached image loaded.
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) sb.append(" image ").append(((ImageView) v).getDrawable().getIntrinsicWidth()).append('x').append(((ImageView) v).getDrawable().getIntrinsicHeight());
            sb.append(") ");
        }
        return sb.toString();
    }

    /**
     * Plays the game's ad listener: each callback prints the event's name and any error message.
     */
    private static class PrintingAdListener implements AdEventListener {
        public void onStaticError(String message) { System.out.println("event staticError: " + message); }
        public void onStaticClosed() { System.out.println("event staticClosed"); }
        public void onPanelError(String message) { System.out.println("event panelError: " + message); }
        public void onPanelShow() { System.out.println("event panelShow"); }
        public void onPanelClick() { System.out.println("event panelClick"); }
        public void onVideoError(String message) { System.out.println("event videoError: " + message); }
        public void onVideoCompleted() { System.out.println("event videoCompleted"); }
        public void onVideoClosed() { System.out.println("event videoClosed"); }
        public void onVideoInterstitialError(String message) { System.out.println("event videoInterstitialError: " + message); }
        public void onVideoInterstitialCompleted() { System.out.println("event videoInterstitialCompleted"); }
        public void onVideoInterstitialClosed() { System.out.println("event videoInterstitialClosed"); }
    }

    /**
     * Plays the game's browser listener: each callback prints its event with the URL, status,
     * error or script value it receives.
     */
    private static class PrintingBrowserListener implements BrowserEventListener {
        public void onBrowserClosed() { System.out.println("browser event closed"); }
        public void onBrowserStartedLoading(String url) { System.out.println("browser event startedLoading " + url); }
        public void onBrowserFinishedLoading(String url) { System.out.println("browser event finishedLoading " + url); }
        public void onBrowserFinishedLoadingWithError(String url, String error) { System.out.println("browser event finishedLoadingWithError " + url + ": " + error); }
        public void onBrowserHttpResponse(String url, String status) { System.out.println("browser event httpResponse " + url + " " + status); }
        public void onBrowserJSCallback(String value) { System.out.println("browser event jsCallback " + value); }
    }
}
