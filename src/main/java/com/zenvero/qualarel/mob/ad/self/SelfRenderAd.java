/*
 * Runs one self-rendered feed ad from load to release. The constructor builds the log proxy,
 * handler and data model, or starts released when no context exists. onAdDataReady passes the load
 * result to the loader, which calls notifyNativeFeedLoaded to hand a NativeFeedsData to the load
 * listener. Exposure comes from polling view visibility every 500 ms and then waiting
 * AdConfig.exposureDelay, or directly from clicks and shakes, and exposureStarted keeps it to one
 * report. Lifecycle events pause, resume or release the renderer, player and click optimizer.
 * release tears everything down once, after which most entry points return early.
 */
package com.zenvero.qualarel.mob.ad.self;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.zenvero.qualarel.entity.AdErrorCodes;
import com.zenvero.qualarel.entity.AdResponse2;
import com.zenvero.qualarel.entity.AdsTemplate$ShakeType;
import com.zenvero.qualarel.entity.BidRequestEntity;
import com.zenvero.qualarel.log.LogParams$ClickScene;
import com.zenvero.qualarel.mob.ad.AdDataAccessor;
import com.zenvero.qualarel.mob.ad.AdDataModel;
import com.zenvero.qualarel.mob.ad.AdDataUtil;
import com.zenvero.qualarel.mob.ad.AdDealProxy;
import com.zenvero.qualarel.mob.ad.LoadCompletionHandler;
import com.zenvero.qualarel.mob.ad.LogDataProxy;
import com.zenvero.qualarel.mob.ad.UnshownAdCache;
import com.zenvero.qualarel.mob.view.ClickOptimizeListenerFactory;
import com.zenvero.qualarel.mob.view.ClickOptimizer;

import java.lang.ref.WeakReference;

import logging.DebugLog2;
import logging.ErrorLogger;

import ads.selfrender.ActivityLifecycleListener;
import selfrender.AdActionListener;
import ads.selfrender.AdInteractionListener;
import ads.selfrender.NativeFeedListener;
import ads.selfrender.NativeFeedsData;
import ads.selfrender.RenderViewListener;
import ads.selfrender.ShakeController;

import events.AdEventListener;

import qualarel.core.AdLoadParams;

import qualarel.support.ActivityUtils;
import qualarel.support.AdHandler;
import qualarel.support.SafeRunnables;
import qualarel.support.ViewUtils;

import config.AdConfig;

public class SelfRenderAd implements AdEventListener, LifecycleObserver {
    /**
     * Fixed to feeds; it sets the load timeout, the spos_type log value as its ordinal, and the
     * data model's scene.
     */
    public final BidRequestEntity.SpaceScene spaceScene = BidRequestEntity.SpaceScene.feeds;
    public String requestId;
    public String spaceId;
    public AdLoadParams adSlot;
    public LoadCompletionHandler adLoader;
    /**
     * Held in a field so the same instance that is posted can later be removed by
     * cancelExposureChecks.
     */
    public final Runnable exposeRunnable = this::exposeIfVisible;
    private final Runnable pollRunnable = this::pollVisibility;
    public Context appContext;
    public Activity activity;
    /**
     * Set only when the constructor's context is an Activity; the activity field itself comes from
     * setActivity.
     */
    public WeakReference activityRef;
    /**
     * The activity whose lifecycle is currently observed; registerLifecycleCallbacks compares
     * against it to avoid attaching twice.
     */
    public Activity registeredActivity;
    /**
     * Used only for activities that are not LifecycleOwners, and kept so it can be unregistered
     * later.
     */
    public Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    public LogDataProxy logContext;
    public AdHandler handler;
    public ShakeController selfRenderView;
    public NativeFeedListener loadListener;
    public AdInteractionListener adListener;
    public AdDataModel adController;
    public AdDataAccessor adData;
    public AdDealProxy shakeRenderer;
    public ClickOptimizer clickOptimizer;
    public View exposureView;
    /**
     * tryExposeOnFocus acts only while this is true; release clears it.
     */
    public boolean pendingExposure = false;
    public boolean released = false;
    /**
     * True once exposure was reported or ruled out, as in onContainerSmall; it stops polling and
     * repeated reports.
     */
    public boolean exposureStarted = false;
    /**
     * Captured in onActivityPause so onActivityResume restarts video only if it was playing.
     */
    public boolean wasPlaying = false;
    public LogParams$ClickScene clickScene = LogParams$ClickScene.USER_CLICK;
    /**
     * Set by clicks, shakes and skip clicks; together with clickBlocked it makes isInteractive
     * false.
     */
    public boolean clicked = false;
    public boolean clickBlocked;
    /**
     * Touch points recorded through setDownPoint and setUpPoint and passed to reportClick and
     * handleClick.
     */
    public int downX;
    public int downY;
    public int upX;
    public int upY;
    public long startTime;
    public long endTime;
    public boolean fullyVisible;
    public boolean partiallyVisible;
    public NMPlayerView playerView;

