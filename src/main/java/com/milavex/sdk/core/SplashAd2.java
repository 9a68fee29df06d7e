/*
 * Coordinates one splash ad load across the MilaVex source and an optional third-party source,
 * then forwards show, click, close and lifecycle events to the caller's listener. load() resets
 * the per-load state, schedules an overall timer plus a bid timer at 70% of it, and starts the
 * sources; each source reports back through the AdCoordinator callbacks, which set the loaded
 * flags and call evaluateLoad. evaluateLoad picks a winner by a local price check, a server bid
 * request, or chooseLocalAd once the bid timer is gone, and fireLoadSuccess or fireLoadFail closes
 * the load, guarded by loadFinished. Timers and async callbacks hold the coordinator through weak
 * references and re-check loadFinished, because a timeout, a bid answer and a source result can
 * arrive in any order. show() proceeds only when isReady(), which needs a chosen source, and
 * destroy() or release() drops the listener and the chosen source.
 */
package com.milavex.sdk.core;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.api.AdError;
import com.milavex.sdk.api.AdRequest;
import com.milavex.sdk.api.SplashAdListener;
import com.milavex.sdk.base.common.MilaVex2Initializer;
import com.milavex.sdk.base.common.RuntimeAdBridge;
import com.milavex.sdk.base.manager.AdSdkConfig;
import com.milavex.sdk.base.models.MilavexAdUnit;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 开屏广告协调器。
 * <p>
 * 同时持有 MilaVex 和 GDT 两个广告源，两者就绪后本地比价或请求服务端竞价。
 */
public class SplashAd2 implements AdCoordinator {

    /**
     * The MilaVex source is always loaded. The third-party source takes part only when a
     * third-party code id is set.
     */
    private final AdHostContext milavexSource;
    private final OtherAdSource otherSource;

    // 当前正在展示的广告源（胜出者）
    private AdSource current;
    /**
     * Error reported when the load fails with no winner; while it is null the fail paths use
     * ERROR_AD_REQUEST.
     */
    private AdError lastError;
    /**
     * Set when each source has finished, with or without an ad; evaluateLoad waits until both are
     * true.
     */
    private boolean milavexLoaded;
    private boolean otherLoaded;

    private final AdRequest request;
    private RuntimeAdBridge.AdUnitConfig otherSdkConfig;
    private AdReportData reportInfo;
    private SplashAdListener listener;
    private long timeoutMillis;
    private long firstTimeoutMillis;

    /**
     * Set only inside the third-party branch of load(), right after reportInfo is created; it
     * turns on the bid path and all bid reporting.
     */
    private boolean biddingEnabled;
    /**
     * Set once by fireLoadSuccess or fireLoadFail; every later result, timer or bid answer checks
     * it and stops.
     */
    private boolean loadFinished;
    /**
     * Set by show(); evaluateLoad then stops picking a new winner.
     */
    private boolean showing;
    /**
     * Set when the cached callback has been posted, either by fireLoadSuccess or by
     * onCacheSuccess.
     */
    private boolean readyNotified;
    /**
     * Set by requestBid before the bid goes out, so a second call in the same load returns early
     * and evaluateLoad waits for the bid answer.
     */
    private boolean bidRequested = false;
    /**
     * Winner's rate price stored by fireLoadSuccess while bidding; it is 0 until then, and
     * getPrice falls back to the current source's rate price while it is 0.
     */
    private int price;
    /**
     * Overall timer scheduled for timeoutMillis and ending in onAllTimeout; evaluateLoad treats
     * null or cancelled as the load window having closed.
     */
    private ThreadUtils.DelayedTask firstTimeoutTask;
    /**
     * Timer for firstTimeoutMillis ending in onFirstTimeout; while it is pending, evaluateLoad
     * takes the bid path.
     */
    private ThreadUtils.DelayedTask bidTimeoutTask;

    /**
     * Both sources are created once here and reused by every load() on this coordinator.
     */
    public SplashAd2(AdRequest request, SplashAdListener listener, long timeoutMillis) {
        this.request = request;
        this.listener = listener;
        this.timeoutMillis = timeoutMillis;
        milavexSource = new AdHostContext();
        otherSource = new OtherAdSource();
    }

    // ==================== 加载流程 ====================

