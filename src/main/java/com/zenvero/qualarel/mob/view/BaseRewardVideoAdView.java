/*
 * Drives a full-screen rewarded ad. initViews wires views, titles and the close button; bindAdData
 * shows the shake areas and starts the countdown for image ads; startPlayback sizes the video
 * surface and starts it for video ads. A single countdownRunnable on progressHandler lowers
 * countdownSeconds once per second and, at zero, grants the reward and, for image ads, shows the
 * end card. Closing early opens a RewardDialog that pauses countdown and playback until it is
 * dismissed. The flags rewardCompleted, pausedForDialog and videoCompleted are shared by these
 * paths so reward, resume and end card do not repeat.
 */
package com.zenvero.qualarel.mob.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import callback.EndCardClickListener;
import callback.RewardDialogCallback;

import com.zenvero.qualarel.R;
import com.zenvero.qualarel.mob.ad.AdDataAccessor;
import com.zenvero.qualarel.mob.ad.AdDataModel;
import com.zenvero.qualarel.mob.ad.AdDataUtil;
import com.zenvero.qualarel.mob.ad.TemplateAd;
import com.zenvero.qualarel.mob.view.coupon.CouponCardStyle;

import config.AdConfig;

import qualarel.core.AdLoadParams;

import logging.DebugLog2;
import logging.ErrorLogger;

import util.ActivityUtils;
import qualarel.support.ShakeUtil;

/**
 * 激励视频广告 View 基类
 */
@SuppressLint("HandlerLeak")
public abstract class BaseRewardVideoAdView extends BaseAdView {

    public TextView rewardCountdownText;  // 奖励倒计时文本
    public TextView closeText;  // 关闭文本
    public ImageView loadingImage;

    // ========== 底部区域（摇一摇 + 更多）==========
    public TextView titleText;     // 产品标题
    public TextView endTitleText;     // 产品结束标题
    public TextView subTitleText;  // 副标题
    public TextView endSubTitleText;  // 副标题
    public ImageView logoImage;   // Logo

    public ImageView adsLogoImage; // Ads Logo
    public ImageView endLogoImage;   // end Logo

    // 大摇一摇区域
    public Group shakeGroup;
    public ImageView shakeImage;
    public TextView shakeDetailText;  // 想要详情
    public ImageView smallShakeImage;  // 小摇一摇

    // 小摇一摇区域
    public LinearLayout shakeLayout;

    // 更多区域
    public TextView moreText;

    // Bottom ConstraintLayout（用于切换到end卡模式时隐藏）
    public ConstraintLayout bottomLayout;

    // 倒计时相关
    public double countdownSeconds = 0;  // 当次播放剩余倒计时（秒）

    public RelativeLayout endShakeLayout;
    public ImageView endShakeImage;

    // ========== End卡 ==========
    public ConstraintLayout endLayout;
    public TextView endMoreText;
    public ImageView adImage;
    public ImageView rewardIcon;
    public ImageView rewardFireIcon;
    public TextView endMoreInfoText;

    public View couponCardView;
    /**
     * Kept so destroy can dismiss it if it is still showing.
     */
    public RewardDialog rewardDialog;
    /**
     * Set the first time the countdown reaches zero while isOpened holds; it stops
     * countdownRunnable from calling onRewardVerify a second time.
     */
    public boolean rewardCompleted;  // 是否已完成倒计时（已发放激励）
    /**
     * Set only by showRewardDialog when it actually paused a playing video, so
     * onRewardDialogDismissed resumes playback only in that case.
     */
    public boolean pausedForDialog;  // 是否因弹框而暂停的视频
    /**
     * Once true, startPlayback and resumeVideo return early and onResume skips resuming the video;
     * it is set in attachPlayer.
     */
    public boolean videoCompleted;   // 视频是否已播放完成

    /**
     * Starts with all reward flags cleared; countdownSeconds gets its real value later in
     * initViews and again in bindAdData.
     */
    public BaseRewardVideoAdView(Activity parent, AdLoadParams adLoadParams, AdDataAccessor adData, AdDataModel adDataModel, TemplateAd templateAd) {
        super(parent, adLoadParams, adData, adDataModel, templateAd);
        this.countdownSeconds = 0;
        this.rewardCompleted = false;
        this.pausedForDialog = false;
        this.videoCompleted = false;
    }

