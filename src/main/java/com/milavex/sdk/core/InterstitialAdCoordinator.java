/*
 * Coordinates one interstitial load. load() resets state, starts the overall timer and the milavex
 * load and, when the runtime bridge supplies a second code id, also starts the other source with a
 * bid timer. Each source reports through onDataSuccess, onCacheSuccess or onLoadFail; these set
 * milavexLoaded or otherLoaded and call dispatchBidResult. The winner comes directly, from the
 * price comparison in selectLocalSource, or from a server bid sent by startBid. fireLoadSuccess
 * and fireLoadFail post the listener callbacks, and the finished flag lets only the first of them
 * act. The static accessors open the private state to the callback and task objects this
 * coordinator passes itself to.
 */
package com.milavex.sdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.api.AdError;
import com.milavex.sdk.api.AdRequest;
import com.milavex.sdk.api.InterstitialAdListener;
import com.milavex.sdk.base.common.MilaVex2Initializer;
import com.milavex.sdk.base.common.RuntimeAdBridge;
import com.milavex.sdk.base.manager.AdSdkConfig;
import com.milavex.sdk.base.models.MilavexAdUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Runs one interstitial load across two sources, milavexSource and otherSource. A second code id
 * turns on bidding, with a bid timer at 70% of the overall timeout. Load success or failure is
 * reported once per load, guarded by finished.
 */
public class InterstitialAdCoordinator {
    private final MilavexInterstitialSource otherSource;
    private final MilavexSourceAd milavexSource;
    private final AdRequest request;
    /**
     * Set to Loading in load() and back to None in release(); isReady sets Ready when it switches
     * to the alternate source.
     */
    private AdStatus status = AdStatus.AdStatusNone;
    /**
     * The source that will show; null until a winner is picked and again after release(). isReady
     * may swap it for the other source.
     */
    private AdSource3 currentSource;
    /**
     * Overall load timer; null when none is pending. dispatchBidResult takes a null or cancelled
     * timer to mean the load is already over.
     */
    private ThreadUtils.ScheduledTask timeoutTask;
    private InterstitialAdListener listener;
    /**
     * Overall timeout in ms; load() replaces a value of 0 or less with the configured show
     * timeout.
     */
    private long timeout;
    /**
     * Set by the first of fireLoadSuccess or fireLoadFail, so the listener hears only one load
     * result; load() clears it.
     */
    private boolean finished;
    /**
     * Set when show() proceeds; it stops dispatchBidResult from picking a local winner after the
     * bid window.
     */
    private boolean shown;
    /**
     * Keeps the ready callback to one per load, whether it comes from fireLoadSuccess or
     * onCacheSuccess.
     */
    private boolean readyNotified;
    /**
     * True once a second code id is present; it turns on the bid timer, the other source's part in
     * the decision and the bid reports. Only load() sets it, and only to true.
     */
    private boolean bidEnabled;
    /**
     * Whether each source has reported, by success or failure; dispatchBidResult waits until both
     * are true.
     */
    private boolean milavexLoaded;
    private boolean otherLoaded;
    /**
     * A source failure, reported to the listener when no winner exists. ERROR_AD_REQUEST stands in
     * when none was recorded.
     */
    private AdError lastError;
    /**
     * The winner's rate price, fixed by fireLoadSuccess under bidding. getCurrentPrice, the
     * server-bid checks and the milavex unit's outerPrice read it.
     */
    private int currentPrice;
    /**
     * Created in load() only when a second code id exists, with ad type 2; bid reports are skipped
     * while it is null.
     */
    private AdReportData reportData;
    /**
     * Lets startBid send at most one server bid until it is cleared again. While it is set,
     * dispatchBidResult does not pick a local winner.
     */
    private boolean bidRequested = false;
    /**
     * Bid window timer, posted for bidTimeout ms; while it is pending, dispatchBidResult may start
     * a server bid.
     */
    private ThreadUtils.ScheduledTask bidTimeoutTask;
    /**
     * 70% of the overall timeout, truncated: 5000 ms gives 3500 ms.
     */
    private long bidTimeout;
    /**
     * Config from the runtime bridge. Its adId becomes the other code id, and a non-zero errorCode
     * is the percent used for the other source's local rate price.
     */
    private RuntimeAdBridge.AdUnitConfig otherSdkInfo;

