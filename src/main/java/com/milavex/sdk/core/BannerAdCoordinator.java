/*
 * Loads one banner from two sources, the milavex wrapper and a second source, and decides which
 * one to show. load resets per-load state, arms an overall timeout and starts the milavex load.
 * When a second-source ad id is configured, it also arms a shorter first-stage timeout and starts
 * the second source, either directly or after SDK initialization. Each source reports back through
 * onSourceLoadSuccess or onSourceLoadFail, which set a finished flag and call selectAndLoad. That
 * method either compares prices locally or sends a bid request, and the result reaches the
 * listener once, through fireLoadSuccess or fireLoadFail. Static accessors let other classes in
 * the package read and change the private state.
 */
package com.milavex.sdk.core;

import android.text.TextUtils;
import android.view.View;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.api.AdError;
import com.milavex.sdk.api.AdRequest;
import com.milavex.sdk.api.BannerAdListener;
import com.milavex.sdk.base.common.MilaVex2Initializer;
import com.milavex.sdk.base.common.RuntimeAdBridge;
import com.milavex.sdk.base.manager.AdSdkConfig;
import com.milavex.sdk.base.models.MilavexAdUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BannerAdCoordinator {
    private final AdRequest request;
    private final BannerAdListener listener;
    private final MilaVexAdWrapper milavexSource;
    private final AdEventCallback otherSource;
    /**
     * Overall timeout for the load; selectAndLoad treats a null or cancelled task as meaning the
     * load window is over.
     */
    private ThreadUtils.DelayedTask timeoutTask;
    /**
     * First-stage timeout. While it is pending, selectAndLoad bids; once it is null or cancelled,
     * selectAndLoad compares prices locally.
     */
    private ThreadUtils.DelayedTask secondTimeoutTask;
    private long timeout;
    private AdSource2 currentAd;
    /**
     * Set by the first fireLoadSuccess or fireLoadFail; later calls to either return at once, so
     * the listener hears one outcome per load.
     */
    private boolean loadFinished;
    /**
     * This flag and otherReady mean the source has finished, by success or failure; whether it
     * actually holds an ad is checked with isReady.
     */
    private boolean milavexReady;
    private boolean otherReady;
    /**
     * A milavex error always replaces this, while a second-source error is kept only when none is
     * stored, so milavex errors win.
     */
    private AdError lastError;
    private long secondTimeout;
    private AdReportData reportContext;
    /**
     * Its errorCode is used as a percentage when deriving the second source's rate price in
     * onSourceLoadSuccess.
     */
    private RuntimeAdBridge.AdUnitConfig otherCodeConfig;
    /**
     * Rate price of the chosen ad, recorded by fireLoadSuccess only when the second source took
     * part.
     */
    private int ratePrice;
    /**
     * True only when the second source was started during the current load.
     */
    private boolean otherEnabled;
    /**
     * Set once a bid request is sent. It blocks a second request and stops the local-selection
     * path of selectAndLoad.
     */
    private boolean bidding = false;


    public BannerAdCoordinator(AdRequest request, BannerAdListener listener,
                               boolean muted, boolean otherEnabled, long timeout) {
        this.request = request;
        this.listener = listener;
        this.timeout = timeout;
        this.milavexSource = new MilaVexAdWrapper(muted, otherEnabled);
        this.otherSource = new AdEventCallback();
    }




    public void load() {
        // A non-positive timeout becomes 5000 ms.
        if (timeout <= 0) {
            timeout = 5000;
        }
        // Example: a timeout of 5000 gives secondTimeout = 3500 ms.
        float firstTimeout = timeout;
        // the first-stage timeout is 70% of the overall timeout
        secondTimeout = (long) (firstTimeout * 0.7F);
        // Resetting every per-load field here lets the same coordinator run load again.
        loadFinished = false;
        currentAd = null;
        milavexReady = false;
        otherEnabled = false;
        reportContext = null;
        otherReady = false;
        lastError = null;
        bidding = false;

        // Any earlier overall timer is cancelled before a new one is armed, so only one is pending
        // at a time.
        cancelTimeout();

        ThreadUtils.postDelayed(timeoutTask = new DelayedCallback(this), timeout);

        // A caller-supplied load id is kept; a random UUID is used only when the id is empty.
        if (TextUtils.isEmpty(request.getLoadId())) {
            request.setLoadId(UUID.randomUUID().toString());
        }
        // The second-source id and misc option are cleared on every load, so values from an
        // earlier load are not sent again.
        request.setOtherCodeId("");
        request.putExtOption("misc", null);

        // The second source is used only when the module is available, the runtime is supported,
        // an app id exists and the config gives a non-empty ad id.
        if (RuntimeAdBridge.isAdvModuleAvailable() && RuntimeAdBridge.isRuntimeSupported()) {
            if (!TextUtils.isEmpty(RuntimeAdBridge.getAppId())) {
                otherCodeConfig = RuntimeAdBridge.fetchAdUnitConfig("banner", request.getCodeId());
                if (otherCodeConfig != null && !TextUtils.isEmpty(otherCodeConfig.adId)) {
                    request.setOtherCodeId(otherCodeConfig.adId);
                    if (!TextUtils.isEmpty(otherCodeConfig.miscInfo)) {
                        request.putExtOption("misc", otherCodeConfig.miscInfo);
                    }
                    AdLog.debug("other sdk id: " + otherCodeConfig.adId);
                }
            }
        }

        // Milavex is always loaded, before the second source is considered.
        milavexSource.loadAd(request, this);

        // With a second source, the report context and first-stage timer are set up. If the SDK is
        // not yet initialized, init is called and load returns when init returns true. When init
        // returns false, control falls through and the second source is marked finished.
        if (!TextUtils.isEmpty(request.getOtherCodeId())) {
            reportContext = new AdReportData(request, 3);
            reportContext.timestamp = System.currentTimeMillis();
            if (!MilaVexSdk.getInstance().isInit2()) {
                cancelSecondTimeout();
                ThreadUtils.postDelayed(secondTimeoutTask = new OwnerCallback(this), secondTimeout);
                otherEnabled = true;
                if (MilaVex2Initializer.init(new SdkInitCallback(this))) {
                    return;
                }
            } else {
                cancelSecondTimeout();
                ThreadUtils.postDelayed(secondTimeoutTask = new OwnerCallback(this), secondTimeout);
                otherEnabled = true;
                otherSource.load(request, timeout, this);
                return;
            }
        }
        // Reached when there is no second source or init returned false; marking it finished means
        // selection waits only on milavex.
        otherReady = true;
    }

    /**
     * Fails only when no outcome has been delivered, both sources have finished and no ad was
     * chosen. The stored error is used, or ERROR_AD_REQUEST when there is none.
     */
    private void failIfBothFailed() {
        if (!loadFinished && milavexReady && otherReady && currentAd == null) {
            fireLoadFail(lastError != null ? lastError : AdError.ERROR_AD_REQUEST);
        }
    }


    /**
     * Acts only once both sources have finished. With no second source, milavex is shown if ready,
     * otherwise the load fails. After the first stage has ended, it picks locally by rate price
     * unless a bid is pending or the load is finished. Inside the first stage, it cancels that
     * stage and either takes milavex directly or sends a bid request.
     */
    private void selectAndLoad() {
        if (milavexReady && otherReady) {
            // A null or cancelled overall timer means the load was already resolved or stopped, so
            // nothing more is done.
            if (timeoutTask == null || timeoutTask.isCancelled()) {
                return;
            }
            if (!otherEnabled) {
                currentAd = milavexSource;
                if (currentAd.isReady()) {
                    fireLoadSuccess();
                } else {
                    fireLoadFail(lastError != null ? lastError : AdError.ERROR_AD_REQUEST);
                }
            } else if (secondTimeoutTask == null || secondTimeoutTask.isCancelled()) {
                if (bidding || loadFinished) {
                    return;
                }
                currentAd = selectBestLocalAd();
                if (currentAd != null) {
                    fireLoadSuccess();
                } else {
                    fireLoadFail(lastError != null ? lastError : AdError.ERROR_AD_REQUEST);
                }
            } else {
                cancelSecondTimeout();
                ArrayList candidates = new ArrayList();
                if (milavexSource.isReady()) {
                    candidates.add(milavexSource);
                }
                if (otherEnabled && otherSource.isReady()) {
                    // Example: a milavex price of 120 against a second-source rate price of 100
                    // skips the bid. A loss is sent to the second source and milavex is shown.
                    boolean skipBiddingDueToLoss = milavexSource.isReady() && otherSource.isReady()
                            && milavexSource.getPrice() >= otherSource.ratePrice;
                    if (skipBiddingDueToLoss) {
                        AdLog.debug("skip bid request: source price higher than source2");
                        otherSource.sendLoss(PriceUtils.formatPrice(otherSource.getPrice()), "");
                        currentAd = milavexSource;
                        fireLoadSuccess();
                        return;
                    }
                    candidates.add(otherSource);
                    sendBidRequest(candidates);
                } else if (!candidates.isEmpty()) {
                    currentAd = milavexSource;
                    fireLoadSuccess();
                } else {
                    // Reached when neither source holds an ad.
                    failIfBothFailed();
                }
            }
        }
    }

    private void cancelTimeout() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }


    private void cancelSecondTimeout() {
        if (secondTimeoutTask != null) {
            secondTimeoutTask.cancel();
            secondTimeoutTask = null;
        }
    }


    /**
     * Only the first call acts. When the second source took part, it records the chosen ad's rate
     * price, sends the respond reports for the chosen source and stores that price in
     * otherSource.lastPrice. It then posts the success notice to the listener and, if the ad is
     * ready, sends the matching ready reports. The timers are not cancelled here; onAllTimeout
     * returns early because loadFinished is set.
     */
    private void fireLoadSuccess() {
        if (loadFinished) {
            return;
        }
        loadFinished = true;
        AdLog.debug("fireLoadSuccess");
        if (otherEnabled && currentAd != null && reportContext != null) {
            ratePrice = currentAd.getRatePrice();
            AdLog.debug("fireLoadSuccess: price" + ratePrice);
            reportEvent("adv_respond");
            if (currentAd instanceof MilaVexAdWrapper) {
                MilavexAdUnit adUnit = milavexSource.getAdController().getAdUnit();
                if (adUnit != null) {
                    AdReporter.reportAdUnitEvent("respond", adUnit, reportContext, adUnit.getPrice());
                }
            } else if (currentAd instanceof AdEventCallback) {
                AdReporter.reportClickEventNoMap("respond", reportContext,
                        otherSource.getSourcePrice(), otherSource.ratePrice,
                        otherSource.biddingEnabled, ratePrice, null);
            }
            otherSource.lastPrice = ratePrice;
        }
        if (listener != null) {
            ThreadUtils.post(new NotifyLoadSuccessTask(this));
            if (currentAd != null && currentAd.isReady() && otherEnabled && reportContext != null) {
                reportEvent("adv_ready");
                if (currentAd instanceof MilaVexAdWrapper) {
                    MilavexAdUnit adUnit = milavexSource.getAdController().getAdUnit();
                    if (adUnit != null) {
                        AdReporter.reportAdUnitEvent("ready", adUnit, reportContext, adUnit.getPrice());
                    }
                } else if (currentAd instanceof AdEventCallback) {
                    AdReporter.reportClickEventNoMap("ready", reportContext,
                            otherSource.getSourcePrice(), otherSource.ratePrice,
                            otherSource.biddingEnabled, ratePrice, null);
                }
            }
        }
    }

    /**
     * Only the first call acts. It reports respond_timeout for a load timeout and respond for any
     * other error, posts the error to the listener, stops both timers and frees both sources.
     * Showing an ad after this needs a new load.
     */
    private void fireLoadFail(AdError error) {
        if (loadFinished) {
            return;
        }
        loadFinished = true;
        AdLog.debug("fireLoadFail");
        cancelTimeout();
        if (otherEnabled && reportContext != null) {
            String wulPoint = error == AdError.ERROR_AD_LOAD_TIMEOUT ? "respond_timeout" : "respond";
            AdReporter.reportError(wulPoint, reportContext, error);
        }
        if (listener != null) {
            ThreadUtils.post(new BannerLoadErrorCallback(this, error));
        }
        cancelSecondTimeout();
        cancelTimeout();
        milavexSource.release();
        otherSource.destroy();
        currentAd = null;
    }


    /**
     * Sends at most one bid request per load. The code id must parse as a long; a non-numeric id
     * fails the load with ERROR_AD_BAD_REQUEST before bidding is set.
     */
    private void sendBidRequest(List sources) {
        if (bidding) {
            return;
        }
        long parsedCodeId;
        try {
            // A null request or null code id passes null to parseLong, which throws
            // NumberFormatException and takes the same failure path.
            parsedCodeId = Long.parseLong(request != null ? request.getCodeId() : null);
        } catch (NumberFormatException nfe) {
            AdLog.error("Invalid codeId for bid request", nfe);
            fireLoadFail(AdError.ERROR_AD_BAD_REQUEST);
            return;
        }
        bidding = true;
        ArrayList infos = new ArrayList();
        for (Iterator it = sources.iterator(); it.hasNext(); ) {
            AdSource2 source = (AdSource2) it.next();
            // Each source becomes a bid entry labelled "gdt" for the second source and "milavex"
            // for the wrapper, carrying that source's price.
            infos.add(BidManager.createBid(source instanceof AdEventCallback ? "gdt" : "milavex", source.getPrice()));
        }
        BidManager.requestBids(3, parsedCodeId, request.getLoadId(), infos, new BannerBidCallback(this));
    }

    /**
     * Picks a source from the server's bid reply and returns null for an empty or missing reply. A
     * "gdt" bid below the second source's price lowers that source's rate price to the bid and
     * sets biddingEnabled. Example with a single bid: second-source price 150 and bid 120 give a
     * rate price of 120. A ready milavex priced 100 is below 120, so the second source is
     * returned.
     */
    public static AdSource2 selectServerAd(BannerAdCoordinator coordinator, AdDataUtil bidText) {
        AdLog.debug("server biding");
        if (bidText == null || bidText.bids == null || bidText.bids.isEmpty()) {
            return null;
        }
        List bids = bidText.bids;
        if (bids.size() > 1) {
            ArrayList chosenList = new ArrayList(bidText.bids);
            // The comparator sorts a copy, so the reply's own order is used by the loop below and
            // only chosenList.get(0) depends on the sort.
            Collections.sort(chosenList, new PriceComparator(coordinator));
            Iterator it = bidText.bids.iterator();
            while (it.hasNext()) {
                AdRequestInfo info = (AdRequestInfo) it.next();
                if ("gdt".equals(info.source)) {
                    if (coordinator.otherSource.getPrice() > (info.price).intValue()) {
                        coordinator.otherSource.ratePrice = (info.price).intValue();
                        coordinator.otherSource.biddingEnabled = true;
                    }
                    AdLog.debug("other: serverRatePrice: " + coordinator.otherSource.ratePrice);
                }
            }
            // With biddingEnabled set, milavex wins only when the top sorted bid is not "gdt";
            // otherwise control reaches the final return and the second source is chosen.
            if (coordinator.otherSource.biddingEnabled) {
                if (!"gdt".equals(((AdRequestInfo) chosenList.get(0)).source)) {
                    return coordinator.milavexSource;
                }
            } else {
                return coordinator.milavexSource.getPrice() < coordinator.otherSource.ratePrice
                        ? coordinator.otherSource : coordinator.milavexSource;
            }
        } else if (coordinator.otherSource != null) {
            if (coordinator.otherSource.getPrice() > (((AdRequestInfo) bidText.bids.get(0)).price).intValue()) {
                coordinator.otherSource.ratePrice = (((AdRequestInfo) bidText.bids.get(0)).price).intValue();
                coordinator.otherSource.biddingEnabled = true;
            }
            AdLog.debug("other: serverRatePrice: " + coordinator.otherSource.ratePrice);
            // When milavex is not ready, the second source is returned by the final line.
            if (coordinator.milavexSource != null && coordinator.milavexSource.isReady()) {
                return coordinator.milavexSource.getPrice() < coordinator.otherSource.ratePrice
                        ? coordinator.otherSource : coordinator.milavexSource;
            }
        } else {
            return null;
        }
        return coordinator.otherSource;
    }

    /**
     * Candidates are a ready milavex and a ready second source that has not had a loss sent. The
     * highest rate price wins, and null is returned when there are no candidates. The loser is
     * told the outcome: a loss carries the second source's own price, and a win carries milavex's
     * price, or 0 when milavex is not ready.
     */
    private AdSource2 selectBestLocalAd() {
        AdLog.debug("local biding");
        ArrayList candidates = new ArrayList();
        if (milavexSource.isReady()) {
            candidates.add(milavexSource);
        }
        if (otherEnabled && otherSource.isReady() && !otherSource.lossReported) {
            candidates.add(otherSource);
        }
        if (candidates.isEmpty()) {
            return null;
        }
        AdSource2 selectedBest = (AdSource2) candidates.get(0);
        for (Iterator it = candidates.iterator(); it.hasNext(); ) {
            AdSource2 entry = (AdSource2) it.next();
            // Strict comparison keeps the first candidate on a tie, and milavex is always added
            // first when ready.
            if (entry.getRatePrice() > selectedBest.getRatePrice()) {
                selectedBest = entry;
            }
        }
        if (selectedBest instanceof MilaVexAdWrapper) {
            if (otherSource != null && otherSource.isReady()) {
                otherSource.sendLoss(PriceUtils.formatPrice(otherSource.getPrice()), "");
            }
        } else if (selectedBest instanceof AdEventCallback) {
            if (milavexSource.isReady()) {
                ((AdEventCallback) selectedBest).sendWin(milavexSource.getPrice());
            } else {
                ((AdEventCallback) selectedBest).sendWin(0);
            }
        }
        return selectedBest;
    }


    /**
     * Marks the source finished before selection. For a second source with a nonzero price, the
     * rate price is price × errorCode / 100 when the config gives a percentage, otherwise 90%.
     * Example: price 200 with errorCode 80 gives 160, and with no percentage gives 180. An
     * existing nonzero rate price is kept when the config gives no percentage.
     */
    public void onSourceLoadSuccess(AdSource2 source) {
        AdLog.info("BannerAdCoordinator", "onLoadSuccess: " + source.getSourceId());
        if (source == milavexSource) {
            milavexReady = true;
        } else if (source == otherSource) {
            otherReady = true;
        }
        if (source instanceof AdEventCallback) {
            AdLog.debug("other: price: " + otherSource.getPrice());
            if (otherSource.getPrice() != 0) {
                if (otherCodeConfig != null && otherCodeConfig.errorCode != 0) {
                    otherSource.ratePrice = (otherSource.getPrice() * otherCodeConfig.errorCode) / 100;
                }
                if (otherSource.ratePrice == 0) {
                    // Integer division truncates: a price of 1 gives a rate price of 0.
                    otherSource.ratePrice = (otherSource.getPrice() * 90) / 100;
                }
                AdLog.debug("other: localRatePrice: " + otherSource.ratePrice);
            }
        } else {
            AdLog.debug("milavex: price: " + milavexSource.getPrice());
        }
        selectAndLoad();
    }


    /**
     * A failed source still counts as finished, so selection can go ahead with the other source
     * alone.
     */
    public void onSourceLoadFail(AdSource2 source, AdError error) {
        AdLog.info("BannerAdCoordinator", "onLoadFail: " + source.getSourceId() + " " + error.getMessage());
        if (source instanceof MilaVexAdWrapper) {
            AdLog.debug("milavex: onLoadFail" + error.getErrorCode() + "--" + error.getMessage());
            lastError = error;
        } else {
            AdLog.debug("other: onLoadFail" + error.getErrorCode() + "--" + error.getMessage());
            if (lastError == null) {
                lastError = error;
            }
        }
        if (source == milavexSource) {
            milavexReady = true;
        } else if (source == otherSource) {
            otherReady = true;
        }
        selectAndLoad();
    }

    /**
     * When the shown ad is the second source, the milavex ad unit is attached to it and marked
     * shown. The listener is told about a show from either source.
     */
    public void onAdShow(AdSource2 source) {
        if (source == otherSource && currentAd == otherSource) {
            otherSource.setAdUnit(getAdUnit());
            AdUnitHelper.markShown(getAdUnit());
        }
        if (listener != null) {
            listener.onBannerAdShow();
        }
    }

    /**
     * The click is withheld from the listener only when the current ad is the second source, the
     * helper reports an interception for the ad unit, and the user status is not 1.
     */
    public void onAdClick(AdSource2 source) {
        boolean blocked = source == otherSource && currentAd == otherSource
                && AdUnitHelper.isClickIntercepted(getAdUnit(), "BannerAdCoordinator")
                && AdSdkConfig.getInstance().getUserStatus() != 1;
        if (!blocked && listener != null) {
            listener.onBannerAdClick();
        }
    }

    /**
     * Errors are posted through ThreadUtils, while close events below call the listener directly.
     */
    public void notifyAdError(AdError error) {
        if (listener != null) {
            ThreadUtils.post(new BannerAdErrorTask(this, error));
        }
    }

    public void notifyClosed() {
        if (listener != null) {
            listener.onBannerAdClosed();
        }
    }

    /**
     * Does nothing until an ad has been chosen.
     */
    public void showAd() {
        if (currentAd != null) {
            currentAd.show();
        }
    }

    public View getView() {
        return currentAd != null ? currentAd.getView() : null;
    }

    /**
     * Same cleanup as the end of fireLoadFail, but the listener is not notified and loadFinished
     * is left unchanged.
     */
    public void destroy() {
        cancelSecondTimeout();
        cancelTimeout();
        milavexSource.release();
        otherSource.destroy();
        currentAd = null;
    }

    public HashMap getLoadInfo() {
        return currentAd != null ? currentAd.getLoadInfo() : new HashMap();
    }

    /**
     * When the chosen ad is not ready, it switches to the other source if that source is ready,
     * its price is at least the current rate price, and, for the second source, no loss was sent.
     * Example: a milavex ad that is no longer ready with rate price 100 is swapped for a ready
     * second source priced 120.
     */
    public boolean canShow() {
        if (currentAd == null) {
            return false;
        }
        if (currentAd.isReady()) {
            return true;
        }
        AdSource2 alternate = currentAd == milavexSource ? otherSource : milavexSource;
        if (alternate == null || !alternate.isReady()
                || alternate.getPrice() < currentAd.getRatePrice()) {
            return false;
        }
        if (alternate == otherSource && otherSource.lossReported) {
            return false;
        }
        currentAd = alternate;
        return true;
    }

    /**
     * The price recorded at success takes precedence; otherwise the current ad's rate price is
     * used, or 0 when no ad is chosen.
     */
    public int getRatePrice() {
        if (ratePrice > 0) {
            return ratePrice;
        }
        return currentAd != null ? currentAd.getRatePrice() : 0;
    }

    /**
     * Win and loss notices are forwarded only when milavex is the chosen ad; they are ignored for
     * the second source.
     */
    public void notifyWin(Map params) {
        if (currentAd instanceof MilaVexAdWrapper) {
            AdLoadListener adLoadListener = ((MilaVexAdWrapper) currentAd).getAdController();
            if (adLoadListener != null) {
                adLoadListener.sendWinNotification(params);
            }
        }
    }

    public void notifyLoss(Map params) {
        if (currentAd instanceof MilaVexAdWrapper) {
            AdLoadListener adLoadListener = ((MilaVexAdWrapper) currentAd).getAdController();
            if (adLoadListener != null) {
                adLoadListener.sendLossNotification(params);
            }
        }
    }

    /**
     * Sends the event for both sources, and only when the second source took part, milavex has an
     * ad unit and the second source is ready.
     */
    private void reportEvent(String eventName) {
        if (!otherEnabled || reportContext == null) {
            return;
        }
        if (milavexSource.getAdController() == null || milavexSource.getAdController().getAdUnit() == null) {
            return;
        }
        if (!otherSource.isReady()) {
            return;
        }
        MilavexAdUnit adUnit = milavexSource.getAdController().getAdUnit();
        AdReporter.reportAdUnitEvent(eventName, adUnit, reportContext, adUnit.getPrice());
        AdReporter.reportClickEventNoMap(eventName, reportContext,
                otherSource.getSourcePrice(), otherSource.ratePrice,
                otherSource.biddingEnabled, ratePrice, null);
    }

    private MilavexAdUnit getAdUnit() {
        return milavexSource.getAdController() != null ? milavexSource.getAdController().getAdUnit() : null;
    }

    /**
     * This and the static methods below give package code access to private state; the plain
     * accessors do no checks of their own.
     */
    public static ThreadUtils.DelayedTask getTimeoutTask(BannerAdCoordinator coordinator) {
        return coordinator.timeoutTask;
    }

    public static AdSource2 setCurrentAd(BannerAdCoordinator coordinator, AdSource2 ad) {
        coordinator.currentAd = ad;
        return ad;
    }

    public static AdRequest getRequest(BannerAdCoordinator coordinator) {
        return coordinator.request;
    }

    public static AdError getLastError(BannerAdCoordinator coordinator) {
        return coordinator.lastError;
    }

    /**
     * Runs local selection if no outcome has been delivered. The bidding flag is not consulted, so
     * a pending bid is overtaken by the local choice. No candidate means failure with
     * ERROR_AD_LOAD_TIMEOUT.
     */
    public static void onAllTimeout(BannerAdCoordinator coordinator) {
        AdLog.debug("all timeout: " + coordinator.timeout);
        if (coordinator.loadFinished) {
            return;
        }
        if ((coordinator.currentAd = coordinator.selectBestLocalAd()) == null) {
            coordinator.fireLoadFail(AdError.ERROR_AD_LOAD_TIMEOUT);
        } else {
            coordinator.fireLoadSuccess();
        }
        coordinator.cancelTimeout();
    }

    /**
     * If only the second source has finished and it holds an ad, a bid is sent with it alone. If
     * only milavex has finished and is ready, milavex is shown. If both or neither have finished,
     * nothing is chosen here. Clearing the first-stage task makes later selectAndLoad calls take
     * the local path.
     */
    public static void onFirstTimeout(BannerAdCoordinator coordinator) {
        AdLog.debug("first timeout: " + coordinator.secondTimeout);
        boolean milavexDone = coordinator.milavexReady;
        if (!milavexDone || !coordinator.otherReady) {
            if (coordinator.otherReady) {
                ArrayList candidates = new ArrayList();
                if (coordinator.otherSource.isReady()) {
                    candidates.add(coordinator.otherSource);
                    coordinator.sendBidRequest(candidates);
                }
            } else if (milavexDone && coordinator.milavexSource.isReady()) {
                coordinator.currentAd = coordinator.milavexSource;
                coordinator.fireLoadSuccess();
            }
        }
        coordinator.cancelSecondTimeout();
    }

    public static BannerAdListener getListener(BannerAdCoordinator coordinator) {
        return coordinator.listener;
    }

    public static long getTimeout(BannerAdCoordinator coordinator) {
        return coordinator.timeout;
    }

    public static AdSource2 pickLocalAd(BannerAdCoordinator coordinator) {
        return coordinator.selectBestLocalAd();
    }

    public static void checkBothFailed(BannerAdCoordinator coordinator) {
        coordinator.failIfBothFailed();
    }

    public static AdEventCallback getOtherSource(BannerAdCoordinator coordinator) {
        return coordinator.otherSource;
    }

    public static MilaVexAdWrapper getMilavexSource(BannerAdCoordinator coordinator) {
        return coordinator.milavexSource;
    }

    public static boolean isLoadFinished(BannerAdCoordinator coordinator) {
        return coordinator.loadFinished;
    }

    public static void stopTimeout(BannerAdCoordinator coordinator) {
        coordinator.cancelTimeout();
    }

    public static void stopSecondTimeout(BannerAdCoordinator coordinator) {
        coordinator.cancelSecondTimeout();
    }

    public static boolean isMilavexReady(BannerAdCoordinator coordinator) {
        return coordinator.milavexReady;
    }

    public static void failLoad(BannerAdCoordinator coordinator, AdError error) {
        coordinator.fireLoadFail(error);
    }

    /**
     * This setter and setBidding return the value they set.
     */
    public static boolean setOtherReady(BannerAdCoordinator coordinator, boolean ready) {
        coordinator.otherReady = ready;
        return ready;
    }

    public static boolean setBidding(BannerAdCoordinator coordinator, boolean bidding) {
        coordinator.bidding = bidding;
        return bidding;
    }

    public static AdSource2 getCurrentAd(BannerAdCoordinator coordinator) {
        return coordinator.currentAd;
    }

    public static void succeedLoad(BannerAdCoordinator coordinator) {
        coordinator.fireLoadSuccess();
    }
}
