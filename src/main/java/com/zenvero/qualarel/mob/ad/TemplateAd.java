/*
 * Drives one ad request from loading through display, clicks and teardown, for feeds, splash,
 * interstitial and incentive placements. The constructor wires up a loader, a log holder and a
 * completion scheduler. loadAd starts the load, and checkAndLoad lets the scheduler decide whether
 * onAdLoaded fires. A show call then builds the subclass's view through createAdView: showAd shows
 * it in a full-screen dialog, while showInGroup and getAdView put it in a container. Touch, size
 * and click callbacks from the view feed a renderer that is rebuilt whenever the host Activity
 * changes. Host lifecycle events reach the ad through a lifecycle observer or Application
 * callbacks, and destroy releases everything once, after which no listener event is delivered.
 */
package com.zenvero.qualarel.mob.ad;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.zenvero.qualarel.entity.AdErrorCodes;
import com.zenvero.qualarel.entity.BidRequestEntity;
import com.zenvero.qualarel.log.LogParams$ClickScene;
import com.zenvero.qualarel.mob.view.BaseAdView;
import com.zenvero.qualarel.util.DeviceUtils;

import java.lang.ref.WeakReference;

import logging.DebugLog2;
import logging.ErrorLogger;

import listener.AdListener;

import tracker.AdTracker2;

import event.AdEventListener;

import qualarel.core.AdLoadParams;

import config.AdConfig;

import qualarel.support.ActivityResolver;
import qualarel.support.ActivityUtils;
import qualarel.support.AdHandler;
import qualarel.support.ThrowableUtils;

/**
 * 广告基类
 * 
 * 用于处理广告的加载、展示和交互
 * 
 * 本类作为核心控制器，协调各个组件的工作，包括：
 * 1. 广告内容的加载和展示
 * 2. 广告点击事件的处理
 * 3. 广告曝光的统计
 * 4. 广告生命周期的管理
 * 5. 错误处理
 * 
 * 支持的广告类型：
 * - 信息流广告 (Feeds)
 * - 开屏广告 (Splash)
 * - 插屏广告 (Interstitial)
 * - 激励视频广告 (Incentive)
 * 
 * @see AdControllerProxy
 */
public abstract class TemplateAd implements AdEventListener, LifecycleObserver {

    /**
     * Callback shape used by dispatchToListener, so that each notify method supplies only the
     * listener call while the destroyed check, the null check and exception logging stay in one
     * place.
     */
    public interface AdListenerAction {
        void invoke(AdListener listener);
    }

    /**
     * Client request id, copied into the log as c_request_id and printed by destroy.
     */
    public String requestId;

    /** 消息处理器，用于投递超时与延迟检查任务 */
    public AdHandler taskQueue;

    /**
     * Placement type. It decides which show path is allowed (feeds only in a container, incentive
     * only in a dialog), the exposure delay and whether the window callback is hooked. Its ordinal
     * is logged as spos_type.
     */
    public final BidRequestEntity.SpaceScene spaceScene;

    /**
     * Receives load, show, click, exposure, skip and close events, always through
     * dispatchToListener; destroy sets it to null.
     */
    public AdListener listener;

    /**
     * Placement id taken from the load params' sposId, logged as spos_id and passed to the loader.
     */
    public final String spaceId;

    /**
     * Requested size from the load params, also handed to the loader at construction.
     */
    public final int height;
    public final int width;

    /**
     * Loaded response; null until filled by the load path and again after destroy. Every show path
     * requires it to be non-null with AdDataUtil.hasAd true, otherwise it reports 60001.
     */
    public AdDataAccessor adResponse;

    /**
     * Built around this instance in the constructor and returned by getStateBinder.
     */
    public final AdControllerProxy stateBinder;

    /**
     * Log parameter holder shared with the scheduler and the loader; its default log is attached
     * to each stage, error and result report.
     */
    public final LogDataProxy tracking;

    /**
     * Fetches and caches the ad, reports exposure and clicks, and holds the cache and expiry times
     * read by isShowIntervalBlocked. destroy clears its fields and drops it.
     */
    public AdDataModel loader;

    /**
     * View made by the subclass in createAdView. It is destroyed and rebuilt when the host
     * Activity changes, because it was built for the old host.
     */
    public BaseAdView adView;

    /**
     * Dialog used only by showAd; dismissDialog dismisses it and drops the reference.
     */
    public Dialog dialog;

    public AdLoadParams requestParams;

    /**
     * True from a successful show until closeAd or destroy. A second show is refused with 70006,
     * and for dialogs the back key is swallowed while it is true.
     */
    public boolean isShowing = false;

    /**
     * Set once at the start of destroy and never reset. Entry points check it first, so a
     * destroyed ad ignores calls and emits no events.
     */
    public boolean isDestroyed = false;

    /**
     * Set before exposure is reported, so exposure is reported at most once. onContainerSmall also
     * sets it, which blocks any later exposure.
     */
    public boolean isExposed = false;

    /**
     * Read by checkAndLoad so that onResourceReady is sent after onAdLoaded; destroy clears it.
     */
    public boolean resourceReadyPending = false; // 资源就绪事件待发送标志

    public boolean isLoaded = false;

    /**
     * Weak reference to the constructor's context when that context was an Activity. Show paths
     * and getAdView fall back to it when no live host is bound, and it does not keep that Activity
     * alive.
     */
    public WeakReference activityRef;

    /**
     * Application-level callbacks registered only for hosts that are not LifecycleOwner. The
     * reference is kept so the callbacks can be unregistered when the host changes or the ad is
     * destroyed.
     */
    public Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;

    /**
     * Host currently observed through either mechanism. It is compared with activity to avoid
     * registering twice and to detect a host change.
     */
    public Activity observedActivity;

    /**
     * Orientation the host had requested before attachActivity locked it. attachActivity restores
     * it on a host change, and destroy restores it on teardown.
     */
    public int originalOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * Bound host, used for reports, window hooking and rendering. bindActivity, attachActivity or
     * rebindFromView set it, and destroy clears it.
     */
    public Activity activity;

    /**
     * The host window's callback before hooking; restoreWindowCallback puts it back.
     */
    public Window.Callback originalWindowCallback;

    /**
     * Wrapper installed by hookWindowCallback. While it is non-null the window counts as hooked,
     * which prevents a second hook.
     */
    public Window.Callback hookedWindowCallback;

    /**
     * Renderer tied to the host, the response and the loader; sendEvent hands clicks to it. It is
     * cleared and recreated whenever the host changes.
     */
    public AdDealProxy adRenderer = null;

    /**
     * Completion and timeout scheduler, either supplied by the caller or created in the
     * constructor. It decides whether load success and load errors still reach the listener.
     */
    public final LoadCompletionHandler scheduler;

    /**
     * Without a loader cache hit, the ad stays showable while now minus lastShowTime is at most
     * this many milliseconds.
     */
    public long showIntervalMillis;

    public long lastShowTime;

