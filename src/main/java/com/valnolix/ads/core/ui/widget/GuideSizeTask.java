/*
 * Reads the countdown view's current height, converts it from pixels to dp, and passes a value
 * derived from it to the player's mute button layout.
 */
package com.valnolix.ads.core.ui.widget;

import com.valnolix.ads.common.video.VideoPlayerView;

public final class GuideSizeTask implements Runnable {
    public final SplashTurnLayout layout;
    public final VideoPlayerView sizer;

    public GuideSizeTask(SplashTurnLayout layout, VideoPlayerView sizer) {
        this.layout = layout;
        this.sizer = sizer;
    }

    @Override
    public final void run() {
        // countdown height in dp
        int height = (int) (((float) this.layout.countdownView.getHeight()) / this.layout.countdownView.getContext().getResources().getDisplayMetrics().density);
        // A 24 dp countdown gives (24*2)+11 = 59; the int cast drops fractional dp before
        // doubling.
        this.sizer.updateMuteButtonLayout((height * 2) + 11, 20);
    }
}
