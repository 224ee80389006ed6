/*
 * Drives each ad screen under Robolectric: static, playable, rewarded and interstitial video, the
 * panel, and the inflation of every screen layout. A test builds an AdModel with model(), turns it
 * into an Intent through a factory and starts the activity that the Intent names. A proxy listener
 * records the names of game events in events, and a local HTTP server records the paths of
 * tracking pings in tracked. The choreographer is paused, so frames, animations and delayed work
 * run only when a test idles the main looper itself.
 */
package com.seltevel.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.seltevel.R;
import com.seltevel.ads.activity.panel.Panel;
import com.seltevel.ads.activity.interstitial.StaticDefault;
import com.seltevel.ads.activity.playable.PlayableDefault;
import com.seltevel.ads.activityfactory.InterstitialVideoFactory;
import com.seltevel.ads.activityfactory.PanelFactory;
import com.seltevel.ads.activityfactory.PlayableFactory;
import com.seltevel.ads.activityfactory.RewardedVideoFactory;
import com.seltevel.ads.activityfactory.StaticFactory;
import com.seltevel.ads.models.AdModel;
import com.seltevel.events.AdEventListener;
import com.seltevel.events.EventDispatcher;
import com.seltevel.tools.utils.Data;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {
    /**
     * A click should open STORE, the primary click-through link; WEB, the alternative link, is
     * opened only when no app resolves STORE.
     */
    private static final String STORE = "market://details?id=com.example.game";
    private static final String WEB = "https://play.example.com/game";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The server's handler thread fills tracked while the test thread reads it, so both lists use
     * a copy-on-write list.
     */
    private final List<String> tracked = new CopyOnWriteArrayList<>();
    private HttpServer tracker;
    private File image;

    @Before
    public void setUp() throws Exception {
        // With the choreographer paused, a frame runs only when the main looper is idled, each
        // frame 16 ms apart; frames() steps the looper by that same interval.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Choreographer.getInstance();
        // The proxy keeps only each method's name, so the tests compare the order of events and
        // never their messages.
        EventDispatcher.event_listener = (AdEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AdEventListener.class}, (proxy, method, args) -> events.add(method.getName()));
        // Port 0 lets the system pick a free port; model() reads it back to build the tracker
        // links.
        tracker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tracker.createContext("/", exchange -> {
            tracked.add(exchange.getRequestURI().getPath());
            // Status 204 with a length of -1 sends no body, which completes the ping with the
            // least work.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        tracker.start();
        image = File.createTempFile("image", ".png");
        // The sample image is copied to a temp file because the static test expects the ad to
        // delete its media after closing.
        Files.copy(new File("example/ads/media/image.png").toPath(), image.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    @After
    public void tearDown() {
        tracker.stop(0);
        EventDispatcher.event_listener = null;
        // Restores statics that some tests change, so each test starts from 5000 ms and hardware
        // codecs on.
        TutoAds.video_interstitial_duration = 5000L;
        Data.supports_hardware_codecs = true;
    }

    /**
     * media is a list of key/value pairs, e.g. ("image_link", path); every model shares the same
     * links, CTA text, file deletion flag, VAST values and the two tracker links.
     */
    private AdModel model(String keyword, String... media) throws Exception {
        String link = "http://127.0.0.1:" + tracker.getAddress().getPort();
        JSONObject json = new JSONObject();
        // The loop steps by two, so an odd count of media arguments throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < media.length; i += 2) json.put(media[i], media[i + 1]);
        // The padded " 42 " is the production app id; the static test expects it to be stored as
        // the int 42.
        return new AdModel(json
                .put("creative_layout_keyword", keyword)
                .put("click_through_link", STORE).put("click_through_alternative_link", WEB)
                .put("cta_button_text", "Play now").put("delete_files_after_closing_ad", true)
                .put("vast", new JSONObject().put("referrer", "utm_source=test").put("production_app_id", " 42 ").put("bundle_id", "com.example.game"))
                .put("tracker", new JSONObject().put("base_ad_impression", link + "/impression").put("base_ad_click", link + "/click")));
    }

    /**
     * Polls up to 500 times at 10 ms (5 s) until as many pings as expected arrive, then demands
     * exactly these paths in this order, so an extra or misordered ping fails.
     */
    private void awaitTracked(String... paths) throws InterruptedException {
        for (int i = 0; i < 500 && tracked.size() < paths.length; i++) Thread.sleep(10);
        assertEquals(Arrays.asList(paths), tracked);
    }

    @Test
    public void staticAd_showsTheModelClicksToTheStoreAndClosesOnce() throws Exception {
        AdModel model = model("pinkv1", "image_link", image.getPath());
        Intent intent = StaticFactory.getActivityIntent(app, model);
        // setup runs the activity through create, start and resume, so its views exist and its
        // impression ping is sent before the checks.
        ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) classOf(intent), intent).setup();
        Activity screen = controller.get();

        assertNotNull(((ImageView) screen.findViewById(R.id.interstitial_default_ad_image)).getDrawable());
        assertEquals("Play now", ((TextView) screen.findViewById(R.id.interstitial_default_install_text)).getText().toString());
        // The impression is sent when the screen is shown, before any click.
        awaitTracked("/impression");

        // The install button opens the primary link with ACTION_VIEW.
        screen.findViewById(R.id.interstitial_default_btn_install).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        // A tap on the drawn image (down, move, up) is one click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View ad_image = screen.findViewById(R.id.interstitial_default_ad_image);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            ad_image.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ad_image.getWidth() / 2f, ad_image.getHeight() / 2f, 0));
        // One second of looper time lets any delayed click handling run before the started intents
        // are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(STORE, shadowOf(screen).getNextStartedActivity().getDataString());
        // No third intent has started, so the down, move and up sequence counted as a single
        // click.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Both the button and the image opened the store, yet exactly one /click ping is expected.
        awaitTracked("/impression", "/click");
        // Reading the stored map gives an Integer, so 42 compares equal only if the trimmed id was
        // stored as an int.
        assertEquals(42, app.getSharedPreferences("TutoAdsPrefs", 0).getAll().get("ad_click_campaign_id"));

        screen.findViewById(R.id.interstitial_default_btn_close).performClick();
        // Closing is followed by the full teardown, and onStaticClosed must still appear only
        // once.
        controller.pause().stop().destroy();
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("onStaticClosed"), events);
        // The file is deleted on a background thread.
        for (int i = 0; i < 500 && image.exists(); i++) Thread.sleep(10);
        assertFalse(image.exists());
    }

    @Test
    public void click_opensTheWebLinkWhenNoAppTakesTheStoreLink() throws Exception {
        // checkActivities(true) makes startActivity fail for an intent that no activity resolves,
        // so the market link has no taker here.
        shadowOf(app).checkActivities(true);
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.android.chrome";
        browser.activityInfo.name = "Main";
        // Only the WEB link resolves, to a browser activity registered for it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(WEB)), browser);
        Intent intent = StaticFactory.getActivityIntent(app, model("default", "image_link", image.getPath()));
        Activity screen = Robolectric.buildActivity((Class<Activity>) classOf(intent), intent).setup().get();

        screen.findViewById(R.id.interstitial_default_btn_install).performClick();
        // With STORE unresolved, the screen falls back to click_through_alternative_link.
        assertEquals(WEB, shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void playable_showsThePageSendsLinksToTheStoreAndAsEndCardSendsNoEvents() throws Exception {
        File page = File.createTempFile("playable", ".html");
        Intent intent = PlayableFactory.getActivityIntent(app, model("default", "playable_link", page.getPath()));
        Activity screen = Robolectric.buildActivity((Class<Activity>) classOf(intent), intent).setup().get();
        WebView web = screen.findViewById(R.id.playable_default_web_view);
        // playable_link is a plain path that the screen loads as a file URL.
        assertEquals("file://" + page.getPath(), shadowOf(web).getLastLoadedUrl());

        // The page's own file URL loads in the WebView (false); any other URL is intercepted
        // (true) and opens the store link instead.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file://" + page.getPath()));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/go"));
        assertEquals(STORE, shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.playable_default_btn_close).performClick();
        // The close button and the back key are both used, yet only one onStaticClosed is
        // expected.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("onStaticClosed"), events);

        events.clear();
        // Relaunches the same intent as the end card of a rewarded video (ad type 1); as an end
        // card it must send no events of its own.
        intent.putExtra("is_end_card", true).putExtra("parent_ad_type", 1);
        Activity card = Robolectric.buildActivity((Class<Activity>) classOf(intent), intent).setup().get();
        card.findViewById(R.id.playable_default_btn_close).performClick();
        assertTrue(card.isFinishing());
        assertTrue(events.isEmpty());
    }

    /**
     * Plays the video screen to its end card, closes the card and returns to the screen. With lag,
     * the device stalls for 6 s after half a second: the clock runs on, the video does not.
     */
    private String playToEndCard(Intent intent, boolean lag) throws Exception {
        ActivityController<Activity> video = Robolectric.buildActivity((Class<Activity>) classOf(intent), intent).setup();
        Intent card = null;
        // Each round sleeps 100 ms of wall time and then idles 100 ms of looper time, because the
        // player works on its own threads in real time while the screen's main-thread work waits
        // for the looper.
        for (int i = 0; i < 100 && card == null; i++) {
            // With lag, the sixth round sleeps 6 s of wall time without idling the looper, so the
            // main thread runs nothing during it.
            Thread.sleep(lag && i == 5 ? 6000 : 100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            card = shadowOf(video.get()).getNextStartedActivity();
        }
        // The first activity the video starts must be flagged as an end card.
        assertTrue(card.getBooleanExtra("is_end_card", false));
        // Pausing and resuming stands for the return from the card; the video screen must then
        // finish.
        video.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(video.get().isFinishing());
        // Returns the end card's class so the caller can check which screen was chosen.
        return card.getComponent().getClassName();
    }

    /**
     * Each call makes a fresh copy of the sample video, since these ads are set to delete their
     * files after closing.
     */
    private String video() throws Exception {
        File video = File.createTempFile("video", ".mp4");
        Files.copy(new File("example/ads/media/video.mp4").toPath(), video.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return video.getPath();
    }

    @Test
    public void rewardedVideo_playsToTheStaticEndCardThenCompletesAndCloses() throws Exception {
        // With both a video and an image, the rewarded video's end card is the static screen.
        Intent intent = RewardedVideoFactory.getActivityIntent(app, model("default", "video_link", video(), "image_link", image.getPath()));
        assertEquals(StaticDefault.class.getName(), playToEndCard(intent, false));
        assertEquals(Arrays.asList("onVideoCompleted", "onVideoClosed"), events);
        // Only the impression is expected, since nothing is clicked.
        awaitTracked("/impression");
    }

    @Test
    public void interstitialVideo_playsToThePlayableEndCardThenCompletesAndCloses() throws Exception {
        String page = File.createTempFile("playable", ".html").getPath();
        // With a playable link instead of an image, the end card is the playable screen.
        Intent intent = InterstitialVideoFactory.getActivityIntent(app, model("default", "video_link", video(), "playable_link", page));
        assertEquals(PlayableDefault.class.getName(), playToEndCard(intent, false));
        assertEquals(Arrays.asList("onVideoInterstitialCompleted", "onVideoInterstitialClosed"), events);
        awaitTracked("/impression");
    }

    @Test
    public void videos_afterARenderLagPlayOnToTheEndCard() throws Exception {
        Intent rewarded = RewardedVideoFactory.getActivityIntent(app, model("default", "video_link", video(), "image_link", image.getPath()));
        // After the 6 s stall both video types must still reach their static end card.
        assertEquals(StaticDefault.class.getName(), playToEndCard(rewarded, true));
        Intent interstitial = InterstitialVideoFactory.getActivityIntent(app, model("default", "video_link", video(), "image_link", image.getPath()));
        assertEquals(StaticDefault.class.getName(), playToEndCard(interstitial, true));
        // The events of both runs add up in order: completed then closed, first rewarded, then
        // interstitial.
        assertEquals(Arrays.asList("onVideoCompleted", "onVideoClosed", "onVideoInterstitialCompleted", "onVideoInterstitialClosed"), events);
    }

    @Test
    public void videos_thatFailToPlayAreNotReportedCompleted() throws Exception {
        // The empty temp file serves as a video that fails to play.
        File broken = File.createTempFile("broken", ".mp4");
        for (Intent intent : new Intent[]{RewardedVideoFactory.getActivityIntent(app, model("default", "video_link", broken.getPath())),
                InterstitialVideoFactory.getActivityIntent(app, model("default", "video_link", broken.getPath()))}) {
            ActivityController<Activity> video = Robolectric.buildActivity((Class<Activity>) classOf(intent), intent).setup();
            // Polls for at most about 10 s until the screen finishes on its own after the playback
            // error.
            for (int i = 0; i < 100 && !video.get().isFinishing(); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            video.pause().stop().destroy();
        }
        // Each screen is expected to send an error and then a closed event, with no completed
        // event in between.
        assertEquals(Arrays.asList("onVideoError", "onVideoClosed", "onVideoInterstitialError", "onVideoInterstitialClosed"), events);
    }

    @Test
    public void interstitialVideo_soundComesBackAfterAPauseAndAClosedScreenStopsWaiting() throws Exception {
        // The interstitial's duration is cut to 1000 ms, so the close button should appear within
        // the polling below.
        TutoAds.video_interstitial_duration = 1000;
        Intent intent = InterstitialVideoFactory.getActivityIntent(app, model("default", "video_link", video(), "image_link", image.getPath()));
        ActivityController<Activity> video = Robolectric.buildActivity((Class<Activity>) classOf(intent), intent).setup();
        View close = video.get().findViewById(R.id.interstitial_video_default_btn_close_wo_b);
        for (int i = 0; i < 100 && close.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(View.VISIBLE, close.getVisibility());

        video.pause().resume();
        // After a pause and a resume, the player's volume read through its private field must be
        // back to full.
        assertEquals(1f, ((Player) ReflectionHelpers.getField(video.get(), "player")).getVolume(), 0f);

        // Left paused, then destroyed: the screen stops waiting for a resume.
        video.pause().stop().destroy();
        // Runs 200 s of looper time, so any pending delayed task runs; none of them may send
        // further events after the destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        assertEquals(Arrays.asList("onVideoInterstitialCompleted", "onVideoInterstitialClosed"), events);
    }

    @Test
    public void panel_showsOnTheGameActivityClicksToTheStoreAndHides() throws Exception {
        // The panel attaches to an ordinary activity that stands for the game's own activity.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Panel panel = PanelFactory.GetController(game, model("rainbowv1", "image_link", image.getPath()));
        View root = game.findViewById(android.R.id.content);
        // frames() draws the root for 2 s of 16 ms frames, so the show animation can run to its
        // end under the paused choreographer.
        panel.showAd(true);
        frames(root, 2000);
        View click_area = game.findViewById(R.id.panel_click_area);
        assertTrue(click_area.isShown());
        assertNotNull(((ImageView) game.findViewById(R.id.panel_icon_image)).getDrawable());

        click_area.performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(STORE, store.getDataString());
        // onPanelShow comes from showAd and onPanelClick from the tap, in that order.
        assertEquals(Arrays.asList("onPanelShow", "onPanelClick"), events);

        panel.hideAd(true);
        frames(root, 2000);
        // After the hide animation the click area is no longer shown.
        assertFalse(click_area.isShown());
    }

    @Test
    public void everyLayout_inflatesOnPhoneAndTablet() throws Exception {
        // A phone and a tablet screen size are applied in turn, so layout variants picked by size
        // are inflated too.
        for (String qualifiers : new String[]{"w360dp-h640dp", "w800dp-h1280dp"}) {
            RuntimeEnvironment.setQualifiers(qualifiers);
            LayoutInflater inflater = LayoutInflater.from(Robolectric.buildActivity(Activity.class).setup().get());
            // Reflection over R.layout finds every layout; each one named activity_ or browser_ is
            // inflated, and a failure reports the layout's name.
            for (Field layout : R.layout.class.getFields()) {
                if (layout.getName().startsWith("activity_") || layout.getName().startsWith("browser_"))
                    assertNotNull(layout.getName(), inflater.inflate(layout.getInt(null), new FrameLayout(app), false));
            }
        }
    }

    private static void frames(View root, long ms) {
        // The +1 keeps the bitmap at least 1x1 when the root has zero width or height, which
        // createBitmap would reject.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth() + 1, root.getHeight() + 1, android.graphics.Bitmap.Config.ARGB_8888));
        // Each step idles 16 ms of looper time and then draws, matching the frame delay set in
        // setUp.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    private static Class<?> classOf(Intent intent) throws ClassNotFoundException {
        // A factory names the target screen by class name in the intent's component, so the test
        // loads that class to build the activity.
        return Class.forName(intent.getComponent().getClassName());
    }
}