    /**
     * Only stores the arguments and creates both sources; nothing loads until load().
     */
    public InterstitialAdCoordinator(AdRequest request, InterstitialAdListener listener, long timeout) {
        this.request = request;
        this.listener = listener;
        this.timeout = timeout;
        this.milavexSource = new MilavexSourceAd();
        this.otherSource = new MilavexInterstitialSource();
    }

    /**
     * These static accessors give the callback objects built with this coordinator read and write
     * access to its private fields; each setter returns the value it assigned.
     */
    public static AdStatus setStatus(InterstitialAdCoordinator coordinator, AdStatus status) {
        coordinator.status = status;
        return status;
    }

    public static AdRequest getRequest(InterstitialAdCoordinator coordinator) {
        return coordinator.request;
    }

    public static AdError getLastError(InterstitialAdCoordinator coordinator) {
        return coordinator.lastError;
    }

    // Overall load timeout: pick the best local source or fail
    public static void onAllTimeout(InterstitialAdCoordinator coordinator) {
        AdLog.debug("all timeout: " + coordinator.timeout);
        // A load that has already ended ignores the overall timer.
        if (coordinator.finished) {
            return;
        }
        // selectLocalSource takes whichever source has an ad, by rate price, and sends the win or
        // loss notice; with neither source, the load fails as a timeout.
        if ((coordinator.currentSource = coordinator.selectLocalSource()) == null) {
            coordinator.fireLoadFail(AdError.ERROR_AD_LOAD_TIMEOUT);
        } else {
            coordinator.fireLoadSuccess();
        }
        // On the success path the timer is cleared here, so later reports make dispatchBidResult
        // return early.
        coordinator.cancelTimeout();
    }

    // Bid timeout: continue with whichever source has finished loading
    public static void onFirstTimeout(InterstitialAdCoordinator coordinator) {
        AdLog.debug("first timeout: " + coordinator.bidTimeout);
        boolean milavexLoaded = coordinator.milavexLoaded;
        // When both sources finished, dispatchBidResult has already handled them, and only the bid
        // timer is cleared below.
        if (!milavexLoaded || !coordinator.otherLoaded) {
            // Only the other source loaded: a server bid starts with it alone, provided it is
            // ready.
            if (coordinator.otherLoaded) {
                ArrayList sources = new ArrayList();
                if (coordinator.otherSource.isReady()) {
                    sources.add(coordinator.otherSource);
                    coordinator.startBid(sources);
                }
            } else if (milavexLoaded && coordinator.milavexSource.getAdUnit() != null) {
                coordinator.currentSource = coordinator.milavexSource;
                coordinator.fireLoadSuccess();
                coordinator.cancelTimeout();
            }
        }
        // With the bid timer cleared, a late report takes the after-window branch of
        // dispatchBidResult.
        coordinator.cancelBidTimeout();
    }

    public static long getTimeout(InterstitialAdCoordinator coordinator) {
        return coordinator.timeout;
    }

    public static AdSource3 pickLocalSource(InterstitialAdCoordinator coordinator) {
        return coordinator.selectLocalSource();
    }

    public static MilavexInterstitialSource getOtherSource(InterstitialAdCoordinator coordinator) {
        return coordinator.otherSource;
    }

    public static boolean isMilavexLoaded(InterstitialAdCoordinator coordinator) {
        return coordinator.milavexLoaded;
    }

    public static ThreadUtils.ScheduledTask getTimeoutTask(InterstitialAdCoordinator coordinator) {
        return coordinator.timeoutTask;
    }

    public static InterstitialAdListener getListener(InterstitialAdCoordinator coordinator) {
        return coordinator.listener;
    }

    public static boolean isShown(InterstitialAdCoordinator coordinator) {
        return coordinator.shown;
    }

    public static void stopTimeout(InterstitialAdCoordinator coordinator) {
        coordinator.cancelTimeout();
    }

    public static boolean isFinished(InterstitialAdCoordinator coordinator) {
        return coordinator.finished;
    }

    public static void checkFailure(InterstitialAdCoordinator coordinator) {
        coordinator.checkLoadFailure();
    }

    public static void stopBidTimeout(InterstitialAdCoordinator coordinator) {
        coordinator.cancelBidTimeout();
    }

    public static AdSource3 setCurrentSource(InterstitialAdCoordinator coordinator, AdSource3 source) {
        coordinator.currentSource = source;
        return source;
    }

