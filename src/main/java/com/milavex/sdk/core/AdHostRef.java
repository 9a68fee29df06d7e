/*
 * Connects one TextureView surface to one MediaPlayer that runs on a separate worker thread. The
 * first time a surface texture appears, the code does one of two things. If a surface is pending,
 * it hands that texture to the existing player. Otherwise it releases everything and queues a
 * fresh PlayerPrepareTask on the AdEventBus handler. Control calls (volume, seek, start, play) are
 * posted to playerHandler. Player callbacks are forwarded to mainHandler, but only while they come
 * from the current mediaPlayer. release() clears the shared volatile fields first, so tasks queued
 * for an older player or handler find a mismatch and do nothing.
 */
package com.milavex.sdk.core;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;

public class AdHostRef implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener {
    public volatile Handler playerHandler;
    public SurfaceTexture surfaceTexture;
    public volatile AdListener listener;
    public volatile Handler mainHandler;
    public volatile MediaPlayer mediaPlayer;
    private boolean surfacePending;
    private Surface attachedSurface;

    public AdHostRef(AdListener player) {
        this.listener = player;
    }

    public void setVolume(final float volume) {
        final Handler handler = playerHandler;
        if (handler == null) {
            return;
        }

        // The handler is captured here so applyVolume can check it is still current when the task
        // finally runs.
        handler.post(() -> applyVolume(handler, volume));
    }

    private void applyVolume(Handler handler, float volume) {
        MediaPlayer player = mediaPlayer;
        // Drops the command if release() ran, or a new player handler replaced this one, after the
        // post.
        if (player == null || playerHandler != handler) {
            return;
        }
        player.setVolume(volume, volume);
    }

    public void seekTo(final long millisecond) {
        final Handler handler = playerHandler;
        if (handler == null) {
            return;
        }
        handler.post(new SeekTask(this, handler, millisecond));
    }

    /**
     * Returns false when there is no main handler or the callback comes from a player that is no
     * longer current, such as one already released. Otherwise it returns the result of
     * Handler.post.
     */
    private boolean postIfCurrent(final MediaPlayer player, final Runnable callback) {
        final Handler handler = mainHandler;
        if (handler == null || player != mediaPlayer) {
            return false;
        }
        return handler.post(new PlayerCallbackTask(this, handler, player, callback));
    }

    // Marks that the existing player should get the surface once it becomes available.
    public static boolean setSurfacePending(AdHostRef host, boolean pending) {
        host.surfacePending = pending;
        return pending;
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (listener == null) {
            return;
        }

        // Only the first texture is stored. A later call while a texture is stored just reports
        // the stored texture to the listener.
        if (surfaceTexture == null) {
            surfaceTexture = surface;
            // Reuses the existing player: it wraps the texture in a new Surface, releases the
            // previously attached one, and clears the pending flag so this happens once.
            if (surfacePending && mediaPlayer != null && surfaceTexture != null) {
                surfacePending = false;
                Surface playerSurface = new Surface(surfaceTexture);
                if (attachedSurface != null) {
                    attachedSurface.release();
                }
                attachedSurface = playerSurface;
                mediaPlayer.setSurface(playerSurface);
            } else {
                // Tears down any earlier player before new handlers replace the old ones.
                release();

                // This Handler binds to the looper of the calling thread, so player callbacks are
                // delivered there.
                final Handler handler = new Handler();
                mainHandler = handler;
                final Handler tempPlayerHandler = com.milavex.sdk.core.SdkExecutors.AdEventBus.getInstance().getHandler();
                playerHandler = tempPlayerHandler;
                tempPlayerHandler.post(new PlayerPrepareTask(this, handler));
            }
        } else {
            listener.onSurfaceReady(surfaceTexture);
        }
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself; the stored
        // surfaceTexture stays owned here.
        return false;
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }


    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        postIfCurrent(mp, new InfoTask(this, what, extra));
        // False means the info event is reported as not handled to MediaPlayer.
        return false;
    }

    public void onSeekComplete(MediaPlayer mp) {
        postIfCurrent(mp, new SeekCompleteTask(this));
    }

    public void onPrepared(MediaPlayer mp) {
        postIfCurrent(mp, new SplashDismissTask(this));
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The returned value tells MediaPlayer whether the error was handled. When nothing is
        // posted it returns false, and MediaPlayer then calls its completion listener.
        return postIfCurrent(mp, new DispatchTask(this, what, extra));
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        postIfCurrent(mp, new BufferingUpdateTask(this, percent));
    }

    public void onCompletion(MediaPlayer mp) {
        postIfCurrent(mp, new CompletionTask(this));
    }

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        postIfCurrent(mp, new SizeChangeRunnable(this, width, height));
    }

    public void start() {
        final Handler handler = playerHandler;
        if (handler == null) {
            return;
        }
        handler.post(new StartTask(this, handler));
    }

    public void play() {
        final Handler handler = playerHandler;
        // Unlike start(), this also requires a player to exist at the time of the call.
        if (handler != null && mediaPlayer != null) {
            handler.post(new PlayTask(this, handler));
        }
    }

    /**
     * Fields are nulled before any work is posted, so queued tasks that compare against them see
     * the change. Clearing mainHandler's queue drops callbacks that are still pending.
     */
    public void release() {
        final MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        final Handler handler = mainHandler;
        mainHandler = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        final Handler oldPlayerHandler = playerHandler;
        playerHandler = null;
        final Surface surface = attachedSurface;
        attachedSurface = null;
        // The player is released on its own thread, and the surface after it, so the player never
        // holds a surface that has already been released.
        if (oldPlayerHandler != null && player != null) {
            oldPlayerHandler.post(new PlayerReleaseTask(this, player));
            if (surface != null) {
                // Released after the player, on the same thread.
                oldPlayerHandler.post(surface::release);
            }
        } else if (surface != null) {
            // With no player thread or no player, the surface is released at once on the calling
            // thread.
            surface.release();
        }
    }
}
