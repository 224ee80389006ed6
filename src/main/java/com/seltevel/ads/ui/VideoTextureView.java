/*
 * Plays a video file, muted and looping, on a TextureView (the panel's video media).
 */
package com.seltevel.ads.ui;

import android.app.Activity;
import android.view.TextureView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Playback starts as soon as the object is built, and the caller keeps no handle to stop it: only
 * the texture view and the file path go in.
 */
public class VideoTextureView {
    private final SimpleExoPlayer player;

    public VideoTextureView(Activity activity, String file, TextureView texture_view) {
        player = new SimpleExoPlayer.Builder(activity).build();
        player.setVideoTextureView(texture_view);
        player.setMediaItem(MediaItem.fromUri(file));
        // REPEAT_MODE_ALL restarts the single item when it ends, so the video loops without any
        // end-of-media handling here.
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        // Volume 0 silences only this player's output.
        player.setVolume(0f);
        player.prepare();
        player.play();
    }
}