    public static void notifyLoadFail(InterstitialAdCoordinator coordinator, AdError error) {
        coordinator.fireLoadFail(error);
    }

    public static boolean setOtherLoaded(InterstitialAdCoordinator coordinator, boolean otherLoaded) {
        coordinator.otherLoaded = otherLoaded;
        return otherLoaded;
    }

    public static boolean setBidRequested(InterstitialAdCoordinator coordinator, boolean bidRequested) {
        coordinator.bidRequested = bidRequested;
        return bidRequested;
    }

    // Picks the winning source from the server bid results
    public static AdSource3 pickServerSource(InterstitialAdCoordinator coordinator, BidResponse response) {
        AdLog.debug("server biding");
        // A null response or an empty result list gives null. Several results use the gdt entries,
        // gdt being the name startBid gives the other source; a single result is used whatever its
        // source.
        if (response != null) {
            List results = response.results;
            if (results != null && !results.isEmpty()) {
                if (response.results.size() > 1) {
                    ArrayList sorted = new ArrayList<>(response.results);
                    Collections.sort(sorted, new BidResultComparator(coordinator));
                    // Each gdt result priced below the other source's own price and above
                    // currentPrice becomes its ratePrice and sets muted. Example: own price 1000,
                    // server price 800 and currentPrice 0 give ratePrice 800 and muted true.
                    for (BidResultItem item : (List<BidResultItem>) response.results) {
                        if ("gdt".equals(item.source)) {
                            if (coordinator.otherSource.getPrice() > item.price.intValue() && coordinator.currentPrice < item.price.intValue()) {
                                coordinator.otherSource.ratePrice = item.price.intValue();
                                coordinator.otherSource.muted = true;
                            }
                            AdLog.debug("other: serverRatePrice: " + coordinator.otherSource.ratePrice);
                        }
                    }
                    // The comparison is strict, so a tie in price goes to milavex.
                    if (!coordinator.otherSource.muted || coordinator.currentPrice != 0) {
                        int price = coordinator.milavexSource.getPrice();
                        MilavexInterstitialSource other = coordinator.otherSource;
                        // Example: a milavex price of 850 against ratePrice 800 keeps milavex; 700
                        // picks the other source.
                        if (price < other.ratePrice) {
                            return other;
                        }
                        return coordinator.milavexSource;
                    }
                    // Muted with no current price: the top sorted result decides. A non-"gdt" top
                    // result picks milavex, and otherwise the other source wins below.
                    if (!"gdt".equals(((BidResultItem) sorted.get(0)).source)) {
                        return coordinator.milavexSource;
                    }
                } else {
                    // Same test with the only result. Example: own price 1000, result 800 and
                    // currentPrice 0 set ratePrice to 800.
                    if (coordinator.otherSource.getPrice() > ((BidResultItem) response.results.get(0)).price.intValue()
                            && coordinator.currentPrice < ((BidResultItem) response.results.get(0)).price.intValue()) {
                        coordinator.otherSource.ratePrice = ((BidResultItem) response.results.get(0)).price.intValue();
                        coordinator.otherSource.muted = true;
                    }
                    AdLog.debug("other: serverRatePrice: " + coordinator.otherSource.ratePrice);
                    // With no milavex ad unit, the other source wins by default.
                    if (coordinator.milavexSource.getAdUnit() != null) {
                        int price = coordinator.milavexSource.getPrice();
                        MilavexInterstitialSource other = coordinator.otherSource;
                        if (price < other.ratePrice) {
                            return other;
                        }
                        return coordinator.milavexSource;
                    }
                }
                // Reached when a gdt top result decides the muted case, or when milavex has no ad
                // unit.
                return coordinator.otherSource;
            }
        }
        return null;
    }

    public static MilavexSourceAd getMilavexSource(InterstitialAdCoordinator coordinator) {
        return coordinator.milavexSource;
    }

    public static AdSource3 getCurrentSource(InterstitialAdCoordinator coordinator) {
        return coordinator.currentSource;
    }

    public static void notifyLoadSuccess(InterstitialAdCoordinator coordinator) {
        coordinator.fireLoadSuccess();
    }

    /**
     * Stops both timers, releases both sources and drops the listener and the winner. finished and
     * the loaded flags keep their values until the next load().
     */
    public void release() {
        cancelBidTimeout();
        cancelTimeout();
        this.milavexSource.release();
        this.otherSource.release();
        this.listener = null;
        this.currentSource = null;
        this.status = AdStatus.AdStatusNone;
    }

