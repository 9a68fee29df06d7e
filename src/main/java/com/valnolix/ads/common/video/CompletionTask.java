/*
 * Handles the end of playback once PlayerController.onCompletion dispatches it. Looping views are
 * restarted from the render start, while non-looping views are marked completed and reported to
 * both listeners. It does nothing when the target is absent or the view is released.
 */
package com.valnolix.ads.common.video;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.core.nativead.NativeVideoListener;

public final class CompletionTask implements Runnable {
    public final PlayerController controller;

    public CompletionTask(PlayerController playerController) {
        this.controller = playerController;
    }

    @Override
    public final void run() {
        VideoPlayerTarget videoPlayerTarget = controller.target;
        if (videoPlayerTarget != null) {
            VideoPlayerView videoPlayerView = (VideoPlayerView) videoPlayerTarget;
            if (!videoPlayerView.released) {
                AdLog.info(TAG, "onCompletion");
                // Progress updates stop first, so a finished video no longer reports its position,
                // whichever branch follows.
                videoPlayerView.handler.removeCallbacks(videoPlayerView.progressUpdater);
                // A looping view restarts only while it is still prepared, and it returns before
                // the completion callbacks, so a looping video never reaches onComplete or
                // onVideoComplete here.
                if (videoPlayerView.looping) {
                    if (videoPlayerView.released || !videoPlayerView.prepared) {
                        return;
                    }
                    AdLog.info(TAG, "replay");
                    PlayerController playerController = videoPlayerView.controller;
                    if (playerController != null) {
                        playerController.dispatchNow(new RenderStartTask(playerController));
                        if (videoPlayerView.controller.playing) {
                            return;
                        }
                        videoPlayerView.start();
                        return;
                    }
                    return;
                }
                // completed is set before the callbacks so that the listeners and
                // updateControlState already see the finished state.
                videoPlayerView.completed = true;
                VideoPlaybackCallback callback = videoPlayerView.playerListener;
                if (callback != null) {
                    callback.onComplete();
                }
                NativeVideoListener nativeVideoListener = videoPlayerView.nativeVideoListener;
                if (nativeVideoListener != null) {
                    nativeVideoListener.onVideoComplete();
                }
                videoPlayerView.updateControlState();
            }
        }
    }

    private static final String TAG = "ValnoLixVideoPlayer";
}
