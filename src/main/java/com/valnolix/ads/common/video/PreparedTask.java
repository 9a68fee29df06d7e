/*
 * Finishes preparation on the view side after PlayerController.onPrepared dispatches it. It marks
 * the view prepared, caches the duration, reapplies the mute setting and then decides how the
 * video first appears. With autoPlay it defers to tryAutoPlay; otherwise it renders a still first
 * frame only when the view has no dataSource and its activity is visible.
 */
package com.valnolix.ads.common.video;

import android.media.MediaPlayer;
import android.text.TextUtils;

import com.valnolix.ads.common.log.AdLog;

public final class PreparedTask implements Runnable {
    public final PlayerController controller;

    public PreparedTask(PlayerController playerController) {
        this.controller = playerController;
    }

    @Override
    public final void run() {
        VideoPlayerTarget videoPlayerTarget = controller.target;
        if (videoPlayerTarget != null) {
            VideoPlayerView videoPlayerView = (VideoPlayerView) videoPlayerTarget;
            if (!videoPlayerView.released) {
                AdLog.info(TAG, "onPrepared");
                videoPlayerView.prepared = true;
                PlayerController playerController = videoPlayerView.controller;
                if (playerController != null) {
                    MediaPlayer mediaPlayer = playerController.mediaPlayer;
                    // getDuration returns milliseconds as an int; a null player or a failing call
                    // leaves the duration at 0.
                    long duration;
                    if (mediaPlayer != null) {
                        try {
                            duration = mediaPlayer.getDuration();
                        } catch (Exception e) {
                            AdLog.error("PlayerController", "getDuration error", e);
                            duration = 0L;
                        }
                    } else {
                        duration = 0L;
                    }
                    videoPlayerView.duration = duration;
                }
                videoPlayerView.setMuted(videoPlayerView.muted);
                if (videoPlayerView.config.autoPlay) {
                    videoPlayerView.tryAutoPlay();
                    return;
                } else if (!TextUtils.isEmpty(videoPlayerView.dataSource) || !videoPlayerView.activityVisible) {
                    return;
                } else {
                    AdLog.info(TAG, "No auto-play and no cover, rendering first frame");
                    AdLog.info(TAG, "renderFirstFrame");
                    PlayerController playerController2 = videoPlayerView.controller;
                    if (playerController2 != null && videoPlayerView.prepared) {
                        playerController2.dispatchNow(new RenderStartTask(playerController2));
                        PlayerController playerController3 = videoPlayerView.controller;
                        playerController3.dispatchNow(new FirstFrameTask(playerController3));
                        // A FrameRetryTask is posted 100 ms later as a second pass after the
                        // immediate RenderStartTask and FirstFrameTask.
                        videoPlayerView.postDelayed(new FrameRetryTask(videoPlayerView), 100L);
                        return;
                    }
                    AdLog.warn(TAG, "Cannot render first frame: player not ready");
                    return;
                }
            }
        }
    }

    private static final String TAG = "ValnoLixVideoPlayer";
}