    public AdStatus getStatus() {
        return status;
    }

    public AdReportData getReportData() {
        return reportData;
    }

    public int getCurrentPrice() {
        // Prefers the price fixed at load success; before that it returns the winner's rate price,
        // or 0 with no winner.
        if (currentPrice > 0) return currentPrice;
        if (currentSource != null) {
            return currentSource.getRatePrice();
        }
        return 0;
    }

    public HashMap getTrackParams() {
        // Milavex's controller supplies the parameters when it exists.
        if (currentSource instanceof MilavexSourceAd) {
            final AdDataSource AdDataSource = ((MilavexSourceAd) currentSource).getController();
            if (AdDataSource != null) {
                return AdDataSource.getTrackParams();
            }
        }

        // This fallback is used when the current source is not milavex or has no controller. codeId
        // is empty when there is no request.
        final HashMap map = new HashMap();
        map.put("codeId", request != null ? request.getCodeId() : "");
        map.put("loadId", "");
        return map;
    }

    private void dispatchBidResult() {
        // Called after every source report. It decides only once both sources have reported while
        // the overall timer is still pending.
        if (!(milavexLoaded && otherLoaded) ||
            timeoutTask == null || timeoutTask.isCancelled()) {
            return;
        }

        if (bidEnabled) {
            // A pending bid timer means both sources reported inside the bid window, so this
            // branch decides and returns.
            if (bidTimeoutTask != null && !bidTimeoutTask.isCancelled()) {
                cancelBidTimeout();
                List<AdSource3> normalSources = new ArrayList<>();
                if (milavexSource.getAdUnit() != null) {
                    normalSources.add(milavexSource);
                }

                if (bidEnabled && otherSource.isReady()) {
                    if (milavexSource.getAdUnit() != null && otherSource.isReady()) {
                        // If milavex already pays at least the other source's rate price, the
                        // server bid is skipped. The other source gets a loss notice instead.
                        if (milavexSource.getPrice() >= otherSource.ratePrice) {
                            AdLog.debug("skip bid request: source price higher than source2");
                            otherSource.sendLossNotice(PriceFormatter.format(otherSource.getPrice()), "");
                            currentSource = milavexSource;
                            fireLoadSuccess();
                            return;
                        }
                    }
                    // normalSources may hold only the other source when milavex has no ad unit.
                    normalSources.add(otherSource);
                    // startBid fails the load instead if codeId is not numeric.
                    startBid(normalSources);
                } else {
                    // Other source not ready: milavex wins if it has an ad; otherwise
                    // checkLoadFailure may fail the load with lastError.
                    if (!normalSources.isEmpty()) {
                        currentSource = milavexSource;
                        fireLoadSuccess();
                    } else {
                        checkLoadFailure();
                    }
                }
                return;
            }
            // Bid window is over: decide locally unless a bid is running or the ad was shown
            if (bidRequested || shown) {
                return;
            }
            // Both reported after the bid window: the local comparison decides, and otherwise the
            // load fails with lastError or ERROR_AD_REQUEST.
            if ((currentSource = selectLocalSource()) != null) {
                fireLoadSuccess();
                return;
            }
            AdError err = lastError != null ? lastError : AdError.ERROR_AD_REQUEST;
            fireLoadFail(err);
        } else {
            // Without bidding only milavex counts. A null ad unit leads to fireLoadFail, whose
            // release clears currentSource.
            currentSource = milavexSource;
            if (milavexSource.getAdUnit() != null) {
                fireLoadSuccess();
            } else {
                AdError err = lastError != null ? lastError : AdError.ERROR_AD_REQUEST;
                fireLoadFail(err);
            }
        }
    }

    public boolean isReady() {
        // With no winner picked yet, the coordinator is not ready.
        if (currentSource == null) return false;
        if (currentSource.isReady()) return true;
        // If the winner is not ready, the other of the two sources may take its place.
        AdSource3 local = milavexSource;
        if (currentSource == local) local = otherSource;

        if (local == null) return false;
        if (!local.isReady()) return false;
        // The alternate must pay at least the winner's rate price. Example: winner rate 500 with
        // alternate price 600 switches; 400 does not.
        if (local.getPrice() < currentSource.getRatePrice()) return false;
        // A lost other source is never promoted.
        if (local == otherSource && otherSource.lost) {
            return false;
        }
        // The swap stays in place, so show() uses the alternate.
        currentSource = local;
        status = AdStatus.AdStatusReady;
        return true;
    }

