/*
 * Video splash view that fills itself with a VideoPlayerView and plays the ad unit's local file.
 * release runs at most once, guarded by the destroyed flag, and is reached from destroy or from
 * setting visibility to GONE. After release, pause and resume do nothing. resume schedules a
 * SplashShowRunnable on the video view 200 ms later, keeping only the newest one pending.
 */
package com.milavex.sdk.core;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.milavex.sdk.base.models.MilavexAdUnit;

//视频开屏广告视图
public class SplashAdView3 extends SplashBase {

    private final VideoPlayerView videoView;
    private Runnable pendingShow;
    private boolean destroyed;

    public static VideoPlayerView getVideoView(SplashAdView3 splashView) {
        return splashView.videoView;
    }

    /**
     * Clears the pending show runnable; the result is always null.
     */
    public static Runnable clearPendingShow(SplashAdView3 splashView, Runnable runnable) {
        splashView.pendingShow = null;
        return null;
    }

    public static boolean isDestroyed(SplashAdView3 splashView) {
        return splashView.destroyed;
    }

    public SplashAdView3(Context context) {
        super(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        params.addRule(13, -1);
        VideoPlayerView playerView = new VideoPlayerView(context);
        this.videoView = playerView;
        addView(playerView, params);
    }

    @Override
    public void setAudioMuted(boolean muted) {
        this.videoView.setMute(muted);
    }

    @Override
    public void onHidden() {
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility == View.GONE) {//消失 视图不可见
            // Errors while releasing are logged and swallowed, so the visibility change still
            // reaches super.
            try {
                if (this.videoView != null) {
                    release();
                }
            } catch (Throwable e) {
                AdLog.error("set splash ad video content error: ", e);
            }
        }
        super.setVisibility(visibility);
    }

    @Override
    public void destroy() {
        release();
        super.destroy();
    }

    private void release()//开屏广告释放对象
    {
        if (destroyed) {
            return;
        }
        this.destroyed = true;

        View view = this.videoView;
        if (view != null) {
            // The pending show is removed from the video view's queue before the player is
            // released, so it cannot run against a released player.
            Runnable action = this.pendingShow;
            if (action != null) {
                view.removeCallbacks(action);
                this.pendingShow = null;
            }
            this.videoView.release();
        }
        // Child views, including the video view, are removed, so nothing is shown after release.
        removeAllViews();
    }

    @Override
    public boolean loadResource(MilavexAdUnit adUnit) {
        // Returns false, and starts nothing, when the unit, its file path or the video view is
        // missing.
        if (adUnit == null || adUnit.getAdSourceFilePath() == null || this.videoView == null) {
            AdLog.error("---loadResource adUnit||splashFilePath null");
            return false;
        }

        String filePath = adUnit.getAdSourceFilePath();
        this.videoView.setVisibility(View.VISIBLE);
        this.videoView.setVideoSize(0, 0);
        // The prepared listener is set before the path, so it is in place when this file finishes
        // preparing.
        this.videoView.setPreparedListener(new VideoPreparedListener(this, adUnit));
        this.videoView.setVideoPath(filePath);
        return true;
    }

    @Override
    public void pause() {
        if (destroyed) {
            return;
        }
        this.videoView.pause();
    }

    @Override
    public void resume() {
        if (destroyed) {
            return;
        }
        AdLog.warn("-----showAd onResume");
        // Removing the old runnable first means repeated resume calls leave only one show pending.
        Runnable action = this.pendingShow;
        if (action != null) {
            this.videoView.removeCallbacks(action);
        }
        SplashShowRunnable splashShowRunnable = new SplashShowRunnable(this);
        this.pendingShow = splashShowRunnable;
        this.videoView.postDelayed(splashShowRunnable, 200);
    }


}
