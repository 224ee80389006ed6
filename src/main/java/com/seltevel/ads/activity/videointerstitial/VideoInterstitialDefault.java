/*
 * Plays a full-screen video ad in an Android activity. onCreate reads the links, tracker events
 * and campaign settings from the ad model, inflates a layout and builds an ExoPlayer that renders
 * into a PlayerView sized to the video's aspect ratio. Once the player first reports ready, a
 * main-thread Runnable re-posts itself every 100 ms. Each run adds wall-clock time to
 * elapsed_time, fills the progress bar, counts down and reveals the close button after
 * allow_to_close_after milliseconds. When playback ends a playable or static end-card activity is
 * started, and the next onResume closes this one. closeAd reports the close once, guarded by
 * closed, and releases the player, then deletes the cached files on a background thread unless
 * instance state is being saved.
 */
package com.seltevel.ads.activity.videointerstitial;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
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
import com.seltevel.ads.activityfactory.InterstitialVideoFactory;
import com.seltevel.ads.activityfactory.PlayableFactory;
import com.seltevel.ads.activityfactory.StaticFactory;
import com.seltevel.ads.models.vast.AdCampaignConfigurationSetting;
import com.seltevel.events.EventDispatcher;
import com.seltevel.tools.utils.Data;
import com.seltevel.tools.utils.FileUtils;
import com.seltevel.utils.Logger;

public class VideoInterstitialDefault extends VideoInterstitial
{
   // Number of paused progress ticks in foreground before giving up on resuming
   private static final int KILL_COUNTER = 150;
   
   /**
    * Milliseconds of wall-clock time counted while not paused. It is compared against
    * allow_to_close_after and is saved and restored across recreation.
    */
   private double elapsed_time;
   /**
    * True from onSaveInstanceState until the next onResume. While set, closeAd skips the close
    * events and the file deletion, so a recreation is not reported as a close and does not lose
    * the media files.
    */
   private boolean saving_instance;
   /**
    * Milliseconds before the close button may appear. onCreate overwrites it, and the ready
    * callback clamps it to the video length; 0 makes the ad closable on the first check.
    */
   private long allow_to_close_after = 5000L;
   /**
    * Set once by closeAd so events and cleanup run a single time; it also stops the progress
    * Runnable from re-posting itself.
    */
   private boolean closed = false;
   
   /**
    * Makes the saved-position seek happen only on the first STATE_READY, because the seek itself
    * leads to another READY state.
    */
   private boolean restored_video_position = false;
   
   private Handler handler;
   private Bundle saved_instance;
   private ProgressBar progress_bar; 
   private TextView progress_text; 
   private ImageView btn_install;
   private ImageView btn_close_video;
   private ImageView loader;
   private RelativeLayout root_layout;
   private ImageView footer_bar;
   private TextView install_text;

   private PlayerView player_view;
   private SimpleExoPlayer player;

   private Bitmap ad_image;
   private String link_to_video;
   private String link_to_image;
   
   /**
    * Also set when the close button is revealed and when the end screen starts. It decides
    * whether state is saved and whether closeAd reports completion.
    */
   private Boolean completed;                  // Used to control reaction of back button
   private Boolean paused;
   private Boolean closeable;
   private Boolean loader_deinitialized;
   /**
    * Captured in onPause and reapplied in onResume, and only when supports_hardware_codecs is
    * true; paused_volume starts at 1.0 so an early resume does not mute.
    */
   private long paused_position;
   private float paused_volume;
   /**
    * Wall-clock time of the last tick; the gap to the current time is what each tick adds to
    * elapsed_time.
    */
   private long ad_last_update_timestamp;
   
   /**
    * Used only to pass the elapsed time in milliseconds to the playable end card.
    */
   private int duration;                       // Video duration, in SECONDS
   private int video_width;                    // In Pixels
   private int video_height;                   // In Pixels
   /**
    * Ticks spent paused while the app is in the foreground, compared against KILL_COUNTER.
    */
   private int current_kill_count;
   /**
    * Read from the campaign settings; when true, a tap on the player overlay goes to handleClick,
    * and without video_show_install_button the footer is hidden.
    */
   private boolean video_click_links_to_store = false;
   private boolean video_show_install_button = false;
   
   /**
    * Copied once in onCreate; it gates the save and restore of position and volume across pause
    * and resume.
    */
   private boolean supports_hardware_codecs;
   private boolean end_screen_opened;
   
