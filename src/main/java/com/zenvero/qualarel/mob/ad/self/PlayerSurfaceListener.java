/*
 * Connects a player view's MediaPlayer to a TextureView surface. When the surface appears and the
 * view is not released, it resets the player, sets the view's source, wraps the texture in a
 * Surface, starts async preparation and signals loading. A missing source or any thrown error is
 * reported to the view as -1. When the surface goes away it stops the progress ticker, releases
 * the player and then releases the Surface it created.
 */
package com.zenvero.qualarel.mob.ad.self;

import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;

import logging.ErrorLogger;

import ads.selfrender.VideoEventListener;

public class PlayerSurfaceListener implements TextureView.SurfaceTextureListener {
    public final NMPlayerView view;
    /**
     * Created when the texture becomes available and released when it is destroyed, so each
     * available/destroyed pair owns one Surface.
     */
    private Surface surface;

    public PlayerSurfaceListener(NMPlayerView playerView) {
        this.view = playerView;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        try {
            if (!this.view.released) {
                if (TextUtils.isEmpty(this.view.source)) {
                    this.view.reportError(-1);
                } else {
                    // initPlayer may leave mediaPlayer null, and then nothing starts and no error
                    // is reported.
                    this.view.initPlayer();
                    if (this.view.mediaPlayer != null) {
                        // Reset puts the player back to idle, so setDataSource is legal even after
                        // an earlier surface used it.
                        this.view.mediaPlayer.reset();
                        NMPlayerView player = this.view;
                        player.completed = false;
                        player.mediaPlayer.setDataSource(player.source);
                        this.surface = new Surface(surfaceTexture);
                        player.mediaPlayer.setSurface(this.surface);
                        player.mediaPlayer.prepareAsync();
                        // prepareAsync returns before preparation ends, so listeners hear of
                        // loading while the media is still preparing.
                        player.dispatchEvent(VideoEventListener::onVideoLoading);
                    }
                }
            }
        } catch (Throwable e) {
            ErrorLogger.logError("NMPlayerView", e);
            this.view.reportError(-1);
        }
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {}

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        NMPlayerView player = this.view;
        int initialState = NMPlayerView.INITIAL_STATE;
        if (player.progressTicker != null) {
            player.removeCallbacks(player.progressTicker);
            player.progressTicker = null;
        }

        player = this.view;
        player.releasePlayer();
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        // Returning true tells the TextureView to release the SurfaceTexture itself, since the
        // player no longer renders into it.
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}
}