    public void load() {
        // Example: 0 or -1 takes AdSdkConfig's request timeout; a positive value is kept for later
        // loads too.
        if (timeoutMillis <= 0) {
            timeoutMillis = AdSdkConfig.getInstance().getRequestTimeoutMillis();
        }
        // Bid timer at 70% of the total: 3000 ms gives 2100 ms, and the cast truncates, so 1001 ms
        // gives 700 ms.
        firstTimeoutMillis = (long) (timeoutMillis * 0.7f);

        // Resets every per-load flag, since the same coordinator can be loaded again and
        // evaluateLoad reads all of them.
        loadFinished = false;
        current = null;
        milavexLoaded = false;
        otherLoaded = false;
        biddingEnabled = false;
        lastError = null;
        bidRequested = false;
        price = 0;
        readyNotified = false;
        // Cancels a timer left by an earlier load before the new one is scheduled, so the old one
        // cannot end this load.
        cancelFirstTimeout();

        // 启动总超时
        firstTimeoutTask = new DismissCallback(this);
        // DismissCallback runs onAllTimeout once timeoutMillis has passed.
        ThreadUtils.schedule(firstTimeoutTask, timeoutMillis);

        // A load id set by the caller or by an earlier load is kept; the bid request sends it.
        if (TextUtils.isEmpty(request.getLoadId())) {
            request.setLoadId(UUID.randomUUID().toString());
        }
        // 重置第三方竞价参数
        request.setOtherCodeId("");
        request.putExtOption("misc", null);

        // 是否隐藏热启动
        boolean hidden = false;
        if (request != null && request.getExtOption() != null) {
            // hload counts as hidden when it is a Number whose intValue is 1 (so 1 or 1.7) or
            // anything whose string form is exactly "1"; the string "1.0" is not hidden.
            Object hload = request.getExtOption().get("hload");
            if (hload instanceof Number) {
                hidden = ((Number) hload).intValue() == 1;
            } else {
                hidden = "1".equals(String.valueOf(hload));
            }
        }

        // MilaVex only. otherLoaded is set first so evaluateLoad does not wait. biddingEnabled
        // stays false, so the non-bidding path decides.
        if (hidden) {
            AdLog.debug("hidden hot splash request, load milavex only");
            otherLoaded = true;
            milavexSource.load(request, timeoutMillis, this);
            return;
        }

        // The third-party config is looked up only when the module is available, the runtime
        // supported and an app id set; otherwise the code id stays empty and the load runs MilaVex
        // only.
        if (RuntimeAdBridge.isAdvModuleAvailable() && RuntimeAdBridge.isRuntimeSupported()
                && !TextUtils.isEmpty(RuntimeAdBridge.getAppId())) {
            otherSdkConfig = RuntimeAdBridge.fetchAdUnitConfig("splash", request.getCodeId());
            // Only a non-empty third-party code id enables bidding below, and misc is passed only
            // when it is non-empty too.
            if (otherSdkConfig != null && !TextUtils.isEmpty(otherSdkConfig.otherCodeId)) {
                request.setOtherCodeId(otherSdkConfig.otherCodeId);
                if (!TextUtils.isEmpty(otherSdkConfig.misc)) {
                    request.putExtOption("misc", otherSdkConfig.misc);
                }
                AdLog.debug("other sdk id: " + otherSdkConfig.otherCodeId + " misc: " + otherSdkConfig.misc);
            }
        }

        // 启动 MilaVex 数据源（并行）
        milavexSource.load(request, timeoutMillis, this);

        // 启动竞价（仅其他SDK有 codeId 时）
        if (!TextUtils.isEmpty(request.getOtherCodeId())) {
            // reportInfo is created just before biddingEnabled can become true, so the bid-gated
            // reports have it for this load.
            reportInfo = new AdReportData(request, 1);
            reportInfo.timestamp = System.currentTimeMillis();

            // 已初始化：直接加载其他SDK
            if (MilaVexSdk.getInstance().isInit2()) {
                // Initialized case: the bid timer starts, bidding is on, and the third-party
                // source loads in parallel with MilaVex.
                cancelBidTimer();
                bidTimeoutTask = new BidTimeoutTask(this);
                ThreadUtils.schedule(bidTimeoutTask, firstTimeoutMillis);
                biddingEnabled = true;

                // hidden 热启动不加载其他SDK，仅置位加载状态
                if (hidden) {
                    AdLog.debug("hidden hot splash request, skip other sdk loaded state");
                    otherLoaded = true;
                    cancelBidTimer();
                    return;
                }
                otherSource.load(request, timeoutMillis, this);
                return;
            }

            // 未初始化：先初始化 MilaVex2Initializer
            cancelBidTimer();
            bidTimeoutTask = new BidTimeoutTask(this);
            ThreadUtils.schedule(bidTimeoutTask, firstTimeoutMillis);
            biddingEnabled = true;

            AdLog.debug("other MilaVex2Initializer init");
            // A true return means initialization is pending and InitCallback will load the third
            // party or mark it done; a false return falls through to mark it done below.
            if (MilaVex2Initializer.init(new InitCallback(this, hidden))) {
                return; // 异步等待 onInitSuccess 回调
            }
        }

        // 其他SDK不可用，标记 otherLoaded
        otherLoaded = true;
    }

