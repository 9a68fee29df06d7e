/*
 * Samples the player position, turns it into a whole percentage of the duration, sends it to
 * listeners and re-posts itself on the view every second while playing. The loop ends on release,
 * with no player, with a non-positive duration or once playback stops.
 */
package com.zenvero.qualarel.mob.ad.self;

import logging.ErrorLogger;

public class ProgressUpdater implements Runnable {
    public final NMPlayerView view;

    public ProgressUpdater(NMPlayerView playerView) {
        this.view = playerView;
    }

    @Override
    public final void run() {
        if (view.released) {
            return;
        }
        if (view.mediaPlayer != null) {
            try {
                view.position = this.view.mediaPlayer.getCurrentPosition();
                if (view.duration > 0L) {
                    NMPlayerView player = view;
                    // Example: position 12500 and duration 50000 give 0.25 × 100 = 25.
                    player.progress = (int) ((float) player.position / (float) player.duration * 100.0F);
                    player.dispatchEvent(listener -> listener.onVideoProgress(view.progress));
                    if (view.mediaPlayer.isPlaying()) {
                        view.postDelayed(ProgressUpdater.this, 1000L);
                    }
                }
            } catch (Throwable e) {
                ErrorLogger.logError("NMPlayerView", e);
            }
        }
    }

}