   /**
    * Bundle keys written in onSaveInstanceState and read back in the player's STATE_READY
    * callback.
    */
   private final String KEY_PLAYER_CURRENT_POSITION = "interstitial_video_player_current_position";
   private final String KEY_PLAYER_ELAPSED_TIME     = "interstitial_video_elapsed_time";

   @Override
   protected void onCreate (Bundle savedInstanceState) 
   {
      super.onCreate (savedInstanceState);
      // Labels the pulse tracker's data for this ad as video before any click is recorded.
      tutoPulseTracker.setAssetType ("video");

      // Kept so the player listener can restore position and elapsed time when the player becomes
      // ready, which is later than onCreate.
      saved_instance = savedInstanceState;
      saving_instance = false;
      handler = new Handler (Looper.getMainLooper ());
      completed = false;
      closeable = false;
      loader_deinitialized = false;
      paused_volume = 1.0f;
      elapsed_time = 0;
      
      supports_hardware_codecs = Data.supports_hardware_codecs;
      
      link_to_video = ad_model.getVideoLink ();
      link_to_image = ad_model.getImageLink ();
      url_store = ad_model.getClickThroughVideoInterstitialLink ();
      url_web = ad_model.getClickThroughAlternativeVideoInterstitialLink ();
      duration = ad_model.getVideoDuration ();                                   // returns duration value in seconds!
      // Replaces the 5000 ms field default with the shared setting; the ready callback may lower
      // it further.
      allow_to_close_after = TutoAds.video_interstitial_duration;
      event_video_start = ad_model.getTracker ().getEventLink ("start");
      event_video_first_quartile = ad_model.getTracker ().getEventLink ("firstQuartile");
      event_video_midpoint = ad_model.getTracker ().getEventLink ("midpoint");
      event_video_third_quartile = ad_model.getTracker ().getEventLink ("thirdQuartile");
      event_video_completed = ad_model.getTracker ().getEventLink ("complete");      
      event_video_pause = ad_model.getTracker ().getEventLink ("pause");
      event_video_mute = ad_model.getTracker ().getEventLink ("mute");
      event_video_fullscreen = ad_model.getTracker ().getEventLink ("fullscreen");
      video_height = ad_model.getVideoHeight ();
      video_width = ad_model.getVideoWidth ();
      referrer = ad_model.getVastModel ().getReferrerVideoInterstitial ();
      
      // Must run before the footer check below, which reads the two flags it sets.
      parseAdCampaignConfigurationSettings ();

      // initLayout must come first because initPlayer adds the player view into root_layout.
      initLayout ();                                         // Repared the screen
      // initLayout has reported the error and finished; the ad was never shown.
      if (isFinishing ())
      {
         closed = true;
         return;
      }
      initPlayer ();                                         // Initialize the player
      
      // The findViewById calls below only work after the inflated layout is set as content.
      setContentView (root_layout);                          // Set the gui content

      progress_bar = findViewById (R.id.interstitial_video_default_progress_bar);
      progress_text = findViewById (R.id.interstitial_video_default_progress_text);
      footer_bar = findViewById (R.id.interstitial_video_default_footer_bar);
      btn_install = findViewById (R.id.interstitial_video_default_btn_install);
      install_text = findViewById (R.id.interstitial_video_default_install_text);
      btn_close_video = findViewById (R.id.interstitial_video_default_btn_close_wo_b);
      loader = findViewById (R.id.interstitial_video_default_loader);
      // The close button stays hidden and unclickable until tryShowCloseButton reveals it.
      btn_close_video.setVisibility (View.INVISIBLE);
      btn_close_video.setClickable (false);

      progress_bar.setProgress (0);
      progress_text.setText ("");
      // Baseline for the first elapsed-time increment.
      ad_last_update_timestamp = System.currentTimeMillis ();
      
      // Decoding runs on its own thread so a large image does not block layout setup.
      decodeAdImage ();
      
      startObjPulsate(btn_install);
      startObjPulsate (install_text);

      String cta = ad_model.getCTAButtonText ();
      if (cta != null && !cta.isEmpty ())
        install_text.setText (cta);
      
      // When a tap on the whole video already leads to the store and no install button is wanted,
      // the footer, button and label are removed from layout.
      if (video_click_links_to_store && !video_show_install_button)
      {
         footer_bar.setVisibility (View.GONE);
         btn_install.setVisibility (View.GONE);
         install_text.setVisibility (View.GONE);
      }
      
      // savedInstanceState is null only on a fresh start, so these tracking calls are not repeated
      // when the activity is recreated.
      if (savedInstanceState == null)
      {
         trackEvent (1, 2);
         trackEvent (2, 2);
      }
   }
   