    public void load() {
        if (timeout <= 0) {
            timeout = AdSdkConfig.getInstance().getShowTimeoutMillis();
        }
        // Recomputed on every load from the final timeout.
        bidTimeout = (long) ((float) timeout * 0.7F);
        // Per-load flags, the winner and the last error are reset before any source starts.
        status = AdStatus.AdStatusLoading;
        finished = false;
        currentSource = null;
        milavexLoaded = false;
        otherLoaded = false;
        lastError = null;
        bidRequested = false;
        readyNotified = false;
        // Any previous overall timer stops before the new ResultCallback2 is posted for this load.
        cancelTimeout();
        ThreadUtils.postDelayed(timeoutTask = new ResultCallback2(this), timeout);
        // A load id is generated only when the request lacks one, so a load id the caller set is
        // kept.
        if (TextUtils.isEmpty(request.getLoadId())) {
            request.setLoadId(UUID.randomUUID().toString());
        }
        // The other code id and the misc option are cleared first, so a value from an earlier load
        // does not remain when the bridge gives none.
        request.setOtherCodeId("");
        request.putExtOption("misc", null);
        // The bridge is asked only when its module is available, the runtime is supported and an
        // app id is set.
        if (RuntimeAdBridge.isAdvModuleAvailable() && RuntimeAdBridge.isRuntimeSupported() && !TextUtils.isEmpty(RuntimeAdBridge.getAppId())) {
            otherSdkInfo = RuntimeAdBridge.fetchAdUnitConfig("interstitial", request.getCodeId());
            if (otherSdkInfo != null && !TextUtils.isEmpty(otherSdkInfo.adId)) {
                request.setOtherCodeId(otherSdkInfo.adId);
                if (!TextUtils.isEmpty(otherSdkInfo.miscInfo))
                    request.putExtOption("misc", otherSdkInfo.miscInfo);
                AdLog.debug("other sdk id: " + otherSdkInfo.adId);
            }
        }
        // Milavex loads on every path. The other source loads only when a second code id was
        // obtained.
        milavexSource.load(request, this);
        if (!TextUtils.isEmpty(request.getOtherCodeId())) {
            // The report data copies the request after the other code id has been set.
            reportData = new AdReportData(request, 2);
            reportData.timestamp = System.currentTimeMillis();
            // If the second SDK is initialised already, the bid timer starts and the other source
            // loads at once with the full timeout.
            if (MilaVexSdk.getInstance().isInit2()) {
                cancelBidTimeout();
                ThreadUtils.postDelayed(bidTimeoutTask = new BidTimeoutTask(this), bidTimeout);
                bidEnabled = true;
                otherSource.loadAd(request, timeout, this);
                return;
            } else {
                cancelBidTimeout();
                ThreadUtils.postDelayed(bidTimeoutTask = new BidTimeoutTask(this), bidTimeout);
                bidEnabled = true;
                // Otherwise initialisation is requested through OtherSdkInitListener. A true
                // return leaves otherLoaded false so dispatch waits for the other source; false
                // falls through and marks it done.
                if (MilaVex2Initializer.init(new OtherSdkInitListener(this))) {
                    return;
                }
            }
        }
        // With no second source, the other source is marked done, so dispatchBidResult waits only
        // for milavex.
        otherLoaded = true;
    }

    private void reportEvent(final String event) {
        // Reports only under bidding with report data, and only when both sources have an ad.
        // Milavex's event carries its unit price; the other's carries bid price, rate price, muted
        // and currentPrice.
        if (bidEnabled && reportData != null) {
            if (milavexSource.getAdUnit() == null || !otherSource.isReady()) return;
            final MilavexAdUnit adUnit = milavexSource.getAdUnit();
            AdReportUtil.reportAdUnitEvent(event, adUnit, reportData, adUnit.getPrice());
            AdReportUtil.reportClickEventNoMap(event, reportData, otherSource.getBidPrice(), otherSource.ratePrice, otherSource.muted, currentPrice, null);
        }
    }