    /**
     * Milliseconds before the delayed visibility exposure check; scheduleExposureCheck sets it per
     * scene.
     */
    public int refreshDelay = 0;

    /**
     * Attached to the view as its adController. ensureAdView leaves the view unprepared when it is
     * missing, and destroy releases it.
     */
    public AdTracker2 adTracker;

    /**
     * Last container size and touch point reported by the view; each click passes them to the
     * loader and the renderer.
     */
    public int containerWidth;

    public int containerHeight;

    public int touchX;

    public int touchY;

    /**
     * 构造函数
     * 
     * @param context        上下文
     * @param tid            请求ID
     * @param spaceScene     广告场景
     * @param loadAdParams   广告加载参数
     * @param adEventListener 广告事件监听器
     * @param loadTimeoutScheduler 超时调度器（可为 null）
     */
    public TemplateAd(Context context, String tid, BidRequestEntity.SpaceScene spaceScene, AdLoadParams loadAdParams, AdListener adEventListener, LoadCompletionHandler loadTimeoutScheduler) {
        // Starts unbound, because the host is bound only at show time; a context that is an
        // Activity is kept weakly as a fallback.
        this.activity = null;
        this.activityRef = (context instanceof Activity) ? new WeakReference<>((Activity) context) : null;
        this.requestId = tid;
        this.spaceScene = spaceScene;
        this.requestParams = loadAdParams;
        this.spaceId = loadAdParams.sposId;
        this.width = loadAdParams.width;
        this.height = loadAdParams.height;
        // Stores the caller's load timeout for this scene in the shared AdConfig.
        AdConfig.applyLoadTimeout(spaceScene, loadAdParams.loadTimeOut);

        this.listener = adEventListener;
        // The helpers created below get the application context, so they do not hold the Activity.
        Context appContext = context.getApplicationContext();
        this.taskQueue = new AdHandler(appContext);
        this.stateBinder = new AdControllerProxy(this);
        this.tracking = new LogDataProxy(appContext);
        // When no scheduler is supplied, a new one is created whose timeout action posts
        // onLoadTimeout to the task queue. The queue is read when the timeout fires, so once
        // destroy has cleared it the timeout is dropped.
        this.scheduler = loadTimeoutScheduler != null ? loadTimeoutScheduler
                : LoadCompletionHandler.create(spaceScene, loadAdParams, this.tracking,
                () -> {
                    AdHandler queue = this.taskQueue;
                    if (queue != null) {
                        queue.postSafe(this::onLoadTimeout);
                    }
                });
        // The scheduler reports through this instance's log holder even when the caller supplied
        // it. The log's start time comes from the scheduler's controller, so elapsed times share
        // one origin.
        this.scheduler.reportHolder = this.tracking;
        this.tracking.startElapsedTime = this.scheduler.controller.ad;
        // Common parameters attached to every later report built from this log holder.
        this.tracking.putParam("appid", DeviceUtils.getValue("appid"));
        this.tracking.putParam("spos_id", this.spaceId);
        this.tracking.putParam("spos_type", String.valueOf(spaceScene.ordinal()));
        this.tracking.putParam("c_request_id", this.requestId);
        // The loader shares the log holder, the listener and the scheduler controller, so load
        // reports and callbacks belong to this request.
        this.loader = new AdDataModel(appContext, tid, this.spaceId, spaceScene, loadAdParams.width, loadAdParams.height, this.tracking, this.listener, this.scheduler.controller);
    }

    public final void bindActivity(Activity activity) {
        try {
            if (!ActivityUtils.isAlive(activity) || isDestroyed) {
                return;
            }
            // The host counts as changed when the call names a different Activity, a different one
            // is being observed, or the bound one has died. For example, bound A and call with B
            // gives true, while bound and alive A called with A gives false and nothing is torn
            // down.
            boolean isActivityChanged = (this.activity != activity)
                    || (observedActivity != null && observedActivity != activity)
                    || (this.activity != null && !ActivityUtils.isAlive(this.activity));
            if (isActivityChanged) {
                if (adView != null) {
                    adView.destroy();
                    adView = null;
                }
                if (adRenderer != null) {
                    try {
                        adRenderer.clear();
                    } catch (Throwable ignored) {
                    }
                    adRenderer = null;
                }
                // Teardown leaves the ad not showing, so a following show call is not refused with
                // 70006.
                isShowing = false;
            }
            this.activity = activity;
            registerActivityObserver();
            if (adRenderer == null && adResponse != null && loader != null) {
                adRenderer = new AdDealProxy(activity, adResponse, loader, tracking);
            }
        } catch (Throwable t) {
            ErrorLogger.logThrowable("TemplateAd", t);
        }
    }

    // 公共接口方法
    /**
     * 在指定容器中显示广告
     * <p>
     * 委托给 {@link #showInGroup(Activity, ViewGroup)} 执行实际展示。
     *
     * @param container 广告容器视图group
     */
    public void showInContainer(final ViewGroup container) {
        showInGroup(null, container);
    }