   @Override
   protected void onSaveInstanceState (Bundle savedInstanceState)
   {
      // Dont save when the finish if called!
      // when on completed = true, we want onBackPressed to know
      // that the add was completed and 'left' the screen otherwise
      if (completed)
      {
         // Once completed, no position is saved, so a recreated activity starts with a null
         // bundle.
         super.onSaveInstanceState (savedInstanceState);
         return;
      }

      // Tells a closeAd run during this teardown not to report a close or delete the files.
      saving_instance = true;

      if (player != null) {
        // Both values are read back in the STATE_READY callback of the new player.
        savedInstanceState.putLong (KEY_PLAYER_CURRENT_POSITION, player.getContentPosition());
        savedInstanceState.putDouble (KEY_PLAYER_ELAPSED_TIME, elapsed_time);
      }

      super.onSaveInstanceState(savedInstanceState);
   }

   @Override
   protected void onStart () 
   {
    super.onStart ();

    if (player != null) {
      // initPlayer prepares with playWhenReady false, so playback actually begins here, and again
      // on every later start.
      player.setPlayWhenReady (true);
    }
   }

   private void deinitializeLoader() {
     // Hides the loader only once the content position has moved past 0, meaning frames are
     // playing; the flag makes it a one-time step.
     if (!loader_deinitialized && loader != null && player != null && player.getContentPosition() > 0) {
       loader_deinitialized = true;
       loader.setClickable (false);
       loader.setFocusable (false);
       loader.setVisibility (View.INVISIBLE);
     }
   }

   private void tryShowCloseButton() {
     // Example: with allow_to_close_after 5000, a tick at elapsed_time 5100 reveals the button; at
     // exactly 5000 it waits for the next tick. Setting completed lets back press and the close
     // click finish the ad.
     if ((allow_to_close_after < elapsed_time || allow_to_close_after == 0) && !closeable) {
       progress_text.setVisibility (View.INVISIBLE);
       btn_close_video.setVisibility (View.VISIBLE);
       btn_close_video.setClickable (true);
       closeable = true;
       completed = true;
     }
   }

/**************************************************************************************************************************************
 *                                                          INIT AND PARSER
 *************************************************************************************************************************************/

   private void initLayout ()
   {
      LayoutInflater li;
      li = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
      Window window = getWindow ();
      window.addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      try
      {
         // The factory picks the layout resource for this ad model.
         root_layout = (RelativeLayout) li.inflate (InterstitialVideoFactory.getLayoutID (this, ad_model), null); 
      }
      catch (OutOfMemoryError e)
      { 
         // On out-of-memory the error is reported and the activity finishes.
         EventDispatcher.videoError ("initLayout: Out Of Memory Exception");
         finish ();
      }
   }

