/*
 * Starts splash video playback once the media player is prepared, notifies the owning
 * SplashAdView3 and sizes its video view to the screen. Any failure is reported as
 * action.splash.play.error, with the video URL when it is known.
 */
package com.milavex.sdk.core;

import android.media.MediaPlayer;
import android.view.ViewGroup;

import com.milavex.sdk.api.AdError;
import com.milavex.sdk.base.models.MilavexAdUnit;

import java.util.HashMap;

class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

    final SplashAdView3 owner;
    final MilavexAdUnit unit;

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        try {
            mediaPlayer.start();
            // The owner is notified right after playback starts and before the view is resized.
            owner.onVideoPrepared(unit, owner);
            AdLog.info("--loadResource video onPrepared   video_width = " + SplashAdView3.getVideoView(owner).getVideoWidth() +
                    "   video_height = " + SplashAdView3.getVideoView(owner).getVideoHeight());
            ViewGroup.LayoutParams params = SplashAdView3.getVideoView(owner).getLayoutParams();
            if (params != null) {
                // The view first takes the video's own size; it is scaled only when the unit has
                // video data and both sizes are non-zero, which also keeps the division below away
                // from zero.
                params.width = SplashAdView3.getVideoView(owner).getVideoWidth();
                params.height = SplashAdView3.getVideoView(owner).getVideoHeight();
                //动态调整视频框的宽高
                if (unit.getVideo() != null && params.width != 0 && params.height != 0) {
                    // A width-to-height ratio within 0.01 of 0.5625 (9:16) fills the whole screen.
                    // Otherwise the width becomes the screen width and the height keeps the ratio,
                    // so a 1280x720 video on a 1080-pixel-wide screen gets 1080 by 720*1080/1280 =
                    // 607 in integer math.
                    if (Math.abs((float) params.width / params.height - 0.5625F) < 0.01F) {
                        params.width = owner.getResources().getDisplayMetrics().widthPixels;
                        params.height = owner.getResources().getDisplayMetrics().heightPixels;
                    } else {
                        int videoWidth = params.width;
                        params.width = owner.getResources().getDisplayMetrics().widthPixels;
                        params.height = params.height * params.width / videoWidth;
                    }
                }
                SplashAdView3.getVideoView(owner).setLayoutParams(params);
            }
        } catch (Exception e) {
            HashMap<String, String> reportMap = new HashMap<>();
            reportMap.put("error", AdError.ERROR_AD_VIDEO_ENABLE + " " + (unit != null
                    && unit.getVideo() != null ? unit.getVideo().videoUrl : ""));
            ActionReporter.report(unit.getUuid(), reportMap, "action.splash.play.error", 0);
        }
    }

    public VideoPreparedListener(SplashAdView3 splashAdView3, MilavexAdUnit unit) {
        owner = splashAdView3;
        this.unit = unit;
    }
}
