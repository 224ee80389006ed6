/*
 * Shows the model's playable (a local HTML file or a link) in a WebView, full screen, as an ad or
 * as the end card of a video. A page that leaves for another link is a click through to the
 * store; the close button and back close it, sending the close event once (none as end card).
 */
package com.seltevel.ads.activity.playable;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seltevel.R;
import com.seltevel.ads.activity.AdActivity;
import com.seltevel.ads.activityfactory.PlayableFactory;
import com.seltevel.events.EventDispatcher;

public class PlayableDefault extends AdActivity {
    private boolean closed = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tutoPulseTracker.setAssetType("playable");
        url_store = ad_model.getClickThroughLink();
        url_web = ad_model.getClickThroughAlternativeLink();
        referrer = ad_model.getVastModel().getReferrer();

        setContentView(PlayableFactory.getLayoutID(this, ad_model));
        WebView web_view = findViewById(R.id.playable_default_web_view);
        web_view.getSettings().setJavaScriptEnabled(true);
        web_view.getSettings().setAllowFileAccess(true);
        web_view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return leavePlayable(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return leavePlayable(url);
            }
        });
        String link = ad_model.getPlayableLink();
        web_view.loadUrl(link.contains("://") ? link : "file://" + link);

        if (savedInstanceState == null && !is_end_card) {
            trackEvent(1, parent_ad_type);
            trackEvent(2, parent_ad_type);
        }
    }

    /** The playable's own files stay in the view; any other link is a click through. */
    private boolean leavePlayable(String url) {
        if (url.startsWith("file:")) {
            return false;
        }
        handleClick(parent_ad_type);
        return true;
    }

    public void onClick(View view) {
        if (view.getId() == R.id.playable_default_btn_close) {
            sendCloseEvent();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        sendCloseEvent();
        super.onBackPressed();
    }

    private void sendCloseEvent() {
        if (!closed) {
            closed = true;
            if (!is_end_card) {
                EventDispatcher.staticClosed();
                trackEvent(3, parent_ad_type);
            }
        }
    }
}