    /**
     * 在指定容器中显示广告
     * <p>
     * {@link #showInContainer(ViewGroup)} 的实现，执行以下步骤：<br>
     * 1. 校验 Activity（信息流使用容器上下文兜底解析宿主 Activity）<br>
     * 2. 检查广告响应数据是否有效<br>
     * 3. 检查是否已销毁、是否已在展示、是否仍在有效期内<br>
     * 4. 初始化 AdView 并绑定数据<br>
     * 5. 添加到容器并触发曝光检测
     *
     * @param activity  激活的 Activity（可能为 null，需要自行存活性校验）
     * @param container 广告容器视图group
     * @see #isShowIntervalBlocked(Activity)
     */
    public final void showInGroup(final Activity activity, final ViewGroup container) {
        try {
            Activity resolved = activity;
            // Feeds resolve the host from the container's context. Other scenes fall back to the
            // bound host first and then to the constructor's weak reference.
            if (spaceScene == BidRequestEntity.SpaceScene.feeds) {
                // 信息流：传入的 Activity 不可用时从容器上下文解析宿主
                if (!ActivityUtils.isAlive(resolved)) {
                    resolved = ActivityUtils.findActivity(container.getContext());
                }
            } else {
                // 其他场景：传入的 Activity 不可用时回退到已绑定的 Activity 或弱引用
                if (!ActivityUtils.isAlive(resolved)) {
                    resolved = (this.activity != null)
                            ? this.activity
                            : (this.activityRef != null ? (Activity) this.activityRef.get() : null);
                }
            }

            // With no live host, 70009 is reported and the show stops before any binding.
            if (!ActivityUtils.isAlive(resolved)) {
                DebugLog2.log("QUALAREL", "show ad error: activity is null or destroyed");
                notifyShowError(70009, AdErrorCodes.MESSAGES.get(70009));
                return;
            }
            // Feeds, and a show that the checks below will reject, binds without touching
            // orientation. Other scenes go through attachActivity(), which locks the screen
            // orientation.
            if (spaceScene == BidRequestEntity.SpaceScene.feeds || isDestroyed
                    || spaceScene == BidRequestEntity.SpaceScene.incentive
                    || adResponse == null || !AdDataUtil.hasAd(adResponse.response)) {
                bindActivity(resolved);
            } else {
                attachActivity(resolved);
            }
        } catch (Throwable t) {
            // A failure while resolving or binding the host is reported to the listener as 60010.
            ErrorLogger.logThrowable("TemplateAd", t);
            notifyShowError(60010, AdErrorCodes.MESSAGES.get(60010));
            return;
        }
        // 展示上报
        if (tracking != null) {
            // Stage 7 marks a show attempt. It is sent before validation, so rejected shows are
            // counted too.
            ErrorLogger.reportStage(tracking.buildDefaultLog(), 7, 0, 0, 0, this.activity);
        }

        // Checks run in a fixed order: no ad 60001, destroyed 70005, incentive 70008, already
        // showing 70006, expired 70002. The first check that fails notifies the listener and ends
        // the show.
        try {
            // 检查广告数据是否有效
            if (adResponse == null || !AdDataUtil.hasAd(adResponse.response)) {
                DebugLog2.log("QUALAREL", "show ad error errCode:60001,msg:" + AdErrorCodes.MESSAGES.get(60001));
                notifyShowError(60001, AdErrorCodes.MESSAGES.get(60001));
                if (tracking != null) {
                    ErrorLogger.reportErrorCode(this.activity, tracking.buildDefaultLog(), 60001);
                }
                ErrorLogger.reportResult(this.activity, 3, -1, AdErrorCodes.MESSAGES.get(60001));
                return;
            }

            // 已被标记销毁时拒绝展示
            if (this.isDestroyed) {
                DebugLog2.log("QUALAREL", "show ad error errCode:70005,msg:" + AdErrorCodes.MESSAGES.get(70005));
                notifyShowError(70005, AdErrorCodes.MESSAGES.get(70005));
                ErrorLogger.reportErrorCode(this.activity, tracking.buildDefaultLog(), 70005);
                ErrorLogger.reportResult(this.activity, 3, -1, AdErrorCodes.MESSAGES.get(70005));
                return;
            }

            // 激励视频不支持容器展示
            if (this.spaceScene == BidRequestEntity.SpaceScene.incentive) {
                DebugLog2.log("QUALAREL", "show ad error errCode:70008,msg:" + AdErrorCodes.MESSAGES.get(70008));
                notifyShowError(70008, AdErrorCodes.MESSAGES.get(70008));
                ErrorLogger.reportErrorCode(this.activity, tracking.buildDefaultLog(), 70008);
                ErrorLogger.reportResult(this.activity, 3, -1, AdErrorCodes.MESSAGES.get(70008));
                return;
            }

            if (this.isShowing) {
                DebugLog2.log("QUALAREL", "show ad error errCode:70006,msg:" + AdErrorCodes.MESSAGES.get(70006));
                notifyShowError(70006, AdErrorCodes.MESSAGES.get(70006));
                ErrorLogger.reportErrorCode(this.activity, tracking.buildDefaultLog(), 70006);
                ErrorLogger.reportResult(this.activity, 3, -1, AdErrorCodes.MESSAGES.get(70006));
                return;
            }

            // On expiry, isShowIntervalBlocked has already notified 70002 and destroyed the ad.
            if (isShowIntervalBlocked(this.activity)) {
                return;
            }
            // Feeds build the view through ensureAdView, which also needs the loader and the
            // params. Other scenes call createAdView directly and prepare the view even without a
            // tracker.
            if (spaceScene == BidRequestEntity.SpaceScene.feeds) {
                ensureAdView();
            } else {
                if (this.adView == null) {
                    createAdView(this);
                    if (this.adView != null && this.adTracker != null) {
                        this.adView.adController = this.adTracker;
                    }
                    if (this.adView != null) {
                        this.adView.prepareAd();
                    }
                }
            }
            if (this.adView != null) {
                this.adView.setClickable(true);

                // 将广告视图添加到容器
                container.removeAllViews();
                // The container was emptied just before, so it ends up holding only this ad view,
                // stretched to fill it.
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                container.addView(this.adView, layoutParams);

                // Data is bound after the view is attached, and the view is then marked open,
                // which checkVisibleExposure requires before counting exposure.
                this.adView.bindAdData();
                this.adView.setOpen(true);
                this.adView.onBindComplete();

                // For non-feeds scenes this posts a delayed visibility check; for feeds it only
                // sets the delay.
                scheduleExposureCheck();

                // 信息流不接管 Window 回调
                if (this.spaceScene != BidRequestEntity.SpaceScene.feeds) {
                    hookWindowCallback();
                }

                // The ad is marked showing and registered in UnshownAdCache only after every step
                // has succeeded.
                this.isShowing = true;
                UnshownAdCache.INSTANCE.register(new UnshownAdCache.TemplateAdEntry(this));

                DebugLog2.info("show ad success");

                if (adResponse != null) {
                    ErrorLogger.reportResult(this.activity, 3, 0, "Qualarel ad show success + " +
                            "c_requestId = " + AdDataUtil.getRequestId(adResponse.response) +
                            " sposId = " + spaceId + " adType = " + spaceScene +
                            "aeCpm = " + AdDataUtil.getBidPrice(adResponse.response));
                }
            }
        } catch (Throwable t) {
            ErrorLogger.logThrowable("TemplateAd", t);
            // A failure after validation is reported as result -1 with the stack trace; the
            // listener gets no show error here.
            ErrorLogger.reportResult(this.activity, 3, -1, ThrowableUtils.toStackString(t));
        }
    }

    /**
     * 通知广告加载错误
     *
     * @param errCode 错误码
     * @param errMsg  错误信息
     */
    public final void notifyLoadError(int errCode, String errMsg) {
        dispatchToListener(l -> l.onLoadError(errCode, errMsg));
    }

    /**
     * 取消绑定当前 Activity：移除生命周期观察者与 ActivityLifecycleCallbacks。
     *
     * @param old 需要取消绑定的旧 Activity，{@code null} 时忽略
     */
    public final void unbindActivity(Activity old) {
        if (old == null) return;
        // Only LifecycleOwner hosts had this object added as an observer. Removing the Application
        // callbacks covers the other kind of host, and both removals are attempted.
        if (old instanceof LifecycleOwner) {
            try {
                ((LifecycleOwner) old).getLifecycle().removeObserver(this);
            } catch (Throwable ignored) {
            }
        }
        unregisterLifecycleCallbacks(old);
        // observedActivity is cleared only when it is the unbound Activity, so unbinding some
        // other Activity leaves the current observation in place.
        if (observedActivity == old) {
            observedActivity = null;
        }
    }