    public SelfRenderAd(Context context, String requestId, AdLoadParams adSlot, NativeFeedListener listener, LoadCompletionHandler adLoader) {
        try {
            this.activity = null;
            // If getApplicationContext returns null the given context is used; a null context
            // leaves appContext null.
            Context applicationContext = context == null ? null : context.getApplicationContext();
            if (applicationContext == null) {
                applicationContext = context;
            }
            this.appContext = applicationContext;
            this.activityRef = (!(context instanceof Activity) ? null : new WeakReference((Activity) context));
            this.requestId = requestId != null ? requestId : "";
            this.adSlot = adSlot;
            // A null adSlot throws here, and the catch then marks the ad released and builds a
            // placeholder loader.
            String sposId = adSlot.sposId;
            this.spaceId = sposId != null ? sposId : "";
            this.loadListener = listener;
            // With no context nothing can be shown, so the ad starts released and the given loader
            // is replaced by one with an empty callback.
            if (this.appContext == null) {
                this.released = true;
                this.adLoader = LoadCompletionHandler.create(spaceScene, adSlot, null, () -> {
                });
                return;
            } else {
                this.handler = new AdHandler(this.appContext);
                this.logContext = new LogDataProxy(this.appContext);
                // Needs logContext, which is created on the line before.
                this.addRequestParams();
                AdConfig.setLoadTimeout(this.spaceScene, adSlot.loadTimeOut);
                this.adLoader = adLoader;
                // Links the loader's reports and bid info to this ad's log proxy, so later logs
                // carry the bid.
                this.adLoader.reportHolder = this.logContext;
                if (this.logContext != null) {
                    this.logContext.bidInfo = this.adLoader.controller.bidInfo;
                }
                this.adController = new AdDataModel(
                        this.appContext,
                        this.requestId,
                        this.spaceId,
                        this.spaceScene,
                        adSlot.width,
                        adSlot.height,
                        this.logContext,
                        null,
                        this.adLoader.controller
                );
            }
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
            this.released = true;
            // Keeps adLoader non-null after a failure, so handleLoadError still has a loader; a
            // loader assigned before the failure is kept.
            if (this.adLoader == null)
            {
                this.adLoader = LoadCompletionHandler.create(BidRequestEntity.SpaceScene.feeds, adSlot, null, () -> { });
            }
        }
    }

    /**
     * Tags every log built from logContext with the space id, the scene ordinal as text and the
     * request id; logContext must already exist.
     */
    public final void addRequestParams() {
        this.logContext.putParam("spos_id", spaceId);
        this.logContext.putParam("spos_type", "" + spaceScene.ordinal());
        this.logContext.putParam("c_request_id", requestId);
    }

