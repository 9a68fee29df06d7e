/*
 * Wraps a RewardAdCoordinator behind a public rewarded-video API that loads, reports bid results
 * and shows an ad. The caller's listener sits behind a forwarding listener, and app Activity
 * lifecycle events reach the coordinator through a listener registered with AdLifecycleManager
 * during load and show. The usual order is constructor, loadAd, then showAd once isReady is true,
 * and destroyAd when done. After destroyAd the coordinator and listener are null, so status, price
 * and extra info come from BaseBiddingAd and no further callbacks reach the caller.
 */
package com.milavex.sdk.api;

import android.app.Activity;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.core.AdLog;
import com.milavex.sdk.core.AdStatus;
import com.milavex.sdk.core.BaseBiddingAd;
import com.milavex.sdk.core.CrashReporter;
import com.milavex.sdk.core.RewardAdCoordinator;
import com.milavex.sdk.core.ThreadUtils;
import com.milavex.sdk.base.manager.AdLifecycleManager;
import com.milavex.sdk.base.utils.runtime.RuntimeProbeLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * 激励视频 API 实现
 */
public class RewardAd extends BaseBiddingAd {

    /**
     * The caller's listener; destroyAd sets it to null, which silences every forwarded callback.
     */
    private RewardAdListener listener;
    /**
     * Null after destroyAd; every method checks it before use.
     */
    protected RewardAdCoordinator adImpl;

    /**
     * Keeps any existing listener when given null, then builds the forwarding listener and the
     * lifecycle listener that share this object's fields.
     */
    private void init(AdRequest request, RewardAdListener listener) {
        if (listener != null) {
            this.listener = listener;
        }

        // 转发给当前监听者（销毁后不再回调）
        RewardAdListener rewardAdListener = new RewardAdListener() {
            @Override
            public void onRewardAdLoadSuccess() {
                if (RewardAd.this.listener != null) {
                    RewardAd.this.listener.onRewardAdLoadSuccess();
                }
            }

            @Override
            public void onRewardAdLoadError(AdError error) {
                // A failed load returns status to none so the ad no longer reports loading.
                status = AdStatus.AdStatusNone;
                if (RewardAd.this.listener != null) {
                    RewardAd.this.listener.onRewardAdLoadError(error);
                }
            }

            @Override
            public void onRewardAdClosed() {
                if (RewardAd.this.listener != null) {
                    RewardAd.this.listener.onRewardAdClosed();
                }
            }

            @Override
            public void onRewardAdPlayStart() {
                if (RewardAd.this.listener != null) {
                    RewardAd.this.listener.onRewardAdPlayStart();
                }
            }

            @Override
            public void onRewardAdPlayEnd() {
                if (RewardAd.this.listener != null) {
                    RewardAd.this.listener.onRewardAdPlayEnd();
                }
            }

            @Override
            public void onRewardAdShow() {
                if (RewardAd.this.listener != null) {
                    RewardAd.this.listener.onRewardAdShow();
                }
            }

            @Override
            public void onRewardAdShowError(AdError error) {
                // A failed show resets status the same way a failed load does.
                status = AdStatus.AdStatusNone;
                if (RewardAd.this.listener != null) {
                    RewardAd.this.listener.onRewardAdShowError(error);
                }
            }

            @Override
            public void onRewardAdClick() {
                if (RewardAd.this.listener != null) {
                    RewardAd.this.listener.onRewardAdClick();
                }
            }

            @Override
            public void onAdSkip() {

            }

            @Override
            public void onRewardAdLoadCached() {
                if (RewardAd.this.listener != null) {
                    RewardAd.this.listener.onRewardAdLoadCached();
                }
            }

            @Override
            public void onRewardVerify() {
                if (RewardAd.this.listener != null) {
                    RewardAd.this.listener.onRewardVerify();
                }
            }
        };
        adImpl = new RewardAdCoordinator(request, rewardAdListener, 0L);

        // Passes resume and pause through to the coordinator; create, start and stop are ignored.
        lifecycleCallback = new AdLifecycleManager.LifecycleListener() {
            @Override
            public void onCreate(Activity activity) {
            }

            @Override
            public void onResume(Activity activity) {
                if (adImpl != null) {
                    adImpl.onResume(activity);
                }
            }

            @Override
            public void onPause(Activity activity) {
                if (adImpl != null) {
                    adImpl.onPause(activity);
                }
            }

            @Override
            public void onStart(Activity activity) {
            }

            @Override
            public void onStop(Activity activity) {
            }

            @Override
            public void onDestroy(Activity activity) {
                // The listener removes itself when any Activity is destroyed; loadAd or showAd
                // adds it again.
                AdLifecycleManager.getInstance().removeLifecycleListener(lifecycleCallback);
            }
        };
    }

    /**
     * 构造函数
     */
    public RewardAd(AdRequest request, RewardAdListener listener) {
        super(request);
        init(request, listener);
    }

    public void destroyAd() {
        AdLog.debug("RewardAd destroyAd");

        if (adImpl != null) {
            // Resets the coordinator before dropping it, so status, price and extra info fall back
            // to BaseBiddingAd from here on.
            adImpl.reset();
            adImpl = null;
        }

        if (listener != null) {
            listener = null;
        }
        // Unregisters the lifecycle listener so the manager no longer holds this ad.
        AdLifecycleManager.getInstance().removeLifecycleListener(lifecycleCallback);
    }