   private void initPlayer ()
   {  
      player = new SimpleExoPlayer.Builder (this).build ();
      
      player_view = new PlayerView (this);
      // Sized before it is attached so the first layout pass already uses the fitted frame.
      recalculateVideoFrame (player_view);

      player_view.setUseController (false);
      player_view.setPlayer (player);
      // Index 1 places the player above child 0 and beneath the children that follow it in the
      // layout.
      root_layout.addView (player_view, 1);
      
      player_view.setOnTouchListener (new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          v.performClick ();
          long time = (long) elapsed_time;
         
          // Touch position as a percentage of the view; a tap at x 540 on a 1080-pixel-wide view
          // gives 50.
          float x = ((event.getX () / v.getWidth ()) * 100);
          float y = ((event.getY () / v.getHeight ()) * 100);
                    
          tutoPulseTracker.addClick (time, x, y);
          
          // Returning false lets the touch go on to the views' normal click handling.
          return false;
        }
      });

      String userAgent = Util.getUserAgent (this, "PlayerInfo");
      DefaultDataSourceFactory dataSource_factory = new DefaultDataSourceFactory(this, userAgent);
      MediaItem player_mediaItem = MediaItem.fromUri (Uri.parse (link_to_video));

      MediaSource player_source = new DefaultMediaSourceFactory(dataSource_factory, new DefaultExtractorsFactory())
         .createMediaSource (player_mediaItem);

    player.addListener(new Player.Listener() {
       @Override
       public void onPlaybackStateChanged (int state) {

         // Reaching the end of the video opens the end card.
         if (state == Player.STATE_ENDED)
           showEndScreen ();

         if (state == Player.STATE_READY) {
           // Restore position and elapsed time after the activity was recreated
           if (saved_instance != null && !restored_video_position) {
             // The seek causes more buffering and another READY, which restored_video_position
             // stops from seeking again.
             player.seekTo(saved_instance.getLong(KEY_PLAYER_CURRENT_POSITION, 0L));
             elapsed_time = saved_instance.getDouble(KEY_PLAYER_ELAPSED_TIME, 0);
             restored_video_position = true;
           }

           // (Re)starts the progress loop, which keeps re-posting itself from here on.
           handler.removeCallbacks(update_video_ad_progress);
           handler.post(update_video_ad_progress);

           // A close delay longer than the video is cut to the video length, for example 30000 ms
           // down to a 15000 ms video.
           if (allow_to_close_after > player.getDuration())
             allow_to_close_after = player.getDuration();

           // The cast applies before the division, so 5000 ms shows as 5 whole seconds.
           progress_text.setText(String.valueOf((int) allow_to_close_after / 1000));
           tryShowCloseButton();
           deinitializeLoader();
         }
      }

      @Override
      public void onPlayerError(PlaybackException playbackException) {
         // Any playback failure reports an error and finishes; finish releases the player.
         EventDispatcher.videoInterstitialError("Player error");
         finish();
      }
    });

    player.setMediaSource(player_source);
    player.prepare();
    // Playback is started in onStart, not here.
    player.setPlayWhenReady(false);

   }

   // make video splash on centre of the player
   private void recalculateVideoFrame (PlayerView player_view)
   {
      // Check if values are < 0 and if so
      // than ignore and let default behavior happen
      if (video_height < 0 || video_width < 0)
         return;
      
      Point real_screen = new Point ();

      // Uses the real display size, system bars included, because hideUI makes the activity fill
      // the whole screen.
      this.getWindowManager ().getDefaultDisplay ().getRealSize (real_screen);
      // Example: a 1920x1080 video on a 2340x1080 screen gives ratio 1.778, fit_to_width (2340,
      // 1316) and fit_to_height (1920, 1080).
      double ratio = ((double) video_width / (double) video_height);

      Point fit_to_width = new Point (real_screen.x, (int) (real_screen.x / ratio));
      Point fit_to_height = new Point ((int) (real_screen.y * ratio), real_screen.y);

      Point selected = frameSelector (real_screen, fit_to_width, fit_to_height);

      RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                                   RelativeLayout.LayoutParams.MATCH_PARENT);

      layout_params.width = selected.x;
      layout_params.height = selected.y;
      // The chosen frame is centred, leaving bars on the axis that does not fill the screen.
      layout_params.addRule (RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
      player_view.setLayoutParams (layout_params);
   }

   private Point frameSelector (Point real, Point fit_to_width, Point fit_to_height)
   {
      int score_width = frameFitScore (real, fit_to_width);
      int score_height = frameFitScore (real, fit_to_height);

      // For the example above, fit_to_width scores -236 and fit_to_height scores 0, so
      // fit_to_height wins; ties also go to fit_to_height.
      if (score_width > score_height)
         return fit_to_width;
      return fit_to_height;
   }

   // Score is 0 when fit lies within the real screen bounds, otherwise
   // it is negative by the amount fit overflows the screen on each axis
   private int frameFitScore (Point real, Point fit)
   {
      int score = 0;

      if (real.x < fit.x)
         score += real.x - fit.x;
      if (real.y < fit.y)
         score += real.y - fit.y;

      return score;
   }
   
   private boolean videoHasRenderIssue (double vti_elapsed_time, long video_elapsed_time)
   {      
      // A paused player is never flagged, since its position is not expected to advance.
      if (paused)
         return false;
      
      // Video position lags far behind the wall clock time
      if (vti_elapsed_time > 5000 && 
          (vti_elapsed_time * 0.35 > video_elapsed_time))
      {
         // Stores false under the hardware-codec key through Data.
         Data.setKeyValue (getBaseContext(), "supports_hardware_codecs", false);
      
         // The caller then replaces the player with a new one.
         return true;
      }
      return false;
   }