    public static void notifyExposureFailed(int errorCode, String errorMessage, AdInteractionListener listener) {
        // A null message is sent as an empty string; any exception from the listener is logged and
        // not rethrown.
        AdListenerAction action = (l) -> l.onAdExposureFailed(errorCode, errorMessage == null ? "" : errorMessage);
        if (listener == null) return;
        try {
            action.notifyListener(listener);
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
        }
    }

    @Override
    public final void setUpPoint(int x, int y) {
        this.upX = x;
        this.upY = y;
    }

    @Override
    public final void setDownPoint(int x, int y) {
        this.downX = x;
        this.downY = y;
    }

    /**
     * Attaches to the current activity once: it returns if already attached, detaches from the
     * previous activity, then uses an AndroidX Lifecycle observer for a LifecycleOwner or else an
     * application-wide ActivityLifecycleCallbacks.
     */
    public final void registerLifecycleCallbacks() {
        try {
            if (released || activity == null) return;
            if (registeredActivity == activity) return;
            Activity previous = registeredActivity;
            if (previous != null) {
                if (previous instanceof LifecycleOwner) {
                    try {
                        ((LifecycleOwner) previous).getLifecycle().removeObserver(this);
                    } catch (Throwable ignored) {
                    }
                }
                unregisterLifecycleCallbacks(previous);
                if (registeredActivity == previous) registeredActivity = null;
            }
            if (activity instanceof LifecycleOwner) {
                ((LifecycleOwner) activity).getLifecycle().addObserver(this);
                registeredActivity = activity;
                return;
            }
            // Removes any earlier callback held in lifecycleCallbacks before the field is
            // overwritten.
            unregisterLifecycleCallbacks(activity);
            Application app = activity.getApplication();
            if (app != null) {
                lifecycleCallbacks = new ActivityLifecycleListener(this);
                // Application callbacks fire for every activity of the app; the listener gets this
                // object to forward events.
                app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
            registeredActivity = activity;
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
        }
    }

    public final void unregisterLifecycleCallbacks(Activity target) {
        // lifecycleCallbacks is cleared only when the target has an Application; errors while
        // unregistering are swallowed.
        if (lifecycleCallbacks == null || target == null) return;
        Application app = target.getApplication();
        if (app != null) {
            try {
                app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            } catch (Throwable ignored) {
            }
            lifecycleCallbacks = null;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onActivityPause() {
        try {
            if (released) return;
            // Disabling and unregistering sensors stops shake handling while the activity is in
            // the background.
            if (selfRenderView != null) {
                DebugLog2.log("SelfRenderView pauseAd");
                try {
                    selfRenderView.enabled = false;
                    selfRenderView.unregisterSensors();
                } catch (Throwable e) {
                    ErrorLogger.logError("SelfRenderView", e);
                }
            }
            if (clickOptimizer != null) clickOptimizer.pause();
            if (playerView != null) {
                // Recorded before pausing, because after pause() isPlaying would read false.
                wasPlaying = playerView.isPlaying();
                playerView.pause();
                return;
            }
            // With no player there is nothing to restart later.
            wasPlaying = false;
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onActivityResume() {
        try {
            if (released) return;
            if (selfRenderView != null) {
                DebugLog2.log("SelfRenderView resumeAd");
                try {
                    selfRenderView.enabled = true;
                    if (!selfRenderView.destroyed) {
                        // Reads the renderer's own ad data, not this object's adData field.
                        AdDataAccessor adData = selfRenderView.adData;
                        boolean resetAfterResponse = false;
                        if (adData != null) {
                            AdResponse2 response = adData.response;
                            if (response != null) {
                                try {
                                    AdResponse2.AdSettings2 settings = AdDataUtil.getSettings(response);
                                    // Missing settings, or an exception while reading them, leaves
                                    // the reset off.
                                    resetAfterResponse = settings != null && settings.resetSensitivity;
                                } catch (Throwable e) {
                                    ErrorLogger.logError("AdDataUtil.isResetSensitivityAfterResponse", e);
                                }
                            }
                        }
                        // The reset runs before sensors are re-registered, so the shake state
                        // starts fresh.
                        if (resetAfterResponse) selfRenderView.resetState();
                        if (selfRenderView.isVisibleToUser()) selfRenderView.registerSensors();
                    }
                } catch (Throwable e) {
                    ErrorLogger.logError("SelfRenderView", e);
                }
            }
            if (clickOptimizer != null) clickOptimizer.resume();

            if (playerView != null && wasPlaying) {
                playerView.resume();
            }
            // Cleared after use, so a later resume without a pause does not restart playback.
            wasPlaying = false;
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onActivityDestroy() {
        try {
            // Destroying the host activity releases the ad for good; it cannot be reused.
            release();
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
        }
    }

    public final void cancelExposureChecks() {
        // Removes only the two exposure runnables; exposureStarted is left unchanged, so exposure
        // may still be triggered directly.
        try {
            if (handler != null) {
                handler.removeSafe(pollRunnable);
                handler.removeSafe(exposeRunnable);
            }
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
        }
    }

    public final void cancelOptimizer() {
        if (clickOptimizer != null) {
            try {
                clickOptimizer.destroy();
            } catch (Throwable e) {
                ErrorLogger.logError("SelfRenderAd", e);
            } finally {
                // The field is cleared even if destroy throws, so a failed optimizer is never
                // reused.
                clickOptimizer = null;
            }
        }
    }

    public final void release() {
        if (released) return;
        try {
            // released is set first, so callbacks that come in during teardown return early.
            released = true;
            // Read before the model is cleared, so clearCache knows whether the ad was ever
            // exposed.
            boolean shown = exposureStarted;
            pendingExposure = false;
            UnshownAdCache.INSTANCE.removeAd(this);
            cancelOptimizer();
            cancelExposureChecks();
            AdHandler h = handler;
            if (h != null) {
                // After the exposure runnables are removed, all other queued handler work is
                // dropped too before the handler is forgotten.
                h.removeCallbacksAndMessages(null);
                handler = null;
            }
            if (selfRenderView != null) {
                selfRenderView.destroy();
                selfRenderView = null;
            }
            if (playerView != null) {
                playerView.destroy();
                playerView = null;
            }
            if (shakeRenderer != null) {
                shakeRenderer.clear();
                shakeRenderer = null;
            }
            if (adController != null) {
                adController.clearCache(shown);
                adController.response = null;
                adController.requestInfo = null;
                adController.contextRef = null;
                adController = null;
            }
            // Detaches from the activity's lifecycle in the same way as
            // registerLifecycleCallbacks, so no callback holds this object after release.
            Activity current = activity;
            if (current != null) {
                if (current instanceof LifecycleOwner) {
                    try {
                        ((LifecycleOwner) current).getLifecycle().removeObserver(this);
                    } catch (Throwable ignored) {
                    }
                }
                unregisterLifecycleCallbacks(current);
                if (registeredActivity == current) registeredActivity = null;
            }
            // Click state is reset and references are dropped; the ad slot, loader and request ids
            // are left as they are.
            wasPlaying = false;
            clickScene = LogParams$ClickScene.USER_CLICK;
            clicked = false;
            clickBlocked = false;
            exposureView = null;
            activity = null;
            registeredActivity = null;
            activityRef = null;
            appContext = null;
            loadListener = null;
            adListener = null;
            adData = null;
            logContext = null;
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
        }
    }

    public final void notifyExposure() {
        // adListener is read once into a local, so a concurrent release cannot null it between the
        // check and the call.
        AdInteractionListener listener = adListener;
        AdListenerAction action = l -> l.onAdExposure();
        if (listener == null) return;
        try {
            action.notifyListener(listener);
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
        }
    }

    public final void notifyClicked() {
        AdInteractionListener listener = adListener;
        AdListenerAction action = AdInteractionListener::onAdClicked;
        if (listener == null) return;
        try {
            action.notifyListener(listener);
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
        }
    }

    public final void notifyLoadError(int errorCode, String errorMessage) {
        // Load errors are dropped after release; a null message becomes an empty string.
        if (released || loadListener == null) return;
        try {
            loadListener.onLoadError(errorCode, errorMessage == null ? "" : errorMessage);
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
        }
    }

    /**
     * With no loader the error is delivered at once and true is returned; otherwise runIfInTime
     * decides whether the callback runs, and its result is returned.
     */
    public final boolean handleLoadError(int errorCode, String errorMessage) {
        if (adLoader == null) {
            notifyLoadError(errorCode, errorMessage);
            return true;
        }
        return adLoader.runIfInTime(() -> notifyLoadError(errorCode, errorMessage));
    }

    /**
     * Final step of the exposure timer: a visible view is exposed now, while a hidden one goes
     * back to 500 ms polling, because it may have been hidden during the exposure delay.
     */
    public final void exposeIfVisible() {
        try {
            if (released || exposureStarted || selfRenderView == null) return;
            View target = selfRenderView.view;
            if (target != null && ViewUtils.isVisible(target)) {
                DebugLog2.log("feedsAdView doExposure");
                doExposure();
                return;
            }
            AdHandler h = handler;
            if (h != null && !released) {
                h.postDelayedSafe(pollRunnable, 500L);
            }
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
        }
    }

    public final void doExposure() {
        // Without a model or after exposure has started this does nothing; a missing view also
        // returns before the flag is set, so exposure can be tried again.
        if (released || exposureStarted || adController == null) return;
        try {
            View target = selfRenderView != null ? selfRenderView.view : null;
            if (target == null) return;
            // The flag is set before reporting, so calls from clicks or timers that arrive
            // meanwhile do nothing.
            exposureStarted = true;
            cancelExposureChecks();
            // The listener learns of exposure only through the model's callback and not after
            // release; the report carries the view's measured size.
            adController.reportExposure(target.getWidth(), target.getHeight(), () -> {
                if (released) return;
                try {
                    notifyExposure();
                    DebugLog2.log("ad exposure success");
                } catch (Throwable e) {
                    ErrorLogger.logError("SelfRenderAd", e);
                }
            });
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
        }
    }

    @Override
    public final boolean isInteractive() {
        return !clickBlocked && !clicked;
    }

    /**
     * After a click, only a focused small event matters, and it counts as a skip; otherwise the
     * check is posted to the render view and runs later.
     */
    public final void exposeView(View view, boolean isFocused, boolean isSmall) {
        try {
            if (released) return;
            if (clicked) {
                if (isFocused && isSmall) {
                    handleSkipClick();
                }
                return;
            }
            // Ignores focused events while the renderer consumes touch during an active gesture.
            if (isFocused && selfRenderView != null && selfRenderView.consumeTouch && selfRenderView.gestureState.active) return;
            if (selfRenderView == null || adData == null || view == null) return;
            View target = selfRenderView.view;
            if (target == null) return;
            SafeRunnables.postToView(target, "SelfRenderAd", () -> checkExposure(isFocused, isSmall, target, view));
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
        }
    }

    public final void checkExposure(boolean isFocused, boolean isSmall, View root, View sourceView) {
        if (clicked) {
            if (isFocused && isSmall) {
                handleSkipClick();
            }
            return;
        }
        // Drops focused, non-small events while clicks are blocked. Example: isFocused true,
        // isSmall false and clickBlocked true give canCheck false.
        boolean canCheck = !isFocused || isSmall || !clickBlocked;
        if (!canCheck) return;
        // Repeated from exposeView because state may change before the posted runnable runs.
        if (isFocused && selfRenderView != null && selfRenderView.consumeTouch && selfRenderView.gestureState.active) return;
        try {
            fullyVisible = isSmall;
            partiallyVisible = isFocused && !isSmall;
            // Also rejects a source view that has not yet been measured, with width or height of
            // zero.
            if (!canCheck || released || clicked || selfRenderView == null || adData == null || sourceView.getWidth() <= 0 || sourceView.getHeight() <= 0) return;
            if (isFocused && selfRenderView.consumeTouch && selfRenderView.gestureState.active) return;
            // A non-focused event reuses an existing optimizer. Every other case destroys the old
            // one and creates a new one into the field, and nothing starts if creation returns
            // null.
            boolean reuse = !isFocused && clickOptimizer != null;
            if (!reuse) cancelOptimizer();
            if (reuse || (clickOptimizer = createClickOptimizer(isFocused, isSmall, root, sourceView)) != null) {
                clickOptimizer.start(isFocused);
            }
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
        }
    }

    /**
     * Builds an optimizer for sourceView inside root. Image-only clicking needs a root and a click
     * region of 1, interaction follows the renderer's consumeTouch, and shake needs a SHAKE
     * creative type plus the slot's isShakeButton. Returns null if anything throws, and
     * checkExposure then starts nothing.
     */
    public final ClickOptimizer createClickOptimizer(boolean isFocused, boolean isSmall, View root, View sourceView) {
        try {
            boolean onlyClickImageEnabled = (adData != null && root != null) && adData.getClickRegion() == 1;
            boolean interactionEnabled = selfRenderView != null && selfRenderView.consumeTouch;
            boolean shakeEnabled = adData != null && adData.getSettingCrType() == AdsTemplate$ShakeType.SHAKE.getValue() && adSlot != null && adSlot.isShakeButton;
            return ClickOptimizer.create(
                    root,
                    adData,
                    onlyClickImageEnabled,
                    shakeEnabled,
                    sourceView,
                    ClickOptimizeListenerFactory.createListener(isFocused, isSmall, interactionEnabled, new RenderViewListener(this))
            );
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
            return null;
        }
    }

    @Override
    public final void tryExposeOnFocus() {
        try {
            // Acts only while an exposure is pending for a saved view.
            if (released || !pendingExposure || exposureView == null) return;
            // Needs no click and no block (isInteractive), and the ad data must allow
            // optimization; the check then runs as focused and not small.
            if (isInteractive() && ClickOptimizer.isOptimizeEnabled(adData)) {
                exposeView(exposureView, true, false);
            }
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
        }
    }

    /**
     * One polling step: a visible view schedules exposeRunnable after AdConfig.exposureDelay, and
     * a hidden one schedules the next poll in 500 ms. Example: a view hidden for 1.2 s is polled
     * at 0, 500 and 1000 ms, then exposed after the delay once a poll sees it.
     */
    public final void pollVisibility() {
        if (released || exposureStarted) return;
        try {
            if (selfRenderView == null || handler == null) return;
            View renderTarget = selfRenderView.view;
            if (renderTarget == null) return;
            if (ViewUtils.isVisible(renderTarget)) {
                handler.postDelayedSafe(exposeRunnable, AdConfig.exposureDelay);
            } else {
                handler.postDelayedSafe(pollRunnable, 500L);
            }
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
        }
    }

    public final void onAdDataReady() {
        if (released) return;
        // Does nothing until adData is set; the loader gets the load info and calls
        // notifyNativeFeedLoaded when it finishes.
        if (adData != null && adLoader != null) {
            adLoader.onLoaded(AdDataUtil.getLoadInfo(adData.response), this::notifyNativeFeedLoaded);
        }
    }

    public final void attachActionListener() {
        if (released) return;
        if (adController != null && adLoader != null) {
            // AdActionListener gets this object, so action events from the model come back to this
            // ad.
            adController.setActionListener(new AdActionListener(this));
        }
    }

    public final void notifyNativeFeedLoaded() {
        if (loadListener == null) return;
        // The feed wraps this object with the current adData and playerView; it is built before
        // the released check but never delivered after release.
        NativeFeedsData feed = new NativeFeedsData(this, adData, playerView);
        if (released) return;
        if (loadListener != null) {
            try {
                loadListener.onNativeFeedAdLoaded(feed);
            } catch (Throwable e) {
                ErrorLogger.logError("SelfRenderAd", e);
            }
        }
    }

    /**
     * Ignores dead activities and calls after release. When the activity differs from the
     * registered one, the optimizer, pending checks, renderer and shake renderer are torn down
     * first; the new activity is then registered, and a shake renderer is built for it when ad
     * data and model exist.
     */
    public final void setActivity(Activity activity) {
        try {
            if (!ActivityUtils.isAlive(activity)) return;
            if (released) return;
            if (registeredActivity != null && registeredActivity != activity) {
                cancelOptimizer();
                cancelExposureChecks();
                if (selfRenderView != null) {
                    try {
                        selfRenderView.destroy();
                    } catch (Throwable ignored) {
                    }
                    selfRenderView = null;
                }
                if (shakeRenderer != null) {
                    try {
                        shakeRenderer.clear();
                    } catch (Throwable ignored) {
                    }
                    shakeRenderer = null;
                }
            }
            this.activity = activity;
            registerLifecycleCallbacks();
            if (shakeRenderer == null && adData != null && adController != null) {
                try {
                    shakeRenderer = new AdDealProxy(activity, adData, adController, logContext);
                } catch (Throwable e) {
                    ErrorLogger.logError("SelfRenderAd", e);
                }
            }
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
        }
    }

    @Override
    public final void onContainerSmall() {
        try {
            if (released) return;
            DebugLog2.log("ad onContainerSmall can not exposure");
            // Marks exposure as started without reporting it, so doExposure will never report this
            // ad.
            exposureStarted = true;
            cancelExposureChecks();
            // The failure code's text comes from AdErrorCodes, and notifyExposureFailed turns a
            // missing text into an empty string.
            if (adListener != null) notifyExposureFailed(70004, (String) AdErrorCodes.messages.get(70004), adListener);
            if (logContext != null) ErrorLogger.reportError(activity, logContext.buildDefaultLog(), 70004);
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
        }
    }

    @Override
    public final void handleClickFromView() {
        try {
            if (released) return;
            // Resets the scene so a click from the view is always logged as a user click.
            clickScene = LogParams$ClickScene.USER_CLICK;
            onClick(true);
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
        }
    }

    @Override
    public final void onClickFromContainer() {
        // Keeps the current clickScene, such as AUTO_CLICK or CLOSE_BUTTON, unlike
        // handleClickFromView; onClick checks released itself.
        onClick(true);
    }

    /**
     * Treats a shake as a click. It stops and drops the optimizer, makes sure exposure is reported
     * first, logs the scene as USER_SHAKE unless it is AUTO_CLICK, refreshes the expiry, reports
     * the click, and notifies the listener only when the model accepts it or there is no model.
     */
    @Override
    public final void onShakeEvent() {
        try {
            if (released) return;
            clicked = true;
            if (clickOptimizer != null) {
                try {
                    if (clickOptimizer.running) {
                        clickOptimizer.running = false;
                        clickOptimizer.stop();
                    }
                } catch (Throwable e) {
                    ErrorLogger.logError("ClickOptimizeProxy", e);
                }
            }
            cancelOptimizer();
            DebugLog2.log("ad onSensorChanged");
            // Exposure is reported before the click, so a click never comes before its exposure.
            if (!exposureStarted) doExposure();
            if (logContext != null) {
                if (clickScene != LogParams$ClickScene.AUTO_CLICK) clickScene = LogParams$ClickScene.USER_SHAKE;
                logContext.putParam("click_scene", clickScene.value);
                Context ctx = getAdContext();
                ErrorLogger.reportLog(logContext.buildDefaultLog(), 8, 1, 0, 0, ctx);
            }
            // The expiry is computed from the moment of the click.
            if (adController != null) adController.expireTime = adController.computeExpireTime(System.currentTimeMillis());
            boolean clickReported = adController != null && adController.reportClick(downX, downY, upX, upY);
            if (shakeRenderer != null) shakeRenderer.handleClick(downX, downY, upX, upY);
            // If a model exists but reportClick returns false, the listener is not told of the
            // click.
            if (clickReported) {
                ErrorLogger.reportEvent(getAdContext(), 8, 3, 0, "");
                notifyClicked();
            } else if (adController == null) {
                ErrorLogger.reportEvent(getAdContext(), 8, 3, 0, "");
                notifyClicked();
            }
            // Reset so the next interaction defaults to a user click.
            clickScene = LogParams$ClickScene.USER_CLICK;
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
        }
    }

    /**
     * Marks the ad clicked and drops the optimizer, so later exposure checks only log skips;
     * unlike a click it reports no click and notifies nobody.
     */
    public final void handleSkipClick() {
        try {
            if (released) return;
            clicked = true;
            cancelOptimizer();
            DebugLog2.log("ad onSkipClicked");
            if (logContext != null) {
                Context ctx = getAdContext();
                ErrorLogger.reportLog(logContext.buildDefaultLog(), 8, 1, 1, 0, ctx);
            }
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
        }
    }

    @Override
    public final void onIdle() {
    }

    public final Context getAdContext() {
        // Prefers the activity and falls back to the application context; both are null after
        // release.
        return (Context) (activity != null ? activity : appContext);
    }

    /**
     * Shared click path. Exposure is reported first, the click is logged with its scene, the
     * expiry is refreshed and the click is reported. With countAsClick false, clicked is left
     * alone and isInteractive stays unchanged.
     */
    public final void onClick(boolean countAsClick) {
        try {
            if (released) return;
            if (countAsClick) clicked = true;
            cancelOptimizer();
            if (!exposureStarted) doExposure();
            if (logContext != null) {
                // AUTO_CLICK and CLOSE_BUTTON keep their scene in the log; any other scene is
                // logged as USER_CLICK.
                if (clickScene != LogParams$ClickScene.AUTO_CLICK && clickScene != LogParams$ClickScene.CLOSE_BUTTON) clickScene = LogParams$ClickScene.USER_CLICK;
                logContext.putParam("click_scene", clickScene.value);
                Context ctx = getAdContext();
                ErrorLogger.reportLog(logContext.buildDefaultLog(), 8, 1, 0, 0, ctx);
            }
            boolean clickReported = false;
            if (adController != null) {
                adController.expireTime = adController.computeExpireTime(System.currentTimeMillis());
                clickReported = adController.reportClick(downX, downY, upX, upY);
                if (shakeRenderer != null) shakeRenderer.handleClick(downX, downY, upX, upY);
                if (clickReported) {
                    ErrorLogger.reportEvent(getAdContext(), 8, 3, 0, "");
                    notifyClicked();
                }
            } else {
                if (shakeRenderer != null) shakeRenderer.handleClick(downX, downY, upX, upY);
                ErrorLogger.reportEvent(getAdContext(), 8, 3, 0, "");
                notifyClicked();
            }
            if (clickScene != LogParams$ClickScene.AUTO_CLICK && clickScene != LogParams$ClickScene.CLOSE_BUTTON) clickScene = LogParams$ClickScene.USER_CLICK;
        } catch (Throwable e) {
            ErrorLogger.logError("SelfRenderAd", e);
        }
    }

    /**
     * One listener call, run by the notify methods inside their shared try/catch.
     */
    public interface AdListenerAction {
        void notifyListener(AdInteractionListener listener);
    }
}
