/*
 * Wraps an InterstitialAdCoordinator in a public ad object whose status, price and tracking data
 * come from the coordinator while it exists. init builds a forwarding listener that relays each
 * coordinator event to the caller's listener and resets status to AdStatusNone on load or show
 * errors. It also builds a lifecycle callback that passes pause and resume to the coordinator.
 * loadAd and showAd register that callback before starting work. destroyAd releases and clears the
 * coordinator, after which the overridden getters fall back to the base class values.
 */
package com.milavex.sdk.api;

import android.app.Activity;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.core.AdLog;
import com.milavex.sdk.core.AdStatus;
import com.milavex.sdk.core.BaseBiddingAd;
import com.milavex.sdk.core.InterstitialAdCoordinator;
import com.milavex.sdk.core.ThreadUtils;
import com.milavex.sdk.base.manager.AdLifecycleManager;
import com.milavex.sdk.base.utils.runtime.RuntimeProbeLoader;

import java.util.HashMap;
import java.util.Map;

public class InterstitialAd extends BaseBiddingAd {

    /**
     * Null after destroyAd, so every method that uses it checks for null first and falls back to
     * the base class or returns false.
     */
    protected InterstitialAdCoordinator adController;
    /**
     * Only replaced when init receives a non-null listener, so calling init again with null keeps
     * the earlier one.
     */
    private InterstitialAdListener listener;

    public InterstitialAd(final AdRequest adRequest, final InterstitialAdListener l) {
        super(adRequest);

        // 开始初始化参数
        init(adRequest, l);
    }

    public void init(final AdRequest adRequest, final InterstitialAdListener l) {
        AdLog.debug(String.format("InterstitialAd init: %s l: %s", adRequest, l));
        if (l != null) {
            this.listener = l;
        }
        // The wrapper reads the listener field each time an event fires, so clearing or replacing
        // the listener later affects events the coordinator has not yet delivered.
        InterstitialAdListener templ = new InterstitialAdListener() {
            @Override
            public void onInterstitialAdClick() {
                if (InterstitialAd.this.listener != null)
                    InterstitialAd.this.listener.onInterstitialAdClick();
            }

            @Override
            public void onInterstitialAdClosed() {
                if (InterstitialAd.this.listener != null)
                    InterstitialAd.this.listener.onInterstitialAdClosed();
            }

            @Override
            public void onInterstitialAdLoadCached() {
                if (InterstitialAd.this.listener != null)
                    InterstitialAd.this.listener.onInterstitialAdLoadCached();
            }

            @Override
            public void onInterstitialAdLoadError(AdError error) {
                InterstitialAd.this.status = AdStatus.AdStatusNone;
                if (InterstitialAd.this.listener != null)
                    InterstitialAd.this.listener.onInterstitialAdLoadError(error);
            }

            @Override
            public void onInterstitialAdLoadSuccess() {
                if (InterstitialAd.this.listener != null)
                    InterstitialAd.this.listener.onInterstitialAdLoadSuccess();
            }

            @Override
            public void onInterstitialAdPlayEnd() {
                if (InterstitialAd.this.listener != null)
                    InterstitialAd.this.listener.onInterstitialAdPlayEnd();
            }

            @Override
            public void onInterstitialAdShow() {
                if (InterstitialAd.this.listener != null)
                    InterstitialAd.this.listener.onInterstitialAdShow();
            }

            @Override
            public void onInterstitialAdShowError(AdError error) {
                InterstitialAd.this.status = AdStatus.AdStatusNone;
                if (InterstitialAd.this.listener != null)
                    InterstitialAd.this.listener.onInterstitialAdShowError(error);
            }
        };
        this.adController = new InterstitialAdCoordinator(adRequest, templ, 0L);
        // Nothing here registers this callback; loadAd and showAd add it to the lifecycle manager.
        this.lifecycleCallback = new AdLifecycleManager.LifecycleListener() {
            @Override
            public void onPause(Activity activity) {
                if (InterstitialAd.this.adController != null) {
                    InterstitialAd.this.adController.onPause(activity);
                }
            }

            @Override
            public void onResume(Activity activity) {
                if (InterstitialAd.this.adController != null) {
                    InterstitialAd.this.adController.onResume(activity);
                }
            }

            @Override
            public void onDestroy(Activity activity) {
                // Any tracked activity being destroyed unregisters the callback, so pause and
                // resume stop reaching the coordinator until the next load or show re-adds it.
                AdLifecycleManager.getInstance().removeLifecycleListener(InterstitialAd.this.lifecycleCallback);
            }

            @Override
            public void onCreate(Activity activity) {
            }

            @Override
            public void onStart(Activity activity) {
            }

            @Override
            public void onStop(Activity activity) {
            }
        };
    }

    public void destroyAd() {
        AdLog.debug("InterstitialAd destroyAd");
        if (this.adController != null) {
            this.adController.release();
            this.adController = null;
        }
        if (this.listener != null)
            this.listener = null;
        // The callback is also unregistered, so the lifecycle manager no longer reaches this
        // object through it.
        AdLifecycleManager.getInstance().removeLifecycleListener(this.lifecycleCallback);
    }

