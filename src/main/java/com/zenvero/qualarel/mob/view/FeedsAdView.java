/*
 * Shows a feed-style ad that inflates one of four image-and-text layouts chosen from the ad's
 * template type, fills in its title, image, video cover and coupon card, and scales itself to fit
 * its host container. The base class drives the lifecycle: initViews inflates the layout and looks
 * up the child views, onAttachedToWindow calls bindAdData, onResourceReady applies bitmaps once
 * loaded, and onBindComplete computes the scale. bindAdData shows a shake hint, hides it after
 * three seconds, can schedule the shake to expire, and starts progressTask, which re-posts itself
 * every second while the view is visible. The impressionSent and shakeExpired flags decide when
 * the shake listener is registered, and the three pending runnables are kept so destroy can remove
 * them.
 */
package com.zenvero.qualarel.mob.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.zenvero.qualarel.R;
import com.zenvero.qualarel.entity.AdResponse2;
import com.zenvero.qualarel.entity.AdsTemplate;
import com.zenvero.qualarel.mob.ad.AdDataAccessor;
import com.zenvero.qualarel.mob.ad.AdDataModel;
import com.zenvero.qualarel.mob.ad.AdDataUtil;
import com.zenvero.qualarel.mob.ad.TemplateAd;
import com.zenvero.qualarel.mob.view.coupon.CouponCardStyleParser;

import java.util.Random;

import logging.ErrorLogger;

import listener.CloseClickListener;
import listener.InteractionClickListener;
import listener.ReloadClickListener;
import listener.VideoMoreClickListener;

import qualarel.core.AdLoadParams;
import qualarel.support.BitmapUtil;
import qualarel.support.DensityUtil;
import qualarel.support.SafeRunnables;
import qualarel.support.ShakeUtil;
import qualarel.support.ViewUtils;

import config.AdConfig;

public class FeedsAdView extends BaseAdView {

    /**
     * Design width in dp, shared by every instance because it is static. initViews overwrites it
     * from the display metrics, and onBindComplete divides by it to get the scale.
     */
    public static int screenWidth = 375;
    /**
     * Height in dp that the host gives the ad. A value of zero or less means the view scales by
     * width alone.
     */
    public final int containerHeight;
    public int containerWidth;
    /**
     * Design height in dp of the inflated layout. getLayoutId sets it to 94 for the side-image
     * layouts and 306 for the top/bottom layouts, and onBindComplete uses it as the divisor for
     * height-based scaling.
     */
    public int templateHeight;
    public ImageView backgroundView;
    public ImageView adImageView;
    public ImageView adLogoView;
    public TextView titleView;
    public TextView subTitleView;
    public TextView moreView;
    public ImageView closeView;
    public ImageView shakeIcon;
    public TextView interactionView;
    public ConstraintLayout reloadContainer;
    public ConstraintLayout shakeLayout;
    public ConstraintLayout containerLayout;
    public View couponCardView;
    public TextView videoProgressText;
    public ProgressBar videoProgressBar;
    public Group videoGroup;
    public TextView appNameView;
    public ConstraintLayout reloadLayout;
    public TextView videoMoreView;
    /**
     * The single template type picked by getLayoutId. It stays null when adData has no template
     * type, which selects the default logo and the coupon style parsed from null.
     */
    public String feedsTemplateType;

    /**
     * Set only by onShakeTimeout. Once true, progressTask stops re-posting, resumeIfVisible
     * returns early and restartShake does nothing.
     */
    public boolean shakeExpired = false;
    /**
     * Keeps the shake listener from being registered twice. registerShakeListener sets it, and
     * every unregister path, off-screen checks and shake expiry clear it.
     */
    public boolean impressionSent = false;

    /**
     * Each pending runnable holds the exact wrapper instance that was posted, because
     * removeCallbacks only matches that same object.
     */
    private Runnable pendingTick;
    private Runnable pendingHide;
    private Runnable pendingExpire;

