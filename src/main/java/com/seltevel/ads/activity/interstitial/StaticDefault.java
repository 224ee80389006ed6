/*
 * Shows a full-screen static image ad as an activity that extends Static. onCreate reads the image
 * path and click-through links from ad_model, builds the layout, and tracks the opening events
 * only on a fresh launch that isn't an end card. Clicks on the image or the install button go to
 * handleClick, while close, back and destroy all go through sendCloseEvent, whose closed flag
 * makes the close event fire at most once. The saving_instance flag is set in onSaveInstanceState
 * and cleared in onCreate and onResume, so a teardown for recreation neither reports a close nor
 * deletes the cached image file.
 */
package com.seltevel.ads.activity.interstitial;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltevel.R;
import com.seltevel.ads.activityfactory.StaticFactory;
import com.seltevel.events.EventDispatcher;
import com.seltevel.tools.utils.FileUtils;
import com.seltevel.utils.Logger;

public class StaticDefault extends Static {
    /**
     * Set by the first sendCloseEvent call, or when the layout fails and the ad is never shown,
     * so later calls from onClick, onBackPressed and onDestroy do nothing.
     */
    private boolean closed = false;
    /**
     * True between onSaveInstanceState and the next onCreate or onResume; while it is true, a
     * destroy counts as recreation, so no close event is sent and the image file is kept.
     */
    private boolean saving_instance = false;
    private String link_to_image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tutoPulseTracker.setAssetType("image");
        saving_instance = false;

        // Must be read before tryInitLayout, which decodes the bitmap from this path; onDestroy
        // uses it again to delete the file.
        link_to_image = ad_model.getImageLink();

        url_store = ad_model.getClickThroughLink();
        url_web = ad_model.getClickThroughAlternativeLink();
        referrer = ad_model.getVastModel().getReferrer();

        // Initialize layout. If it fails, we will finish the activity so the view is not displayed.
        if (!tryInitLayout()) {
            closed = true;
            finish();
            return;
        }

        // If we are not recreating the Activity and it's not an end card, track the opening events.
        if (savedInstanceState == null && !is_end_card) {
            // A recreated activity has a non-null bundle and skips both calls, so the opening
            // events are counted once per ad.
            trackEvent(1, parent_ad_type);
            trackEvent(2, parent_ad_type);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        saving_instance = true;
        super.onSaveInstanceState(outState);
    }

