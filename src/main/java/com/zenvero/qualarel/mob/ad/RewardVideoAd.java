/*
 * Reward-video template ad that runs full screen and reports rewards to a RewardVideoListener.
 * showAd saves the window's flags, bar colors and system UI visibility, plus insets behavior and
 * bar visibility on API 30 and up, then hides the bars. Those saved fields are put back when the
 * base show fails, and again on destroy. onActivityResume hides the bars again while the ad is
 * showing. onReset shows the earned state and builds a RewardVerifyInfo from the ad settings. It
 * then either hands that info straight to the listener as verified or passes it to
 * AdLoader.reportCallback when the server verifies. dispatchRewardResult applies a verification
 * outcome and forwards it.
 */
package com.zenvero.qualarel.mob.ad;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvero.qualarel.R$string;
import com.zenvero.qualarel.entity.AdResponse2;
import com.zenvero.qualarel.entity.BidRequestEntity;
import com.zenvero.qualarel.mob.view.BaseAdView;
import com.zenvero.qualarel.mob.view.BaseRewardVideoAdView;
import com.zenvero.qualarel.mob.view.RewardVideoHorizontalView;
import com.zenvero.qualarel.mob.view.RewardVideoVerticalAdView;

import k3.DebugLog2;
import k3.ErrorLogger;
import m3.AdListener;
import m3.RewardVerifyInfo;
import m3.RewardVideoListener;
import qualarel.core.AdLoadParams;
import qualarel.support.ActivityUtils;
import qualarel.support.AnimUtils;
import qualarel.support.SafeRunnables;

/**
 * TEMPLATE 类型：激励视频广告 (Reward Video Ad)。
 */
public class RewardVideoAd extends TemplateAd {

    /**
     * Lets the notify methods share a single guard for destroyed state and listener type before
     * calling the listener.
     */
    public interface RewardDispatcher {
        void dispatch(RewardVideoListener rewardListener);
    }

    /**
     * The saved fields are written by showAd and read by restoreSystemBars; they keep their
     * initial values if showAd could not read the window.
     */
    public int savedSystemUiVisibility = 0;
    public int savedWindowFlags = 0;
    public boolean savedFullscreen = false;
    public int savedSystemBarsBehavior = 0;
    /**
     * Defaults to visible and is updated only on API 30 and up when root insets are available.
     */
    public boolean statusBarVisible = true;
    public boolean navigationBarVisible = true;
    public int savedStatusBarColor = 0;
    public int savedNavigationBarColor = 0;

    public RewardVideoAd(Context context, AdLoadParams requestParams, RewardVideoListener listener,
            LoadCompletionHandler completionHandler, String spaceId) {
        super(context, spaceId, BidRequestEntity.SpaceScene.incentive, requestParams, listener, completionHandler);
    }


