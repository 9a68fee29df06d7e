/*
 * Passes a render-state update from a PlayerController to the VideoPlayerView stored as its
 * playerTarget. Only state 3, on a player that is not released, has any effect; the third
 * constructor argument is not stored.
 */
package com.valnolix.ads.common.video;

public final class FrameRenderedRunnable implements Runnable {
    public final PlayerController host;
    public final int renderState;

    public FrameRenderedRunnable(PlayerController host, int renderState, int i) {
        this.host = host;
        this.renderState = renderState;
    }

    @Override
    public void run() {
        if (this.host.playerTarget != null) {
            int renderState = this.renderState;
            VideoPlayerView player = (VideoPlayerView) this.host.playerTarget;
            // state 3: the first video frame has been rendered
            if (!player.released && renderState == 3) {
                player.refreshState();
                // Cancels the first-frame timeout and clears waitingForFirstFrame, so the timeout
                // path does not run after a frame has appeared. The overlay then hides its cover
                // through setFrameRendered(true).
                player.removeCallbacks(player.firstFrameTimeout);
                player.waitingForFirstFrame = false;
                VideoControlOverlay overlay = player.controlOverlay;
                if (overlay != null) {
                    overlay.setFrameRendered(true);
                }
            }
        }
    }
}
