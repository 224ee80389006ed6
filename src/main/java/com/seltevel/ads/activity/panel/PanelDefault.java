/*
 * Displays a small panel ad as a view inserted into a host activity's content root, rather than as
 * an activity of its own. The constructor inflates the layout, loads video, gif or still-image
 * media, and hides the panel. It then starts a main-thread Runnable that every 100 ms rebuilds the
 * layout if the root's size has changed, restoring the offset and the shown or hidden state.
 * showAd and hideAd drive a chain of in, pre-idle, idle and out animations, and the animation
 * listeners keep is_animating and is_hidden matched to the panel's visibility. Once closeAd sets
 * state to CLOSED, the next completed hide removes the view, stops the polling Runnable and
 * deletes the cached media files.
 */
package com.seltevel.ads.activity.panel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.seltevel.R;
import com.seltevel.ads.TutoAds;
import com.seltevel.ads.activityfactory.PanelFactory;
import com.seltevel.ads.adloader.AdLoadState;
import com.seltevel.ads.adloader.AdLoader;
import com.seltevel.ads.models.AdEventData;
import com.seltevel.ads.models.AdModel;
import com.seltevel.ads.models.AdOffset;
import com.seltevel.ads.ui.VideoTextureView;
import com.seltevel.events.EventDispatcher;
import com.seltevel.tools.providers.TutoAdsPrefsManager;
import com.seltevel.tools.utils.FileUtils;
import com.seltevel.utils.Logger;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class PanelDefault extends Panel {

    private final Activity parent_activity;
    private final Context context;
    private final AdModel ad_model;
    private View view_panel;
    private ImageView ui_panel_background;
    private View ui_panel_bottom_title;
    private ImageView ui_panel_click_area;
    private ViewGroup ui_panel_group;
    private TextureView ui_panel_video_texture;
    private VideoTextureView ui_panel_video_texture_view;
    private GifImageView ui_panel_icon_gif;
    private ImageView ui_panel_icon_border;
    private ImageView ui_panel_icon_image;

    private ViewGroup root_view;
    /**
     * The transparent view that tryInitLayout adds under the panel; a rebuild or destroyView
     * removes it with the panel.
     */
    private ImageView placeholder;
    private View.OnLayoutChangeListener root_layout_listener;

    /**
     * Last offset given to setOffset, kept so a rebuilt layout can apply it again.
     */
    private final AdOffset offset;
    /**
     * Margins read from each freshly inflated layout in setViews. setOffset adds the offset to
     * these base values rather than to the current margins, so repeated calls don't add up.
     */
    private int start_margin_bottom;
    private int start_margin_right;

    private Animation panel_in_anim;
    private Animation panel_idle_anim;
    private Animation panel_pre_idle_anim;
    private Animation panel_out_anim;
    private boolean is_animating;
    /**
     * Records the intended state even while the out animation is still running; showAd uses it to
     * decide whether to count a new impression.
     */
    private boolean is_hidden;

    /**
     * Set by the layout-change listener and cleared by the polling Runnable, which turns any
     * number of resize events into one rebuild per 100 ms tick.
     */
    private boolean reinitialize_layout;
    private final Handler handler;
    private Runnable panel_initialization_runnable;
    /**
     * Makes the click-tracking event go out only once per panel, even if the user taps several
     * times.
     */
    private boolean is_click_already_tracked;

    public PanelDefault(Activity activity, AdModel ad_model) {
        state = State.ACTIVE;
        handler = new Handler(Looper.getMainLooper());
        this.ad_model = ad_model;
        offset = new AdOffset();

        parent_activity = activity;
        context = activity.getApplicationContext();
        root_view = activity.findViewById(android.R.id.content);

        // If inflation fails, the panel gets no animations, listeners or polling Runnable;
        // tryInitLayout has already reported the error.
        if (!tryInitLayout()) {
            return;
        }

        initAnimations();
        // Hides without animation so the panel stays out of sight until showAd. If the inflated
        // view was visible, this also sets is_hidden, which lets the first showAd count an
        // impression.
        hideAd(false);
        is_click_already_tracked = false;

        root_layout_listener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // When the root view's size changes, reinitialize the panel so it adapts to the new dimensions.
                if (view.getWidth() != oldRight - oldLeft || view.getHeight() != oldBottom - oldTop) {
                    reinitialize_layout = true;
                }
            }
        };
        root_view.addOnLayoutChangeListener(root_layout_listener);

        panel_initialization_runnable = new Runnable() {
            @Override
            public void run() {
                if (reinitialize_layout) {
                    // The old panel is removed before a fresh one is inflated. is_animating is
                    // cleared because the removed view's animation no longer applies.
                    root_view.removeView(view_panel);
                    root_view.removeView(placeholder);
                    is_animating = false;
                    if (!tryInitLayout()) {
                        return;
                    }
                    // Applies the stored offset to the new layout's margins, which setViews has
                    // just reset to the layout's own values.
                    setOffset(offset);

                    if (is_hidden) {
                        hideAd(false);
                    } else {
                        // Make the panel invisible so showAd animates it in again.
                        view_panel.setVisibility(View.INVISIBLE);
                        showAd(false);
                    }
                    reinitialize_layout = false;
                }
                // Reschedules itself on every tick until destroyView has removed the panel, which
                // the hide above may have done.
                if (view_panel.getParent() != null)
                    handler.postDelayed(this, 100);
            }
        };
        handler.post(panel_initialization_runnable);
    }

    // region Initialization
    private boolean tryInitLayout() {
        placeholder = null;
        try {
            view_panel = parent_activity.getLayoutInflater().inflate(PanelFactory.GetLayoutID(parent_activity, ad_model), null, true);

            // Transparent placeholder view added to the root view underneath the panel.
            placeholder = new ImageView(parent_activity.getApplicationContext());
            placeholder.setId(R.id.panel_underlay);
            placeholder.setAlpha(0f);
            // The placeholder is added before the panel, so it comes before the panel in the
            // root's child order.
            root_view.addView(placeholder);

            setViews(view_panel);
            setMedia();
            setClickListener();
            root_view.addView(view_panel);
        } catch (Exception e) {
            // On failure, both views are removed so the failed attempt leaves nothing behind in
            // the host layout.
            if (placeholder != null) root_view.removeView(placeholder);
            if (view_panel != null) root_view.removeView(view_panel);
            EventDispatcher.panelError("Failed initializing layout. Message:\n" + e.getMessage());
            return false;
        }

        return true;
    }

    private void initAnimations() {
        panel_in_anim = AnimationUtils.loadAnimation(context, R.anim.panel_in_anim);
        panel_out_anim = AnimationUtils.loadAnimation(context, R.anim.panel_out_anim);
        panel_idle_anim = AnimationUtils.loadAnimation(context, R.anim.panel_idle_anim);
        panel_pre_idle_anim = AnimationUtils.loadAnimation(context, R.anim.panel_pre_idle_anim);
        // Only the out animation keeps its final transform, so the panel holds its hidden pose
        // until the next in animation.
        panel_out_anim.setFillAfter(true);

        panel_in_anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Taps are blocked while the panel moves in and are enabled again in
                // onAnimationEnd.
                ui_panel_click_area.setClickable(false);
                is_animating = true;
                is_hidden = false;
                view_panel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ui_panel_click_area.setClickable(true);
                is_animating = false;
                // Chains to the pre-idle animation, which starts the idle animation when it ends.
                ui_panel_group.startAnimation(panel_pre_idle_anim);
            }
        });

        panel_pre_idle_anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view_panel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Nothing here restarts the idle animation; its own settings decide whether it
                // repeats.
                ui_panel_group.startAnimation(panel_idle_anim);
            }
        });

        panel_out_anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ui_panel_click_area.setClickable(false);
                is_animating = true;
                is_hidden = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                is_animating = false;
                view_panel.setVisibility(View.INVISIBLE);
                // If we are closing the ad, destroy the view we've created.
                if (state == State.CLOSED) {
                    destroyView();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    // endregion

    // region Functionality

    @Override
    public void showAd(boolean play_animation) {
        // Only a change from hidden to shown counts as a new show: repeated showAd calls on a
        // visible panel send neither panelShow nor another impression.
        if (is_hidden) {
            EventDispatcher.panelShow();

            // Track the ad impression.
            String event_url = ad_model.getTracker().getEventLink("base_ad_impression");
            TutoAds.dispatchEvent(new AdEventData(event_url, 3, 1));
        }

        animatePanelIn(play_animation);
        // Starts loading the next panel ad in the background when auto-caching is allowed.
        if (AdLoader.canAutoCachePanel()) {
            AdLoader.loadAd(context, 3);
        }
    }

    @Override
    public void hideAd(boolean animate) {
        // A false argument gives a duration of 0, which animatePanelOut treats as an immediate
        // hide.
        int animation_duration = animate ? 800 : 0;
        animatePanelOut(animation_duration);
    }

    /**
     * Only marks the panel as closed; removal happens the next time it is hidden, either in
     * animatePanelOut or in the out animation's end listener.
     */
    private void closeAd() {
        state = State.CLOSED;
    }

    private void destroyView() {
        root_view.removeView(view_panel);
        root_view.removeView(placeholder);
        root_view.removeOnLayoutChangeListener(root_layout_listener);
        // Stopping the polling Runnable here keeps it from rebuilding a panel that has been
        // removed.
        handler.removeCallbacks(panel_initialization_runnable);
        FileUtils.delete(ad_model.getImageLink(), "PanelDefault:destroyView", "TutoAds");
        FileUtils.delete(ad_model.getVideoLink(), "PanelDefault:destroyView", "TutoAds");
        AdLoadState.resetState(3);
    }

    @Override
    public void setOffset(AdOffset offset) {
        if (offset == null) {
            return;
        }

        this.offset.x = offset.x;
        this.offset.y = offset.y;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                ui_panel_group.getLayoutParams();
        // Example: start margins right=20 and bottom=30 with offset (5, 10) give right=15 and
        // bottom=40.
        params.rightMargin = start_margin_right - this.offset.x;
        params.bottomMargin = start_margin_bottom + this.offset.y;
        ui_panel_group.setLayoutParams(params);
    }

    private void setClickListener() {
        ui_panel_click_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store link, the fallback web link and the click-tracking link are all read
                // from ad_model at tap time.
                openStore(context,
                        ad_model.getClickThroughLink(),
                        ad_model.getClickThroughAlternativeLink(),
                        ad_model.getTracker().getEventLink("base_ad_click"));

                EventDispatcher.panelClick();
            }
        });
    }

    private void setViews(View view) {
        ui_panel_background = view.findViewById(R.id.panel_background);
        ui_panel_bottom_title = view.findViewById(R.id.panel_text_bottom);
        ui_panel_click_area = view.findViewById(R.id.panel_click_area);
        // The group is found as the background's parent, not by id, so the layout must nest the
        // background directly inside the group that is animated and carries the margins.
        ui_panel_group = (ViewGroup) ui_panel_background.getParent();
        ui_panel_video_texture = view.findViewById(R.id.panel_video_texture);
        ui_panel_icon_gif = view.findViewById(R.id.panel_icon_gif);
        ui_panel_icon_image = view.findViewById(R.id.panel_icon_image);
        ui_panel_icon_border = view.findViewById(R.id.panel_icon_border);

        ui_panel_icon_border.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.panel_icon_rounded_corners));

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                ui_panel_group.getLayoutParams();
        // Captured once per inflation as the base margins for setOffset.
        start_margin_right = params.rightMargin;
        start_margin_bottom = params.bottomMargin;
    }

    private void setMedia() {
        String videoLink = ad_model.getVideoLink();
        String imageLink = ad_model.getImageLink();

        // All three media views start invisible and exactly one is shown below, with video taking
        // priority over image.
        ui_panel_video_texture.setVisibility(View.INVISIBLE);
        ui_panel_icon_gif.setVisibility(View.INVISIBLE);
        ui_panel_icon_image.setVisibility(View.INVISIBLE);

        if (videoLink != null) {
            setVideoMedia(videoLink);
        } else if (imageLink.endsWith(".gif")) {
            setGifMedia(imageLink);
        } else {
            setImageMedia(imageLink);
        }
    }

    private void setGifMedia(String filename) {
        try {
            ui_panel_icon_gif.setImageDrawable(new GifDrawable(filename));
            ui_panel_icon_gif.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            Logger.d("TutoAds", "PanelDefault:setGifMedia couldn't load gif. Reason: " + e.getMessage());
            // A gif that fails to load marks the ad closed but leaves the layout in place; the
            // layout is removed at the next hide.
            closeAd();
        }
    }

    private void setImageMedia(String filename) {
        ui_panel_icon_image.setImageBitmap(BitmapFactory.decodeFile(filename));
        ui_panel_icon_image.setVisibility(View.VISIBLE);
    }

    private void setVideoMedia(String filename) {
        // TextureView content is only drawn in a hardware-accelerated window, so without
        // acceleration the ad is marked closed instead of showing an empty frame.
        if (!ui_panel_video_texture.isHardwareAccelerated()) {
            Logger.d("TutoAds", "PanelDefault:setVideoMedia VideoTexture view is not hardware accelerated. Hiding ad.");
            closeAd();
            return;
        }

        ui_panel_video_texture_view = new VideoTextureView(parent_activity, filename, ui_panel_video_texture);

        ui_panel_video_texture.setVisibility(View.VISIBLE);
    }

    private void animatePanelIn(boolean play_animation) {
        // Skipped while any animation is running or when the panel is already visible, which is
        // why the rebuild path makes the panel invisible first.
        if (is_animating || view_panel.getVisibility() == View.VISIBLE) {
            return;
        }

        is_animating = true;
        is_hidden = false;
        view_panel.setVisibility(View.VISIBLE);

        panel_in_anim.setDuration(play_animation ? 800 : 0);
        ui_panel_group.startAnimation(panel_in_anim);
    }

    private void animatePanelOut(int timeMs) {
        // An immediate hide (timeMs 0) may cut into a running animation, but an animated hide may
        // not; a panel that isn't visible is ignored.
        if ((is_animating && timeMs != 0) || view_panel.getVisibility() != View.VISIBLE) {
            return;
        }

        // If the duration is positive we will start animating. If it is 0 we will hide the ad directly.
        is_animating = timeMs > 0;
        is_hidden = true;
        if (!is_animating) {
            // With a duration of 0 the view is hidden at once, and the zero-length out animation
            // then only applies its final state.
            view_panel.setVisibility(View.INVISIBLE);
        }
        panel_out_anim.setDuration(timeMs);
        ui_panel_group.startAnimation(panel_out_anim);
        // Without animation, remove the view directly when the ad is closed.
        if (timeMs == 0 && state == State.CLOSED) {
            destroyView();
        }
    }
    // endregion

    public void openStore(final Context cont, String url_store, String url_web, String urlClickTracking) {
        // Stays 0 when the production app id is missing or not a number, because any parse
        // exception is swallowed.
        int campaign_id = 0;
        try {
            String campaign_id_text = ad_model.getVastModel().getProductionAppId().trim();
            campaign_id = Integer.parseInt(campaign_id_text);
        } catch (Exception exception) {
        }
        // The click is stored in preferences before the null check on the store link, so it is
        // recorded even when no store link exists.
        TutoAdsPrefsManager.setAdClick(cont, ad_model.getVastModel().getBundleId(), ad_model.getVastModel().getReferrer(), campaign_id);

        if (url_store == null) {
            return;
        }

        try {
            Intent appStoreIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url_store));

            // NEW_TASK is needed because the click listener passes the application context, not an
            // activity, to start the intent.
            appStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Tracking is sent before startActivity, so it is counted even when no app handles the
            // store link and the web fallback is used.
            if (!is_click_already_tracked) {
                TutoAds.dispatchEvent(new AdEventData(urlClickTracking, 3, 5));
                is_click_already_tracked = true;
            }

            cont.startActivity(appStoreIntent);
        } catch (ActivityNotFoundException anfe) {
            // When nothing handles the store link, the web link is tried once; a failure there is
            // ignored and nothing opens.
            boolean fall_back = url_web != null;
            if (fall_back) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url_web));
                webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    cont.startActivity(webIntent);
                } catch (Exception exception) {
                }
            }
        }
    }

    public static float convertDpToPx(float dp, Context context) {
        // densityDpi divided by the 160-dpi baseline gives the scale. For example, 10 dp on a
        // 480-dpi screen is 10 × 3 = 30 px.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