    private AdSource3 selectLocalSource() {
        AdLog.debug("local biding");
        final ArrayList candidates = new ArrayList();
        // Milavex counts if it has an ad unit. The other source counts only under bidding, when it
        // is ready and has not been marked lost.
        if (milavexSource.getAdUnit() != null) candidates.add(milavexSource);
        if (bidEnabled && otherSource.isReady() && !otherSource.lost) candidates.add(otherSource);
        if (candidates.isEmpty()) return null;

        // Example: milavex rate 500 against other rate 600 picks the other source; 600 against 600
        // keeps milavex.
        Object winner = candidates.get(0);
        int count = candidates.size();
        for (int i = 0; i < count; i++) {
            final AdSource3 c = (AdSource3) candidates.get(i);
            // The comparison is strict and milavex is added first, so milavex wins ties.
            if (c.getRatePrice() > ((AdSource3) winner).getRatePrice()) {
                winner = c;
            }
        }

        // The loser is told: if milavex wins, a ready other source gets a loss notice at its own
        // price.
        if (winner instanceof MilavexSourceAd) {
            if (otherSource != null && otherSource.isReady()) {
                otherSource.sendLossNotice(PriceFormatter.format(otherSource.getPrice()), "");
            }
        } else if (winner instanceof MilavexInterstitialSource) {
            final MilavexInterstitialSource interstitialSource = (MilavexInterstitialSource) winner;
            // The win notice carries milavex's price, or 0 when milavex has no ad unit.
            if (milavexSource.getAdUnit() != null)
                interstitialSource.sendWinNotice(milavexSource.getPrice());
            else
                interstitialSource.sendWinNotice(0);
        }
        return (AdSource3) winner;
    }

    public void show(Activity activity) {
        // isReady may switch the winner before showing. Errors go to the listener as show errors
        // and change no state.
        if (!isReady()) {
            if (listener != null) {
                listener.onInterstitialAdShowError(AdError.ERROR_AD_NOT_READY);
            }
            return;
        }

        if (activity == null) {
            if (listener != null) {
                listener.onInterstitialAdShowError(AdError.ERROR_AD_ACTIVITY_IS_NULL);
            }
            return;
        }
        // shown blocks a later local decision in dispatchBidResult, and the overall timer stops
        // because loading is over.
        shown = true;
        cancelTimeout();
        currentSource.show(activity);
    }

    public void onResume(Activity activity) {
        if (currentSource instanceof MilavexSourceAd) {
            ((MilavexSourceAd) currentSource).getController();
        }
    }

    public void onPause(Activity activity) {
        if (currentSource instanceof MilavexSourceAd) {
            ((MilavexSourceAd) currentSource).getController();
        }
    }

    public void sendWinNotification(Map data) {
        // Forwarded only when milavex is the winner and has a controller; otherwise the data is
        // dropped.
        if (currentSource instanceof MilavexSourceAd) {
            AdDataSource controller = ((MilavexSourceAd) currentSource).getController();
            if (controller != null) {
                controller.sendWinNotification(data);
            }
        }
    }

    public void sendLossNotification(Map data) {
        // Same rule as the win notification: only a milavex winner with a controller receives it.
        if (currentSource instanceof MilavexSourceAd) {
            AdDataSource controller = ((MilavexSourceAd) currentSource).getController();
            if (controller != null) {
                controller.sendLossNotification(data);
            }
        }
    }

    public void onDataSuccess(AdSource3 source) {
        AdLog.log("InterstitialAdCoordinator", "onDataSuccess: " + source.getSourceId());
        // Sources are matched by identity, so only these two set a loaded flag.
        if (source == milavexSource) {
            milavexLoaded = true;
        } else if (source == otherSource) {
            otherLoaded = true;
        }
        if (source instanceof MilavexInterstitialSource) {
            AdLog.debug("other: price: " + otherSource.getPrice());
            // The other source's local rate price is errorCode percent of its price when errorCode
            // is non-zero, else 90%. Example: price 1000 with errorCode 80 gives 800, and with
            // errorCode 0 it gives 900.
            if (otherSource.getPrice() != 0) {
                if (otherSdkInfo != null && otherSdkInfo.errorCode != 0) {
                    otherSource.ratePrice = otherSource.getPrice() * otherSdkInfo.errorCode / 100;
                }
                if (otherSource.ratePrice == 0) {
                    otherSource.ratePrice = otherSource.getPrice() * 90 / 100;
                }
                AdLog.debug("other: localRatePrice: " + otherSource.ratePrice);
            }
        } else if (source instanceof MilavexSourceAd) {
            AdLog.debug("milavex: price: " + milavexSource.getPrice());
            // A price already fixed by an earlier fireLoadSuccess is copied into the milavex unit.
            if (milavexSource.getAdUnit() != null && currentPrice > 0) {
                milavexSource.getAdUnit().outerPrice = currentPrice;
            }
        }
        dispatchBidResult();
    }