    /**
     * Central decision run after each source result: it returns early until both sources have
     * finished and while the overall timer is still live, then picks a winner by bid, by the
     * MilaVex-only rule, or locally.
     */
    private void evaluateLoad() {
        if (loadFinished) return;
        if (!milavexLoaded || !otherLoaded) return;
        // A null or cancelled overall timer means the load window closed through a timeout, show()
        // or a failure, so late results do nothing.
        if (firstTimeoutTask == null || firstTimeoutTask.isCancelled()) return;

        // Bid path, taken only while the bid timer is pending; the timer is cancelled first so
        // onFirstTimeout cannot also act.
        if (biddingEnabled && bidTimeoutTask != null && !bidTimeoutTask.isCancelled()) {
            cancelBidTimer();

            // 收集已完成的广告源
            List<AdSource> readySources = new ArrayList<>();
            if (milavexSource.getAdUnit() != null) readySources.add(milavexSource);
            if (biddingEnabled && otherSource.isReady()) readySources.add(otherSource);

            // 跳过竞价条件：双方就绪且 milavex 胜出（MilaVex 价格 >= 第三方保守估算）
            if (milavexSource.getAdUnit() != null && otherSource.isReady()
                    && milavexSource.getPrice() >= otherSource.ratePrice) {
                AdLog.debug("skip bid request: source price higher than source2");
                otherSource.notifyLoss(PriceFormatter.format(otherSource.getPrice()), "");
                current = milavexSource;
                fireLoadSuccess();
                return;
            }

            // 双方就绪：上报竞价，回调中选择胜出
            if (biddingEnabled && otherSource.isReady()) {
                requestBid(readySources);
                return;
            }

            // 只有 milavex 就绪
            if (!readySources.isEmpty()) {
                current = milavexSource;
                fireLoadSuccess();
                return;
            }

            // Neither side has an ad and current is still null from load(), so checkLoadFailed
            // reports lastError or ERROR_AD_REQUEST.
            checkLoadFailed();
            return;
        }

        // 非竞价模式
        if (!biddingEnabled) {
            current = milavexSource;
            if (milavexSource.getAdUnit() != null) {
                fireLoadSuccess();
            } else {
                fireLoadFail(lastError != null ? lastError : AdError.ERROR_AD_REQUEST);
            }
            return;
        }

        // 竞价中等待回调，已展示则忽略
        if (bidRequested || showing) return;

        // 竞价超时且未展示，兜底选择
        current = chooseLocalAd();
        if (current != null) {
            fireLoadSuccess();
        } else {
            fireLoadFail(lastError != null ? lastError : AdError.ERROR_AD_REQUEST);
        }
    }

    /**
     * Picks the highest rate price. MilaVex is added first and the comparison is strict, so a tie
     * keeps MilaVex. A disabled third party never takes part.
     */
    private AdSource chooseLocalAd() {
        AdLog.debug("local biding");
        List<AdSource> candidates = new ArrayList<>();
        if (milavexSource.getAdUnit() != null) candidates.add(milavexSource);
        if (biddingEnabled && otherSource.isReady() && !otherSource.disabled) candidates.add(otherSource);
        if (candidates.isEmpty()) return null;

        AdSource winner = candidates.get(0);
        for (AdSource candidate : candidates) {
            // Example: MilaVex rate 800 against third-party rate 900 picks the third party; 900
            // against 900 keeps MilaVex.
            if (candidate.getRatePrice() > winner.getRatePrice()) {
                winner = candidate;
            }
        }

        // 胜出源即时上报 Win/Loss
        if (winner instanceof AdHostContext && otherSource != null && otherSource.isReady()) {
            otherSource.notifyLoss(PriceFormatter.format(otherSource.getPrice()), "");
        } else if (winner instanceof OtherAdSource) {
            if (milavexSource.getAdUnit() != null) {
                ((OtherAdSource) winner).notifyWin(milavexSource.getPrice());
            } else {
                ((OtherAdSource) winner).notifyWin(0);
            }
        }

        return winner;
    }

