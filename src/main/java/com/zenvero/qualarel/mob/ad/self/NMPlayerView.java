package com.zenvero.qualarel.mob.ad.self;

import android.content.Context;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.TextureView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvero.qualarel.R;

import log.ErrorLogger;

import ads.selfrender.VideoEventListener;

/**
 * Video player view based on MediaPlayer and TextureView; schedules periodic progress updates while playing.
 */
public class NMPlayerView extends ConstraintLayout {

    private static final String TAG = "NMPlayerView";

    public static final int INITIAL_STATE = 0;


    public final String source;
    public TextureView textureView;

    public MediaPlayer mediaPlayer;

    public long duration;
    public long position;

    public int progress;

    public volatile boolean released;

    public VideoEventListener videoViewListener;

    /**
     * Starts muted; applyVolume() applies this value when the player is prepared.
     */
    public boolean muted = true;
    public boolean completed = false;

    public Runnable progressTicker;

    public NMPlayerView(Context context, String source) {
        super(context);
        this.source = source;
        try {
            LayoutInflater.from(getContext()).inflate(R.layout.qualarel_nm_player_view, this, true);
            textureView = findViewById(R.id.qualarel_video_view);
            // Without the view no player is created, so mediaPlayer stays null and every method
            // that uses it returns early.
            if (textureView == null) {
                return;
            }
            // Create player instance and register callbacks
            initPlayer();
            // Bind the surface listener
            textureView.setSurfaceTextureListener(new PlayerSurfaceListener(this));
        } catch (Throwable e) {
            ErrorLogger.log(TAG, e);
        }
    }

    /**
     * Whether the player is currently playing.
     */
    public boolean isPlaying() {
        try {
            // Only if not released and player instance is non-null and isPlaying returns true is considered "playing"
            return mediaPlayer != null && !released && mediaPlayer.isPlaying();
        } catch (Throwable e) {
            ErrorLogger.log(TAG, e);
        }
        // Any failure while querying counts as not playing.
        return false;
    }

    /**
     * Scales the video to fit inside the TextureView, keeping its aspect ratio, and centers it.
     */
    private void applyVideoTransform() {
        try {
            if (textureView == null || mediaPlayer == null) return;
            final int vw = mediaPlayer.getVideoWidth();
            final int vh = mediaPlayer.getVideoHeight();
            if (vw <= 0 || vh <= 0) return;

            final Matrix matrix = new Matrix();
            final int tw = textureView.getWidth();
            final int th = textureView.getHeight();
            // Before layout the view reports zero size, so the transform is skipped rather than
            // dividing by zero.
            if (tw <= 0 || th <= 0) return;

            // Undo the default stretch of the video to the view size
            final float rw = (float) tw / (float) vw;
            final float rh = (float) th / (float) vh;
            // Ratio names are view/video, so the larger ratio is the one with more room and the
            // smaller ratio limits the fit.
            matrix.preScale((float) vw / (float) tw, (float) vh / (float) th);

            // Worked example: a 1920x1080 video in a 1080x1920 view gives rw 0.5625 and rh 1.78,
            // so the else branch scales by 0.5625 to 1080x607.5 and shifts it down by (1920 -
            // 607.5) / 2 = 656.25.
            if (rw >= rh) {
                // Height limits the size: scale by the height ratio and center horizontally
                matrix.preScale(rh, rh);
                final float dx = (tw - vw * rh) / 2;
                matrix.postTranslate(dx, 0);
            } else {
                // Width limits the size: scale by the width ratio and center vertically
                matrix.preScale(rw, rw);
                final float dy = (th - vh * rw) / 2;
                matrix.postTranslate(0, dy);
            }
            textureView.setTransform(matrix);
            textureView.postInvalidate();
        } catch (Throwable e) {
            ErrorLogger.log(TAG, e);
        }
    }

    /**
     * Applies the mute state to the player volume.
     */
    private void applyVolume() {
        try {
            if (mediaPlayer == null || released) return;
            float volume = muted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        } catch (Throwable e) {
            ErrorLogger.log(TAG, e);
        }
    }

    /**
     * Called when the player is prepared: starts playback and schedules progress updates.
     */
    private void onPrepared(MediaPlayer mp) {
        if (released) return;
        // Ignores a prepare callback from a player that has since been released or replaced.
        if (mediaPlayer != mp) return;
        try {
            dispatchEvent(VideoEventListener::onVideoReady);
            // Cleared on every prepare so that resume() works again after a new preparation.
            completed = false;
            duration = mp.getDuration();
            applyVideoTransform();
            applyVolume();
            mp.start();
            dispatchEvent(VideoEventListener::onVideoStart);
            // Remove any pending progress update so that only one is scheduled
            if (progressTicker != null) {
                removeCallbacks(progressTicker);
            }
            progressTicker = new ProgressUpdater(this);
            // The first progress update runs one second after start.
            postDelayed(progressTicker, 1000);
        } catch (Throwable e) {
            ErrorLogger.log(TAG, e);
            reportError(-1);
        }
    }