    @Override
    public AdStatus getAdStatus() {
        return adImpl != null ? adImpl.getStatus() : super.getAdStatus();
    }

    @Override
    public int getBidPrice() {
        return adImpl != null ? adImpl.getPrice2() : super.getBidPrice();
    }

    @Override
    public HashMap<String, Object> getExtraInfo() {
        return adImpl != null ? adImpl.getReportParams() : super.getExtraInfo();
    }

    /**
     * 广告是否已经准备好
     *
     * @return 是否准备好
     */
    public boolean isReady() {
        // A destroyed ad is never ready.
        return adImpl != null ? adImpl.isReady() : false;
    }

    /**
     * 加载广告函数，调用后广告状态变为加载中，加载结果通过监听回调
     *
     * @return 加载状态
     */
    public boolean loadAd() {
        AdLog.debug("RewardAd loadAd");
        // The precondition error and the ready flag are computed now, but the listener is told
        // later on the posted task, after loadAd has returned.
        AdError error = checkLoadPrecondition(5);
        // A ready flag is only computed when preconditions pass.
        boolean ready = error == null && isReady();
        ThreadUtils.post(new ThreadUtils.TaskCallback() {
            @Override
            public void callback(Exception e) {
                if (error != null && listener != null) {
                    listener.onRewardAdLoadError(error);
                } else if (ready && listener != null) {
                    // Keeps the listener in a local so the cached callback goes out only if the
                    // success callback did not destroy the ad or swap the listener. For example,
                    // destroyAd inside onRewardAdLoadSuccess makes listener null, so
                    // onRewardAdLoadCached is skipped.
                    RewardAdListener ls = listener;
                    ls.onRewardAdLoadSuccess();
                    if (listener == ls) {
                        ls.onRewardAdLoadCached();
                    }
                }
            }
        });
        // Returns false on a precondition error and true when an ad is already ready, without
        // starting a new load. It also returns false after destroyAd; otherwise a real load
        // starts.
        if (error != null) {
            return false;
        } else if (ready) {
            return true;
        } else if (adImpl == null) {
            return false;
        }
        // Registered before load so the coordinator sees resume and pause while it loads.
        AdLifecycleManager.getInstance().addLifecycleListener(lifecycleCallback);
        status = AdStatus.AdStatusLoading;
        adImpl.load();

        RuntimeProbeLoader.probe(
                "reward", this, null,
                adImpl == null ? null : adImpl.getReportInfo()
        );

        return true;
    }

    /**
     * 向竞价平台上报竞价失败
     */
    @Override
    public void sendLossNotification(Map<String, Object> map) {
        AdLog.debug(String.format("RewardAd sendLossNotification %s map = %s", adImpl, map));
        if (adImpl != null) {
            // Forwarded only while the coordinator exists; after destroyAd, loss reports are
            // dropped.
            adImpl.reportLoss(map);
        }
    }

    /**
     * 向竞价平台上报竞价成功
     */
    @Override
    public void sendWinNotification(Map<String, Object> map) {
        AdLog.debug(String.format("RewardAd sendWinNotification %s map = %s", adImpl, map));
        if (adImpl != null) {
            // Forwarded only while the coordinator exists; after destroyAd, win reports are
            // dropped.
            adImpl.reportWin(map);
        }
    }

    /**
     * 展示函数，调用后触发展示广告的动作。展示结果通过回调获知
     */
    public void showAd(Activity activity) {
        try {
            AdLog.debug(String.format("RewardAd showAd: %s", activity));
            AdError error;
            if (!MilaVexSdk.getInstance().isInit()) {
                error = AdError.ERROR_AD_NOT_INIT;
            } else if (!isReady()) {
                error = AdError.ERROR_AD_NOT_READY;
            } else {
                // Falls back to the top Activity when the given one is not alive, for example null
                // or finishing.
                if (!AdLifecycleManager.isAlive(activity)) {
                    activity = AdLifecycleManager.getTopActivity();
                }
                if (AdLifecycleManager.isAlive(activity)) {
                    // Removing before adding keeps one registration even if loadAd already added
                    // the listener.
                    AdLifecycleManager.getInstance().removeLifecycleListener(lifecycleCallback);
                    AdLifecycleManager.getInstance().addLifecycleListener(lifecycleCallback);
                    adImpl.show(activity);
                    // Status becomes playing only after show returns without throwing.
                    status = AdStatus.AdStatusPlaying;
                    return;
                } else {
                    error = AdError.ERROR_AD_ACTIVITY_IS_NULL;
                }
            }
            // Unlike loadAd, show errors are reported synchronously on the caller's thread.
            if (listener != null) {
                listener.onRewardAdShowError(error);
            }
        } catch (Exception e) {
            // Exceptions are reported, not rethrown, so a failed show does not crash the caller,
            // and no show-error callback is sent.
            CrashReporter.report(getClass().getSimpleName() + " " + e);
        }
    }
}