    /**
     * Chooses a winner from the server bid answer; it may lower the third party's rate price to
     * the server's price, and returns null only for a missing or empty answer.
     */
    private AdSource selectServerBid(ServerBidResponse response) {
        AdLog.debug("server biding");
        if (response == null || response.items == null || response.items.isEmpty()) return null;

        // 多候选：排序后与 other 比较
        if (response.items.size() > 1) {
            // The sorted copy is used only for its first item; the loop below walks the items in
            // their received order.
            List<BidItem> sorted = new ArrayList<>(response.items);
            Collections.sort(sorted, new KjOrderComparator(this));
            for (BidItem item : response.items) {
                if ("gdt".equals(item.source)) {
                    // Example: third-party price 1000, server "gdt" price 700 and recorded price 0
                    // set the rate price to 700 and mark it server-priced; a server price of 1200
                    // leaves the rate price unchanged.
                    if (otherSource.getPrice() > item.price && price < item.price) {
                        otherSource.ratePrice = item.price;
                        otherSource.serverPriced = true;
                    }
                    AdLog.debug("other: serverRatePrice: " + otherSource.ratePrice);
                }
            }
            // The prices decide, and a tie goes to MilaVex. Only a server-priced third party with
            // no recorded price falls through to the top sorted item.
            if (!otherSource.serverPriced || price != 0) {
                return (milavexSource.getPrice() < otherSource.ratePrice) ? otherSource : milavexSource;
            }
            // 已按服务端价格定价且未出价时，第一名非 gdt 则 milavex 胜出
            if (!"gdt".equals(sorted.get(0).source)) return milavexSource;
            return otherSource;
        }

        // 单候选
        if (otherSource.getPrice() > response.items.get(0).price && price < response.items.get(0).price) {
            otherSource.ratePrice = response.items.get(0).price;
            otherSource.serverPriced = true;
        }
        AdLog.debug("other: serverRatePrice: " + otherSource.ratePrice);

        if (milavexSource.getAdUnit() != null) {
            // Example: MilaVex 800 against rate 700 keeps MilaVex; against rate 900 the third
            // party wins.
            return (milavexSource.getPrice() < otherSource.ratePrice) ? otherSource : milavexSource;
        }
        // With no MilaVex ad the third party wins without a price check.
        return otherSource;
    }

    // ==================== AdSource → AdCoordinator 反向引用 ====================

    @Override
    public void onDataSuccess(AdSource source) {
        AdLog.info("SplashAdCoordinator", "onDataSuccess: " + source.getSourceId());
        // Sources are matched by identity, so a callback from any other source object sets neither
        // flag.
        if (source == milavexSource) {
            milavexLoaded = true;
        } else if (source == otherSource) {
            otherLoaded = true;
        }
        if (source instanceof OtherAdSource) {
            AdLog.debug("other: price: " + otherSource.getPrice());
            // A zero price leaves the rate price as it was.
            if (otherSource.getPrice() != 0) {
                // The rate price is a discounted copy of the price: with errorCode 80 a price of
                // 1000 gives 800, and with errorCode 0, or a result of 0, it falls back to 90%,
                // giving 900.
                if (otherSdkConfig != null && otherSdkConfig.errorCode != 0) {
                    otherSource.ratePrice = otherSource.getPrice() * otherSdkConfig.errorCode / 100;
                }
                if (otherSource.ratePrice == 0) {
                    otherSource.ratePrice = otherSource.getPrice() * 90 / 100;
                }
                AdLog.debug("other: localRatePrice: " + otherSource.ratePrice);
            }
        } else if (source instanceof AdHostContext) {
            AdLog.debug("milavex: price: " + milavexSource.getPrice());
            // Carries a recorded price onto the MilaVex unit when one exists.
            if (milavexSource.getAdUnit() != null && this.price > 0) {
                milavexSource.getAdUnit().outerPrice = this.price;
            }
        }
        // Every result, with or without an ad, leads to evaluateLoad, which waits until both flags
        // are set.
        evaluateLoad();
    }

    @Override
    public void onLoadFail(AdSource source, AdError error) {
        AdLog.info("SplashAdCoordinator", "onLoadFail: " + source.getSourceId() + " " + error.getMessage());
        // An MilaVex error always replaces lastError. A third-party error is kept only when none is
        // recorded, so MilaVex's error wins.
        if (source instanceof AdHostContext) {
            AdLog.debug("milavex: onLoadFail" + error.getErrorCode() + "--" + error.getMessage());
            lastError = error;
        } else {
            AdLog.debug("other: onLoadFail" + error.getErrorCode() + "--" + error.getMessage());
            if (lastError == null) {
                lastError = error;
            }
        }
        // A failed source still counts as finished, so evaluateLoad can decide without it.
        if (source == milavexSource) {
            milavexLoaded = true;
        } else if (source == otherSource) {
            otherLoaded = true;
        }
        evaluateLoad();
    }