    /**
     * Detaches and releases the current MediaPlayer.
     */
    private void releasePlayer() {
       final MediaPlayer mp = mediaPlayer;
       // The field is cleared before releasing, so callbacks that compare mediaPlayer with their
       // own player ignore this one from now on.
       mediaPlayer = null;
       if (mp != null) {
           try {
               mp.setOnPreparedListener(null);
               mp.setOnCompletionListener(null);
               mp.setOnErrorListener(null);
               mp.setOnVideoSizeChangedListener(null);
           } catch (Throwable ignored) { }
           // Each step has its own try so that one failing call cannot skip the release below.
           try { mp.setSurface(null); } catch (Throwable ignored) { }
           try { if (mp.isPlaying()) mp.stop(); } catch (Throwable ignored) { }
           try {
               mp.release();
           } catch (Throwable e) {
               ErrorLogger.log(TAG, e);
           }
       }
    }

    public long getVideoCurrentPosition() {
        try {
            if (mediaPlayer != null && !released) {
                position = mediaPlayer.getCurrentPosition();
            }
        } catch (Throwable e) {
            ErrorLogger.log(TAG, e);
        }
        // When the player is gone, released or failing, the last cached position is returned,
        // which is 0 before the first read.
        return position;
    }

    public long getVideoDuration() {
        return duration;
    }

    public int getVideoProgress() {
        return progress;
    }

    public void setVideoMute(boolean mute) {
        muted = mute;
        applyVolume();
    }

    public void setVideoViewListener(VideoEventListener l) {
        this.videoViewListener = l;
    }

    public void destroy() {
        try {
            // Set first, so callbacks and dispatchEvent stop acting before the listener and player
            // are torn down.
            released = true;
            // Detach the surface listener
            if (textureView != null) {
                textureView.setSurfaceTextureListener(null);
            }
            // Cancel the pending progress update
            if (progressTicker != null) {
                removeCallbacks(progressTicker);
                progressTicker = null;
            }
            releasePlayer();
            videoViewListener = null;
        } catch (Throwable e) {
            ErrorLogger.log(TAG, e);
        }
    }

    public void pause() {
        try {
            if (mediaPlayer != null && !released && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                dispatchEvent(VideoEventListener::onVideoPause);
            }
        } catch (Throwable e) {
            ErrorLogger.log(TAG, e);
        }
    }

    public void resume() {
        try {
            // A completed video is not restarted here, and an already playing one is not given a
            // second ticker.
            if (mediaPlayer != null && !released && !mediaPlayer.isPlaying() && !completed) {
                mediaPlayer.start();
                if (progressTicker != null) {
                    removeCallbacks(progressTicker);
                }
                progressTicker = new ProgressUpdater(this);
                postDelayed(progressTicker, 1000);
                dispatchEvent(VideoEventListener::onVideoResume);
            }
        } catch (Throwable e) {
            ErrorLogger.log(TAG, e);
        }
    }

    @FunctionalInterface
    public interface VideoEvent {
        /** Delivers the event to the given listener. */
        void apply(VideoEventListener l);
    }

    /**
     * Delivers an event to the listener unless released; errors thrown by the listener are logged.
     */
    private void dispatchEvent(VideoEvent event) {
        if (released) return;
        // Read once into a local so that destroy() clearing the field cannot cause a null listener
        // call in between.
        final VideoEventListener l = videoViewListener;
        if (l == null) return;
        try {
            event.apply(l);
        } catch (Throwable e) {
            ErrorLogger.log(TAG, e);
        }
    }

    /**
     * Reports a playback error to the listener.
     */
    private void reportError(int what) {
        dispatchEvent(l -> l.onVideoError(what));
    }

    /**
     * Creates the MediaPlayer and registers its listeners, unless released or already created.
     */
    private void initPlayer() {
        if (released) return;
        if (mediaPlayer != null) return;
        // Create player, register listeners. All callbacks ignore a released or replaced player
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this::onPrepared);
        mediaPlayer.setOnCompletionListener(mp -> {
            if (released || mediaPlayer != mp) return;
            try {
                dispatchEvent(VideoEventListener::onVideoCompleted);
                // Mark completion so that resume() does not restart playback
                completed = true;
                // Pausing after completion leaves the player prepared, so position and duration
                // can still be read.
                mp.pause();
            } catch (Throwable ignored) {
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            if (released || mediaPlayer != mp) return true;
            reportError(what);
            // Report the error as handled
            return true;
        });
    }
}
