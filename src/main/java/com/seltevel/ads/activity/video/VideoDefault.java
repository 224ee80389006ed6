/*
 * Runs a full-screen rewarded video ad on ExoPlayer, with a countdown, an optional
 * close-confirmation pop-up and an end card once playback ends. onCreate reads the media paths,
 * tracking links and campaign flags from ad_model, builds a paused player, then inflates the
 * layout and attaches a PlayerView to it, and onStart starts playback. When the player reports
 * READY, update_video_ad_progress ticks every 100 ms to update the bar and text and to catch
 * render lag. When the player reports ENDED, the end card opens. The fields paused, completed,
 * is_pop_up_visible, elapsed_time and saving_instance tie the lifecycle callbacks, the player
 * listener and the runnables together, and closeAd reports the close once and releases the
 * player, then deletes media files on a background thread.
 */
package com.seltevel.ads.activity.video;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.seltevel.R;
import com.seltevel.ads.TutoAds;
import com.seltevel.ads.activityfactory.PlayableFactory;
import com.seltevel.ads.activityfactory.RewardedVideoFactory;
import com.seltevel.ads.activityfactory.StaticFactory;
import com.seltevel.ads.models.vast.AdCampaignConfigurationSetting;
import com.seltevel.events.EventDispatcher;
import com.seltevel.tools.utils.Data;
import com.seltevel.tools.utils.FileUtils;
import com.seltevel.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class VideoDefault extends Video{
	private String link_to_video;
	private String link_to_image;
	private Bitmap ad_image;
	private int duration;
	private int video_height;
	private int video_width;
	/**
	 * Wall-clock milliseconds of playback, counted only while not paused and with no pop-up. It is
	 * compared with the player's content position to detect render lag.
	 */
	private double elapsed_time;
	private boolean restored_video_position=false;
	private RelativeLayout root_layout;
	private ProgressBar progress_bar;
	private TextView progress_text;
    private ImageView footer_bar;
	private ImageView btn_install;
    private TextView install_text;
	ImageView btn_close_bg;
	ImageView btn_close;
	private ImageView btn_close_wob;
	private ImageView pop_up_bg;
	private ImageView pop_up;
	private ImageView pop_up_btn_close;
	private ImageView pop_up_btn_continue;
	private ImageView loader;
	private PlayerView player_view;
	private SimpleExoPlayer player;
    private Bundle saved_instance;
    private boolean saving_instance;
    /**
     * Set by onPause and onResume and read by both progress runnables to decide whether to tick or
     * to wait.
     */
    private Boolean paused;
    private Boolean completed;
    /**
     * Counts one-second waits while paused with the app in the foreground. At 150, which is about
     * 150 seconds, the ad gives up with a video error.
     */
    private int current_kill_count;
    private Handler handler;
    private boolean loader_deinitialized;
    private float paused_volume;
    /**
     * Playback position captured in onPause and sought back to in onResume.
     */
    private long paused_position;
    private long ad_last_update_timestamp;
    /**
     * Bundle key for the playback position, written in onSaveInstanceState and read once the
     * recreated player is ready.
     */
    private final String KEY_PLAYER_CURRENT_POSITION="video_player_current_position";
    /**
     * Keeps closeAd to one run, since onDestroy, onBackPressed, the close buttons and onResume can
     * each call it.
     */
    private boolean closed=false;
	private boolean is_video_closeable;
	private boolean is_pop_up_visible=false;
	private boolean end_screen_opened;
	private boolean video_click_links_to_store=false;
	private boolean video_show_install_button=false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    tutoPulseTracker.setAssetType("video");
		saved_instance = savedInstanceState;
		saving_instance = false;
        // Keeps the display awake for the whole ad.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		handler = new Handler(Looper.getMainLooper());
		loader_deinitialized = false;
		completed = false;
		paused_volume = 1.0f;
		elapsed_time = 0;
		link_to_video	= ad_model.getVideoLink();
		link_to_image 	= ad_model.getImageLink();
		url_store		= ad_model.getClickThroughVideoLink();
		url_web 		= ad_model.getClickThroughAlternativeVideoLink();
		duration		= ad_model.getVideoDuration();

		// events
		event_video_start 			= ad_model.getTracker().getEventLink("start");
		event_video_first_quartile 	= ad_model.getTracker().getEventLink("firstQuartile");
		event_video_midpoint 		= ad_model.getTracker().getEventLink("midpoint");
		event_video_third_quartile 	= ad_model.getTracker().getEventLink("thirdQuartile");
		event_video_completed 		= ad_model.getTracker().getEventLink("complete");
		event_video_pause 			= ad_model.getTracker().getEventLink("pause");
		event_video_mute 			= ad_model.getTracker().getEventLink("mute");
		event_video_fullscreen 		= ad_model.getTracker().getEventLink("fullscreen");
		// figure if video is closeable
		is_video_closeable = TutoAds.is_video_closeable;
		video_height = ad_model.getVideoHeight();
		video_width = ad_model.getVideoWidth();
		referrer = ad_model.getVastModel().getReferrerVideo();
		// Campaign flags must be parsed before setLayout, because the install-button check below
		// reads them. The player must exist before setLayout, because setPlayerLayout attaches it
		// to the new view.
		parseAdCampaignConfigurationSettings();
		initVideoPlayer();
		setLayout();
		// setLayout has reported the error and finished; the ad was never shown.
		if(isFinishing()) {
			closed = true;
			return;
		}
		// When tapping the video already opens the store and the campaign does not ask for an
		// install button, the footer, button and caption are removed.
		if(video_click_links_to_store == true && video_show_install_button == false){
			footer_bar.setVisibility(View.GONE);
			btn_install.setVisibility(View.GONE);
			install_text.setVisibility(View.GONE);
		}
		// The first two tracking events fire only on a fresh start, so a recreation after rotation
		// or process restore does not count them twice.
		if(savedInstanceState == null) {
			trackEvent(1, 1);
			trackEvent(2, 1);
		}
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
    	// Once the ad has completed, no position is stored. Otherwise saving_instance stops
    	// closeAd from reporting a close or deleting files during the recreation.
    	if(completed)
            super.onSaveInstanceState(outState);
    	else {
	    	saving_instance = true;
	    	if (player != null)
	    		outState.putLong(KEY_PLAYER_CURRENT_POSITION, player.getCurrentPosition());
	        super.onSaveInstanceState(outState);
    	}
    }

    private void setLayout(){
	    LayoutInflater li 	= (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		try {
			// Rebuilds the whole view tree. It is called from onCreate, from
			// onConfigurationChanged and when a render issue is detected, so every view field is
			// replaced on each call.
			root_layout = (RelativeLayout) li.inflate(RewardedVideoFactory.getLayoutID(this, ad_model), null);
			setContentView(root_layout);
			setVideoAd();
			// A pop-up that was open before the rebuild is shown again without the slide-in.
			if(is_pop_up_visible)
				showPopUp(false);
		} catch (OutOfMemoryError e){
			EventDispatcher.videoError("selectRootLayout: Out Of Memory Exception");
			finish();
		} catch (Exception e){
			EventDispatcher.videoError(e.getMessage());
			finish();
		}
    }

    public void setVideoAd() {
		// The player view must be inserted first. The close-button setup below also relies on
		// progress_text having been looked up already.
		setPlayerLayout();
		
		// set layout objects
		progress_bar 	= findViewById(R.id.rewarded_video_default_progress_bar);
		progress_text 	= findViewById(R.id.rewarded_video_default_progress_text);
        footer_bar     = findViewById(R.id.rewarded_video_default_footer_bar);
		btn_install 	= findViewById(R.id.rewarded_video_default_btn_install);
        install_text   = findViewById(R.id.rewarded_video_default_install_text);
		loader 			= findViewById(R.id.rewarded_video_default_loader);
		
		// video close button parts
		initCloseableVideo();
		
		// create bitmap
		progress_bar.setProgress(0);
		ad_last_update_timestamp = System.currentTimeMillis();
		// The image is decoded off the main thread, and ad_image stays null until that finishes.
		decodeAdImage();

		startObjPulsate(btn_install);
		startObjPulsate(install_text);
		
		String cta_button_text = ad_model.getCTAButtonText();
		if(cta_button_text != null && !cta_button_text.isEmpty())
            install_text.setText(cta_button_text);
	}

    private void setPlayerLayout() {
        player_view = new PlayerView(this);
        // Sizes the view to the video's aspect ratio before it is attached.
        recalculateVideoFrame(player_view);

        player_view.setUseController(false);
        player_view.setPlayer(player);
        player_view.hideController();
        // Index 0 puts the video behind every overlay that comes from the inflated layout.
        root_layout.addView(player_view, 0);
    }
    
    private void initCloseableVideo(){
    	btn_close_wob 		= findViewById(R.id.rewarded_video_default_btn_close_wo_b);
    	pop_up_bg 			= findViewById(R.id.rewarded_video_default_pop_up_bg);
    	pop_up 				= findViewById(R.id.rewarded_video_default_pop_up);
		pop_up_btn_close 	= findViewById(R.id.rewarded_video_default_pop_up_btn_close);
    	pop_up_btn_continue = findViewById(R.id.rewarded_video_default_pop_up_btn_continue);
    	
    	// Every close-related view starts hidden and the close button does not respond to taps.
    	btn_close_wob.setVisibility(View.INVISIBLE);
    	pop_up_bg.setVisibility(View.INVISIBLE);
    	pop_up.setVisibility(View.INVISIBLE);
    	pop_up_btn_close.setVisibility(View.INVISIBLE);
    	pop_up_btn_continue.setVisibility(View.INVISIBLE);

    	btn_close_wob.setClickable(false);
    	
    	// For closeable videos the countdown text is replaced by the close button, which opens the
    	// confirmation pop-up.
    	if(is_video_closeable) {
			progress_text.setVisibility(View.INVISIBLE);
			btn_close_wob.setVisibility(View.VISIBLE);
    		btn_close_wob.setClickable(true);
    	}
    }

	/**
	 * Main progress loop, restarted each time the player reaches READY. It re-posts itself every 100
	 * ms while playing and every 1000 ms while paused, and stops re-posting once completed is
	 * true.
	 */
	Runnable update_video_ad_progress = new Runnable() {
		public void run() {
			if (player != null) {
				deinitializeLoader();
				if (paused) {
					ad_last_update_timestamp = System.currentTimeMillis();
					if (Data.inForeground(getApplicationContext())) {
						// Counted only while the app is in the foreground, so a backgrounded app
						// can stay paused indefinitely.
						if (current_kill_count >= 150) {
							EventDispatcher
									.videoError("Failed to resume");
							finish();
							return;
						} else
							current_kill_count++;
					}
					handler.postDelayed(update_video_ad_progress, 1000);
					return;
				}

				// check the current time
				if (!paused && !is_pop_up_visible)
					elapsed_time += (System.currentTimeMillis() - ad_last_update_timestamp);
				ad_last_update_timestamp = System.currentTimeMillis();
				// A position of zero means nothing has played yet, so the clock restarts and the
				// lag check cannot fire during startup buffering.
				if (player.getContentPosition() == 0) {
					elapsed_time = 0;
				}
				// On lag the current player is released, a new one plays from the start and the
				// whole layout is rebuilt around it; its READY starts this loop again.
				if (videoHasRenderIssue(elapsed_time, player.getContentPosition())) {
					elapsed_time = 0;
					player.release();
					initVideoPlayer();
					player.setPlayWhenReady(true);
					setLayout();
					return;
				} else {
					if (elapsed_time > 0) {
						// Per-mille of playback. For example, position 7500 of duration 30000
						// gives 250.0.
						double percent_complete = ((double) player.getCurrentPosition() / (double) player.getDuration()) * 1000.0f;
						if (progress_bar != null && progress_text != null) {
							progress_bar.setProgress((int) percent_complete);
							progress_text.setText(timeLeft());
						}
					}
					// After completion the loop is not re-posted.
					if (! completed) {
						handler.postDelayed(update_video_ad_progress, 100);
					}
				}
			}
		}
	};

	/**
	 * Hides the spinner as soon as any content has played. The second check hides a spinner that
	 * setLayout re-inflated as visible after the flag was already set.
	 */
	private void deinitializeLoader() {
		if (!loader_deinitialized && loader != null) {
			if (player != null && player.getContentPosition() > 0) {
				loader_deinitialized = true;
				loader.setClickable(false);
				loader.setFocusable(false);
				loader.setVisibility(View.INVISIBLE);
			}
		}
		if(loader_deinitialized) {
			if(loader.getVisibility() == View.VISIBLE) {
				loader.setClickable(false);
				loader.setFocusable(false);
				loader.setVisibility(View.INVISIBLE);
			}
		}
	}
    
    /**
     * A non-empty playable link opens the interactive end card, otherwise the static one opens.
     * The flag set afterwards makes onResume close this activity when the user returns.
     */
    private void startEndScreen() {
		String playable_link = ad_model.getPlayableLink();
		if(playable_link != null && !playable_link.isEmpty())
			startEndScreenPlayable();
		else
			startEndScreenStatic();
    	end_screen_opened = true;
	}
    
    private void startEndScreenStatic() {
    	Intent myIntent = StaticFactory.getActivityIntent(getApplicationContext(), this.ad_model);
        putGeneralEventsOnIntent(myIntent)
        	.putExtra("is_end_card", true)
        	.putExtra("parent_ad_type", 1);
        startActivity(myIntent);
    }
    
    private void startEndScreenPlayable() {
        Intent myIntent = PlayableFactory.getActivityIntent(getApplicationContext(), this.ad_model);
        putGeneralEventsOnIntent(myIntent)
        	.putExtra("is_end_card", true)
        	.putExtra("parent_ad_type", 1)
        	.putExtra("elapsed_time", 1000.0 * duration);
        startActivity(myIntent);
    }
    
    /**
     * Returns the same intent so the callers can keep chaining putExtra.
     */
    private Intent putGeneralEventsOnIntent(Intent intent) {
    	intent.putExtra("event_open", this.event_open)
			.putExtra("event_close", this.event_close)
			.putExtra("event_error", this.event_error);
    	return intent;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Rebuilding the layout re-runs the frame calculation for the new screen size.
    	setLayout();
    }
    
    /**
     * Pauses playback and shows the close-confirmation pop-up. Background taps and the continue
     * button resume playback, and the close button ends the ad. A fade_in value of true slides the
     * parts down from above the screen, and the last slide starts the continue button pulsing;
     * false, used when restoring, only pulses.
     */
    private void showPopUp(boolean fade_in) {
		is_pop_up_visible = true;
    	player.setPlayWhenReady(false);
		final Animation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setInterpolator(new DecelerateInterpolator());
        alpha.setDuration(250);
        pop_up_bg.startAnimation(alpha);
    	
    	pop_up_bg.setVisibility(View.VISIBLE);
    	pop_up.setVisibility(View.VISIBLE);
    	pop_up_btn_close.setVisibility(View.VISIBLE);
    	pop_up_btn_continue.setVisibility(View.VISIBLE);
    	
    	pop_up_bg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePopUp();
		}});
		
		pop_up_btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAd();
				finish();
		}});
		
		pop_up_btn_continue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePopUp();
		}});
		
		if(fade_in) {
    		slideVerticalAnimation(pop_up, -Data.getScreenHeight(this), 0, 300, false);
    		slideVerticalAnimation(pop_up_btn_close, -Data.getScreenHeight(this), 0, 300, false);
    		slideVerticalAnimation(pop_up_btn_continue, -Data.getScreenHeight(this), 0, 300, true);
		} else {
			startObjPulsate(pop_up_btn_continue);
		}
		
		pop_up_bg.setClickable(true);
		pop_up.setClickable(true);
		pop_up_btn_close.setClickable(true);
		pop_up_btn_continue.setClickable(true);
		// An intensity of 0 replaces the running pulse with an unchanged scale, so the install
		// button looks still while the pop-up is up. The 100 ms in/out chain still keeps running.
		pulseInAnimation(btn_install, 0, 100);
        pulseInAnimation(install_text, 0, 100);
    }

    private void closePopUp() {
		// Does nothing if the pop-up is already closed, so repeated taps cannot restart playback
		// twice.
		if(!is_pop_up_visible)
			return;
    	final Animation alpha = new AlphaAnimation(1.0f, 0.0f);
        alpha.setInterpolator(new DecelerateInterpolator());
        alpha.setDuration(250);
        // The dim background is hidden only after its fade ends, so the fade stays visible.
        alpha.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				pop_up_bg.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
        });
    	pop_up_bg.startAnimation(alpha);
    	
		slideVerticalAnimation(pop_up, 0, -Data.getScreenHeight(this), 300, false);
		slideVerticalAnimation(pop_up_btn_close, 0, -Data.getScreenHeight(this), 300, false);
		slideVerticalAnimation(pop_up_btn_continue, 0, -Data.getScreenHeight(this), 300, false);
		
		pop_up.setOnClickListener(null);
		pop_up_btn_close.setOnClickListener(null);
		pop_up_btn_continue.setOnClickListener(null);

		// Resumes playback. The progress loop starts counting elapsed time again now that
		// is_pop_up_visible is cleared below.
		player.setPlayWhenReady(true);

		pop_up_bg.setClickable(false);
		pop_up.setClickable(false);
		pop_up_btn_close.setClickable(false);
		pop_up_btn_continue.setClickable(false);
		
		is_pop_up_visible = false;
        startObjPulsate(btn_install);
        startObjPulsate(install_text);
    }
    
    /**
     * Depth-first walk that returns only the leaf views. A ViewGroup with no children adds nothing
     * to the list.
     */
    private List<View> getAllChildren(View v) {
		if (!(v instanceof ViewGroup)) {
			ArrayList<View> viewArrayList = new ArrayList<View>();
			viewArrayList.add(v);
			return viewArrayList;
		}
		ArrayList<View> result = new ArrayList<View>();
		ViewGroup vg = (ViewGroup) v;
		for (int i = 0; i < vg.getChildCount(); i++) {
			View child = vg.getChildAt(i);
			List<View> viewArrayList = getAllChildren(child);
			result.addAll(viewArrayList);
		}
        return result;
    }
    
    private void printChildrenCount(View v) {
		if(v == null)
			Logger.d("TutoAds", "ChildrenCount View is null");
		else {
		    List<View> allChildren = getAllChildren(v);
			Logger.d("TutoAds", "ChildrenCount: " + allChildren);
		}
    }
    
    private void initVideoPlayer() {
        player = new SimpleExoPlayer.Builder(this).build();

        // The user agent is passed to the data source used to load the video.
        String user_agent = Util.getUserAgent(this, "PlayerInfo");
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, user_agent);
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(link_to_video));
        MediaSource mediaSource = new DefaultMediaSourceFactory(dataSourceFactory, new DefaultExtractorsFactory()).createMediaSource(mediaItem);

        player.addListener(new Player.Listener() {

            // Any playback error ends the ad with a video error event.
            @Override
            public void onPlayerError(PlaybackException error) {
                EventDispatcher.videoError("Player error");
                finish();
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                switch (playbackState){
                    case Player.STATE_ENDED:
                        showEndScreen();
                        break;
                    case Player.STATE_READY:
                        // The saved position is applied only on the first READY after recreation,
                        // because the seek itself triggers another READY.
                        if(saved_instance != null && restored_video_position != true) {
                            player.seekTo(saved_instance.getLong(KEY_PLAYER_CURRENT_POSITION, 0));
                            restored_video_position = true;
                        }
                        handler.removeCallbacks(update_video_ad_progress);
                        handler.post(update_video_ad_progress);
                        break;
                }

            }
        });

        player.setMediaSource(mediaSource);
        player.prepare();
        // The player is prepared but held paused. onStart sets it to play.
        player.setPlayWhenReady(false);
    }

    @Override
    protected void onStart() {
	   	super.onStart();
        if(player != null)
	        player.setPlayWhenReady(true);
    }

    /**
     * Fits the video inside the real display size while keeping its aspect ratio. Negative
     * dimensions skip the calculation and leave the view's default size. For example, a 1080x1920
     * portrait screen with a 1280x720 video gives a ratio of 1.778, so fit-to-width is 1080x607
     * and fit-to-height is 3413x1920; fit-to-width overflows nothing and is chosen.
     */
    private void recalculateVideoFrame(PlayerView player_view) {
		if(video_height < 0 || video_width < 0)
			return;
		Point window_frame = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(window_frame);

		double frame_ratio = (double)video_width / (double)video_height;
		Point fit_to_width_frame = new Point(window_frame.x, (int) (window_frame.x / frame_ratio));
		Point fit_to_height_frame = new Point((int) (window_frame.y * frame_ratio), window_frame.y);

		Point selected = frameSelector(window_frame, fit_to_width_frame, fit_to_height_frame);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		params.width = selected.x;
		params.height = selected.y;
		// The frame is centred on both axes.
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		player_view.setLayoutParams(params);
	}

	private Point frameSelector(Point window_frame, Point fit_to_width_frame, Point fit_to_height_frame){
		int score_fit_to_width_frame = frameFitScore(window_frame, fit_to_width_frame);
		int score_fit_to_height_frame = frameFitScore(window_frame, fit_to_height_frame);

		// The frame with less overflow wins. A tie goes to fit-to-height.
		if (score_fit_to_width_frame > score_fit_to_height_frame)
			return fit_to_width_frame;
		return fit_to_height_frame;
	}

	/**
	 * Returns zero or a negative number equal to the pixels by which the candidate exceeds the
	 * window on each axis. In the portrait example, fit-to-height scores 1080 - 3413 = -2333.
	 */
	private int frameFitScore(Point window_frame, Point solution) {
		int score = 0;
		if (window_frame.x < solution.x)
			score += (window_frame.x-solution.x);
		if (window_frame.y < solution.y)
			score += (window_frame.y-solution.y);
		return score;
	}

	private boolean videoHasRenderIssue(double ellapsedTime, long contentPosition) {
		// When playback lags far behind the elapsed time, hardware codecs are
		//  disabled and the caller recreates the video player
		if (!paused && !is_pop_up_visible && ellapsedTime > 5000 && ellapsedTime * 0.35 > contentPosition) {
			Data.setKeyValue(getBaseContext(), "supports_hardware_codecs", false);
			return true;
		}
		return false;
	}

	private void showCloseButton() {
    	// Marks the ad completed, so back press and close are allowed, then swaps the countdown
    	// for the close button.
    	completed = true;
		progress_bar.setVisibility(View.INVISIBLE);
		progress_text.setVisibility(View.INVISIBLE);
		btn_close.setVisibility(View.VISIBLE);
		btn_close_bg.setVisibility(View.VISIBLE);
	}
    
    /**
     * Reached from the player's ENDED state. Setting completed stops the progress loop before the
     * end card activity starts.
     */
    private void showEndScreen() {
		pulseInAnimation(btn_install, 0, 100);
    	completed = true;
    	startEndScreen();
	}

	private void decodeAdImage(){
		Thread thread = new Thread(new Runnable() {
		    public void run() {
				try {
					// An out-of-memory error is swallowed, leaving ad_image null.
					ad_image 	= BitmapFactory.decodeFile(link_to_image);
				} catch (OutOfMemoryError e){}
		    }
		});
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
    }
    
    /**
     * Fixed 15-second countdown ticked once a second. It uses the same pause and kill-count
     * handling as the video loop. For example, 6000 ms elapsed gives an interpolation of 0.4, a
     * bar at 400, and text (15000 - 6000 + 1000) / 1000 = 10. At 1.0 or more, the close button
     * appears.
     */
    Runnable update_interstitial_ad_progress = new Runnable() {
		public void run() {
			if(paused) {
		        ad_last_update_timestamp = System.currentTimeMillis();
		    	if (Data.inForeground(getApplicationContext())) {
		    		if(current_kill_count >= 150) {
		    			EventDispatcher.videoError("Failed to resume");
		    			finish();
		    			return;
		    		}
		    		else
		    			current_kill_count++;
		    	}
		    	handler.postDelayed(update_interstitial_ad_progress, 1000);
		    	return;
			}
	        elapsed_time += (System.currentTimeMillis() - ad_last_update_timestamp);
	        ad_last_update_timestamp = System.currentTimeMillis();
			double interpolation = elapsed_time / (15.0f * 1000.0f);
			progress_bar.setProgress((int)(interpolation * 1000.0f));
			progress_text.setText(String.valueOf((int)((15.0f * 1000.0f - elapsed_time + 1000.0f) / 1000.0f)));
			if( interpolation >= 1.0f )
				showCloseButton();
			else
				handler.postDelayed(update_interstitial_ad_progress, 1000);
		}
	};
	
	/**
	 * Whole seconds left, rounded up by truncating and adding one. For example, duration 30000 and
	 * position 12500 give 17.5, which shows as 18. During the last partial second it shows 1
	 * rather than 0.
	 */
	private String timeLeft() {
		double time_digit = ((double) (player.getDuration() - player.getCurrentPosition())) / 1000.0;
		return String.valueOf((int)time_digit + 1);
	}

    public void onClick(View view) {
        int id = view.getId();
        // video / static clicks
        if (id == R.id.rewarded_video_default_player_overlay) {
            // Taps on the video count as a click only when the campaign links video taps to the
            // store.
            if(video_click_links_to_store)
                handleClick(1);
        } else if (id == R.id.rewarded_video_default_btn_install
                || id == R.id.interstitial_default_btn_install
                || id == R.id.interstitial_default_ad_image) {
            handleClick(1);
        } else if (id == R.id.interstitial_default_btn_close_bg
                || id == R.id.interstitial_default_btn_close) {
            closeAd();
            finish();
        } else if (id == R.id.rewarded_video_default_btn_close_wo_b) {
            // This close button does not end the ad directly. It asks for confirmation through the
            // pop-up.
            showPopUp(true);
        }
    }

    /**
     * fillAfter keeps the view at stop_y once the slide ends. When animAfterEnd is true, the view
     * starts pulsing after arriving.
     */
    public void slideVerticalAnimation(final View view, int start_y, final int stop_y, int duration, final boolean animAfterEnd){
        if(view == null)
        	return;
    	TranslateAnimation anim = new TranslateAnimation (0, 0, start_y, stop_y);

        anim.setDuration(duration);
        anim.setFillAfter(true);
        anim.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				if(animAfterEnd)
					startObjPulsate(view);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}

        });
        view.startAnimation(anim);
    }
    
    public void pulsateAnimation(View view, float pulse_intensity, int pulse_ms) {
		pulseInAnimation(view, pulse_intensity, pulse_ms);
	}

    /**
     * Scales the view up around its centre, and on end starts pulseOutAnimation, which scales it
     * back and restarts this method. The pair loops until another startAnimation on the view
     * replaces it. For example, intensity 0.05 and 500 ms go from 1.0 to 1.05 and back, one second
     * per cycle.
     */
    public void pulseInAnimation(final View view, final float pulse_intensity, final int pulse_ms){
        if(view == null)
        	return;

        ScaleAnimation anim = new ScaleAnimation(1, 1 + pulse_intensity, 1,  1 + pulse_intensity, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setAnimationListener(new AnimationListener(){

        private void secondAnimation(){
        	pulseOutAnimation(view, pulse_intensity, pulse_ms);
        }

		@Override
		public void onAnimationEnd(Animation animation) {
			secondAnimation();
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
        });
        anim.setDuration(pulse_ms);
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }
    
    public void pulseOutAnimation(final View view, final float pulse_intensity, final int pulse_ms){
        if(view == null)
        	return;

        ScaleAnimation anim = new ScaleAnimation(1 + pulse_intensity, 1, 1 + pulse_intensity, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setAnimationListener(new AnimationListener(){

        private void secondAnimation(){
        	pulseInAnimation(view, pulse_intensity, pulse_ms);
        }

		@Override
		public void onAnimationEnd(Animation animation) {
			secondAnimation();
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
        });
        anim.setDuration(pulse_ms);
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }

    /**
     * Default pulse: 5% growth, 500 ms each way.
     */
    private void startObjPulsate(View obj){
    	if(obj == null)
    		Logger.d("TutoAds", "VideoDefault::startObjPulsate, provided null View to animate");
    	else
    		pulsateAnimation(obj, 0.05f, 500);
    }
    
    public void finish() {
    	// Removing the progress loop first stops it from running against a released player;
    	// completed is left as it is, so a failed ad is not reported as completed.
    	handler.removeCallbacks(update_video_ad_progress);
		try {
			if (player != null) {
				player.release();
			}
		} catch (Exception e) {
			Logger.d("TutoAds", "VideoDefault:finish Exception while releasing SimpleExoPlayer. Message: " + e.getMessage());
		}
    	super.finish();
    }

    @Override
    public void onResume() {
    	// Resets the paused-wait counter and clears saving_instance, because a resume means no
    	// recreation is under way.
    	current_kill_count = 0;
    	saving_instance = false;
    	super.onResume();
    	hideUI();
    	paused = false;
		if(player != null && ! completed) {
			// Restores the position and volume saved in onPause. The pop-up check then keeps
			// playback held if the confirmation was open.
			player.seekTo(paused_position);
			player.setVolume(paused_volume);
		}
		if(player != null && is_pop_up_visible){
			player.setPlayWhenReady(false);
		}
		// Returning from the end card ends the ad.
		if(end_screen_opened) {
			closeAd();
			finish();
		}
    }

    @Override
    public void onPause() {
    	paused = true;
    	current_kill_count = 0;
    	if(player != null) {
			// Position and volume are saved and the player is muted, because playback is not
			// stopped here.
			paused_position = player.getCurrentPosition();
		 	paused_volume 	= player.getVolume();
			player.setVolume(0.0f);
    	}
    	super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	handler.removeCallbacks(update_video_ad_progress);
    	closeAd();
		super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
		// Back is ignored until the ad has completed.
		if(completed){
	    	closeAd();
			super.onBackPressed();
		}
    }

    private void hideUI(){
        View decorView = getWindow().getDecorView();
        // Sticky immersive mode hides the status and navigation bars and re-hides them after a
        // swipe reveals them.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    private void closeAd() {
		if(closed)
			return;
		closed = true;
		// During a recreation for saved state, no close or completion events are sent and no files
		// are deleted.
		if(!saving_instance) {
			// Completion is reported before the close.
			if (completed)
				EventDispatcher.videoCompleted();
			EventDispatcher.videoClosed();
			trackEvent(3, 1);
		}
		// The player is released here on the main thread, which owns it; deleting files runs on a
		// low-priority background thread to keep it off the main thread.
		try {
			if (player != null) {
				player.release();
			}
		}catch (Exception e){}
		Thread thread = new Thread(new Runnable() {
		    public void run() {
				if(!saving_instance && ad_model.shouldDeleteFilesAfterClosingAd()) {
	    			FileUtils.delete(link_to_image, "Video:closeAd", "TutoAds");
	    			FileUtils.delete(link_to_video, "Video:closeAd", "TutoAds");
				}
		    }
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
    }

	/**
	 * A setting that is absent leaves its flag at false, and getValueBoolean is given false as its
	 * fallback.
	 */
	private void parseAdCampaignConfigurationSettings(){
		AdCampaignConfigurationSetting click_links_to_store_config = ad_model.getAdCampaignConfigurationSetting("video_click_links_to_store");
		AdCampaignConfigurationSetting show_install_button_config = ad_model.getAdCampaignConfigurationSetting("video_show_install_button");
		if(click_links_to_store_config != null)
			video_click_links_to_store = click_links_to_store_config.getValueBoolean(false);
		if(show_install_button_config != null)
			video_show_install_button = show_install_button_config.getValueBoolean(false);
	}
}