    @Override
    public void onShow(AdSource source) {
        // When the third party wins and shows, the MilaVex unit is attached to it and marked shown.
        if (source == otherSource && current == otherSource) {
            otherSource.attachAdUnit(milavexSource.getAdUnit());
            AdUnitHelper.markShown(milavexSource.getAdUnit());
        }
        if (listener != null) listener.onSplashAdShow();
    }

    @Override
    public void onShowFail(AdSource source, AdError error) {
        if (listener != null) {
            // SplashErrorCallback copies the listener when it is built, so the post still reaches
            // it after destroy() clears the field.
            ThreadUtils.post(new SplashErrorCallback(this, error));
        }
        destroy();
    }

    @Override
    public void onClick(AdSource source) {
        // A third-party click is not forwarded when the MilaVex unit marks it intercepted and the
        // user status is not 1.
        if (source == otherSource && current == otherSource
                && AdUnitHelper.isClickIntercepted(milavexSource.getAdUnit(), "SplashAdCoordinator")
                && AdSdkConfig.getInstance().getUserStatus() != 1) {
            return;
        }
        if (listener != null) listener.onSplashAdClick();
    }

    @Override
    public void onClose(AdSource source, boolean checkInteractionInfo) {
        // The listener is called first because destroy() clears it.
        if (listener != null) listener.onSplashAdClose(checkInteractionInfo);
        destroy();
    }

    @Override
    public void onCacheSuccess(AdSource source) {
        AdLog.info("SplashAdCoordinator", "onCacheSuccess: " + source.getSourceId());
        // Covers an MilaVex winner that was not ready at fireLoadSuccess. readyNotified makes the
        // ready report and cached callback fire at most once per load.
        if (loadFinished && source instanceof AdHostContext && current instanceof AdHostContext
                && current.isReady() && !readyNotified) {
            readyNotified = true;
            if (biddingEnabled) {
                reportEvent("adv_ready");
                AdReportUtil.reportAdUnitEvent("ready", milavexSource.getAdUnit(), reportInfo, milavexSource.getAdUnit().getPrice());
            }
            if (listener != null) {
                ThreadUtils.post(new SplashCacheCallback(this, listener));
            }
        }
    }

    // ==================== AdSource 转发 ====================

    public boolean isReady() {
        if (current == null) return false;
        if (current.isReady()) return true;
        // current 未 ready 时，对手 ready 且价格不低于 current 的 ratePrice 则切换
        AdSource winner = (current == milavexSource) ? otherSource : milavexSource;
        if (winner != null && winner.isReady()
                && winner.getPrice() >= current.getRatePrice()) {
            if (winner == otherSource && otherSource.disabled) return false;
            current = winner;
            return true;
        }
        return false;
    }

    public AdReportData getReportInfo() {
        return reportInfo;
    }

    /**
     * Returns the price fixed at load success while bidding, otherwise the current source's rate
     * price, or 0 when nothing is chosen.
     */
    public int getPrice() {
        if (price > 0) return price;
        if (current != null) return current.getRatePrice();
        return 0;
    }

    // ==================== 展示 ====================

    public void show(ViewGroup container) {
        // isReady() may switch current to the other ready source before showing.
        if (!isReady()) {
            if (listener != null) {
                listener.onSplashAdShowError(AdError.ERROR_AD_NOT_READY);
            }
            return;
        }
        if (container == null) {
            if (listener != null) {
                listener.onSplashAdShowError(AdError.ERROR_AD_CONTAINER_IS_NULL);
            }
            return;
        }

        // showing stops evaluateLoad from re-picking, and cancelling the overall timer keeps
        // onAllTimeout from firing during display and makes evaluateLoad return early.
        showing = true;
        cancelFirstTimeout();

        current.show(container);
    }

    /**
     * Cancels both timers, destroys both sources and drops listener and current, so later
     * callbacks notify nobody and isReady returns false.
     */
    public void destroy() {
        cancelBidTimer();
        cancelFirstTimeout();
        milavexSource.destroy();
        otherSource.destroy();
        listener = null;
        current = null;
    }

    public void onResume(Activity activity) {
        // Lifecycle calls reach only a MilaVex winner's controller; a third-party winner gets none
        // of them.
        if (current instanceof AdHostContext) {
            SplashAdController scCtrl = ((AdHostContext) current).getController();
            if (scCtrl != null) {
                scCtrl.onResume(activity);
            }
        }
    }

    public void onPause(Activity activity) {
        if (current instanceof AdHostContext) {
            SplashAdController scCtrl = ((AdHostContext) current).getController();
            if (scCtrl != null) {
                scCtrl.onPause(activity);
            }
        }
    }