/**************************************************************************************************************************************
 *                                                              UPADTES
 *************************************************************************************************************************************/
   
   Runnable update_video_ad_progress  = new Runnable() 
   {
      public void run() 
      {
         // A null player stops the loop without re-posting.
         if (player == null)
            return;

         if (paused)
         {
            // Keeps the timestamp fresh while paused, so the time spent paused is not added to
            // elapsed_time on resume.
            ad_last_update_timestamp = System.currentTimeMillis ();
            
            // Ticks are only counted in the foreground; paused in the background, the loop waits
            // with no limit.
            if (Data.inForeground (getApplicationContext ()))
            {
               if (current_kill_count >= KILL_COUNTER)
               {
                  EventDispatcher.videoInterstitialError ("Failed to resume");
                  finish ();
                  return;
               }
               
               current_kill_count++;
            } 
            
            // While paused the loop polls once a second instead of every 100 ms, until closeAd.
            if (!closed)
               handler.postDelayed (update_video_ad_progress, 1000);
            return;
         }
         else
            tryShowCloseButton ();                                                          // attemp to show the close button
         
         deinitializeLoader ();                                                             // attemp to hide the loader
         
         if (!paused)
            elapsed_time = elapsed_time + (System.currentTimeMillis () - ad_last_update_timestamp);
         
         ad_last_update_timestamp = System.currentTimeMillis ();
         
         
         // Until playback actually advances, elapsed_time is held at 0, so buffering does not use
         // up the close delay.
         if (player.getContentPosition () == 0)
         {
            elapsed_time = 0;
         }
         
         // Example: after 6000 ms of wall-clock time, a content position under 2100 ms counts as a
         // render issue.
         if (videoHasRenderIssue (elapsed_time, player.getContentPosition ()))
         {
            elapsed_time = 0;
            player.release ();
            // A new player and view play from the start; its READY starts this loop again.
            root_layout.removeView (player_view);
            initPlayer ();
            player.setPlayWhenReady (true);
            return;
         }
         
         if (elapsed_time > 0)
         {
            // progress bar range is 0..1000
            int progress = (int) ((elapsed_time / allow_to_close_after) * 1000);
            progress = progress >= 1000 ? 1000 : progress;

            progress_bar.setProgress (progress);
            progress_text.setText (timeLeft (elapsed_time));
         }
         
         // After closeAd the loop stops rescheduling.
         if (!closed)
            handler.postDelayed (update_video_ad_progress, 100);
      }
   };
   
   
   /**
    * Does the same timing without a player: it counts wall-clock time to allow_to_close_after and
    * stops once that is reached.
    */
   Runnable update_interstitial_ad_progress  = new Runnable() 
   {
      public void run() 
      {
         if (paused)
         {
            ad_last_update_timestamp = System.currentTimeMillis ();
            
            if (Data.inForeground (getApplicationContext ()))
            {
               if (current_kill_count >= KILL_COUNTER)
               {
                  EventDispatcher.videoInterstitialError ("Failed to resume");
                  finish ();
                  return;
               }
               
               current_kill_count++;
            } 
            
            // Retries every 100 ms while paused, so KILL_COUNTER gives up sooner than in the video
            // loop.
            handler.postDelayed (update_interstitial_ad_progress, 100);
            return;
         }
         
         elapsed_time = elapsed_time + (System.currentTimeMillis () - ad_last_update_timestamp);
         ad_last_update_timestamp = System.currentTimeMillis ();

         double progress = (elapsed_time / allow_to_close_after);

         progress_bar.setProgress ((int) (1000 * progress));
         // Adding 1000 rounds the remaining time up to whole seconds: allow 5000 and elapsed 1200
         // gives 4800 / 1000, shown as 4.
         progress_text.setText (String.valueOf ((int) ((allow_to_close_after - elapsed_time + 1000) / 1000)));
         
         // Reaching the full delay ends the loop instead of rescheduling.
         if (progress >= 1) 
            showCloseButton ();
         
         else
            handler.postDelayed (update_interstitial_ad_progress, 100);
      }
   };

   private void showCloseButton ()
   {
      // Marking completed lets back press and the close-button click finish the ad.
      completed = true;
      progress_bar.setVisibility (View.INVISIBLE);
      progress_text.setVisibility (View.INVISIBLE);
   }

