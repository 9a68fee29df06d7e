/*
 * Toggles the overlay's muted flag on each click, switches the button icon to match, and, if a
 * control listener is set, passes the new state to the player.
 */
package com.valnolix.ads.common.video;

import android.view.View;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.core.ValnoLixAssets;

public final class MuteButtonClickListener implements View.OnClickListener {
    public final VideoControlOverlay overlay;

    public MuteButtonClickListener(VideoControlOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void onClick(View v) {
        VideoControlOverlay overlay = this.overlay;
        boolean wasMuted = overlay.muted;
        // The flag is flipped before the icon and listener steps, so the listener below reads the
        // new value.
        overlay.muted = !wasMuted;
        // If the overlay was not muted it is now muted, so the "off" icon is shown, and the other
        // way round.
        if (!wasMuted) {
            overlay.muteButton.setImageBitmap(ValnoLixAssets.getAsset2Bitmap(overlay.getContext(), "valnolix/ic_volume_off.webp"));
        } else {
            overlay.muteButton.setImageBitmap(ValnoLixAssets.getAsset2Bitmap(overlay.getContext(), "valnolix/ic_volume_on.webp"));
        }
        VideoControlOverlay overlay2 = this.overlay;
        if (overlay2.controlListener != null) {
            boolean muted = overlay2.muted;
            PlayerOverlayListener listener = (PlayerOverlayListener) overlay2.controlListener;
            AdLog.info("ValnoLixVideoPlayer", "Control overlay mute clicked: " + muted);
            // If the overlay was unmuted before the click, the player receives setMuted(true).
            listener.player.setMuted(muted);
        }
    }
}