    public void onCacheSuccess(AdSource3 source) {
        AdLog.log("InterstitialAdCoordinator", "onCacheSuccess: " + source.getSourceId());
        // This acts only after the load finished, only for milavex as current source, and only
        // once, through readyNotified.
        if (!finished || !(source instanceof MilavexSourceAd)) {
            return;
        }
        if (!(currentSource instanceof MilavexSourceAd) || !currentSource.isReady() || readyNotified) {
            return;
        }
        readyNotified = true;
        // Under bidding, the ready events are reported before the listener hears, through a posted
        // callback.
        if (bidEnabled) {
            reportEvent("adv_ready");
            AdReportUtil.reportAdUnitEvent("ready", milavexSource.getAdUnit(), reportData, milavexSource.getAdUnit().getPrice());
        }
        if (listener != null) ThreadUtils.post(new InterstitialCacheSuccessCallback(this, listener));
    }

    public void onLoadFail(AdSource3 source, AdError error) {
        AdLog.log("InterstitialAdCoordinator", "onLoadFail: " + source.getSourceId() + " " + error.getMessage());
        if (source instanceof MilavexSourceAd) {
            AdLog.debug("milavex: onLoadFail" + error.getErrorCode() + "--" + error.getMessage());
            // Milavex's error always overwrites lastError. The other source's error is kept only
            // when none is recorded.
            lastError = error;
        } else {
            AdLog.debug("other: onLoadFail" + error.getErrorCode() + "--" + error.getMessage());
            if (lastError == null) {
                lastError = error;
            }
        }
        // A failure still counts as reported, so dispatchBidResult can decide with the remaining
        // source. Example: milavex fails after the other source loaded, and the other source is
        // weighed alone.
        if (source == milavexSource) {
            milavexLoaded = true;
        } else if (source == otherSource) {
            otherLoaded = true;
        }
        dispatchBidResult();
    }

    public void onSourceShow(AdSource3 source) {
        if (source == otherSource && currentSource == otherSource) {
            // When the other source shows, milavex's ad unit is attached to it and the show is
            // recorded against that unit.
            otherSource.setAdUnit(milavexSource.getAdUnit());
            AdUnitHelper.markShown(milavexSource.getAdUnit());
        }
        if (listener != null) {
            listener.onInterstitialAdShow();
        }
    }

    public void onClick(AdSource3 source) {
        // A click on the other source is withheld from the listener when milavex's unit reports it
        // as intercepted and the user status is not 1.
        if (source == otherSource && currentSource == otherSource
            && AdUnitHelper.isClickIntercepted(milavexSource.getAdUnit(), "InterstitialAdCoordinator")
            && AdSdkConfig.getInstance().getUserStatus() != 1) {
            return;
        }
        if (listener != null) {
            listener.onInterstitialAdClick();
        }
    }

    public void onPlayEnd() {
        if (listener != null) {
            listener.onInterstitialAdPlayEnd();
        }
    }

    public void onClosed() {
        if (listener != null) {
            listener.onInterstitialAdClosed();
        }
        // The listener hears the close first; release then drops it and resets the state.
        release();
    }

    public void onFinalFail(AdError error) {
        if (listener != null) {
            // The error is posted, and release runs straight after the post.
            ThreadUtils.post(new InterstitialErrorNotifyCallback(this, error));
        }
        release();
    }