    public void onDestroy() {
        if (current instanceof AdHostContext) {
            SplashAdController scCtrl = ((AdHostContext) current).getController();
            if (scCtrl != null) {
                scCtrl.onDestroy();
            }
        }
    }

    /**
     * Unlike destroy(), the MilaVex source is released instead of destroyed.
     */
    public void release() {
        cancelBidTimer();
        cancelFirstTimeout();
        milavexSource.release();
        otherSource.destroy();
        listener = null;
        current = null;
    }

    // ==================== 竞价 ====================

    private void requestBid(List<AdSource> readySources) {
        // One bid per load: the flag is set after the code id parses and before the request goes
        // out.
        if (bidRequested) return;
        long sourceCodeId;
        try {
            // The code id must parse as a long; a non-numeric or null id makes parseLong throw
            // NumberFormatException and fails the whole load with ERROR_AD_BAD_REQUEST.
            sourceCodeId = Long.parseLong(request == null ? null : request.getCodeId());
        } catch (NumberFormatException e) {
            AdLog.error("Invalid codeId for bid request", e);
            fireLoadFail(AdError.ERROR_AD_BAD_REQUEST);
            return;
        }
        bidRequested = true;
        List<BidItem> list = new ArrayList<>();
        for (AdSource s : readySources) {
            // "gdt" and "milavex" are the names selectServerBid matches in the response.
            String source = (s instanceof OtherAdSource) ? "gdt" : "milavex";
            list.add(BidApi.createBidItem(source, s.getPrice()));
        }
        // The answer arrives in BidCallback, which holds only a weak reference to this
        // coordinator.
        BidApi.requestBid(1, sourceCodeId, request.getLoadId(), list, new BidCallback(this));
    }

    /**
     * Routes the server bid answer back to the main thread; the weak reference lets a dropped
     * coordinator be collected while the bid is pending.
     */
    public static final class BidCallback implements BidApi.BidCallback {

        private final WeakReference<SplashAd2> ref;

        BidCallback(SplashAd2 coordinator) {
            ref = new WeakReference<SplashAd2>(coordinator);
        }