    /**
     * Inflates getLayoutId() into this view, then looks up each child; any id the subclass layout
     * lacks yields null, which is why every use below is null-checked. The whole body is wrapped
     * so that an inflation or binding error is logged rather than thrown.
     */
    @Override
    public final void initViews() {
        try {
            LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
            rewardCountdownText = findViewById(R.id.qualarel_tv_reward);
            closeText = findViewById(R.id.qualarel_tv_close);
            adImage = findViewById(R.id.qualarel_iv_ad);
            rewardIcon = findViewById(R.id.qualarel_iv_reward);
            rewardFireIcon = findViewById(R.id.qualarel_iv_reward_fire);

            // 广告相关容器
            titleText = findViewById(R.id.qualarel_tv_title);
            endTitleText = findViewById(R.id.qualarel_end_tv_title);
            volumeButton = findViewById(R.id.qualarel_iv_volume);
            loadingImage = findViewById(R.id.qualarel_iv_loading);
            textureView = findViewById(R.id.qualarel_video_view);
            subTitleText = findViewById(R.id.qualarel_tv_sub_title);
            endSubTitleText = findViewById(R.id.qualarel_end_tv_sub_title);
            logoImage = findViewById(R.id.qualarel_iv_logo);
            adsLogoImage = findViewById(R.id.qualarel_iv_ads_logo);
            bindAdsLogo(adsLogoImage, R.drawable.qualarel_ads_logo_deep_big);
            endLogoImage = findViewById(R.id.qualarel_end_iv_logo);

            // 大摇一摇区域
            shakeGroup = findViewById(R.id.qualarel_group_shake);
            endShakeLayout = findViewById(R.id.qualarel_group_end_shake);
            shakeImage = findViewById(R.id.qualarel_iv_shake);
            TextView shakeText = findViewById(R.id.qualarel_tv_shake);
            endShakeImage = findViewById(R.id.qualarel_end_iv_shake);

            // 更多区域
            moreText = findViewById(R.id.qualarel_tv_more);
            shakeDetailText = findViewById(R.id.qualarel_tv_shake_detail);

            // 小摇一摇区域
            smallShakeImage = findViewById(R.id.qualarel_iv_small_shake);
            shakeLayout = findViewById(R.id.qualarel_ll_shake);

            // Bottom ConstraintLayout
            bottomLayout = findViewById(R.id.qualarel_ct_bottom);

            // End 卡相关
            endLayout = findViewById(R.id.qualarel_end_layout);
            endMoreText = findViewById(R.id.qualarel_end_tv_more);
            endMoreInfoText = findViewById(R.id.qualarel_end_tv_more_info);
            couponCardView = findViewById(R.id.qualarel_coupon_card);

            // progressHandler must exist before bindAdData, startPlayback and the close dialog
            // run, because they all schedule countdownRunnable or showSmallShake on it.
            progressHandler = new ProgressHandler(this);

            // A configured text takes precedence; an empty or null AdConfig value falls back to
            // the bundled string.
            String moreSystem = AdConfig.knowMoreText;
            if (TextUtils.isEmpty(moreSystem)) {
                moreSystem = getContext().getString(R.string.qualarel_know_more);
            }
            if (moreText != null) {
                moreText.setText(moreSystem);
            }
            String shakeSystem = AdConfig.shakeKnowMoreText;
            if (TextUtils.isEmpty(shakeSystem)) {
                shakeSystem = getContext().getString(R.string.qualarel_shake_know_more);
            }
            if (shakeDetailText != null) {
                shakeDetailText.setText(shakeSystem);
            }

            if (isVisibleToUser()) {
                if (endMoreText != null) {
                    endMoreText.setText(getContext().getString(R.string.qualarel_shake_or_click));
                }
            } else {
                if (endMoreText != null) {
                    endMoreText.setText(getContext().getString(R.string.qualarel_click));
                }
            }

            if (endMoreInfoText != null) {
                endMoreInfoText.setText(getContext().getString(R.string.qualarel_shake_feeds));
            }
            if (adData != null) {
                // Content below is bound only for ad data that AdDataUtil accepts; otherwise the
                // titles, the countdown label and the video surface keep their layout defaults.
                if (AdDataUtil.isSupported(adData.info)) {
                    // 初始化倒计时
                    countdownSeconds = getRewardCountDownTime();
                    String defaultTag = DebugLog2.defaultTag;
                    DebugLog2.debug("QUALAREL", "reward video countdown time:" + countdownSeconds);

                    // 声音按钮（仅视频广告显示）
                    if (adData.isVideo()) {
                        if (textureView != null) {
                            textureView.setVisibility(VISIBLE);
                        }
                        if (volumeButton != null) {
                            volumeButton.setVisibility(VISIBLE);
                        }
                        if (loadingImage != null) {
                            loadingImage.setVisibility(VISIBLE);
                            ShakeUtil.startRotateAnimation(loadingImage);
                        }
                        if (volumeButton != null) {
                            // The icon reflects the muted state held by the base class.
                            if (muted) {
                                volumeButton.setImageResource(R.drawable.qualarel_volume_off_grey);
                            } else {
                                volumeButton.setImageResource(R.drawable.qualarel_volume_on_grey);
                            }
                        }
                        initSurface();
                    } else {
                        if (textureView != null) {
                            textureView.setVisibility(GONE);
                        }
                        if (volumeButton != null) {
                            volumeButton.setVisibility(GONE);
                        }
                        if (loadingImage != null) {
                            loadingImage.setVisibility(GONE);
                        }
                    }
                    // 设置标题、副标题
                    if (!TextUtils.isEmpty(adData.getTitle())) {
                        if (titleText != null) {
                            titleText.setText(adData.getTitle());
                        }
                        if (endTitleText != null) {
                            endTitleText.setText(adData.getTitle());
                        }
                    } else {
                        if (titleText != null) {
                            titleText.setText(getContext().getString(R.string.qualarel_see_web));
                        }
                        if (endTitleText != null) {
                            endTitleText.setText(getContext().getString(R.string.qualarel_see_web));
                        }
                    }

                    if (subTitleText != null) {
                        subTitleText.setText(AdDataUtil.getDescription(adData.info));
                    }
                    if (endSubTitleText != null) {
                        endSubTitleText.setText(AdDataUtil.getDescription(adData.info));
                    }

                    if (rewardCountdownText != null) {
                        // The label truncates the countdown to whole seconds, so 15.7 shows as 15.
                        rewardCountdownText.setText(getContext().getResources().getString(R.string.qualarel_reward_remaining, (int) getRewardCountDownTime()));
                    }
                }
            }

            // 关闭按钮：倒计时未结束时弹框确认，否则关闭广告
            if (closeText != null) {
                // The handler acts only when interceptClick reports false. With time remaining,
                // the user is asked to confirm in a RewardDialog; at zero or below, the ad closes
                // through templateAd.onClose.
                closeText.setOnClickListener(v -> interceptClick(getRewardCtaTarget(), isOpen -> {
                    if (!isOpen) {
                        if (countdownSeconds > 0) {
                            // 倒计时未结束：弹框确认
                            showRewardDialog();
                        } else {
                            // 倒计时已结束：关闭广告
                            if (templateAd != null) {
                                templateAd.onClose();
                            }
                        }
                    }
                }));
            }

            // CTA点击事件（摇一摇区域/更多区域）
            if (isSelfRendered()) {
                setupClickListener(true, this);
            } else {
                setInterActionListener(moreText);
                // End卡更多按钮
                if (endMoreText != null) {
                    endMoreText.setOnClickListener(new EndCardClickListener(this));
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log("BaseRewardVideoAdView", e);
        }
    }

    @Override
    public void bindAdData() {
        try {
            // When isVisibleToUser holds, the large shake group animates and is replaced by the
            // small shake layout 2 s later through showSmallShake; otherwise the shake group stays
            // hidden.
            if (isVisibleToUser()) {
                if (shakeGroup != null) {
                    shakeGroup.setVisibility(VISIBLE);
                }
                if (shakeImage != null) {
                    ShakeUtil.startShakeAnimation(shakeImage);
                }
                if (progressHandler != null) {
                    progressHandler.postDelayed(this::showSmallShake, 2000);
                }
                if (moreText != null) {
                    ShakeUtil.startPulseAnimation(moreText);
                }
            } else {
                if (shakeGroup != null) {
                    shakeGroup.setVisibility(GONE);
                }
            }
            // 无优惠券卡片时显示底部区域
            if (bottomLayout != null && !hasCouponCard()) {
                bottomLayout.setVisibility(VISIBLE);
            }
            if (isSelfRendered()) {
                setupClickListener(true, this);
            } else if (hasCouponCard()) {
                if (couponCardView != null) {
                    setInterActionListener(couponCardView);
                }
            }

            // 重置倒计时
            countdownSeconds = getRewardCountDownTime();
            // Only image ads start counting here; video ads start in startPlayback once the video
            // size is known. Removing the runnable first keeps a repeated bind from running two
            // one-second chains at once.
            if (adData != null && !adData.isVideo()) {
                if (progressHandler != null && countdownSeconds > 0) {
                    progressHandler.removeCallbacks(countdownRunnable);
                    progressHandler.postDelayed(countdownRunnable, 1000);
                }
            }
            // Skipped once isClickTriggered is set.
            if (!isClickTriggered) {
                postInteractionBinding(false, getRewardCtaTarget());
            }
            showCouponGuide();

        } catch (Throwable e) {
            ErrorLogger.log("BaseRewardVideoAdView", e);
        }
    }

    @Override
    public final void startPlayback() {
        // Does nothing after the video has completed, so a late play request cannot restart it
        // behind the end card.
        if (videoCompleted) {
            return;
        }
        try {
            if (loadingImage != null) {
                loadingImage.setVisibility(GONE);
            }
            // Without a player, a surface, a known video size or layout params, the surface keeps
            // its layout size and base playback starts without this method posting the countdown.
            if (mediaPlayer == null || textureView == null) {
                super.startPlayback();
                return;
            }
            int videoWidth = mediaPlayer.getVideoWidth();
            int videoHeight = mediaPlayer.getVideoHeight();
            if (videoWidth <= 0 || videoHeight <= 0) {
                super.startPlayback();
                return;
            }
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) textureView.getLayoutParams();
            if (params == null) {
                super.startPlayback();
                return;
            }
            int displayWidth = getResources().getDisplayMetrics().widthPixels;
            int displayHeight = getResources().getDisplayMetrics().heightPixels;
            // Compares aspect ratios by cross-multiplying: if the screen is relatively wider than
            // the video, the video fills the height and is centred horizontally; otherwise it
            // fills the width and is centred vertically. On a 1080×2160 display, a 1080×2400 video
            // gives 2,592,000 > 2,332,800, so the height is 2160 and the width is 1080/2400×2160 =
            // 972. A 1920×1080 video gets a width of 1080 and a height of 1080/1920×1080 = 607.
            if (displayWidth * videoHeight > displayHeight * videoWidth) {
                params.height = displayHeight;
                params.width = (int) ((float) videoWidth / videoHeight * displayHeight);
                params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            } else {
                params.width = displayWidth;
                params.height = (int) ((float) videoHeight / videoWidth * displayWidth);
                params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            }
            textureView.setLayoutParams(params);
            super.startPlayback();
            // The first tick is posted one second after playback starts.
            if (progressHandler != null && countdownSeconds > 0) {
                progressHandler.postDelayed(countdownRunnable, 1000);
            }
        } catch (Throwable e) {
            ErrorLogger.log("BaseRewardVideoAdView", e);
        }
    }

    /**
     * Resumes the video unless it has finished, and restarts the countdown only when
     * isResourceReady is set and time remains.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (!videoCompleted && !pausedForDialog) {
            super.resumeVideo();
        }
        try {
            if (progressHandler != null && countdownSeconds > 0 && isResourceReady
                    && (rewardDialog == null || !rewardDialog.isShowing())) {
                progressHandler.postDelayed(countdownRunnable, 1000);
            }
        } catch (Throwable e) {
            ErrorLogger.log("BaseRewardVideoAdView", e);
        }
    }

    /**
     * Pauses playback and cancels pending ticks so the reward timer does not advance while the ad
     * is in the background.
     */
    @Override
    public final void onPause() {
        super.onPause();
        pausePlayback();
        if (progressHandler != null) {
            progressHandler.removeCallbacks(countdownRunnable);
        }
    }

    // 资源释放
    @Override
    public final void destroy() {
        // 关闭已显示的弹框
        if (rewardDialog != null) {
            // The dialog is dismissed before base teardown so it does not outlive the view; a
            // failure here is only logged, and the reference is still cleared.
            try {
                if (rewardDialog.isShowing()) {
                    rewardDialog.dismiss();
                }
            } catch (Throwable e) {
                ErrorLogger.log("BaseRewardVideoAdView", e);
            }
            rewardDialog = null;
        }
        super.destroy();
        // Pending ticks are removed after base teardown; countdownRunnable also checks isDestroyed
        // itself.
        if (progressHandler != null) {
            progressHandler.removeCallbacks(countdownRunnable);
        }
    }

    @Override
    public View getOptimizeInteractionView() {
        return getRewardCtaTarget();
    }

    /**
     * Clicks and interaction binding go to the coupon card only when it is shown on a
     * non-self-rendered ad and the view exists; otherwise they go to the more text.
     */
    public View getRewardCtaTarget() {
        if (!isSelfRendered() && hasCouponCard() && couponCardView != null) {
            return couponCardView;
        }
        return moreText;
    }

    /**
     * One tick per second: it stops if the view is destroyed or detached, lowers the count by one,
     * updates the label and reposts itself while time remains. Starting from 3, the label shows 2,
     * then 1, then 0, and the zero tick handles completion.
     */
    public final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (isDestroyed || !isAttachedToWindow()) {
                    return;
                }
                Context context = getContext();
                if (context == null) {
                    return;
                }
                countdownSeconds--;
                // 更新倒计时显示
                if (rewardCountdownText != null) {
                    rewardCountdownText.setText(context.getResources().getString(R.string.qualarel_reward_remaining, (int) countdownSeconds));
                }
                if (countdownSeconds > 0) {
                    // 继续倒计时
                    if (progressHandler != null) {
                        progressHandler.postDelayed(this, 1000);
                    }
                } else {
                    // 倒计时结束
                    if (isOpened && !rewardCompleted) {
                        // 发放激励
                        if (templateAd != null) {
                            templateAd.onRewardVerify();
                        }

                        // 非视频广告：直接展示 End 卡
                        if (adData == null || !adData.isVideo()) {
                            showEndCard();
                            if (templateAd != null) {
                                templateAd.onVideoComplete();
                            }
                        }
                        rewardCompleted = true;
                    }
                    // Clears any other chain of this runnable still queued on the handler.
                    if (progressHandler != null) {
                        progressHandler.removeCallbacks(countdownRunnable);
                    }
                }
            } catch (Throwable e) {
                ErrorLogger.log(BaseRewardVideoAdView.class.getSimpleName(), e);
            }
        }
    };

    // ========== 切换到小摇一摇 ==========

    public void onCountdownHidden() {
    }

    /**
     * Replaces the large shake group with the small shake layout and its animation;
     * onCountdownHidden gives subclasses a hook first. It returns early after destroy because it
     * runs from a 2 s delayed post.
     */
    public final void showSmallShake() {
        if (isDestroyed) {
            return;
        }
        onCountdownHidden();
        if (shakeGroup != null) {
            shakeGroup.setVisibility(GONE);
        }
        if (shakeLayout != null) {
            shakeLayout.setVisibility(VISIBLE);
        }
        if (smallShakeImage != null) {
            ShakeUtil.startShakeAnimation(smallShakeImage);
        }
    }

    // ========== End 卡 ==========

    /** 是否展示优惠券卡片 */
    public boolean hasCouponCard() {
        // Returns false in this class, so the coupon-specific paths apply only when a subclass
        // overrides it.
        return false;
    }

    /** 展示 End 卡 */
    public void showEndCard() {
        // Hides the ad image, the volume button, the bottom area and both shake areas, shows the
        // end layout and moves click handling to it. The end shake layout appears and animates
        // only when isVisibleToUser holds.
        try {
            if (endLayout != null) {
                endLayout.setVisibility(VISIBLE);
            }
            if (isVisibleToUser()) {
                if (endMoreText != null) {
                    ShakeUtil.startPulseAnimation(endMoreText);
                }
            }
            if (adImage != null) {
                adImage.setVisibility(GONE);
            }
            if (volumeButton != null) {
                volumeButton.setVisibility(GONE);
            }
            if (bottomLayout != null) {
                bottomLayout.setVisibility(GONE);
            }
            if (shakeLayout != null) {
                shakeLayout.setVisibility(GONE);
            }
            if (shakeGroup != null) {
                shakeGroup.setVisibility(GONE);
            }
            if (isSelfRendered()) {
                // Falls back to the whole view when the layout has no end layout.
                setupClickListener(true, endLayout != null ? endLayout : this);
            } else {
                setInterActionListener(endMoreText);
            }
            if (isVisibleToUser()) {
                if (endShakeImage != null) {
                    ShakeUtil.startShakeAnimation(endShakeImage);
                }
                if (endShakeLayout != null) {
                    endShakeLayout.setVisibility(VISIBLE);
                }
            } else {
                if (endShakeLayout != null) {
                    endShakeLayout.setVisibility(GONE);
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log("BaseRewardVideoAdView", e);
        }
    }

    // ========== 弹框确认 ==========

    public final void showRewardDialog() {
        try {
            // Does nothing after destroy or when no live Activity hosts the view, because the
            // dialog needs one.
            if (isDestroyed) {
                return;
            }
            Activity activity = ActivityUtils.findActivity(getContext());
            if (!ActivityUtils.isAlive(activity)) {
                return;
            }
            // The dialog receives the remaining seconds truncated to int, so 7.9 becomes 7.
            rewardDialog = new RewardDialog(activity, (int) countdownSeconds, new RewardDialogCallback(this));
            rewardDialog.setOnDismissListener(this::onRewardDialogDismissed);
            rewardDialog.show();
            // 暂停倒计时
            if (progressHandler != null) {
                // The countdown is frozen while the user decides; onRewardDialogDismissed reposts
                // it.
                progressHandler.removeCallbacks(countdownRunnable);
            }
            // 暂停视频（如果正在播放）
            if (canPlayVideo() && mediaPlayer.isPlaying()) {
                pausedForDialog = true;
                pausePlayback();
            }
        } catch (Throwable e) {
            ErrorLogger.log("BaseRewardVideoAdView", e);
        }
    }

    /**
     * Dismiss listener registered in showRewardDialog. It resumes the video only if the dialog
     * paused it and the video has not completed, and it always reposts the countdown one second
     * later.
     */
    public final void onRewardDialogDismissed(DialogInterface dialog) {
        if (isDestroyed) {
            return;
        }
        // 恢复视频播放
        if (pausedForDialog) {
            pausedForDialog = false;
            if (!videoCompleted) {
                super.resumeVideo();
            }
        }
        // 恢复倒计时
        if (progressHandler != null) {
            progressHandler.removeCallbacks(countdownRunnable);
            progressHandler.postDelayed(countdownRunnable, 1000);
        }
    }

    /**
     * Marks the video as completed and switches to the end card before handing the player to the
     * base class, then reports onVideoComplete.
     */
    @Override
    public final void attachPlayer(MediaPlayer mediaPlayer) {
        videoCompleted = true;
        showEndCard();
        super.attachPlayer(mediaPlayer);
        if (templateAd != null) {
            templateAd.onVideoComplete();
        }
    }

    /**
     * Binds the cached cover image from adController (image ads only) and the logo, using a
     * placeholder when the ad has no logo URL; recycled bitmaps are skipped.
     */
    @Override
    public void onResourceReady() {
        try {
            if (isDestroyed) {
                return;
            }
            super.onResourceReady();
            // 图片广告：绑定广告图
            if (adData != null && AdDataUtil.isSupported(adData.info) && adData.hasImage() && !adData.isVideo()) {
                if (adImage != null && adController != null) {
                    Bitmap videoCover = adController.getBitmap(adController.imageKey);
                    if (videoCover != null && !videoCover.isRecycled()) {
                        adImage.setImageBitmap(videoCover);
                    }
                }
            }
            // Logo
            if (adData != null && !TextUtils.isEmpty(adData.getLogoUrl())) {
                if (adController != null) {
                    Bitmap logoBitmap = adController.getBitmap(adController.logoKey);
                    if (logoBitmap != null && !logoBitmap.isRecycled()) {
                        if (logoImage != null) {
                            logoImage.setImageBitmap(logoBitmap);
                        }
                        if (endLogoImage != null) {
                            endLogoImage.setImageBitmap(logoBitmap);
                        }
                    }
                }
            } else {
                if (logoImage != null) {
                    logoImage.setImageResource(R.drawable.qualarel_no_title);
                }
                if (endLogoImage != null) {
                    endLogoImage.setImageResource(R.drawable.qualarel_no_title);
                }
            }
            // With a coupon card and a bottom layout present, the bottom area is hidden and the
            // early return skips bindCouponCtaClick.
            bindCouponCard(couponCardView, getRewardCouponStyle());
            if (hasCouponCard()) {
                if (bottomLayout != null) {
                    bottomLayout.setVisibility(GONE);
                    return;
                }
            }
            bindCouponCtaClick(couponCardView);
        } catch (Throwable e) {
            ErrorLogger.log("BaseRewardVideoAdView", e);
        }
    }

    /**
     * Subclasses choose the coupon card style that is passed to bindCouponCard.
     */
    public abstract CouponCardStyle getRewardCouponStyle();

    /**
     * Blocks the base resume once the video has completed.
     */
    @Override
    public final void resumeVideo() {
        if (videoCompleted) {
            return;
        }
        super.resumeVideo();
    }

    /** 子类提供布局文件 id */
    public abstract int getLayoutId();

}
