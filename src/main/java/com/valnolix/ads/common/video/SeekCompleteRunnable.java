/*
 * Runnable for a seek-complete event. It logs "onSeekComplete" only when the controller still has
 * a target and that VideoPlayerView has not been released, and does nothing else.
 */
package com.valnolix.ads.common.video;

import com.valnolix.ads.common.log.AdLog;

public final class SeekCompleteRunnable implements Runnable {
    public final PlayerController host;

    public SeekCompleteRunnable(PlayerController host) {
        this.host = host;
    }

    @Override
    public void run() {
        if (this.host.playerTarget == null) {
            return;
        }
        if (((VideoPlayerView) this.host.playerTarget).released) {
            return;
        }
        AdLog.info("ValnoLixVideoPlayer", "onSeekComplete");
    }

}
