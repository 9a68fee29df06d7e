/*
 * Each click flips the overlay's play-button visibility and its playButtonHidden flag. If a
 * control listener is set, the new hidden state is read as "playing": the player held by that
 * listener is started when the button has just been hidden and paused when it has just been shown.
 */
package com.valnolix.ads.common.video;

import android.view.View;

import com.valnolix.ads.common.log.AdLog;

/**
 * 播放控制层点击监听。
 */
public final class ControlOverlayClickListener implements View.OnClickListener {

    private final VideoControlOverlay overlay;

    public ControlOverlayClickListener(VideoControlOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public final void onClick(View view) {
        boolean wasHidden = overlay.playButtonHidden;
        overlay.playButtonHidden = !wasHidden;
        if (!wasHidden) {
            overlay.playButton.setVisibility(View.GONE);
        } else {
            overlay.playButton.setVisibility(View.VISIBLE);
        }
        // 通知外部监听器播放/暂停状态变化
        if (overlay.controlListener != null) {
            // A hidden button means playing: if the button was visible before this click, it is
            // now hidden, so the player starts.
            boolean isPlaying = overlay.playButtonHidden;
            SdkConfig listener = (SdkConfig) overlay.controlListener;
            AdLog.info("ValnoLixVideoPlayer", "Control overlay play/pause clicked: " + isPlaying);
            if (isPlaying) {
                listener.player.start();
                return;
            }
            listener.player.pause();
        }
    }
}