    private void fireLoadSuccess() {
        // Only the first load result of a load counts.
        if (finished) return;
        finished = true;
        AdLog.debug("fireLoadSuccess");
        if (bidEnabled) {
            if (currentSource != null && reportData != null) {
                // The winner's rate price becomes currentPrice and is copied into the milavex ad
                // unit's outerPrice.
                currentPrice = currentSource.getRatePrice();
                AdLog.debug("fireLoadSuccess: price" + currentPrice);
                reportEvent("adv_respond");
                if (currentSource instanceof MilavexSourceAd) {
                    AdReportUtil.reportAdUnitEvent("respond", milavexSource.getAdUnit(), reportData, milavexSource.getAdUnit().getPrice());

                } else if (currentSource instanceof MilavexInterstitialSource) {
                    AdReportUtil.reportClickEventNoMap("respond", reportData, otherSource.getBidPrice(), otherSource.ratePrice, otherSource.muted, currentPrice, null);
                }
                if (milavexSource.getAdUnit() != null)
                    milavexSource.getAdUnit().outerPrice = currentPrice;
                otherSource.orientation = currentPrice;
            }
        }
        // Listener callbacks are posted, not called inline. If the winner is ready already, ready
        // follows load success, and readyNotified stops onCacheSuccess from sending it again.
        if (listener != null) {
            ThreadUtils.post(new InterstitialLoadSuccessCallback(this, listener));
            if (currentSource != null && currentSource.isReady()) {
                readyNotified = true;
                if (bidEnabled && reportData != null) {
                    reportEvent("adv_ready");
                    if (currentSource instanceof MilavexSourceAd) {
                        AdReportUtil.reportAdUnitEvent("ready", milavexSource.getAdUnit(), reportData, milavexSource.getAdUnit().getPrice());

                    } else if (currentSource instanceof MilavexInterstitialSource) {
                        AdReportUtil.reportClickEventNoMap("ready", reportData, otherSource.getBidPrice(), otherSource.ratePrice, otherSource.muted, currentPrice, null);
                    }
                }
                ThreadUtils.post(new InterstitialReadyCallback(this, listener));
            }
        }
    }

    private void startBid(List sources) {
        // At most one server bid until bidRequested is cleared.
        if (bidRequested) return;
        long parsed;
        try {
            AdRequest req = this.request;
            // The bid needs a numeric codeId. A null request or code id also reaches the catch,
            // since parseLong(null) throws NumberFormatException, and the load fails with
            // ERROR_AD_BAD_REQUEST.
            parsed = Long.parseLong(req == null ? null : req.getCodeId());
        } catch (NumberFormatException e) {
            AdLog.error("Invalid codeId for bid request", e);
            fireLoadFail(AdError.ERROR_AD_BAD_REQUEST);
            return;
        }
        // Set only after parsing succeeds.
        bidRequested = true;

        ArrayList candidates = new ArrayList();
        for (AdSource3 entry : (List<AdSource3>) sources) {
            // Each candidate is named by its type, gdt for the other source and milavex otherwise,
            // and carries that source's own price.
            String sourceName = entry instanceof MilavexInterstitialSource ? "gdt" : "milavex";
            candidates.add(BidApi.createBidItem(sourceName, entry.getPrice()));
        }
        // Bid type 2 with the parsed code id and the load id; the result goes to
        // InterstitialBidCallback with this coordinator.
        BidApi.requestBid(2, parsed, request.getLoadId(), candidates, new InterstitialBidCallback(this));
    }

    private void checkLoadFailure() {
        if (finished) return;
        // Fails only when both sources have reported and no winner was chosen.
        if (milavexLoaded && otherLoaded && currentSource == null) {
            AdError err = lastError != null ? lastError : AdError.ERROR_AD_REQUEST;
            fireLoadFail(err);
        }
    }

    private void fireLoadFail(AdError error) {
        if (finished) return;
        finished = true;
        AdLog.debug("fireLoadFail");
        // Stops the overall timer; a timeout error is reported under the tag respond_timeout, any
        // other error under respond.
        cancelTimeout();
        if (bidEnabled && reportData != null) {
            String tag = error == AdError.ERROR_AD_LOAD_TIMEOUT ? "respond_timeout" : "respond";
            AdReportUtil.reportError(tag, reportData, error);
        }
        if (listener != null) {
            // The listener reference goes into the posted callback before release clears the
            // field.
            ThreadUtils.post(new InterstitialLoadErrorCallback(this, listener, error));
        }
        release();
    }

    private void cancelTimeout() {
        if (timeoutTask != null) {
            // Nulling the field matters, since dispatchBidResult returns early on a null timer.
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    private void cancelBidTimeout() {
        if (bidTimeoutTask != null) {
            bidTimeoutTask.cancel();
            bidTimeoutTask = null;
        }
    }
}