    @Override
    public final void showAd(Activity context) {
        // Save the current window state so it can be restored when the ad goes away
        try {
            // A finishing or destroyed activity gets no snapshot, and hideSystemBars returns early
            // for the same condition.
            if (context != null && !context.isFinishing() && !context.isDestroyed()) {
                Window window = context.getWindow();
                if (window != null) {
                    View decorView = window.getDecorView();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    savedWindowFlags = lp.flags;

                    savedStatusBarColor = window.getStatusBarColor();
                    savedNavigationBarColor = window.getNavigationBarColor();

                    savedSystemUiVisibility = decorView.getSystemUiVisibility();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Either layout flag counts as fullscreen; restoreSystemBars then passes
                        // !savedFullscreen to setDecorFitsSystemWindows, so a saved
                        // LAYOUT_FULLSCREEN restores with fits set to false.
                        savedFullscreen = (savedSystemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0 ||
                                (savedSystemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0;
                        if (decorView.getWindowInsetsController() != null) {
                            savedSystemBarsBehavior = decorView.getWindowInsetsController().getSystemBarsBehavior();
                        }
                        WindowInsets windowInsets = decorView.getRootWindowInsets();
                        if(windowInsets != null) {
                            statusBarVisible = windowInsets.isVisible(WindowInsets.Type.statusBars());
                            navigationBarVisible = windowInsets.isVisible(WindowInsets.Type.navigationBars());
                        }
                    }
                }
            }
        } catch (Throwable th) {
            ErrorLogger.error("RewardVideoAd", th);
        }

        // Bars are hidden before the base show so the ad first appears full screen.
        hideSystemBars(context);
        super.showAd(context);
        // The base show did not leave the ad showing, so the window is restored now instead of
        // waiting for destroy.
        if (!isShowing) {
            restoreSystemBars(context);
        }
    }

    @Override
    public final void destroy() {
        Activity activity = this.activity;
        // Restores against the activity held by the ad before base teardown runs.
        restoreSystemBars(activity);
        super.destroy();
    }

    @Override
    public final void onVideoClosed() {
        // Closing the video is reported to the listener as the end of playback.
        notifyVideoPlayEnd();
    }

    public final void notifyVideoPlayEnd() {
        RewardDispatcher dispatch = RewardVideoListener::onVideoPlayEnd;
        AdListener listener = this.listener;
        // Does nothing after destroy or when the listener is not a RewardVideoListener; listener
        // exceptions are logged, not rethrown.
        if (isDestroyed || listener == null || !(listener instanceof RewardVideoListener)) return;
        try {
            dispatch.dispatch((RewardVideoListener) listener);
        } catch (Throwable th) {
            ErrorLogger.error("RewardVideoAd", th);
        }
    }

    @Override
    public final void onReset() {
        try {
            if(adResponse == null || requestParams == null || loader == null) return;
            // The earned state is shown on screen before the reward info is built and sent.
            showRewardSuccessView();
            ErrorLogger.reportEvent(activity, 11, 0, 0, "");

            RewardVerifyInfo mRewardInfo = new RewardVerifyInfo();

            // Each setting is read on its own with its own fallback (count 0, name null, verify
            // flag 0), and a failure is logged under its own tag.
            int rewardCount = 0;
            AdResponse2 adsBean = adResponse.response;
            if (adsBean != null) {
                try {
                    AdResponse2.AdSettings2 settings = AdDataUtil.getSettings(adsBean);
                    if (settings != null) {
                        rewardCount = settings.rewardCount;
                    }
                } catch (Throwable th) {
                    ErrorLogger.error("AdDataUtil.getRewardCount", th);
                }
            }
            mRewardInfo.setRewardCount(rewardCount);

            String rewardName = null;
            adsBean = adResponse.response;
            if (adsBean != null) {
                try {
                    AdResponse2.AdSettings2 settings = AdDataUtil.getSettings(adsBean);
                    if (settings != null) {
                        rewardName = settings.rewardName;
                    }
                } catch (Throwable th) {
                    ErrorLogger.error("AdDataUtil.getRewardName", th);
                }
            }
            mRewardInfo.setRewardName(rewardName);

            mRewardInfo.setUserId(requestParams.userId);
            mRewardInfo.setRequestId(requestId);
            mRewardInfo.setExtraInfo(requestParams.extraInfo);

            int serverVerify = 0;
            adsBean = adResponse.response;
            if (adsBean != null) {
                try {
                    AdResponse2.AdSettings2 settings = AdDataUtil.getSettings(adsBean);
                    if (settings != null) {
                        serverVerify = settings.serverVerify;
                    }
                } catch (Throwable th) {
                    ErrorLogger.error("AdDataUtil.getServerVerify", th);
                }
            }
            // Only 1 selects server verification; 0, a missing setting or any other value grants
            // the reward locally.
            boolean isServerVerify = (serverVerify == 1);
            if (isServerVerify) {
                // The listener receives this ad and the info object, so the server's answer can
                // later be applied to the same info.
                AdLoader.reportCallback(requestParams.userId, requestId, requestParams.extraInfo, adResponse, new RewardVideoAdListener(this, mRewardInfo));
            } else {
                // Local path: marked verified without any network round trip.
                mRewardInfo.setVerified(true);
                notifyRewardVerify(mRewardInfo);
            }
        } catch (Throwable th) {
            ErrorLogger.error("RewardVideoAd", th);
        }
    }

    /**
     * Skipped entirely once the ad is destroyed. On failure it also records the error code and
     * message, with a null message turned into "" both in the info and in the report. The event is
     * reported with eventId only when an activity is held, and the listener is notified either
     * way.
     */
    public static void dispatchRewardResult(RewardVideoAd ad, RewardVerifyInfo rewardInfo,
            boolean verified, int errorCode, String errorMsg, int eventId) {
        try {
            if (ad.isDestroyed) return;

            rewardInfo.setVerified(verified);
            if (!verified) {
                rewardInfo.setErrorCode(errorCode);
                String safeMsg = errorMsg != null ? errorMsg : "";
                rewardInfo.setErrorMsg(safeMsg);
                if (ad.activity != null) {
                    ErrorLogger.reportEvent(ad.activity, 11, 0, eventId, safeMsg);
                }
            } else if (ad.activity != null) {
                ErrorLogger.reportEvent(ad.activity, 11, 0, eventId, "");
            }

            ad.notifyRewardVerify(rewardInfo);
        } catch (Throwable th) {
            ErrorLogger.error("RewardVideoAd", th);
        }
    }

    public final void showRewardSuccessView() {
        try {
            // Only reward-video views have the text and images updated here; other view types are
            // left alone.
            BaseAdView adView = this.adView;
            if (adView instanceof BaseRewardVideoAdView) {
                BaseRewardVideoAdView rewardView = (BaseRewardVideoAdView) adView;
                try {
                    TextView rewardText = rewardView.rewardTextView;
                    if (rewardText != null) {
                        rewardText.setText(R$string.qualarel_reward_video_success);
                    }
                    ImageView firstImage = rewardView.rewardImageView;
                    if (firstImage != null) {
                        firstImage.setVisibility(View.VISIBLE);
                    }
                    ImageView secondImage = rewardView.rewardSecondImageView;
                    if (secondImage != null) {
                        secondImage.setVisibility(View.VISIBLE);
                    }
                    // The animation runs only when both images exist.
                    firstImage = rewardView.rewardImageView;
                    if (firstImage != null) {
                        secondImage = rewardView.rewardSecondImageView;
                        if (secondImage != null) {
                            AnimUtils.animateViews(firstImage, secondImage);
                        }
                    }
                } catch (Throwable th) {
                    // View errors are logged under the view's tag, separate from the outer
                    // handler.
                    ErrorLogger.error("BaseRewardVideoAdView", th);
                }
            }
        } catch (Throwable th) {
            ErrorLogger.error("RewardVideoAd", th);
        }
    }

    public final void notifyRewardVerify(RewardVerifyInfo rewardInfo) {
        RewardDispatcher dispatch = rewardListener -> rewardListener.onRewardVerify(rewardInfo);
        AdListener listener = this.listener;
        if (isDestroyed || listener == null || !(listener instanceof RewardVideoListener)) return;
        try {
            dispatch.dispatch((RewardVideoListener) listener);
        } catch (Throwable th) {
            ErrorLogger.error("RewardVideoAd", th);
        }
    }

    /**
     * Static and leaves the saved fields alone, so calling it again on resume does not overwrite
     * the snapshot; FLAG_FULLSCREEN is set on every API level.
     */
    public static void hideSystemBars(Activity activity) {
        try {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

            Window window = activity.getWindow();
            if (window == null) return;

            View decorView = window.getDecorView();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Below API 30 the legacy visibility flags are used, posted to the decor view; from
            // API 30 the insets controller hides both bars and lets a swipe show them for a
            // moment.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
                SafeRunnables.postToView(decorView, "RewardVideoAd",
                        () -> decorView.setSystemUiVisibility(flags));
            } else {
                window.setDecorFitsSystemWindows(false);
                if (decorView.getWindowInsetsController() != null) {
                    decorView.getWindowInsetsController().hide(
                            WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    decorView.getWindowInsetsController().setSystemBarsBehavior(
                            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            }
        } catch (Throwable th) {
            ErrorLogger.error("RewardVideoAd", th);
        }
    }

    /**
     * Applies the snapshot taken by showAd; it returns early for a null, finishing or destroyed
     * activity.
     */
    public final void restoreSystemBars(Activity activity) {
        try {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
            Window window = activity.getWindow();
            if (window == null) return;
            View decorView = window.getDecorView();

            WindowManager.LayoutParams lp = window.getAttributes();
            // The whole flag word is replaced, which clears the FLAG_FULLSCREEN set by
            // hideSystemBars unless it was set when saved.
            lp.flags = savedWindowFlags;
            window.setAttributes(lp);

            window.setStatusBarColor(savedStatusBarColor);
            window.setNavigationBarColor(savedNavigationBarColor);

            decorView.setSystemUiVisibility(savedSystemUiVisibility);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                decorView.setSystemUiVisibility(savedSystemUiVisibility);
            } else {
                // On API 30 and up, the window fits system windows again only if the saved flags
                // did not mark it fullscreen.
                boolean restoredFitsSystemWindows = !savedFullscreen;
                window.setDecorFitsSystemWindows(restoredFitsSystemWindows);
                if (decorView.getWindowInsetsController() != null) {
                    decorView.getWindowInsetsController().setSystemBarsBehavior(savedSystemBarsBehavior);
                    // Each bar is shown or hidden to match what was visible when showAd ran.
                    if (statusBarVisible) {
                        decorView.getWindowInsetsController().show(WindowInsets.Type.statusBars());
                    } else {
                        decorView.getWindowInsetsController().hide(WindowInsets.Type.statusBars());
                    }

                    if (navigationBarVisible) {
                        decorView.getWindowInsetsController().show(WindowInsets.Type.navigationBars());
                    } else {
                        decorView.getWindowInsetsController().hide(WindowInsets.Type.navigationBars());
                    }
                }
            }
        } catch (Throwable th) {
            ErrorLogger.error("RewardVideoAd", th);
        }
    }

    @Override
    public final void onActivityResume() {
        super.onActivityResume();
        // While the ad is showing, the bars are hidden again 100 ms after resume, through the
        // decor view's message queue.
        if (isShowing && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            Window window = activity.getWindow();
            if (window == null) return;
            View decorView = window.getDecorView();
            Runnable hideTask = () -> {
                // Checked again because the activity may finish during the delay.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    hideSystemBars(activity);
                }
            };
            if (decorView != null) {
                decorView.postDelayed(SafeRunnables.wrap(SafeRunnables.nameOrDefault("RewardVideoAd"), hideTask), 100);
            }
        }
    }

    @Override
    public final void createAdView(TemplateAd templateAd) {
        try {
            if(adResponse == null || requestParams == null || loader == null) return;
            Activity context = this.activity;
            if (context == null && activityRef != null) context = activityRef.get();
            if(context == null) {
                DebugLog2.warn("QUALAREL", "rewardVideoAd renderView error: activity is null");
                return;
            }
            if(!ActivityUtils.isAlive(context)) {
                DebugLog2.warn("QUALAREL", "rewardVideoAd renderView error: activity is not alive");
                return;
            }
            // Orientation chooses the landscape or portrait view class and is also recorded as a
            // tracking parameter.
            int orientation = context.getResources().getConfiguration().orientation;
            tracking.putParam("orientation", orientation + "");
            if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.adView = new RewardVideoHorizontalView(context, requestParams, adResponse, loader, templateAd);
            }else {
                this.adView = new RewardVideoVerticalAdView(context, requestParams, adResponse, loader, templateAd);
            }

        } catch (Throwable th) {
            ErrorLogger.error("RewardVideoAd", th);
        }
    }
}
