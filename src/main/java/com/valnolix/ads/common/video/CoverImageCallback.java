/*
 * Takes the result of loading a video cover image and applies it to a VideoControlOverlay. A null
 * bitmap or a load failure marks the player reached through the overlay's controlListener as
 * coverFailed, then refreshes its state. A real bitmap is shown in the overlay's frame cover. If
 * the player is still live and its config asks for a cover background, the bitmap is also handed
 * to a CoverBitmapTask on the shared TaskExecutors instance. The listener must be a
 * PlayerOverlayListener, because it is cast to that type to reach the player.
 */
package com.valnolix.ads.common.video;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.utils.ImageLoadCallback;
import com.valnolix.ads.common.utils.TaskExecutors;
import com.valnolix.ads.common.utils.ThreadPoolHelper;

public final class CoverImageCallback implements ImageLoadCallback {
    public final VideoControlOverlay overlay;
    public final ImageView.ScaleType scaleType;

    public CoverImageCallback(VideoControlOverlay overlay, ImageView.ScaleType scaleType) {
        this.overlay = overlay;
        this.scaleType = scaleType;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // A null bitmap takes the same path as onLoadFailed: the player is flagged and refreshed,
        // and nothing is drawn.
        if (bitmap == null) {
            if (this.overlay.controlListener != null) {
                PlayerOverlayListener listener = (PlayerOverlayListener) this.overlay.controlListener;
                AdLog.info("ValnoLixVideoPlayer", "onCoverLoadFail: ");
                VideoPlayerView player = listener.player;
                player.coverFailed = true;
                player.refreshState();
                return;
            }
            return;
        }
        if (this.overlay.frameCover != null) {
            // A null scaleType keeps whatever scale type the cover view already has.
            if (this.scaleType != null) {
                this.overlay.frameCover.setScaleType(this.scaleType);
            }
            this.overlay.frameCover.setImageBitmap(bitmap);
        }
        if (this.overlay.controlListener != null) {
            VideoPlayerView player = ((PlayerOverlayListener) this.overlay.controlListener).player;
            // No background work is started once the player has no controller or has been
            // released.
            if (player.playerController != null && !player.released) {
                VideoConfig config = player.config;
                // The cover-background task runs only when the config enables it and the bitmap
                // has not been recycled.
                if (config != null && config.coverBackground && !bitmap.isRecycled()) {
                    int poolSize = ThreadPoolHelper.poolSize;
                    TaskExecutors.INSTANCE.execute(new CoverBitmapTask(player, bitmap));
                }
            }
        }
    }

    @Override
    public void onBytesLoaded(byte[] bArr) {
    }

    @Override
    public void onLoadFailed(Exception e) {
        // Without a listener the failure is dropped silently, and no player is flagged.
        if (this.overlay.controlListener != null) {
            PlayerOverlayListener listener = (PlayerOverlayListener) this.overlay.controlListener;
            AdLog.info("ValnoLixVideoPlayer", "onCoverLoadFail: ");
            VideoPlayerView player = listener.player;
            player.coverFailed = true;
            player.refreshState();
        }
    }
}