    @Override
    public AdStatus getAdStatus() {
        if (this.adController != null)
            return this.adController.getStatus();
        return super.getAdStatus();
    }

    @Override
    public int getBidPrice() {
        if (this.adController != null)
            return this.adController.getCurrentPrice();
        return super.getBidPrice();
    }

    @Override
    public HashMap<String, Object> getExtraInfo() {
        if (this.adController != null)
            return this.adController.getTrackParams();
        return super.getExtraInfo();
    }

    public boolean isReady() {
        // Readiness depends only on the coordinator, so this is false once destroyAd has run.
        boolean ret = (this.adController != null && this.adController.isReady());
        AdLog.debug(String.format("InterstitialAd isReady: %s %s %s", new Object[] { this.codeId, this.status, this.adController }));
        return ret;
    }

    public boolean loadAd() {
        AdLog.debug("InterstitialAd loadAd");
        // A non-null error means the load is rejected without touching the coordinator.
        final AdError error = checkLoadPrecondition(2);
        // Readiness is captured now, so the posted callback reports the state at the moment loadAd
        // was called, not when it runs.
        final boolean readyFlag = (error == null && isReady());
        // The error or cached result goes to the listener from this posted callback rather than
        // directly inside loadAd; the return value below gives the caller an immediate answer.
        ThreadUtils.post(new ThreadUtils.Callback() {
            @Override
            public void callback(Exception e) {
                if (error != null) {
                    if (listener != null)
                        listener.onInterstitialAdLoadError(error);
                    return;
                }
                if (readyFlag) {
                    if (listener != null) {
                        // If onInterstitialAdLoadSuccess replaced or cleared the listener, for
                        // example through destroyAd, the cached notification is skipped.
                        InterstitialAdListener tempListener = listener;
                        tempListener.onInterstitialAdLoadSuccess();
                        if (listener == tempListener)
                            tempListener.onInterstitialAdLoadCached();
                    }
                }
            }
        });
        // Returns false on a precondition error, true when already ready with no new load started,
        // false after destroy, and otherwise true once a load has been started.
        if (error != null)
            return false;
        if (readyFlag)
            return true;
        if (this.adController == null)
            return false;
        // Registered before load so pause and resume reach the coordinator while loading.
        AdLifecycleManager.getInstance().addLifecycleListener(this.lifecycleCallback);
        this.status = AdStatus.AdStatusLoading;
        this.adController.load();
        // Reports null data if the coordinator was cleared while load() was running.
        RuntimeProbeLoader.probe("interstitial", this, null, (this.adController == null) ? null : this.adController.getReportData());
        return true;
    }

    @Override
    public void sendLossNotification(Map<String, Object> map) {
        AdLog.debug(String.format("InterstitialAd sendLossNotification %s map = %s", new Object[] { this.adController, map }));
        if (this.adController != null)
            this.adController.sendLossNotification(map);
    }

    @Override
    public void sendWinNotification(Map<String, Object> map) {
        AdLog.debug(String.format("InterstitialAd sendWinNotification %s map = %s", new Object[] { this.adController, map }));
        if (this.adController != null)
            this.adController.sendWinNotification(map);
    }

    public void showAd(Activity activity) {
        AdLog.debug(String.format("InterstitialAd showAd: %s", activity));
        // Checks run in order: SDK init, readiness, then a live activity; each failure reports
        // asynchronously through notifyShowError and stops.
        if (!MilaVexSdk.getInstance().isInit()) {
            notifyShowError(AdError.ERROR_AD_NOT_INIT);
            return;
        }
        if (!isReady()) {
            notifyShowError(AdError.ERROR_AD_NOT_READY);
            return;
        }
        // A dead or null activity is replaced by the top activity, and the show fails only if that
        // is not alive either.
        if (!AdLifecycleManager.isAlive(activity)) {
            activity = AdLifecycleManager.getTopActivity();
            if (!AdLifecycleManager.isAlive(activity)) {
                notifyShowError(AdError.ERROR_AD_ACTIVITY_IS_NULL);
                return;
            }
        }
        try {
            // Removing before adding leaves this callback registered once, even when loadAd
            // already added it.
            AdLifecycleManager.getInstance().removeLifecycleListener(this.lifecycleCallback);
            AdLifecycleManager.getInstance().addLifecycleListener(this.lifecycleCallback);
            this.adController.show(activity);
            // Status becomes playing only if show() returns normally; an exception is only logged
            // and is not reported to the listener.
            this.status = AdStatus.AdStatusPlaying;
        } catch (Exception e) {
            AdLog.error("MilaVexSdk Interstitial error: ", e);
        }
    }

    private void notifyShowError(final AdError error) {
        // With a zero delay the error still reaches the listener from a posted task rather than
        // inside showAd, and that task resets status to AdStatusNone.
        ThreadUtils.postDelayed((ThreadUtils.Task) new ThreadUtils.Callback() {
            @Override
            public void callback(Exception e) {
                InterstitialAd.this.status = AdStatus.AdStatusNone;
                AdLog.debug(String.format("InterstitialAd invoke onInterstitialAdShowError l: %s error = %s", new Object[] { InterstitialAd.this.listener, error }));
                if (listener != null)
                    listener.onInterstitialAdShowError(error);
            }
        }, 0L);
    }
}