        @Override
        public void onBidSuccess(final ServerBidResponse response) {
            final SplashAd2 c = ref.get();
            // loadFinished is checked here and again on the main thread, since a timeout can end
            // the load between the two.
            if (c == null || c.loadFinished) return;
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override public void run() {
                    if (c.loadFinished) return;
                    c.cancelBidTimer();
                    // The bid timer is cancelled before picking, so onFirstTimeout does not act on
                    // a load settled here.
                    AdSource winner = c.selectServerBid(response);
                    if (winner != null) {
                        c.current = winner;
                        c.fireLoadSuccess();
                    } else {
                        c.fireLoadFail(AdError.ERROR_AD_REQUEST);
                    }
                }
            });
        }

        @Override
        public void onBidError(final int errorCode, final String message) {
            final SplashAd2 c = ref.get();
            if (c == null) return;
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (c.loadFinished) return;
                    c.cancelBidTimer();
                    // A failed bid fails the load; the ready sources are not compared locally.
                    c.fireLoadFail(AdError.ERROR_AD_REQUEST);
                }
            });
        }
    }

    // ==================== 聚合回调 ====================

    /** 第二个 SDK 初始化完成回调 */
    static final class InitCallback implements AdInitializeListener {

        private final WeakReference<SplashAd2> ref;
        private final boolean hidden;

        InitCallback(SplashAd2 coordinator, boolean hidden) {
            this.ref = new WeakReference<SplashAd2>(coordinator);
            this.hidden = hidden;
        }

        @Override
        public void onInitSuccess() {
            SplashAd2 milavexAd = ref.get();
            if (milavexAd == null) return;
            if (hidden) {
                AdLog.debug("hidden hot splash request, skip other sdk loadSplashAd");
                return;
            }
            // Starts the third-party load after init; its result comes back through onDataSuccess
            // or onLoadFail.
            milavexAd.otherSource.load(milavexAd.request, milavexAd.timeoutMillis, milavexAd);
        }

        @Override
        public void onInitError(String error) {
            SplashAd2 milavexAd = ref.get();
            if (milavexAd == null) return;
            // Marks the third-party side done, then runs the load evaluation.
            milavexAd.otherLoaded = true;
            milavexAd.evaluateLoad();
        }
    }

    static final class SplashLoadFailTask extends ThreadUtils.TaskCallback {

        private final SplashAdListener listener;
        private final AdError error;

        /**
         * Holds the listener captured by fireLoadFail, which posts this task before destroy()
         * clears the coordinator's field.
         */
        SplashLoadFailTask(SplashAd2 coordinator, SplashAdListener listener, AdError error) {
            this.listener = listener;
            this.error = error;
        }

        @Override
        public void callback(Exception e) {
            listener.onSplashAdLoadFail(error);
        }
    }

    static final class SplashErrorCallback extends ThreadUtils.TaskCallback {

        private final SplashAdListener listener;
        private final AdError error;

        SplashErrorCallback(SplashAd2 coordinator, AdError error) {
            this.listener = coordinator.listener;
            this.error = error;
        }

        @Override
        public void callback(Exception e) {
            if (listener != null) {
                listener.onSplashAdShowError(error);
            }
        }
    }

    static final class SplashCacheCallback extends ThreadUtils.TaskCallback {

        private final SplashAdListener listener;

        SplashCacheCallback(SplashAd2 coordinator, SplashAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void callback(Exception e) {
            // Posted at most once per load, guarded by readyNotified.
            listener.onSplashAdCached();
        }
    }

    // ==================== 超时回调 ====================

    static final class DismissCallback extends ThreadUtils.TaskCallback {

        private final WeakReference<SplashAd2> ref;

        /**
         * Overall-timeout task from load(); once the coordinator is no longer referenced, the
         * callback does nothing.
         */
        DismissCallback(SplashAd2 coordinator) {
            this.ref = new WeakReference<SplashAd2>(coordinator);
        }

        @Override
        public void callback(Exception e) {
            SplashAd2 coordinator = ref.get();
            if (coordinator != null) {
                onAllTimeout(coordinator);
            }
        }
    }

    static final class BidTimeoutTask extends ThreadUtils.TaskCallback {

        private final WeakReference<SplashAd2> ref;

        /**
         * Fires at firstTimeoutMillis and hands over to onFirstTimeout.
         */
        BidTimeoutTask(SplashAd2 coordinator) {
            this.ref = new WeakReference<SplashAd2>(coordinator);
        }

        @Override
        public void callback(Exception e) {
            SplashAd2 coordinator = ref.get();
            if (coordinator != null) {
                onFirstTimeout(coordinator);
            }
        }
    }

    // ==================== 上报 ====================

    private void reportEvent(String event) {
        // Reports only while bidding, with report data, an MilaVex ad and a ready third party, and
        // always reports both sides together.
        if (biddingEnabled && reportInfo != null && milavexSource.getAdUnit() != null && otherSource.isReady()) {
            MilavexAdUnit milavexAdInfo = milavexSource.getAdUnit();
            AdReportUtil.reportAdUnitEvent(event, milavexAdInfo, reportInfo, milavexAdInfo.getPrice());
            AdReportUtil.reportClickEventNoMap(event, reportInfo, otherSource.getBidPrice(), otherSource.ratePrice, otherSource.serverPriced, price, null);
        }
    }

    /**
     * 向 MilaVex 广告源上报竞价胜出。
     * @param winInfo 回传参数
     */
    public void reportWin(Map<String, Object> winInfo) {
        // Only has an effect when MilaVex is the current source.
        if (current instanceof AdHostContext) {
            AdDataSource sdk = ((AdHostContext) current).getController();
            if (sdk != null) sdk.sendWinNotification(winInfo);
        }
    }

    /**
     * 向 MilaVex 广告源上报竞价失败。
     * @param lossInfo 回传参数
     */
    public void reportLoss(Map<String, Object> lossInfo) {
        // Like reportWin, only the MilaVex controller hears of it; with a third-party winner the
        // call does nothing.
        if (current instanceof AdHostContext) {
            AdDataSource sdk = ((AdHostContext) current).getController();
            if (sdk != null) sdk.sendLossNotification(lossInfo);
        }
    }

    // ==================== 私有方法 ====================

    private void checkLoadFailed() {
        if (loadFinished) return;
        // Fails only when both sides have finished and no source was picked.
        if (milavexLoaded && otherLoaded && current == null) {
            AdError error = (lastError != null) ? lastError : AdError.ERROR_AD_REQUEST;
            fireLoadFail(error);
        }
    }

    private void fireLoadSuccess() {
        // loadFinished is set before the listener check, so even after release() the load is
        // closed and later results are ignored.
        if (loadFinished) return;
        loadFinished = true;
        AdLog.debug("fireLoadSuccess");
        if (listener == null) return; // 已被 release() 清理
        // While bidding, the winner's rate price becomes the load's price and is written as
        // outerPrice onto both the MilaVex unit and the third-party source.
        if (biddingEnabled) {
            price = current.getRatePrice();
            AdLog.debug("fireLoadSuccess: price" + price);
            reportEvent("adv_respond");
            if (current instanceof AdHostContext) {
                AdReportUtil.reportAdUnitEvent("respond", milavexSource.getAdUnit(), reportInfo, milavexSource.getAdUnit().getPrice());
            } else if (current instanceof OtherAdSource) {
                AdReportUtil.reportClickEventNoMap("respond", reportInfo, otherSource.getBidPrice(), otherSource.ratePrice, otherSource.serverPriced, price, null);
            }
            if (milavexSource.getAdUnit() != null) milavexSource.getAdUnit().outerPrice = price;
            otherSource.outerPrice = price;
        }
        // Load success is posted whenever a listener remains; the cached callback follows only if
        // the winner is already ready, otherwise onCacheSuccess sends it later for a MilaVex
        // winner.
        ThreadUtils.post(new LoadSuccessTask(this, listener));
        if (current != null && current.isReady()) {
            readyNotified = true;
            if (biddingEnabled) {
                reportEvent("adv_ready");
                if (current instanceof AdHostContext) {
                    AdReportUtil.reportAdUnitEvent("ready", milavexSource.getAdUnit(), reportInfo, milavexSource.getAdUnit().getPrice());
                } else if (current instanceof OtherAdSource) {
                    AdReportUtil.reportClickEventNoMap("ready", reportInfo, otherSource.getBidPrice(), otherSource.ratePrice, otherSource.serverPriced, price, null);
                }
            }
            ThreadUtils.post(new CacheCallback(this, listener));
        }
    }

    /**
     * Closes the load, reports a timeout or a plain failure while bidding, posts the failure to
     * the current listener, then destroys both sources.
     */
    private void fireLoadFail(AdError error) {
        if (loadFinished) return;
        loadFinished = true;
        AdLog.debug("fireLoadFail");
        cancelFirstTimeout();
        if (biddingEnabled) {
            // Only ERROR_AD_LOAD_TIMEOUT, sent by onAllTimeout, is reported as respond_timeout.
            if (error == AdError.ERROR_AD_LOAD_TIMEOUT) {
                AdReportUtil.reportError("respond_timeout", reportInfo, error);
            } else {
                AdReportUtil.reportError("respond", reportInfo, error);
            }
        }
        if (listener != null) {
            ThreadUtils.post(new SplashLoadFailTask(this, listener, error));
        }
        destroy();
    }

    /**
     * 首次超时：只有一方加载完成时，milavex 有广告即返回，其他SDK就绪则请求竞价。
     */
    private static void onFirstTimeout(SplashAd2 ad) {
        AdLog.debug("first timeout: " + ad.firstTimeoutMillis);

        // Both finished means evaluateLoad has already run, so only the timer is cleared.
        if (ad.milavexLoaded && ad.otherLoaded) {
            ad.cancelBidTimer();
            return;
        }

        // Only the third party finished, so it bids alone when ready. A finished MilaVex with an ad
        // succeeds without waiting.
        if (ad.otherLoaded) {
            List<AdSource> left = new ArrayList<>();
            // A third party that finished without an ad bids nothing; the overall timer then
            // decides.
            if (ad.otherSource.isReady()) {
                left.add(ad.otherSource);
                ad.requestBid(left);
            }
        } else if (ad.milavexLoaded && ad.milavexSource.getAdUnit() != null) {
            ad.current = ad.milavexSource;
            ad.fireLoadSuccess();
        }

        // With the bid timer gone, later results reach evaluateLoad's non-bid branch and are
        // compared locally unless a bid was sent.
        ad.cancelBidTimer();
    }

    /**
     * 总超时：放弃一切等待，用当前已知结果兜底（不发竞价）。
     */
    private static void onAllTimeout(SplashAd2 ad) {
        AdLog.debug("all timeout: " + ad.timeoutMillis);
        // Whatever is ready now is compared locally, with no bid; no ad at all fails with
        // ERROR_AD_LOAD_TIMEOUT.
        if (ad.loadFinished) return;

        ad.current = ad.chooseLocalAd();
        if (ad.current != null) {
            ad.fireLoadSuccess();
        } else {
            ad.fireLoadFail(AdError.ERROR_AD_LOAD_TIMEOUT);
        }
        // fireLoadSuccess leaves the overall timer field set, so it is cleared here and
        // evaluateLoad returns early for late results.
        ad.cancelFirstTimeout();
    }

    /**
     * Nulling the field matters: evaluateLoad reads a null task as no bid timer running.
     */
    private void cancelBidTimer() {
        if (bidTimeoutTask != null) {
            bidTimeoutTask.cancel();
            bidTimeoutTask = null;
        }
    }

    private void cancelFirstTimeout() {
        if (firstTimeoutTask != null) {
            firstTimeoutTask.cancel();
            firstTimeoutTask = null;
        }
    }

}