/**************************************************************************************************************************************
 *                                                          END SCREEN
 *************************************************************************************************************************************/

   private void showEndScreen ()
   {
      // With intensity 0 the scale stays at 1.0, so this replaces the install button's pulse with
      // a loop of 100 ms steps that show no visible change.
      pulseInAnimation (btn_install, 0, 100);        
      completed = true;
      startEndScreen ();
   }
   
   private void startEndScreen ()
   {
      // A non-empty playable link selects the playable end card; otherwise the static one is
      // shown.
      String link_to_playable = ad_model.getPlayableLink ();
      
      if (link_to_playable != null && !link_to_playable.isEmpty ())
      {
         startEndScreenPlayable ();
      }
      else
      {
         startEndScreenStatic ();
      }
      
      // Makes the next onResume, when the user comes back from the end card, close and finish this
      // activity.
      end_screen_opened = true;
   }
   
   private void startEndScreenStatic ()
   {
      Intent end_card_static_intent = StaticFactory.getActivityIntent (getApplicationContext (), ad_model);
      end_card_static_intent = putGeneralEventsOnIntent (end_card_static_intent).putExtra ("is_end_card", true)
                                                                                     .putExtra ("parent_ad_type", 2);
      startActivity (end_card_static_intent);
   }
   
   private void startEndScreenPlayable ()
   {
      Intent end_card_playable_intent = PlayableFactory.getActivityIntent (getApplicationContext (), ad_model);
      end_card_playable_intent = putGeneralEventsOnIntent (end_card_playable_intent).putExtra ("is_end_card", true)
                                                                                     .putExtra ("parent_ad_type", 2)
                                                                                     .putExtra ("elapsed_time", duration * 1000.0);
      startActivity (end_card_playable_intent);
   }
   
/**************************************************************************************************************************************
 *                                                          AUX FUNCTIONS
 *************************************************************************************************************************************/
   
   private Intent putGeneralEventsOnIntent (Intent intent)
   {
      // Forwards the base class's tracking links so the end-card activity can report open, close
      // and error.
      return intent.putExtra ("event_open", event_open)
                            .putExtra ("event_close", event_close)
                            .putExtra ("event_error", event_error);
   }
   
   private void decodeAdImage ()
   {
      Thread decodeImage = new Thread (new Runnable () 
      {
         @Override
         public void run ()
         {
            try
            {
               // decodeFile returns null when the file cannot be decoded, and an out-of-memory
               // error also leaves ad_image null.
               ad_image = BitmapFactory.decodeFile (link_to_image);
            }
            catch (OutOfMemoryError e)
            {
               ;
            }
         }
      });
      
      decodeImage.setPriority (Thread.NORM_PRIORITY);
      decodeImage.start ();
   }
   
   private String timeLeft (double elapsed)
   {
      // Truncates and adds one: elapsed 1200 of 5000 gives 3 + 1 = 4, and at elapsed 6000 the
      // result is 0; negatives are shown as 0.
      int left = ((int) ((allow_to_close_after - elapsed) / 1000)) + 1;
      return String.valueOf (left <= 0 ? 0 : left);
   }

