/*
 * Builds a splash ad screen driven by a shake gesture. initView adds the image, the video, a 110dp
 * square ShakeView centred 82dp above the bottom, then the ad label and the countdown at the top
 * below the status bar. getShakeView returns that view and getHotRegionView returns null. With
 * withAnimation set, startAnimation is called when the view is added and again on each attach, and
 * hide is called on detach.
 */
package com.valnolix.ads.core.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import com.valnolix.ads.common.utils.DensityUtils;
import com.valnolix.ads.common.utils.DeviceInfo;
import com.valnolix.ads.common.video.VideoPlayerView;

public class SplashShakeLayout extends BaseSplashLayout {

    /**
     * Set by addShakeView during initView; null before that.
     */
    private ShakeView shakeView;

    public SplashShakeLayout(Context context) {
        super(context);
    }

    public SplashShakeLayout(Context context, Builder builder) {
        super(context, builder);
    }

    public static class Builder extends BaseSplashLayout.Builder {
        @Override
        public SplashShakeLayout build(Context context) {
            return new SplashShakeLayout(context, this);
        }
    }

    @Override
    public ShakeView getShakeView() {
        return shakeView;
    }

    @Override
    public View getHotRegionView() {
        return null;
    }

    @Override
    public void initView() {
        setClipChildren(false);
        addImageView();
        addVideoView();
        addShakeView();
        addAdvertisementView();
        addSkipView();
        updateMutePosition();
    }

    private void addSkipView() {
        countdownView = new CountdownView(getContext());
        countdownView.setDuration(adConfig.duration);
        countdownView.setTextColor(Color.parseColor("#FFFFFFFF"));
        countdownView.setTextSize(14);
        countdownView.setBgColor(Color.parseColor("#80000000"));
        countdownView.setOnTouchListener(adConfig.touchListener);
        countdownView.setOnClickListener(new ShakeClickListener(this));
        countdownView.setCountdownListener(new SplashShakeCountdownListener(this));

        LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // RIGHT ignores layout direction, so the control stays on the physical right side; its top
        // margin matches the ad label's row.
        param.gravity = Gravity.RIGHT;
        param.rightMargin = DensityUtils.dpToPx(getContext(), 20);
        param.topMargin = DeviceInfo.getStatusBarHeight(getContext()) + DensityUtils.dpToPx(getContext(), 11);
        addView(countdownView, param);
    }

    private void addAdvertisementView() {
        View adTextView = new AdvertisementView.Builder()
                .setHeight(31)
                .setCreativeId(creativeId)
                .build(getContext());
        LayoutParams params = (LayoutParams) adTextView.getLayoutParams();
        params.leftMargin = DensityUtils.dpToPx(getContext(), 20);
        params.topMargin = DeviceInfo.getStatusBarHeight(getContext()) + DensityUtils.dpToPx(getContext(), 11);
        adTextView.setLayoutParams(params);
        addView(adTextView);
    }

    private void addShakeView() {
        ShakeView shakeGuideView = new ShakeView(getContext());
        // A 110dp square; at density 3 that is 330px, centred horizontally.
        LayoutParams params = new LayoutParams(DensityUtils.dpToPx(getContext(), 110), DensityUtils.dpToPx(getContext(), 110));
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = DensityUtils.dpToPx(getContext(), 82);
        shakeGuideView.setLayoutParams(params);
        this.addView(shakeGuideView);
        // Started here and also in onAttachedToWindow, so attaching after initView calls
        // startAnimation a second time.
        if (withAnimation) {
            shakeGuideView.startAnimation();
        }

        shakeView = shakeGuideView;
    }

    private void updateMutePosition() {
        VideoPlayerView videoPlayerView = getVideoView();
        if (videoPlayerView != null) {
            // Posted so that ShakeVideoRunnable runs later on the UI thread; countdownView exists
            // because addSkipView runs before this in initView.
            countdownView.post(new ShakeVideoRunnable(this, videoPlayerView));
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (shakeView != null && withAnimation) {
            shakeView.startAnimation();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only on the animated path; without animation the view is not hidden on detach.
        if (shakeView != null && withAnimation) {
            shakeView.hide();
        }
    }
}
