/*
 * Positions the scroll splash video's mute button from the countdown view's height in dp.
 */
package com.valnolix.ads.core.ui.widget;

import android.content.Context;

import com.valnolix.ads.common.video.VideoPlayerView;

public final class VideoLayoutRunnable implements Runnable {

    public final VideoPlayerView videoPlayer;
    public final SplashScrollLayout layout;

    public VideoLayoutRunnable(SplashScrollLayout layout, VideoPlayerView videoPlayer) {
        this.layout = layout;
        this.videoPlayer = videoPlayer;
    }

    @Override
    public final void run() {
        Context context = layout.countdownView.getContext();
        // Dividing the pixel height by density gives dp, truncated: 60 px at density 3 gives 20,
        // so the first argument is 20 × 2 + 11 = 51.
        int top = (int) (layout.countdownView.getHeight() / context.getResources().getDisplayMetrics().density);
        videoPlayer.updateMuteButtonLayout(top * 2 + 11, 20);
    }
}