/**************************************************************************************************************************************
 *                                                          EVENT HANDLERS
 *************************************************************************************************************************************/
   
   public void onClick (View view)
   {
      int i = view.getId ();

      // A tap on the overlay only reaches handleClick when the campaign setting links the video to
      // the store.
      if (i == R.id.interstitial_video_default_player_overlay)
      {
        if (video_click_links_to_store)
        {
          handleClick (1);
        }
      }
      else if (i == R.id.interstitial_video_default_btn_install || i == R.id.interstitial_default_btn_install || i == R.id.interstitial_default_ad_image)
      {
        // The install button, its non-video twin and the ad image all go through the same
        // handleClick branch.
        handleClick (2);
      }
      else if (i == R.id.interstitial_default_btn_close_bg || i == R.id.interstitial_default_btn_close)                          // default interstitial
      {
         closeAd ();
         finish ();
      }
      else if (i == R.id.interstitial_video_default_btn_close_wo_b && (completed || closeable))                                // video interstitial
      {
         closeAd ();
         finish ();
      }
   }
   
   public void slideVerticalAnimation (final View view, final int fromY, final int toY, final int duration, final boolean repeatAfterEnd)
   {
      if (view == null)
         return;

      TranslateAnimation animation = new TranslateAnimation (0, 0, fromY, toY);

      animation.setDuration (duration);
      // Fill-after keeps the view at its final offset after the animation.
      animation.setFillAfter (true);
      animation.setAnimationListener (new Animation.AnimationListener()
      {
         @Override
         public void onAnimationEnd(Animation animation)
         {
            // Only the install button and its label start pulsing again, because startObjPulsate
            // ignores other ids.
            if (repeatAfterEnd)
               startObjPulsate (view);
         }

         @Override
         public void onAnimationRepeat(Animation animation)
         {

         }

         @Override
         public void onAnimationStart(Animation animation)
         {
            
         }
      });

      view.startAnimation(animation);
   }

   public void pulsateAnimation (final View view, final float intensity, final int duration)
   {
     pulseInAnimation(view, intensity, duration);
   }

   public void pulseInAnimation (final View view, final float intensity, final int duration)
   {
      if (view == null)
         return;

      // Scales up around the view's centre; with 0.05 and 500 ms the view grows to 105% in half a
      // second.
      Animation pulseAnimation = new ScaleAnimation (1.0F, 1.0F + intensity, // Start and end values for the X axis scaling
                                                     1.0F, 1.0F + intensity, // Start and end values for the Y axis scaling
                                                     Animation.RELATIVE_TO_SELF, 0.5F,     // Pivot point of X scaling
                                                     Animation.RELATIVE_TO_SELF, 0.5F);    // Pivot point of Y scaling
      pulseAnimation.setAnimationListener (new Animation.AnimationListener()
      {
         @Override
         public void onAnimationEnd (Animation animation)
         {
            // Starts the scale-down half, which in turn starts this one again, so the pulse loops
            // until another animation replaces it on the view.
            pulseOutAnimation(view, intensity, duration);
         }

         @Override
         public void onAnimationRepeat (Animation animation)
         {
         }

         @Override
         public void onAnimationStart (Animation animation)
         {
         }
      });

      pulseAnimation.setDuration (duration);
      pulseAnimation.setFillAfter(true);
      view.startAnimation (pulseAnimation);
   }

   public void pulseOutAnimation (final View view, final float intensity, final int duration)
   {
      if (view == null)
         return;

      // The reverse of pulseInAnimation, scaling from 1 + intensity back to 1 over the same
      // duration.
      Animation pulseAnimation = new ScaleAnimation (1.0F + intensity, 1.0F, // Start and end values for the X axis scaling
                                                     1.0F + intensity, 1.0F, // Start and end values for the Y axis scaling
                                                     Animation.RELATIVE_TO_SELF, 0.5F,     // Pivot point of X scaling
                                                     Animation.RELATIVE_TO_SELF, 0.5F);    // Pivot point of Y scaling
      pulseAnimation.setAnimationListener (new Animation.AnimationListener()
      {
         @Override
         public void onAnimationEnd (Animation animation)
         {
            pulseInAnimation(view, intensity, duration);
         }

         @Override
         public void onAnimationRepeat (Animation animation)
         {
         }

         @Override
         public void onAnimationStart (Animation animation)
         {
         }
      });

      pulseAnimation.setDuration (duration);
      pulseAnimation.setFillAfter(true);
      view.startAnimation (pulseAnimation);
   }



   private void startObjPulsate (View view)
   {
      if (view == null)
      {
         Logger.d ("TutoAds", "VideoInterstitialDefault::startObjPulsate, provided null View to animate");
         return;
      }
      
      int id = view.getId ();
      
      // Chooses the target by id and animates the matching field, not the view that was passed in;
      // any other id does nothing.
      if (id == R.id.interstitial_video_default_btn_install || id == R.id.interstitial_default_btn_install)
      {
         pulsateAnimation (btn_install, 0.05F, 500);
      }
      else if (id == R.id.interstitial_video_default_install_text || id == R.id.interstitial_default_install_text)
      {
         pulsateAnimation (install_text, 0.05F, 500);
      }
   }

   @Override
   public void onConfigurationChanged (Configuration newConfiguration) 
   {
      super.onConfigurationChanged (newConfiguration);
      
      // Both orientations recompute the frame, since the screen's width and height swap.
      if (newConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) 
      {
         if (player_view == null)
            return;
         
         recalculateVideoFrame (player_view);
         root_layout.invalidate ();
      }
      else if (newConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) 
      {
         if (player_view == null)
            return;
         
         recalculateVideoFrame (player_view);
         root_layout.invalidate ();
      }
   }

   @Override
   public void finish ()
   {
      //   back press or auto close - note that we call release before closing!
      // The progress loop is removed, and completed left as it is, so a failed ad is not
      // reported as completed.
      handler.removeCallbacks (update_video_ad_progress);
      try {
        // Release is wrapped in a try because the player may already have been released by
        // closeAd.
        if (player != null)
          player.release();
      } catch (Exception e) {
        Logger.d ("TutoAds", "VideoInterstitialDefault:finish Exception while releasing SimpleExoPlayer. Message: " + e.getMessage ());
      }
      super.finish ();
   }
   
   @Override
   public void onResume ()
   {
      // Cleared so that a later closeAd reports the close again.
      saving_instance = false;
      super.onResume ();
      hideUI ();

      // Resuming ends the pause, so the pause tick count starts over.
      current_kill_count = 0;
      paused = false;
      
      // Puts back the position and volume recorded in onPause, which muted the player; the
      // volume also once the close button is shown, since the video plays on.
      if (supports_hardware_codecs 
          && player != null)
      {
         if (!completed)
            player.seekTo (paused_position);
         player.setVolume (paused_volume);
      }

      // Coming back from the end card closes this ad.
      if (end_screen_opened)
      {
         closeAd ();
         finish ();
      }
   }

   @Override
   public void onPause ()
   {
      paused = true;
      current_kill_count = 0;
      
      if (supports_hardware_codecs && player != null)
      {         
         // Remembers where playback was and the volume, then mutes it until resume.
         paused_position = player.getCurrentPosition ();
         paused_volume = player.getVolume ();
         player.setVolume (0);
      }
      
      super.onPause ();
   }

   @Override
   protected void onDestroy ()
   {
      // closeAd is guarded by closed, so an earlier call from onClick or onResume is not repeated
      // here.
      closeAd ();
      super.onDestroy ();
   }

   @Override
   public void onBackPressed ()
   {
      // Back presses are ignored until the ad is completed or the close button has appeared.
      if (completed)
      {
         closeAd ();
         super.onBackPressed ();
      }
   }
   
   private void hideUI ()
   {
      // Immersive sticky full screen; onResume reapplies it every time the activity returns.
      getWindow ().getDecorView ().setSystemUiVisibility (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | 
                                                          View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
                                                          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | 
                                                          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 
                                                          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
                                                          View.SYSTEM_UI_FLAG_FULLSCREEN);
   }

   private void closeAd ()
   {
      if (!closed)
      {
         closed = true;
         
         // Skipped while saving state, so a rotation or other recreation is not reported as
         // completion or close.
         if (!saving_instance)
         {
           if (completed)
             EventDispatcher.videoInterstitialCompleted ();

           EventDispatcher.videoInterstitialClosed ();
           trackEvent (3, 2);
         }

         // Clears the layout background before the activity goes away.
         root_layout.setBackgroundColor (Color.argb (0, 0, 0, 0));
         // The player is released here on the main thread, which owns it; file deletion runs off
         // the main thread.
         try
         {
            if (player != null)
               player.release ();
         }
         catch (Exception e)
         {
            //
         }
         Thread deleteThread = new Thread (new Runnable () 
         {
            @Override
            public void run ()
            {   
               // saving_instance is checked again when the thread runs, so files survive if a
               // state save began in between.
               if (!saving_instance && ad_model.shouldDeleteFilesAfterClosingAd ())
               {
                  FileUtils.delete (link_to_image, "VideoInterstitial:closeAd", "TutoAds");
                  FileUtils.delete (link_to_video, "VideoInterstitial:closeAd", "TutoAds");
               }
            }
         });
         
         deleteThread.setPriority (Thread.NORM_PRIORITY);
         deleteThread.start ();
      }
   }

   private void parseAdCampaignConfigurationSettings ()
   {
     AdCampaignConfigurationSetting video_click_link_to_store = ad_model.getAdCampaignConfigurationSetting ("video_click_links_to_store");
     AdCampaignConfigurationSetting video_show_install = ad_model.getAdCampaignConfigurationSetting ("video_show_install_button");

     // A missing setting leaves the field at its default of false, as does a setting that yields
     // no boolean.
     if (video_click_link_to_store != null)
     {
       video_click_links_to_store = video_click_link_to_store.getValueBoolean (false);
     }

     if (video_show_install != null)
     {
       video_show_install_button = video_show_install.getValueBoolean (false);
     }
   }
}