    /**
     * 通知广告展示错误
     * <p>
     * 用于向广告事件监听器报告广告展示过程中的错误
     *
     * @param errCode 错误码
     * @param errMsg  错误信息
     */
    public final void notifyShowError(int errCode, String errMsg) {
        dispatchToListener(l -> l.onShowError(errCode, errMsg));
    }

    /**
     * 超出有效期时上报 70002 错误并销毁广告
     *
     * @return 是否已超出有效期
     */
    public final boolean isShowIntervalBlocked(Activity blockActivity) {
        // With a cache hit, the ad stays valid while now < cacheStartTime + cacheEndTime; for
        // example, start 1000 and duration 500 are valid at 1400 and blocked at 1500. Without a
        // hit, or without a loader, it stays valid while now - lastShowTime <= showIntervalMillis.
        boolean stillValid;
        if (this.loader != null) {
            long now = System.currentTimeMillis();
            stillValid = this.loader.isCacheHit()
                    ? (!this.loader.isCacheHit()
                    || now < this.loader.cacheStartTime + this.loader.cacheEndTime)
                    : (now - this.lastShowTime <= this.showIntervalMillis);
        } else {
            stillValid = System.currentTimeMillis() - this.lastShowTime <= this.showIntervalMillis;
        }
        if (stillValid) return false;
        String errorMsg = AdErrorCodes.MESSAGES.get(70002);
        DebugLog2.log("QUALAREL", "show ad error errCode:70002,msg:" + errorMsg);
        notifyShowError(70002, errorMsg);
        // The error and result reports need an Activity, so with none only the listener hears of
        // the expiry.
        if (tracking != null && blockActivity != null) {
            ErrorLogger.reportErrorCode(blockActivity, tracking.buildDefaultLog(), 70002);
            ErrorLogger.reportResult(blockActivity, 3, -1, errorMsg);
        }
        // Blocking is final. destroy drops the response and the listener, so later show calls are
        // rejected and no listener event is delivered.
        destroy();
        return true;
    }


