/*
 * A Runnable posted to a Handler that seeks the player held by an AdHostRef. It skips the seek
 * when the player is gone or the ref has since been given a different handler, so a stale seek
 * that was already posted does nothing.
 */
package com.milavex.sdk.core;

import android.media.MediaPlayer;
import android.os.Handler;

class VideoSeekTask implements Runnable {
    final AdHostRef videoPlayer;
    final Handler handler;

    final long seekPosition;

    public VideoSeekTask(final AdHostRef videoPlayer, final Handler handler, final long seekPosition) {
        this.videoPlayer = videoPlayer;
        this.handler = handler;
        this.seekPosition = seekPosition;
    }

    @Override
    public void run() {
        try {
            MediaPlayer mp = videoPlayer.mediaPlayer;
            if (mp != null && videoPlayer.playerHandler == handler) {
                mp.seekTo((int) seekPosition);
            }
        } catch (IllegalStateException e) {
            AdLog.error("VideoPlayerMediaSystem seekTo error", e);
        }
    }

}
