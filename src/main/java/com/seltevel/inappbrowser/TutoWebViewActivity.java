/*
 * Hosts an in-app web browser as an activity driven by intents: the "request" extra selects
 * opening a URL, loading HTML, running JavaScript, clearing the cache or closing, handled at
 * creation and for each new intent reaching the running instance. Page lifecycle, errors, script
 * results and closing are reported to EventDispatcher.event_listener whenever one is set. The
 * layout starts hidden and is shown by openURL or loadHTML; the back key and header button run a
 * slide-out animation whose end calls closeBrowser, which finishes the activity. Display options
 * are static and shared by every instance.
 */
package com.seltevel.inappbrowser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltevel.inappbrowser.data.DisplayOptions;
import com.seltevel.inappbrowser.unity.EventDispatcher;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

public class TutoWebViewActivity extends Activity {
    /**
     * Static flag set when a page or HTML is shown and cleared at creation and destruction,
     * readable without a reference to the activity.
     */
    public static boolean is_browser_displayed;
    private RelativeLayout root_layout;
    private WebView web_view;
    private LinearLayout click_block_overlay;
    private TextView back_text_button;
    private String current_url;
    private Animation open_browser_anim;
    private Animation close_browser_anim;
    /**
     * Set by a load error so the next onPageFinished skips the finished-loading event; reset after
     * each finish.
     */
    private boolean received_error;

    /**
     * Static, so options set before the activity starts apply to it; the callbacks read it when
     * they run.
     */
    private static DisplayOptions display_options = DisplayOptions.getDefault();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        is_browser_displayed = false;

        // If the layout cannot be built the activity closes at once and skips the remaining setup
        // and the request.
        try {
            setLayout();
        } catch (Exception e){
            closeBrowser();
            return;
        }

        setClickListener();
        setWebClient();
        setAnimations();