    /**
     * 展示广告
     * <p>
     * 执行以下步骤：
     * 1. 检查 Activity 是否可用
     * 2. 检查广告响应数据是否有效
     * 3. 检查是否已销毁、场景是否支持、是否已在展示、是否仍在有效期内
     * 4. 创建广告视图与对话框
     * 5. 显示对话框并触发曝光检测
     * <p>
     * 如果发生异常，会记录错误日志并报告错误
     *
     * @param activity 要在其上显示广告的 Activity
     */
    public void showAd(Activity activity) {
        // The stage is reported before the Activity check, so it is sent even when the Activity is
        // null.
        if (tracking != null) {
            ErrorLogger.reportStage(tracking.buildDefaultLog(), 7, 0, 0, 0, activity);
        }
        try {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                if (tracking != null) {
                    ErrorLogger.reportErrorCode(activity, tracking.buildDefaultLog(), 70009);
                }
                DebugLog2.log("QUALAREL", "show ad error errCode:70009,msg:" + AdErrorCodes.MESSAGES.get(70009));
                notifyShowError(70009, AdErrorCodes.MESSAGES.get(70009));
                ErrorLogger.reportResult(activity, 3, -1, AdErrorCodes.MESSAGES.get(70009));
                return;
            }
            if (adResponse == null || !AdDataUtil.hasAd(adResponse.response)) {
                DebugLog2.log("QUALAREL", "show ad error errCode:60001,msg:" + AdErrorCodes.MESSAGES.get(60001));
                notifyShowError(60001, AdErrorCodes.MESSAGES.get(60001));
                ErrorLogger.reportErrorCode(activity, tracking.buildDefaultLog(), 60001);
                ErrorLogger.reportResult(activity, 3, -1, AdErrorCodes.MESSAGES.get(60001));
                return;
            }
            if (isDestroyed) {
                DebugLog2.log("QUALAREL", "show ad error errCode:70005,msg:" + AdErrorCodes.MESSAGES.get(70005));
                notifyShowError(70005, AdErrorCodes.MESSAGES.get(70005));
                ErrorLogger.reportErrorCode(activity, tracking.buildDefaultLog(), 70005);
                ErrorLogger.reportResult(activity, 3, -1, AdErrorCodes.MESSAGES.get(70005));
                return;
            }
            // Feeds are refused here with 70003; they are shown through showInGroup or getAdView.
            if (spaceScene == BidRequestEntity.SpaceScene.feeds) {
                DebugLog2.log("QUALAREL", "show ad error errCode:70003,msg:" + AdErrorCodes.MESSAGES.get(70003));
                notifyShowError(70003, AdErrorCodes.MESSAGES.get(70003));
                ErrorLogger.reportErrorCode(activity, tracking.buildDefaultLog(), 70003);
                ErrorLogger.reportResult(activity, 3, -1, AdErrorCodes.MESSAGES.get(70003));
                return;
            }
            if (isShowing) {
                DebugLog2.log("QUALAREL", "show ad error errCode:70006,msg:" + AdErrorCodes.MESSAGES.get(70006));
                notifyShowError(70006, AdErrorCodes.MESSAGES.get(70006));
                ErrorLogger.reportErrorCode(activity, tracking.buildDefaultLog(), 70006);
                ErrorLogger.reportResult(activity, 3, -1, AdErrorCodes.MESSAGES.get(70006));
                return;
            }
            if (isShowIntervalBlocked(activity)) {
                return;
            }
            // Binds the host and locks its orientation. This runs only after every check has
            // passed, so a rejected show leaves the orientation untouched.
            attachActivity(activity);
            if (this.adView == null) {
                createAdView(this);
                if (this.adView != null && this.adTracker != null) {
                    this.adView.adController = this.adTracker;
                }
                if (this.adView != null) {
                    this.adView.prepareAd();
                }
            }
            if (this.adView != null) {
                this.adView.setClickable(true);
                // Incentive uses the fullscreen translucent theme and later also hides the status
                // bar; other scenes keep the bar visible over a transparent background.
                if (this.spaceScene == BidRequestEntity.SpaceScene.incentive) {
                    this.dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                } else {
                    this.dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
                }
                this.dialog.setContentView(this.adView);
                // The dialog cannot be cancelled, and the key listener also consumes back key-up
                // while the ad is showing, so back does not dismiss the ad.
                this.dialog.setCancelable(false);
                this.dialog.setOnKeyListener((dialog, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        if (isShowing) {
                            DebugLog2.info("ad is show, ignore backPressed");
                            return true;
                        }
                    }
                    return false;
                });
                Window window = this.dialog.getWindow();
                if (window != null) {
                    // Sets the window up to draw edge to edge under the status bar and into the
                    // display cutout; the cutout mode exists only from API 28.
                    window.setType(WindowManager.LayoutParams.TYPE_APPLICATION);
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    window.getDecorView().setPadding(0, 0, 0, 0);
                    window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        WindowManager.LayoutParams lp = window.getAttributes();
                        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                        window.setAttributes(lp);
                    }
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.TRANSPARENT);
                    // Stable fullscreen layout with sticky immersive mode; incentive adds
                    // FULLSCREEN, which hides the status bar as well.
                    int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    if (this.spaceScene == BidRequestEntity.SpaceScene.incentive) {
                        flag |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                    }
                    window.getDecorView().setSystemUiVisibility(flag);
                }
                // The host can finish while the view is being prepared, and showing a dialog on a
                // finishing or destroyed Activity fails, so the dialog is discarded instead.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    DebugLog2.log("QUALAREL", "Activity destroyed before dialog show");
                    dismissDialog();
                    return;
                }
                try {
                    this.dialog.show();
                } catch (Throwable t) {
                    ErrorLogger.logThrowable("TemplateAd", t);
                    dismissDialog();
                    return;
                }
                if (this.dialog.getWindow() != null) {
                    // Focuses the decor view so that key events, including back, reach the
                    // dialog's key listener.
                    this.dialog.getWindow().getDecorView().requestFocus();
                }
                // Data is bound once the dialog is visible; the view is then opened, the exposure
                // check is scheduled, and only then is the ad marked showing.
                this.adView.bindAdData();
                this.adView.setOpen(true);
                scheduleExposureCheck();
                this.isShowing = true;
                UnshownAdCache.INSTANCE.register(new UnshownAdCache.TemplateAdEntry(this));
                DebugLog2.info("show ad success");
                if (adResponse != null) {
                    ErrorLogger.reportResult(activity, 3, 0, "Qualarel ad show success + " +
                            "c_requestId = " + AdDataUtil.getRequestId(adResponse.response) +
                            " sposId = " + spaceId + " adType = " + spaceScene +
                            " eCpm = " + AdDataUtil.getBidPrice(adResponse.response));
                }
            }
        } catch (Throwable t) {
            ErrorLogger.logThrowable("TemplateAd", t);
            ErrorLogger.reportResult(activity, 3, -1, ThrowableUtils.toStackString(t));
        }
    }

    /**
     * 移除为指定 Activity 注册的 ActivityLifecycleCallbacks，
     * 传入 {@code null} 时忽略。
     */
    public final void unregisterLifecycleCallbacks(Activity old) {
        // The stored callbacks are cleared only when the Activity's Application is available. With
        // a null Activity they stay registered.
        if (activityLifecycleCallbacks == null) return;
        if (old != null) {
            Application app = old.getApplication();
            if (app != null) {
                try {
                    app.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
                } catch (Throwable ignored) {
                }
                activityLifecycleCallbacks = null;
            }
        }
    }

    public AdControllerProxy getStateBinder() {
        return stateBinder;
    }

    /**
     * Does nothing when the bound host is already observed. A LifecycleOwner host gets this object
     * as an observer, whose annotated methods forward pause, resume and destroy. Other hosts get
     * Application callbacks that hold the host only weakly.
     */
    public final void registerActivityObserver() {
        if (this.activity == null) return;
        if (observedActivity == this.activity) return;

        if (observedActivity != null) {
            unbindActivity(observedActivity);
        }

        if (this.activity instanceof LifecycleOwner) {
            ((LifecycleOwner) this.activity).getLifecycle().addObserver(this);
            observedActivity = this.activity;
            return;
        }
        // Callbacks left from an earlier host are removed first, so only one set stays registered.
        unregisterLifecycleCallbacks(this.activity);
        Application app = this.activity.getApplication();
        if (app != null) {
            WeakReference<Activity> activityWeakRef = new WeakReference<>(this.activity);
            activityLifecycleCallbacks = new TemplateActivityCallbacks(this, activityWeakRef);
            app.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }
        // Recorded even when the Application was null, so the next call treats this host as
        // already observed.
        observedActivity = this.activity;
    }

    /**
     * Replaces the host window's callback with a TemplateWindowCallback built around the previous
     * callback, and saves that previous one for restoreWindowCallback. This happens at most once
     * until restore clears the wrapper, and it is never done for feeds.
     */
    public final void hookWindowCallback() {
        try {
            if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()
                    && this.activity.getWindow() != null
                    && hookedWindowCallback == null) {
                originalWindowCallback = this.activity.getWindow().getCallback();
                hookedWindowCallback = new TemplateWindowCallback(this, originalWindowCallback);
                this.activity.getWindow().setCallback(hookedWindowCallback);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 关闭广告
     * <p>
     * 执行以下步骤：
     * 1. 检查是否已销毁或未在展示
     * 2. 关闭对话框
     * 3. 将广告视图从父容器移除并恢复窗口回调
     * 4. 通知关闭并销毁广告
     * <p>
     * 如果发生异常，会记录错误日志
     */
    public final void closeAd() {
        try {
            if (this.isDestroyed) {
                DebugLog2.log("QUALAREL", "closeAd error,ad has destroyed");
                return;
            }
            if (!this.isShowing) {
                DebugLog2.log("QUALAREL", "closeAd error,ad is not showing");
                return;
            }
            // Dialog shows are dismissed here; container shows are handled below by detaching the
            // view from its parent.
            dismissDialog();

            if (this.adView != null) {
                if (this.adView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) this.adView.getParent()).removeView(this.adView);
                    this.adView.setOpen(false);
                }
                DebugLog2.info("closeAd success");
                this.isShowing = false;
                restoreWindowCallback();
            }
            // Close is notified before destroy, because destroy marks the ad destroyed and drops
            // the listener, after which dispatchToListener delivers nothing.
            notifyClosed();
            destroy();
        } catch (Throwable t) {
            ErrorLogger.logThrowable("TemplateAd", t);
        }
    }

    /**
     * 加载完成后由 {@link LoadCompletionHandler} 裁决是否回调加载成功，
     * 需要时再通知资源就绪
     */
    public final void checkAndLoad() {
        if (this.isDestroyed) {
            return;
        }
        // Passes whether the response holds an ad. When the scheduler runs the action, onAdLoaded
        // goes out first and onResourceReady follows only if it was flagged pending.
        scheduler.onComplete(adResponse != null && AdDataUtil.hasAd(adResponse.response), () -> {
            notifyLoaded();
            if (resourceReadyPending) {
                notifyResourceReady();
            }
        });
    }

    /**
     * 开始加载广告，失败时在时限内回调加载错误
     */
    public final void loadAd() {
        try {
            DebugLog2.info("ad start load");
            // The callback object receives this instance and the loader's results. A synchronous
            // failure is reported as 60010 only if the scheduler still accepts it.
            loader.load(new TemplateLoadCallback(this));
        } catch (Throwable t) {
            ErrorLogger.logThrowable("TemplateAd", t);
            scheduleLoadError(60010, AdErrorCodes.MESSAGES.get(60010));
        }
    }

    /**
     * 销毁资源方法
     */
    public void destroy() {
        if (isDestroyed) {
            return;
        }
        try {
            // The flag is set first, so calls reached during teardown, such as from closeAd or the
            // lifecycle observer, return at once.
            isDestroyed = true;
            // 记录销毁前的曝光状态，供 loader 清理时使用
            boolean hadExposure = isExposed;
            dismissDialog();
            if (adView != null) {
                isShowing = false;
                // The window callback is restored while activity is still set, because the restore
                // reads it.
                restoreWindowCallback();
                adView.destroy();
                adView = null;
            }
            try {
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    // Restores the saved orientation, which stays SCREEN_ORIENTATION_UNSPECIFIED
                    // if attachActivity never locked it.
                    activity.setRequestedOrientation(originalOrientation);
                }
            } catch (Throwable t) {
                ErrorLogger.logThrowable("TemplateAd", t);
            }
            resourceReadyPending = false;
            if (taskQueue != null) {
                // 清除所有待执行的 Runnable 和消息
                taskQueue.removeCallbacksAndMessages(null);
                // With the queue gone, the default scheduler's timeout and scheduleExposureCheck
                // both skip posting.
                taskQueue = null;
            }
            // Must run before activity is cleared below, since it needs the host to remove the
            // observer.
            unbindActivity(activity);
            if (adRenderer != null) {
                adRenderer.clear();
                adRenderer = null;
            }
            // Removes the cache registration made by a successful show, using a fresh entry
            // wrapping this instance.
            UnshownAdCache.INSTANCE.unregister(new UnshownAdCache.TemplateAdEntry(this));
            listener = null;
            activity = null;
            activityRef = null;
            if (loader != null) {
                // The loader clears its cache with the exposure flag captured before teardown, and
                // then its references are dropped.
                loader.clearCache(hadExposure);
                loader.response = null;
                loader.requestInfo = null;
                loader.contextRef = null;
                loader = null;
            }
            if (adTracker != null) {
                adTracker.release();
                adTracker = null;
            }
            adResponse = null;
            requestParams = null;
        } catch (Throwable t) {
            ErrorLogger.logThrowable("TemplateAd", t);
        }
        DebugLog2.info("ad destroy requestId = " + requestId + " type = " + spaceScene.value);
    }

    public final void restoreWindowCallback() {
        try {
            // The original callback is put back only if the window still holds this wrapper, so a
            // callback that other code installed later is left alone. The saved callbacks are
            // cleared either way, which lets hookWindowCallback hook again.
            if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()
                    && this.activity.getWindow() != null
                    && hookedWindowCallback != null
                    && this.activity.getWindow().getCallback() == hookedWindowCallback) {
                this.activity.getWindow().setCallback(originalWindowCallback);
            }
        } catch (Throwable ignored) {
        }
        hookedWindowCallback = null;
        originalWindowCallback = null;
    }

    public final void dismissDialog() {
        if (dialog == null) {
            return;
        }
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Throwable t) {
            ErrorLogger.logThrowable("TemplateAd", t);
        }
        // Cleared even if dismissal threw, so later calls return immediately.
        dialog = null;
    }

    /**
     * 检查广告曝光
     * <p>
     * 如果广告未曝光且视图存在，则上报曝光事件
     */
    public final void checkExposure() {
        if (isExposed || isDestroyed) {
            return;
        }

        if (adView != null && loader != null) {
            // Marked before reporting, so repeated checks and clicks report once. The listener is
            // told inside the loader's callback, which is skipped if the ad was destroyed
            // meanwhile. Without a view or loader nothing happens and the flag stays false, so a
            // later check can still report.
            isExposed = true;
            loader.reportExposure(adView.getWidth(), adView.getHeight(), () -> {
                if (isDestroyed) return;
                notifyExposed();
                DebugLog2.info("ad exposure success");
            });
        }
    }

    /**
     * 创建广告视图
     * 由子类实现具体视图创建逻辑
     *
     * @param template 广告模板实例，子类可转型获取具体类型
     */
    public abstract void createAdView(TemplateAd template);

    /**
     * 检查当前场景是否有效
     * 
     * @return 是否有效
     */
    public boolean isValidScene() {
        return true; // 默认实现总是返回true
    }

    public final void onLoadTimeout() {
        // A load timeout reaches the listener as load error 60001.
        notifyLoadError(60001, AdErrorCodes.MESSAGES.get(60001));
    }

    /**
     * 空实现，子类可按需重写
     */
    @Override
    public void onReset() {
    }

    public final void checkVisibleExposure() {
        // Posted by scheduleExposureCheck; it requires the view to still be open, so an ad closed
        // before the delay ends is not counted.
        if (isDestroyed || adView == null || !adView.isOpened) {
            return;
        }
        checkExposure();
    }

    public final void notifyClicked() {
        dispatchToListener(AdListener::onAdClicked);
    }

    public final void notifyLoaded() {
        // The listener receives this instance.
        dispatchToListener(l -> l.onAdLoaded(this));
    }

    /**
     * 安全派发事件到广告监听器
     * <p>
     * 统一处理广告事件回调的空值保护和异常捕获
     */
    public final void dispatchToListener(AdListenerAction action) {
        if (isDestroyed) return;
        // The listener is read once, so the null check and the call use the same reference.
        AdListener l = listener;
        if (l == null) return;
        try {
            // Listener exceptions are logged and not passed back to the calling show, click or
            // load flow.
            action.invoke(l);
        } catch (Throwable t) {
            ErrorLogger.logThrowable("TemplateAd", t);
        }
    }

    public final void notifyExposed() {
        dispatchToListener(AdListener::onAdExposure);
    }

    public final void notifyClosed() {
        dispatchToListener(AdListener::onAdClosed);
    }

    public final void notifySkipped() {
        dispatchToListener(AdListener::onAdSkipped);
    }

    /**
     * 通知广告资源已准备就绪
     */
    public final void notifyResourceReady() {
        dispatchToListener(AdListener::onResourceReady);
    }

    @Override
    public final void onTouchPosition(int tx, int ty) {
        // Kept until the next click, which passes them to the loader and the renderer.
        this.touchX = tx;
        this.touchY = ty;
    }

    @Override
    public final void onSensorChanged() {
        if (isDestroyed) {
            return;
        }

        if (adView != null) {
            // For any click scene other than a user click or the close button, only the first
            // event goes on: it sets autoClicked and autoClickHandled. Later events just dismiss
            // the hint and return. For example, two shakes report one click, and the second shake
            // only hides the hint.
            LogParams$ClickScene scene = adView.clickScene;
            // 非用户主动点击只响应一次
            if (scene != LogParams$ClickScene.USER_CLICK && scene != LogParams$ClickScene.CLOSE_BUTTON) {
                boolean handled = adView.autoClickHandled;
                if (!handled) {
                    adView.autoClicked = true;
                    adView.autoClickHandled = true;
                }
                if (adView.interactionHint != null) {
                    adView.interactionHint.dismiss();
                    adView.interactionHint = null;
                }
                if (handled) {
                    return;
                }
            }
        }
        if (adView != null && tracking != null) {
            // The click scene travels with the click report.
            tracking.putParam("click_scene", adView.clickScene.value);
        }

        DebugLog2.info("ad onSensorChanged");
        // A click that comes before exposure reports the exposure first.
        if (!isExposed) {
            checkExposure();
        }

        // 点击上报
        if (tracking != null) {
            // Stage 8, step 1 marks a click.
            ErrorLogger.reportStage(tracking.buildDefaultLog(), 8, 1, 0, 0, activity);
        }

        // Without a loader, only the renderer gets the click and the listener is not notified.
        if (loader == null) {
            sendEvent(containerWidth, containerHeight, touchX, touchY);
            return;
        }

        // 用户实际执行点击，重置过期倒计时
        loader.expireTime = loader.nextDeadline(System.currentTimeMillis());
        // The click moves the loader's expiry forward, computed from now. onAdClicked follows only
        // when reportClick returns true.
        boolean updated = loader.reportClick(containerWidth, containerHeight, touchX, touchY);
        sendEvent(containerWidth, containerHeight, touchX, touchY);
        if (updated) {
            ErrorLogger.reportStep(activity, 8, 3, 0, "");
            notifyClicked();
        }
    }

    @Override
    public final void onContainerSizeChanged(int width, int height) {
        this.containerWidth = width;
        this.containerHeight = height;
    }

    /**
     * Same flow as onSensorChanged, wrapped in a try. Without a loader it still reports step 3 and
     * notifies the listener.
     */
    @Override
    public void onClick() {
        try {
            if (this.isDestroyed) {
                return;
            }

            if (adView != null) {
                LogParams$ClickScene scene = adView.clickScene;
                // 非用户主动点击只响应一次
                if (scene != LogParams$ClickScene.USER_CLICK && scene != LogParams$ClickScene.CLOSE_BUTTON) {
                    boolean handled = adView.autoClickHandled;
                    if (!handled) {
                        adView.autoClicked = true;
                        adView.autoClickHandled = true;
                    }
                    if (adView.interactionHint != null) {
                        adView.interactionHint.dismiss();
                        adView.interactionHint = null;
                    }
                    if (handled) {
                        return;
                    }
                }
            }
            if (adView != null && tracking != null) {
                tracking.putParam("click_scene", adView.clickScene.value);
            }

            if (!isExposed) {
                checkExposure();
            }

            // 点击上报
            if (tracking != null) {
                ErrorLogger.reportStage(tracking.buildDefaultLog(), 8, 1, 0, 0, activity);
            }

            // Without a loader, the click goes only to the renderer, yet it is still reported and
            // passed to the listener.
            if (loader == null) {
                sendEvent(containerWidth, containerHeight, touchX, touchY);
                ErrorLogger.reportStep(activity, 8, 3, 0, "");
                notifyClicked();
                return;
            }

            // 用户实际执行点击，重置过期倒计时
            loader.expireTime = loader.nextDeadline(System.currentTimeMillis());
            boolean updated = loader.reportClick(containerWidth, containerHeight, touchX, touchY);
            sendEvent(containerWidth, containerHeight, touchX, touchY);
            if (updated) {
                ErrorLogger.reportStep(activity, 8, 3, 0, "");
                notifyClicked();
            }
        } catch (Throwable t) {
            ErrorLogger.logThrowable("TemplateAd", t);
        }
    }

    @Override
    public final void onContainerSmall() {
        DebugLog2.info("ad onContainerSmall can not exposure");
        // A container too small to count: isExposed is set so exposure is never reported, and the
        // listener gets load error 70004.
        isExposed = true;
        notifyLoadError(70004, AdErrorCodes.MESSAGES.get(70004));
        ErrorLogger.reportErrorCode(activity, tracking.buildDefaultLog(), 70004);
    }

    public final void onSkipClicked() {
        if (isDestroyed) return;
        // Skip is notified and reported as stage 8 before closeAd, because closeAd destroys the ad
        // and silences the listener. If the ad is not showing, closeAd returns early and the ad
        // stays alive.
        notifySkipped();
        DebugLog2.info("ad onSkipClicked");
        if (tracking != null) {
            ErrorLogger.reportStage(tracking.buildDefaultLog(), 8, 1, 1, 0, activity);
        }
        closeAd();
    }

    public void pauseAd() {
        try {
            if (adView != null) {
                adView.onPause();
            }
        } catch (Throwable t) {
            ErrorLogger.logThrowable("TemplateAd", t);
        }
    }

    public final BaseAdView getAdView() {
        // Container path for feeds. It returns null when the ad is destroyed, has no ad data, has
        // expired, or no view could be built.
        if (this.isDestroyed || this.adResponse == null || !AdDataUtil.hasAd(this.adResponse.response)) {
            return null;
        }
        // The expiry check reports against the bound host or the weak reference, whichever is
        // available.
        Activity checkActivity = (this.activity != null) ? this.activity
                : (this.activityRef != null ? (Activity) this.activityRef.get() : null);
        if (isShowIntervalBlocked(checkActivity)) return null;
        // The rendering host is chosen in order: the bound host if alive, then the weak reference,
        // then the top Activity. With none alive the view is still built, only without binding.
        Activity current = null;
        try {
            if (ActivityUtils.isAlive(this.activity)) {
                current = this.activity;
            } else {
                Activity fromRef = this.activityRef != null ? (Activity) this.activityRef.get() : null;
                if (ActivityUtils.isAlive(fromRef)) {
                    current = fromRef;
                } else {
                    current = ActivityResolver.getTopActivity();
                }
            }
        } catch (Throwable t) {
            ErrorLogger.logThrowable("TemplateAd", t);
        }
        if (ActivityUtils.isAlive(current)) {
            bindActivity(current);
        } else {
            DebugLog2.log("QUALAREL", "getAdView: no Activity, render with Context fallback");
        }

        ensureAdView();
        if (adView == null) return null;

        // Only the first call marks the ad showing, registers it and schedules the check; later
        // calls return the same view. For feeds, the schedule call posts nothing.
        if (!isShowing) {
            isShowing = true;
            UnshownAdCache.INSTANCE.register(new UnshownAdCache.TemplateAdEntry(this));

            scheduleExposureCheck();

            DebugLog2.info("getAdView: feeds adView=" + adView);
        }
        return adView;
    }

    public final void ensureAdView() {
        try {
            // Needs a response, params and a loader, and does nothing once a view exists, so
            // repeated calls reuse the same view.
            if (adView != null || isDestroyed || adResponse == null || requestParams == null || loader == null) {
                return;
            }
            createAdView(this);
            BaseAdView local = adView;
            if (local == null) return;
            AdTracker2 tracker = this.adTracker;
            // Without a tracker the new view stays in adView but is not prepared.
            if (tracker == null) return;
            local.adController = tracker;
            try {
                local.prepareAd();
            } catch (Throwable ignored) {
                // 忽略 prepareAd 的失败，仍返回 adView
            }
        } catch (Throwable t) {
            ErrorLogger.logThrowable("TemplateAd", t);
        }
    }

    /**
     * When the host is destroyed, the ad is destroyed too.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onActivityDestroy() {
        try {
            destroy();
        } catch (Throwable t) {
            ErrorLogger.logThrowable("TemplateAd", t);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onActivityPause() {
        DebugLog2.log("QUALAREL", "ad onActivityPause");
        pauseAd();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onActivityResume() {
        DebugLog2.log("QUALAREL", "ad onActivityResume");
        resumeAd();
    }


    public void resumeAd() {
        try {
            if (adView != null) {
                adView.onResume();
            }
        } catch (Throwable t) {
            ErrorLogger.logThrowable("TemplateAd", t);
        }
    }

    public void scheduleExposureCheck() {
        // Per-scene delay: splash, feeds and interstitial read their AdConfig values. Incentive
        // matches no case and keeps the current delay, which is 0 unless it was set earlier.
        try {
            // 根据场景类型设置不同的检查延迟
            switch (spaceScene) {
                case splash:
                    refreshDelay = AdConfig.splashRefreshDelay;
                    break;
                case feeds:
                    refreshDelay = AdConfig.feedsRefreshDelay;
                    break;
                case interstitial:
                    refreshDelay = AdConfig.interstitialRefreshDelay;
                    break;
            }

            // 非信息流场景延迟检查可见曝光
            if (this.spaceScene != BidRequestEntity.SpaceScene.feeds) {
                // The check is posted only while the ad is alive and the queue exists; destroy's
                // queue clearing removes a pending check.
                Runnable callback = this::checkVisibleExposure;
                long delay = refreshDelay;
                if (!isDestroyed && taskQueue != null) {
                    taskQueue.postDelayedSafe(callback, delay);
                }
            }
        } catch (Throwable t) {
            ErrorLogger.logThrowable("TemplateAd", t);
        }
    }

    public final void sendEvent(int cWidth, int cHeight, int tx, int ty) {
        // 尚未创建渲染器时，用当前可用的 Activity 创建
        if (adRenderer == null && adResponse != null) {
            // The renderer is created lazily, with the bound host if it is alive and otherwise the
            // top Activity.
            Activity renderActivity = ActivityUtils.isAlive(activity) ? activity : ActivityResolver.getTopActivity();
            adRenderer = new AdDealProxy(renderActivity, adResponse, loader, tracking);
        }
        if (adRenderer != null) {
            adRenderer.handleClick(cWidth, cHeight, tx, ty);
        }
    }

    /**
     * 绑定全屏展示所用的 Activity，并锁定屏幕方向
     *
     * @param activity 展示广告的 Activity
     */
    public final void attachActivity(Activity activity) {
        // The previous host is unbound and its orientation restored before switching. Since
        // activity is not changed until below, current equals previous, and the view is dropped
        // when the new host differs or the previous one has died.
        Activity previous = this.activity;
        if (previous != null) {
            unbindActivity(previous);
            try {
                if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
                    this.activity.setRequestedOrientation(originalOrientation);
                }
            } catch (Throwable ignored) {
            }
        }
        Activity current = this.activity;
        boolean changed = current != activity;
        boolean dead = current != null && !ActivityUtils.isAlive(current);
        if (adView != null && (changed || dead)) {
            try {
                adView.destroy();
            } catch (Throwable ignored) {
            }
            adView = null;
        }
        this.activity = activity;
        // The new host's orientation is saved before locking, so destroy can restore it.
        originalOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        registerActivityObserver();
        // The renderer is always rebuilt for this host, even when the host did not change.
        if (adRenderer != null) {
            adRenderer.clear();
        }
        adRenderer = new AdDealProxy(activity, adResponse, loader, tracking);
    }

    /**
     * 信息流广告根据 View 所在的 Activity 重新绑定宿主并重建渲染器。
     *
     * @param view 当前广告 View，用于从根视图反查当前 Activity
     */
    public final void rebindFromView(BaseAdView view) {
        try {
            if (this.isDestroyed) {
                return;
            }
            // 仅信息流场景重绑
            if (this.spaceScene != BidRequestEntity.SpaceScene.feeds) {
                return;
            }
            Activity fromView = null;
            android.view.View root = view.getRootView();
            android.content.Context vc = root != null ? view.getRootView().getContext() : null;
            if (vc != null) {
                Activity candidate = null;
                try {
                    // 沿 ContextWrapper 链查找 Activity，最多 16 层
                    Context cur = vc;
                    int depth = 0;
                    // Walks the ContextWrapper chain for at most 16 steps and stops at an
                    // Activity, a null base, or a base that is the same context. For example, a
                    // ContextThemeWrapper around an Activity yields the Activity at depth 1.
                    while (cur instanceof android.content.ContextWrapper && depth < 16) {
                        if (cur instanceof Activity) {
                            candidate = (Activity) cur;
                            break;
                        }
                        try {
                            android.content.Context base = ((android.content.ContextWrapper) cur).getBaseContext();
                            if (base == null || base == cur) break;
                            cur = base;
                            depth++;
                        } catch (Throwable ignored) {
                            break;
                        }
                    }
                    // When the walk ends by reaching the step limit, the last context was never
                    // tested inside the loop, so it is checked here.
                    if (candidate == null && cur instanceof Activity) {
                        candidate = (Activity) cur;
                    }
                } catch (Throwable t) {
                    ActivityResolver.logError("fromContext", t);
                }
                if (candidate != null) {
                    boolean alive = false;
                    try {
                        alive = ActivityUtils.isAlive(candidate);
                    } catch (Throwable ignored) {
                    }
                    if (alive) {
                        fromView = candidate;
                    }
                }
            }
            // When no live Activity is found from the view, the top Activity is used instead.
            if (!ActivityUtils.isAlive(fromView)) {
                fromView = ActivityResolver.getTopActivity();
            }
            if (ActivityUtils.isAlive(fromView)) {
                // 已绑定同一 Activity 且渲染器存在时无需重绑
                if (fromView == this.activity
                        && observedActivity == fromView
                        && adRenderer != null) {
                    return;
                }
                // The old host is unbound only when it differs, then observation moves to the new
                // host and the renderer is rebuilt for it.
                if (this.activity != null && this.activity != fromView) {
                    unbindActivity(this.activity);
                }
                this.activity = fromView;
                registerActivityObserver();
                if (adRenderer != null) {
                    adRenderer.clear();
                }
                adRenderer = new AdDealProxy(fromView, adResponse, loader, tracking);
            }
        } catch (Throwable t) {
            ErrorLogger.logThrowable("TemplateAd", t);
        }
    }

    public final boolean scheduleLoadError(int errorCode, String errMsg) {
        // Returns whether the scheduler accepted the error; the listener hears of it only in that
        // case.
        return scheduler.runIfInTime(() -> notifyLoadError(errorCode, errMsg));
    }

}