    /**
     * Runs once a second: it re-checks on-screen visibility through resumeIfVisible, then posts a
     * new wrapped copy of itself. The chain ends as soon as the view is destroyed, resumeAllowed
     * is false, the view is not visible to the user, or the shake has expired. Only bindAdData
     * starts it again. Because this is a lambda, this refers to the FeedsAdView, so progressTask
     * is already assigned by the time the task runs.
     */
    public final Runnable progressTask = () -> {
        try {
            if (isDestroyed || !resumeAllowed) return;
            resumeIfVisible(this);
            if (isVisibleToUser()) {
                if (!shakeExpired && !isDestroyed) {
                    if (this.progressTask != null) {
                        Runnable runnable = this.progressTask;
                        this.pendingTick = SafeRunnables.wrap(
                                SafeRunnables.nameOrDefault("FeedsAdView"), runnable);
                        postDelayed(this.pendingTick, 1000);
                    }
                }
            }
        } catch (Throwable e) {
            ErrorLogger.logError("FeedsAdView", e);
        }
    };

    /**
     * Passing -1 as the width means the full screen width in dp. For example, 1080 px at density 3
     * gives 360.
     */
    public FeedsAdView(Context context, AdLoadParams option, AdDataAccessor adData,
                       AdDataModel adDataModel, int containerWidth, int containerHeight, TemplateAd templateAd) {
        super(context, option, adData, adDataModel, templateAd);
        this.containerWidth = containerWidth;
        this.containerHeight = containerHeight;
        if (containerWidth == -1) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            this.containerWidth = (int) (dm.widthPixels / dm.density);
        }
    }

    /**
     * When the view is on screen, it registers the shake listener; the impressionSent guard makes
     * repeated ticks harmless. When the view is off screen, it clears the flag and unregisters, so
     * the next time the view appears it registers again.
     */
    public static void resumeIfVisible(FeedsAdView adView) {
        if (!adView.isVisibleToUser() || adView.shakeExpired) return;
        if (ViewUtils.isVisibleOnScreen(adView)) {
            adView.registerShakeListener();
        } else {
            adView.impressionSent = false;
            adView.unregisterShakeListener();
        }
    }

    @Override
    public View getOptimizeInteractionView() {
        return interactionView;
    }

    /**
     * Must run before anything reads templateHeight or feedsTemplateType; initViews calls it
     * first. A comma-separated value such as "a,b" makes each call pick one entry at random. An
     * unknown type, a missing type or any exception falls back to the left-image layout with
     * height 94.
     */
    private int getLayoutId() {
        try {
            if (adData != null && !TextUtils.isEmpty(adData.getTemplateType())) {
                String templateType = adData.getTemplateType();
                String[] templateTypeList = templateType.split(",");
                if (templateTypeList.length > 1) {
                    feedsTemplateType = templateTypeList[new Random().nextInt(templateTypeList.length)];
                } else {
                    feedsTemplateType = adData.getTemplateType();
                }

                if (TextUtils.equals(feedsTemplateType, AdsTemplate.FeedsTemplate.LEFT_AND_RIGHT.getValue())) {
                    templateHeight = 94;
                    return R.layout.qualarel_feeds_ad_left_image_layout;
                } else if (TextUtils.equals(feedsTemplateType, AdsTemplate.FeedsTemplate.RIGHT_AND_LEFT.getValue())) {
                    templateHeight = 94;
                    return R.layout.qualarel_feeds_ad_right_image_layout;
                } else if (TextUtils.equals(feedsTemplateType, AdsTemplate.FeedsTemplate.BOTTOM_AND_TOP.getValue())) {
                    templateHeight = 306;
                    return R.layout.qualarel_feeds_ad_top_image_layout;
                } else if (TextUtils.equals(feedsTemplateType, AdsTemplate.FeedsTemplate.TOP_AND_BOTTOM.getValue())) {
                    templateHeight = 306;
                    return R.layout.qualarel_feeds_ad_bottom_image_layout;
                } else {
                    // 都不是，默认使用左图布局
                    templateHeight = 94;
                    return R.layout.qualarel_feeds_ad_left_image_layout;
                }
            } else {
                templateHeight = 94;
                return R.layout.qualarel_feeds_ad_left_image_layout;
            }
        } catch (Throwable e) {
            ErrorLogger.logError("FeedsAdView", e);
            templateHeight = 94;
            return R.layout.qualarel_feeds_ad_left_image_layout;
        }
    }

    /**
     * Scales the whole view around its centre by volume, then counter-scales the ad logo so it
     * keeps its original size. For example, volume 0.5 gives the logo a scale of 2. The volume > 0
     * check avoids dividing by zero.
     */
    private void setPivotAndScale(View adView) {
        try {
            if (adView == null) return;
            adView.setPivotX(adView.getWidth() / 2f);
            adView.setPivotY(adView.getHeight() / 2f);
            adView.setScaleX(volume);
            adView.setScaleY(volume);
            if (volume > 0 && adLogoView != null) {
                adLogoView.setScaleY(1 / volume);
                adLogoView.setScaleX(1 / volume);
            }
        } catch (Throwable e) {
            ErrorLogger.logError("FeedsAdView", e);
        }
    }

    /**
     * Clears impressionSent before delegating, so a later registerShakeListener call is not
     * blocked.
     */
    @Override
    public final void unregisterShakeListener() {
        impressionSent = false;
        super.unregisterShakeListener();
    }

    /**
     * The remaining time is duration minus position, clamped at zero, and is treated as
     * milliseconds in the format. For example, 75500 left gives 75 seconds, shown as "01:15". The
     * progress bar uses the same position against the maximum that startPlayback sets.
     */
    @Override
    public final void onProgressTick() {
        try {
            super.onProgressTick();
            if (videoProgressBar != null) {
                videoProgressBar.setProgress(currentPosition);
            }
            if (videoProgressText != null) {
                long left = videoDuration - currentPosition;
                if (left < 0) {
                    left = 0;
                }
                videoProgressText.setText(String.format("%02d:%02d", (int) (left / 1000) / 60, (int) (left / 1000) % 60));
            }
        } catch (Throwable e) {
            ErrorLogger.logError("FeedsAdView", e);
        }
    }

    /**
     * initViews calls this only for video ads. It returns immediately when the inflated layout has
     * no reload container. The app-name label is hidden when getLogoTitle is empty; otherwise it
     * shows that title. The reload and "more" controls get their click listeners before
     * initSurface is called.
     */
    public final void setupReloadLayout() {
        try {
            reloadContainer = findViewById(R.id.qualarel_ct_reload);
            if (reloadContainer == null) return;
            ImageView iconView = findViewById(R.id.qualarel_iv_app_logo);
            appNameView = findViewById(R.id.qualarel_tv_app);
            videoMoreView = findViewById(R.id.qualarel_tv_video_more);
            reloadLayout = reloadContainer.findViewById(R.id.qualarel_reload_layout);
            if (videoMoreView != null) {
                videoMoreView.setOnClickListener(new VideoMoreClickListener(FeedsAdView.this));
            }
            if (appNameView != null) {
                String logoTitle = getLogoTitle();
                if (TextUtils.isEmpty(logoTitle)) {
                    appNameView.setVisibility(View.GONE);
                } else {
                    appNameView.setVisibility(View.VISIBLE);
                    appNameView.setText(logoTitle);
                }
            }
            if (videoGroup != null) {
                videoGroup.setVisibility(View.VISIBLE);
            }

            if (reloadLayout != null) {
                reloadLayout.setOnClickListener(new ReloadClickListener(FeedsAdView.this));
            }

            initSurface();
        } catch (Throwable e) {
            ErrorLogger.logError("FeedsAdView", e);
        }
    }

    /**
     * Calls the base unregister directly, then marks the shake as permanently expired for this
     * view. That stops the progress loop and blocks resumeIfVisible and restartShake. It does
     * nothing after destroy.
     */
    public final void onShakeTimeout() {
        if (isDestroyed) return;
        impressionSent = false;
        super.unregisterShakeListener();
        shakeExpired = true;
    }

    /**
     * The reload container becomes visible as soon as a player is attached; onResume hides it
     * again if the player is already playing.
     */
    @Override
    public final void attachPlayer(MediaPlayer mediaPlayer) {
        super.attachPlayer(mediaPlayer);
        if (reloadContainer != null) {
            reloadContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * isPlaying can throw IllegalStateException when the player is in a bad state. That exception
     * is swallowed, so the visibility of the video views just stays as it was.
     */
    @Override
    public final void onResume() {
        try {
            super.onResume();
            resumeVideo();
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        if (videoGroup != null) {
                            videoGroup.setVisibility(View.VISIBLE);
                        }
                        if (reloadContainer != null) {
                            reloadContainer.setVisibility(View.GONE);
                        }
                    }
                } catch (IllegalStateException ignored) {
                }
            }
        } catch (Throwable e) {
            ErrorLogger.logError("FeedsAdView", e);
        }
    }

    /**
     * Puts the ad image in place with 2 dp rounded corners once resources are loaded. For video
     * ads, it shows the cover blurred behind the video, uses the unblurred cover if blurring
     * fails, and sets black if the cover is missing or recycled. The subtitle is filled in only
     * when coupon info exists, and the coupon card is styled from the chosen template type.
     */
    @Override
    public final void onResourceReady() {
        try {
            super.onResourceReady();

            // image
            if (adData != null && adData.hasImage()) {
                if (adController != null && adController.getBitmap(adController.imageKey) != null
                        && !adController.getBitmap(adController.imageKey).isRecycled() && adImageView != null) {
                    Bitmap bitmap = adController.getBitmap(adController.imageKey);
                    ImageView imageView = adImageView;
                    if (bitmap != null && !bitmap.isRecycled() && imageView != null) {
                        try {
                            Context context = imageView.getContext();
                            if (context != null) {
                                Bitmap roundBitmap = BitmapUtil.roundCorners(bitmap, DensityUtil.dp2px(context, 2));
                                if (roundBitmap != null && !roundBitmap.isRecycled()) {
                                    imageView.setImageBitmap(roundBitmap);
                                }
                            }
                        } catch (Throwable e) {
                            ErrorLogger.logError("AdImageUtil", e);
                        }
                    }
                }
            }

            // video
            if (adData != null && adData.hasVideo()) {
                if (backgroundView != null) {
                    backgroundView.setVisibility(View.VISIBLE);
                    if (adController != null && adController.getBitmap(adController.videoCoverKey) != null) {
                        if (!adController.getBitmap(adController.videoCoverKey).isRecycled()) {
                            Bitmap originBitmap = adController.getBitmap(adController.videoCoverKey);
                            Bitmap blurBitmap = BitmapUtil.blur(originBitmap);
                            if (blurBitmap != null && !blurBitmap.isRecycled()) {
                                backgroundView.setImageBitmap(blurBitmap);
                            } else {
                                backgroundView.setImageBitmap(originBitmap);
                            }
                        } else {
                            backgroundView.setBackgroundColor(Color.BLACK);
                        }
                    } else {
                        backgroundView.setBackgroundColor(Color.BLACK);
                    }
                }
            }

            // 副标题
            if (adData != null && adData.hasCouponInfo()) {
                if (subTitleView != null) {
                    subTitleView.setText(adData.getDescription());
                }
            }

            // 优惠券
            bindCouponCard(couponCardView, CouponCardStyleParser.parseCardStyle(feedsTemplateType));
            bindCouponCtaClick(couponCardView);
        } catch (Throwable e) {
            ErrorLogger.logError("FeedsAdView", e);
        }
    }


    @Override
    public final void destroy() {
        // Pending progress ticks, hint-hide and shake-expiry tasks are removed before base
        // teardown. A tick that still runs sees isDestroyed and stops.
        removeCallbacks(pendingTick);
        // progressHandler is null if bindAdData never ran while visible; in that case no hide or
        // expiry task was ever posted.
        if (progressHandler != null) {
            progressHandler.removeCallbacks(pendingHide);
            progressHandler.removeCallbacks(pendingExpire);
        }
        super.destroy();
    }

    /**
     * After expiry, the shake cannot be restarted.
     */
    @Override
    public final void restartShake() {
        if (shakeExpired) return;
        super.restartShake();
    }

    /**
     * getLayoutId runs inside the inflate call, so feedsTemplateType and templateHeight are set
     * before the logo choice below reads them.
     */
    @Override
    public final void initViews() {
        try {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            inflater.inflate(getLayoutId(), this, true);

            backgroundView = findViewById(R.id.qualarel_iv_background);
            titleView = findViewById(R.id.qualarel_tv_title);
            subTitleView = findViewById(R.id.qualarel_tv_sub_title);
            closeView = findViewById(R.id.qualarel_iv_close);
            adImageView = findViewById(R.id.qualarel_iv_ad);
            adLogoView = findViewById(R.id.qualarel_iv_ad_logo);
            ImageView iconView = findViewById(R.id.qualarel_iv_logo);
            if (adLogoView != null) {
                int logoResId = R.drawable.qualarel_ads_logo_deep_small;
                // The top/bottom-image layouts use the light logo; every other layout uses the
                // small deep logo.
                if (TextUtils.equals(feedsTemplateType, AdsTemplate.FeedsTemplate.BOTTOM_AND_TOP.getValue()) ||
                        TextUtils.equals(feedsTemplateType, AdsTemplate.FeedsTemplate.TOP_AND_BOTTOM.getValue())) {
                    logoResId = R.drawable.qualarel_ads_logo_light;
                }
                applyHideIconLogo(adLogoView, logoResId);
            }

            moreView = findViewById(R.id.qualarel_tv_more);
            textureView = findViewById(R.id.qualarel_video_view);
            volumeButton = findViewById(R.id.qualarel_iv_volume);
            videoProgressText = findViewById(R.id.qualarel_tv_video_progress);
            videoProgressBar = findViewById(R.id.qualarel_video_progress);
            videoGroup = findViewById(R.id.qualarel_group_video);
            shakeLayout = findViewById(R.id.qualarel_ct_shake);
            if (shakeLayout != null) {
                shakeIcon = shakeLayout.findViewById(R.id.qualarel_iv_shake);
                interactionView = shakeLayout.findViewById(R.id.qualarel_tv_interaction);
            }
            containerLayout = findViewById(R.id.qualarel_container);
            couponCardView = findViewById(R.id.qualarel_coupon_card);

            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            screenWidth = (int) (dm.widthPixels / dm.density);

            // Falls back to the 375 dp design width if the metrics give zero, so onBindComplete
            // never divides by zero.
            if (screenWidth <= 0) {
                screenWidth = 375;
            }

            // The configured button text wins; the string resource is used only when the config
            // text is empty.
            String btnText = AdConfig.knowMoreText;
            if (TextUtils.isEmpty(btnText)) {
                btnText = getContext().getString(R.string.qualarel_know_more);
            }

            if (moreView != null) {
                moreView.setText(btnText);
            }

            if (adData != null && adData.hasVideo()) {
                setupReloadLayout();
            }

            if (titleView != null) {
                if (adData != null) {
                    titleView.setText(adData.getAdTitle());
                }
            }
            if (closeView != null) {
                closeView.setOnClickListener(new CloseClickListener(FeedsAdView.this));
            }
        } catch (Throwable e) {
            ErrorLogger.logError("FeedsAdView", e);
        }
    }

    /**
     * INVISIBLE hides the static image but keeps its layout space for the video. The progress bar
     * maximum is set to the duration so that onProgressTick positions line up with it.
     */
    @Override
    public final void startPlayback() {
        super.startPlayback();
        if (adImageView != null) {
            adImageView.setVisibility(View.INVISIBLE);
        }
        if (videoProgressBar != null) {
            videoProgressBar.setMax(videoDuration);
        }
    }

    /**
     * Computes volume as container size over design size. For example, width 300 over screen width
     * 375 with no height gives 0.8. With height 75 over template height 94 it gives min(0.8,
     * 0.798), about 0.798. If a height is given but templateHeight is not positive, nothing is
     * scaled. A result at or below AdConfig.minScale is reported through
     * templateAd.onContainerSmall.
     */
    @Override
    public final void onBindComplete() {
        try {
            if (FeedsAdView.screenWidth > 0 && containerWidth > 0) {
                if (containerHeight <= 0) {
                    volume = (float) containerWidth / FeedsAdView.screenWidth;
                } else if (templateHeight > 0) {
                    volume = Math.min((float) containerWidth / FeedsAdView.screenWidth, (float) containerHeight / templateHeight);
                } else {
                    return;
                }
                setPivotAndScale(FeedsAdView.this);
                if (volume <= AdConfig.minScale && templateAd != null) {
                    templateAd.onContainerSmall();
                }
            }
        } catch (Throwable e) {
            ErrorLogger.logError("FeedsAdView", e);
        }
    }

    /**
     * Binding happens on attach, so the visibility checks inside bindAdData see the view in its
     * window.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        bindAdData();
    }

    /**
     * A second registration is skipped until one of the unregister paths clears impressionSent.
     */
    @Override
    public final void registerShakeListener() {
        if (impressionSent) return;
        super.registerShakeListener();
        impressionSent = true;
    }

    public String getFeedsTemplateType() {
        return feedsTemplateType;
    }


    @Override
    public final void onPause() {
        super.onPause();
        pausePlayback();
    }

    /**
     * Returns at once when isOpened is set, and calls setOpen(true) at the end. When the view is
     * visible, it shows the shake hint and posts its hide after 3000 ms; otherwise it keeps the
     * hint hidden. It then binds clicks and starts the one-second progress loop.
     */
    @Override
    public final void bindAdData() {
        if (isOpened) return;
        try {
            if (isVisibleToUser()) {
                if (shakeLayout != null) {
                    shakeLayout.setVisibility(View.VISIBLE);
                }

                if (interactionView != null) {
                    interactionView.setOnClickListener(new InteractionClickListener(FeedsAdView.this));
                }
                if (shakeIcon != null) {
                    ShakeUtil.startShakeAnimation(shakeIcon);
                }
                if (progressHandler == null) {
                    progressHandler = new ProgressHandler(FeedsAdView.this);
                }

                Handler autoHideHandler = progressHandler;
                Runnable runnable = () -> {
                    if (!isDestroyed) {
                        if (shakeLayout != null) {
                            shakeLayout.setVisibility(View.GONE);
                        }
                    }
                };
                if (autoHideHandler != null) {
                    pendingHide = SafeRunnables.wrap(
                            SafeRunnables.nameOrDefault("FeedsAdView"), runnable);
                    autoHideHandler.postDelayed(pendingHide, 3000L);
                }

                // Any failure reading the ad info leaves this at 0, which disables automatic shake
                // expiry.
                int shakeAutoInvalid = 0;
                if (adData != null && adData.adResponse != null) {
                    try {
                        AdResponse2.AdInfo adInfo = AdDataUtil.getAdInfo(adData.adResponse);
                        if (adInfo != null) {
                            shakeAutoInvalid = adInfo.shakeAutoInvalid;
                        }
                    } catch (Throwable e) {
                        ErrorLogger.logError("AdDataUtil.getShakeAutoInvalid", e);
                        shakeAutoInvalid = 0;
                    }
                }
                boolean shakeAutoExpire = shakeAutoInvalid == 1;
                if (shakeAutoExpire) {
                    double shakeInvalidTime = 0.0;
                    if (adData != null && adData.adResponse != null) {
                        try {
                            AdResponse2.AdInfo adInfo = AdDataUtil.getAdInfo(adData.adResponse);
                            if (adInfo != null) {
                                shakeInvalidTime = adInfo.shakeInvalidTime;
                            }
                        } catch (Throwable e) {
                            ErrorLogger.logError("AdDataUtil.getShakeInvalidTime", e);
                            shakeInvalidTime = 0.0;
                        }
                    }
                    // Converts seconds from the ad info to milliseconds. For example, 2.5 gives
                    // 2500 ms. NaN becomes 0, which posts onShakeTimeout to run at once.
                    long delay = (long) ((!Double.isNaN(shakeInvalidTime) ? shakeInvalidTime : 0.0) * 1000.0);
                    Handler handler = progressHandler;
                    Runnable expireTask = this::onShakeTimeout;
                    if (handler != null) {
                        pendingExpire = SafeRunnables.wrap(
                                SafeRunnables.nameOrDefault("FeedsAdView"), expireTask);
                        handler.postDelayed(pendingExpire, delay);
                    }
                }

            } else {
                if (shakeLayout != null) {
                    shakeLayout.setVisibility(View.GONE);
                }
            }

            // Self-rendered ads take clicks on the whole container; other ads take them only on
            // the "more" button.
            if (isSelfRendered()) {
                setupClickListener(true, containerLayout);
            } else {
                setInterActionListener(moreView);
            }

            // Starts the tick chain; the first run of progressTask happens one second later.
            if (isVisibleToUser() && progressTask != null) {
                Runnable runnable = progressTask;
                pendingTick = SafeRunnables.wrap(
                        SafeRunnables.nameOrDefault("FeedsAdView"), runnable);
                postDelayed(pendingTick, 1000);
            }
            // The interaction binding is posted only while no click has been triggered yet.
            if (!isClickTriggered) {
                postInteractionBinding(false, interactionView);
            }
            setOpen(true);

            showCouponGuide();
        } catch (Throwable e) {
            ErrorLogger.logError("FeedsAdView", e);
        }
    }
}