        handleRequest(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleRequest(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        is_browser_displayed = false;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly; the close animation's end listener calls closeBrowser.
        root_layout.startAnimation(close_browser_anim);
    }

    private void setLayout() throws Exception{
        LayoutInflater inflater = getLayoutInflater();

        if(isTablet()) {
            root_layout = (RelativeLayout) inflater.inflate(R.layout.browser_layout_tablet,null,true);
        } else {
            root_layout = (RelativeLayout) inflater.inflate(R.layout.browser_layout_phone,null,true);
        }

        web_view = root_layout.findViewById(R.id.BrowserWebView);
        click_block_overlay = root_layout.findViewById(R.id.ClickBlockOverlay);
        back_text_button = root_layout.findViewById(R.id.BrowserHeaderBack);

        // Kept hidden until a request shows it, so a request that only runs JavaScript or clears
        // the cache shows nothing.
        root_layout.setVisibility(RelativeLayout.GONE);

        addContentView(root_layout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void setAnimations() {
        open_browser_anim = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_in_anim);
        open_browser_anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The overlay covers the content while either animation runs so taps cannot reach
                // the page mid-slide; after the close animation it stays up because the activity
                // finishes.
                click_block_overlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                click_block_overlay.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        close_browser_anim = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_out_anim);
        close_browser_anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                click_block_overlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                closeBrowser();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    private void setClickListener() {
        back_text_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // closeBrowser tells the listener once the close animation ends.
                root_layout.startAnimation(close_browser_anim);
            }
        });
    }

    private void setWebClient() {
        if(web_view == null)
            return;

        // Remote debugging of page content is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        WebSettings webSettings = web_view.getSettings();

        // JavaScript and DOM storage are on; pages from file URLs cannot read other files or
        // cross-origin content, and media may start without a user gesture.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);

        web_view.setWebChromeClient(new WebChromeClient());
        web_view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // With input tags disabled, every input element present on the finished page is
                // disabled by script; inputs added later are not touched.
                if(!display_options.input_html_tags_enabled) {
                    web_view.evaluateJavascript("document.querySelectorAll(\"input\").forEach(x => x.disabled = true)", null);
                }

                if (EventDispatcher.event_listener != null && !received_error)
                    EventDispatcher.event_listener.onBrowserFinishedLoading(url);

                received_error = false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (EventDispatcher.event_listener != null)
                    EventDispatcher.event_listener.onBrowserStartedLoading(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                if(EventDispatcher.event_listener != null)
                    EventDispatcher.event_listener.onBrowserFinishedLoadingWithError(failingUrl, description);

                received_error = true;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

                // Reports the HTTP error status as a string, such as "404", together with the
                // requested URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && EventDispatcher.event_listener != null)
                    EventDispatcher.event_listener.onBrowserHttpResponse(request.getUrl().toString(), String.valueOf(errorResponse.getStatusCode()));

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the navigation inside the WebView, so with navigation
                // disabled every link is ignored; otherwise the WebView loads the URL only when
                // tryHandleUrlLoad did not hand it to another app.
                if(!display_options.navigation_enabled)
                    return true;

                return tryHandleUrlLoad(url);
            }

        });
    }

    /**
     * Returns true when the URL was passed to another app and false when the WebView should load
     * it itself.
     */
    private boolean tryHandleUrlLoad(String url) {
        Context context = web_view.getContext();

        final PackageManager packageManager = context.getPackageManager();

        if (url.startsWith("intent://")) {
            try {
                Intent browserIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                if (browserIntent != null) {
                    // Adding BROWSABLE and clearing component and selector limits the target to
                    // activities accepting browsable links for the intent's action and data, not a
                    // component named in the URL.
                    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    browserIntent.setComponent(null);
                    browserIntent.setSelector(null);
                    context.startActivity(browserIntent);
                    return true;
                }
            } catch (URISyntaxException | ActivityNotFoundException e) {
                return false;
            }
        } else {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                ActivityInfo activityInfo = browserIntent.resolveActivityInfo(packageManager, 0);

                // A URL whose handler is one of the listed browsers stays in the WebView; any
                // other handler receives it. When nothing resolves, startActivity throws
                // ActivityNotFoundException, which the catch turns into false, so the WebView
                // loads it.
                if (activityInfo == null || !isPackageWebBrowser(activityInfo.packageName)) {
                    context.startActivity(browserIntent);
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }

        // Reached when an intent URL parses to null or a web URL resolves to a listed browser.
        return false;
    }

    private boolean isTablet() {
        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Physical size from pixels and dpi: 1080 x 2340 pixels at 400 dpi is 2.7 by 5.85 inches,
        // a diagonal of about 6.44, so the phone layout.
        float yInches= dm.heightPixels / dm.ydpi;
        float xInches= dm.widthPixels / dm.xdpi;

        double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);

        return (diagonalInches >= 6.5);
    }

    private boolean isPackageWebBrowser(String packageName) {
        // Matches only the exact package names listed; every other package returns false.
        switch (packageName) {
            case "cm.browser.privatewindow.download":
            case "com.android.chrome":
            case "com.UCMobile.intl":
            case "jp.co.fenrir.android.sleipnir":
            case "jp.co.lunascape.android.ilunascape":
            case "com.seraphic.openinet.pre":
            case "com.opera.browser":
            case "com.opera.mini.native":
            case "org.mozilla.firefox":
            case "privacy.explorer.fast.safe.browser":
            case "org.mozilla.focus":
            case "com.brave.browser":
            case "org.torproject.android":
            case "org.torproject.torbrowser":
            case "com.ucturbo":
            case "com.mx.browser":
            case "com.microsoft.emmx":
            case "com.sec.android.app.sbrowser":
            case "com.duckduckgo.mobile.android":
            case "com.cloudmosa.puffinTV":
            case "com.amazon.cloud9":
            case "com.tvwebbrowser.v22":
            case "com.naver.whale":
            case "com.cliqz.browser":
            case "com.vivaldi.browser":
            case "com.hisense.odinbrowser":
                return true;
        }

        return false;
    }

    public void closeBrowser() {
        this.current_url = null;
        // Replaces the current page with an empty document before the listener is told the browser
        // closed.
        web_view.loadUrl("javascript:document.open();document.close();");
        root_layout.setVisibility(RelativeLayout.GONE);

        if(EventDispatcher.event_listener != null)
            EventDispatcher.event_listener.onBrowserClosed();

        finish();
    }

    public void openURL(String url) {
        // If another app takes the URL the activity finishes without showing anything or firing
        // onBrowserClosed. The slide-in runs only when the layout is not yet visible, so a second
        // URL just replaces the page.
        if(!tryHandleUrlLoad(url)) {
            if(root_layout.getVisibility() != View.VISIBLE) {
                root_layout.setVisibility(RelativeLayout.VISIBLE);
                root_layout.startAnimation(open_browser_anim);
            }
            web_view.loadUrl(url);
            is_browser_displayed = true;
        } else
            finish();
    }

    public void clearCache() {
        web_view.clearCache(true);
    }

    public void loadHTML(String html) {
        root_layout.setVisibility(RelativeLayout.VISIBLE);
        // The HTML goes in as UTF-8 bytes in base64, so characters such as # and % are not read as
        // URL syntax; unlike openURL it shows the layout without the slide-in animation.
        web_view.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
        is_browser_displayed = true;
    }

    public void executeJS(String js) {
        // The result arrives JSON-encoded, such as "null" when the script returns nothing, and is
        // forwarded to the listener.
        web_view.evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if(EventDispatcher.event_listener != null)
                    EventDispatcher.event_listener.onBrowserJSCallback(value);
            }
        });
    }

    public static void setDisplayOptions(DisplayOptions options) {
        if(options == null)
            return;

        // null is ignored and keeps the current options; otherwise the result of options.clone()
        // replaces them for every instance.
        display_options = options.clone();
    }

    private void handleRequest(Intent intent) {
        // Intents without a "request" extra, or with an unknown one, are ignored; each request
        // reads its argument from its own extra.
        String request = intent.getStringExtra("request");

        if(request == null)
            return;

        switch(request) {
            case "closeBrowser":
                closeBrowser();
                break;

            case "openURL":
                openURL(intent.getStringExtra("url"));
                break;

            case "clearCache":
                clearCache();
                break;

            case "loadHTML":
                loadHTML(intent.getStringExtra("html"));
                break;

            case "executeJS":
                executeJS(intent.getStringExtra("js_command"));
                break;
        }
    }
}