    public void onClick(View view) {
        // When clicking the Image or Store Button we will handle the ad click.
        final int src_id = view.getId();
        // The image and the install button both lead to the same handleClick call.
        if (src_id == R.id.interstitial_default_ad_image) {
            handleClick(parent_ad_type);
        } else if (src_id == R.id.interstitial_default_btn_install) {
            handleClick(parent_ad_type);
        } else if (src_id == R.id.interstitial_default_btn_close || src_id == R.id.interstitial_default_btn_close_bg) {
            // The close event is sent before finish, so the later sendCloseEvent in onDestroy
            // finds closed already set and does nothing.
            sendCloseEvent();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        sendCloseEvent();
        // Deletion runs on a low-priority background thread so disk work stays off the main
        // thread. saving_instance is read when the thread runs, not when the thread is created.
        Thread fileDeleteThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!saving_instance && ad_model.shouldDeleteFilesAfterClosingAd()) {
                    FileUtils.delete(link_to_image, "Static:onDestroy", "TutoAds");
                }
            }
        });
        fileDeleteThread.setPriority(Thread.MIN_PRIORITY);
        fileDeleteThread.start();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag when the activity resumes after saving state without being destroyed, so
        // a later real close is still reported.
        saving_instance = false;
        hideUI();
    }

    @Override
    public void onBackPressed() {
        // Sends the close event before the default back handling finishes the activity.
        sendCloseEvent();
        super.onBackPressed();
    }

    private boolean tryInitLayout() {
        try {
            setContentView(StaticFactory.getLayoutID(this, ad_model));

            // Background image.
            ImageView image = findViewById(R.id.interstitial_default_ad_image);
            image.setImageBitmap(BitmapFactory.decodeFile(link_to_image));

            // Keep screen from sleeping.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            final ImageView install_button = findViewById(R.id.interstitial_default_btn_install);
            final TextView install_text = findViewById(R.id.interstitial_default_install_text);

            // Pulsate install button animation.
            pulsateAnimation(install_button, 0.05f, 500);
            // The button and its label each get their own loop with the same 5% growth every 500
            // ms, so they pulse in step.
            pulsateAnimation(install_text, 0.05f, 500);

            // Set CTA button text
            String ctaButtonText = ad_model.getCTAButtonText();
            // A null or empty CTA text leaves the layout's default label in place.
            if (ctaButtonText != null && !ctaButtonText.isEmpty()) {
                install_text.setText(ctaButtonText);
            }

            image.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Record the position of the tap's release as a percentage of the view size.
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP)
                        return false;
                    // Example: a touch at x=540 on a view 1080 pixels wide gives x=50, the
                    // horizontal centre.
                    float x = motionEvent.getX() / view.getWidth() * 100;
                    float y = motionEvent.getY() / view.getHeight() * 100;
                    tutoPulseTracker.addClick(0, x, y);
                    // Returning false leaves the event unconsumed, so the view's normal touch
                    // handling still runs and clicks once on release.
                    return false;
                }
            });

        } catch (Exception e) {
            // Only report the error when not shown as an end card.
            if (!is_end_card) {
                // Any exception ends up here, including a missing view in an unexpected layout;
                // onCreate then finishes the activity.
                EventDispatcher.staticError("Failed initializing layout. Message:\n" + e.getMessage());
            }

            return false;
        }

        return true;
    }

    private void hideUI() {
        // Immersive fullscreen: hide navigation and status bars, keep the layout stable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void sendCloseEvent() {
        if (!closed) {
            closed = true;
            // closed is still set when state is being saved, so this instance never reports a
            // close later.
            if (!saving_instance && !is_end_card) {
                EventDispatcher.staticClosed();
                trackEvent(3, parent_ad_type);
            }
        }
    }

    /**
     * A null view is logged and skipped instead of throwing.
     */
    public void pulsateAnimation(View view, final float intensity, final int duration) {
        if (view == null) {
            Logger.d("TutoAds", "StaticDefault::pulsateAnimation, provided null View to animate");
            return;
        }

        pulseInAnimation(view, intensity, duration);
    }

    public void pulseInAnimation(final View view, final float intensity, final int duration) {
        if (view == null) {
            return;
        }

        // Scales about the view's centre from 100% to 100%+intensity. With intensity 0.05 the view
        // grows to 105% over duration ms.
        Animation pulseIn = new ScaleAnimation(1.0f, 1.0f + intensity, 1.0f, 1.0f + intensity,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulseIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Chains to the shrink animation, which chains back here, so the pulse loops with
                // no end; nothing in this class stops it.
                pulseOutAnimation(view, intensity, duration);
            }
        });
        pulseIn.setDuration(duration);
        // fillAfter holds the enlarged scale between the end of this animation and the start of
        // the shrink, so the view doesn't visibly jump.
        pulseIn.setFillAfter(true);
        view.startAnimation(pulseIn);
    }

    public void pulseOutAnimation(final View view, final float intensity, final int duration) {
        if (view == null) {
            return;
        }

        // Mirrors pulseInAnimation, scaling about the centre from 1+intensity back to 1.
        Animation pulseOut = new ScaleAnimation(1.0f + intensity, 1.0f, 1.0f + intensity, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulseOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                pulseInAnimation(view, intensity, duration);
            }
        });
        pulseOut.setDuration(duration);
        pulseOut.setFillAfter(true);
        view.startAnimation(pulseOut);
    }
}
