/*
 * Runs one rewarded-ad load. load() starts a full-length load timer and a shorter bid timer,
 * always loads the milavex source, and loads a second source only when the runtime bridge supplies
 * an ad id for it. Each source reports back through onDataSuccess or onLoadFail, which set
 * sourceOneDone or sourceTwoDone and then call onSourceResultChanged. Once both are done, that
 * method picks a source locally by rate price, skips or requests a server bid, or fails. The
 * loadFinished flag makes success or failure fire at most once per load, and reset() cancels
 * timers, releases both sources and drops the listener.
 */
package com.milavex.sdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.api.AdError;
import com.milavex.sdk.api.AdRequest;
import com.milavex.sdk.api.RewardAdListener;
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
 * Coordinates one rewarded ad load across the milavex source and an optional second source, picking
 * one by local price comparison or by a server bid, and forwarding lifecycle events to the
 * listener.
 */
public class RewardAdCoordinator {

    /**
     * Set to null by reset(), so any callback that comes after a reset reaches no listener.
     */
    private RewardAdListener listener;

    /**
     * Set to Loading by load(), to Ready by isReady() when it switches sources, to None by
     * reset(), and to any value by the static setStatus.
     */
    private AdStatus status = AdStatus.AdStatusNone;

    private final MilaVexSource milavexSource;
    private final MilaVexRewardSource otherSource;

    private final AdRequest adRequest;

    /**
     * Rate price of the chosen ad, fixed by fireLoadSuccess only when bidding is enabled and
     * reportInfo exists; it stays 0 otherwise. getPrice2 prefers it, and selectServerBid compares
     * against it.
     */
    private int price;

    /**
     * Source handed to the listener as the result; it stays null until a success path or isReady()
     * assigns it.
     */
    private AdSource currentAd;

    /**
     * Full load timeout; a value of 0 or less is replaced in load() by the configured show
     * timeout.
     */
    private long timeoutMillis;
    /**
     * 70% of timeoutMillis; the bid timer runs for this long.
     */
    private long firstTimeoutMillis;
    /**
     * The load timer. onSourceResultChanged does nothing while this is null or cancelled, so
     * cancelling it stops further result handling.
     */
    private TaskScheduler.ScheduledTask loadTimer;
    /**
     * The bid timer. While it is still pending, results from both sources go to the bid path
     * instead of the local price choice.
     */
    private TaskScheduler.ScheduledTask bidTimer;

    /**
     * Guards fireLoadSuccess and fireLoadFail so that only the first of them takes effect for each
     * load; only load() clears it.
     */
    private boolean loadFinished;
    /**
     * Set by show(); it keeps onSourceResultChanged from choosing a local ad while the ad is
     * showing.
     */
    private boolean showing;

    private boolean sourceOneDone;
    private boolean sourceTwoDone;

    /**
     * True only when a second source id exists, which turns on price comparison, bidding and the
     * extra reports.
     */
    private boolean biddingEnabled;
    /**
     * Makes requestBid a one-shot call per load; it is also set from outside through
     * setBidRequested.
     */
    private boolean bidRequested;

    /**
     * Error passed to fireLoadFail when no ad is chosen; ERROR_AD_REQUEST is used when this is
     * null.
     */
    private AdError lastError;

    /**
     * Created in load() only when a second source id exists; every report call needs it to be
     * non-null.
     */
    private AdReportData reportInfo;

    /**
     * Second-source config from the runtime bridge; its errorCode is used as a percentage in
     * onDataSuccess.
     */
    private RuntimeAdBridge.AdUnitConfig otherSdkConfig;

    /**
     * Both sources are created here and reused across loads; timeoutMillis is checked only in
     * load().
     */
    public RewardAdCoordinator(AdRequest adRequest, RewardAdListener listener, long timeoutMillis) {
        this.adRequest = adRequest;
        this.listener = listener;
        this.timeoutMillis = timeoutMillis;
        this.bidRequested = false;
        this.milavexSource = new MilaVexSource();
        this.otherSource = new MilaVexRewardSource();
    }

    public void load() {
        // For example, passing 0 in the constructor makes each load use AdSdkConfig's show
        // timeout.
        if (this.timeoutMillis <= 0) this.timeoutMillis = AdSdkConfig.getInstance().getShowTimeoutMillis();
        // Example: a 5000 ms timeout gives a 3500 ms bid timer.
        this.firstTimeoutMillis = (long) (0.7f * this.timeoutMillis);

        // Clears the per-load flags so that a second load() starts fresh; price, biddingEnabled
        // and showing are not cleared here.
        this.status = AdStatus.AdStatusLoading;
        this.loadFinished = false;
        this.currentAd = null;
        this.sourceOneDone = false;
        this.sourceTwoDone = false;
        this.lastError = null;
        this.bidRequested = false;
        this.readyNotified = false;

        // Drops any timer left from an earlier load before the new full-length timer is scheduled.
        this.cancelLoadTimer();
        this.loadTimer = new AllTimeoutTask(this);
        TaskScheduler.schedule(this.loadTimer, this.timeoutMillis);

        // An existing load id is kept; a random UUID is used only when it is empty.
        if (TextUtils.isEmpty(adRequest.getLoadId())) {
            adRequest.setLoadId(UUID.randomUUID().toString());
        }

        // Clears the second-source id and the misc option so values from an earlier load do not
        // carry over when the bridge returns nothing.
        adRequest.setOtherCodeId("");
        adRequest.putExtOption("misc", null);
        // The bridge is asked for a config only when the module is available, the runtime is
        // supported and the app id is non-empty; the second-source id is set only when the config
        // has a non-empty adId.
        if (RuntimeAdBridge.isAdvModuleAvailable() && RuntimeAdBridge.isRuntimeSupported()) {
            if(!TextUtils.isEmpty(RuntimeAdBridge.getAppId())) {
                otherSdkConfig = RuntimeAdBridge.fetchAdUnitConfig("reward", adRequest.getCodeId());
                if (otherSdkConfig != null && !TextUtils.isEmpty(otherSdkConfig.adId)) {
                    adRequest.setOtherCodeId(otherSdkConfig.adId);
                    if (!TextUtils.isEmpty(otherSdkConfig.miscInfo)) {
                        adRequest.putExtOption("misc", otherSdkConfig.miscInfo);
                    }
                    AdLog.d("other sdk id: " + otherSdkConfig.adId);
                }
            }
        }

        // The milavex source always loads; the second source below is optional.
        milavexSource.load(adRequest, this);

        // A non-empty second-source id is what turns on the two-source flow.
        if (!TextUtils.isEmpty(adRequest.getOtherCodeId())) {
            reportInfo = new AdReportData(adRequest, 5);
            reportInfo.timestamp = System.currentTimeMillis();

            // When the second SDK is already initialized, the second source loads at once with the
            // full timeout.
            if(MilaVexSdk.getInstance().isInit2()) {
                cancelBidTimer();
                bidTimer = new DeferredCallback(this);
                TaskScheduler.schedule(bidTimer, firstTimeoutMillis);

                biddingEnabled = true;
                otherSource.load(adRequest, timeoutMillis, this);
                return;
            }
            // Otherwise the bid timer and bidding still start, and the load waits on the init
            // callback. If init returns false, control falls through and the second source is
            // marked done.
            cancelBidTimer();
            bidTimer = new DeferredCallback(this);
            TaskScheduler.schedule(bidTimer, firstTimeoutMillis);

            biddingEnabled = true;
            OtherSdkInitListener2 initCallback = new OtherSdkInitListener2(this);
            if (MilaVex2Initializer.init(initCallback)) {
                return;
            }
        }
        // Without a second source this marks it done, so results depend on the milavex source
        // alone.
        sourceTwoDone = true;
    }

    /**
     * When the current ad is no longer ready, this switches to the other source if that one is
     * ready and its price is at least the current rate price. A second source marked lost is never
     * taken.
     */
    public boolean isReady() {
        if (currentAd == null) {
            return false;
        }
        if (currentAd.isReady()) {
            return true;
        }

        AdSource candidate = (currentAd == milavexSource) ? otherSource : milavexSource;
        if (candidate != null && candidate.isReady() && candidate.getPrice() >= currentAd.getRatePrice()) {
            if (candidate == otherSource && otherSource.lost) return false;
            currentAd = candidate;
            this.status = AdStatus.AdStatusReady;
            return true;
        }

        return false;
    }

    public AdStatus getStatus() {
        return status;
    }

    /**
     * Leaves loadFinished and the done flags as they are; load() resets those.
     */
    public void reset() {
        cancelBidTimer();
        cancelLoadTimer();
        milavexSource.release();
        otherSource.release();
        listener = null;
        currentAd = null;
        this.status = AdStatus.AdStatusNone;
    }

    /**
     * Returns the fixed price when it is positive, otherwise the current ad's rate price,
     * otherwise 0.
     */
    public int getPrice2() {
        if (price > 0) return price;
        if (currentAd != null) return currentAd.getRatePrice();
        return 0;
    }

    /**
     * Only a milavex current ad with a data source gets the notice; in every other case the call
     * does nothing.
     */
    public void reportWin(Map params) {
        if (currentAd instanceof MilaVexSource) {
            AdDataSource source = ((MilaVexSource) currentAd).getAdSource();
            if (source != null) {
                source.sendWinNotification(params);
            }
        }
    }

    public void reportLoss(Map params) {
        if (currentAd instanceof MilaVexSource) {
            AdDataSource source = ((MilaVexSource) currentAd).getAdSource();
            if (source != null) {
                source.sendLossNotification(params);
            }
        }
    }

    public void onResume(Activity activity) {
        if (currentAd instanceof MilaVexSource) {
            ((MilaVexSource) currentAd).getAdSource();
        }
    }

    /**
     * Falls back to a map with the request's codeId (empty when there is no request) and an empty
     * loadId.
     */
    public HashMap getReportParams() {
        if (currentAd instanceof MilaVexSource) {
            AdDataSource adDataSource = ((MilaVexSource) currentAd).getAdSource();
            if (adDataSource != null) {
                return adDataSource.getReportParams();
            }
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("codeId", adRequest != null ? adRequest.getCodeId() : "");
        map.put("loadId", "");
        return map;
    }

    public void onPause(Activity activity) {
        if (currentAd instanceof MilaVexSource) {
            ((MilaVexSource) currentAd).getAdSource();
        }
    }

    public AdReportData getReportInfo() {
        return reportInfo;
    }

    private void cancelLoadTimer() {
        if (loadTimer != null) {
            loadTimer.cancel();
            loadTimer = null;
        }
    }

    /**
     * Keeps the ready callback to one per load: fireLoadSuccess or onCacheSuccess sets it, and
     * load() clears it.
     */
    private boolean readyNotified;

    /**
     * Sends the ready callback for a late-caching milavex ad only after load has finished, and only
     * while readyNotified is still false.
     */
    public void onCacheSuccess(AdSource source) {
        AdLog.log("RewardAdCoordinator", "onCacheSuccess: " + source.getSourceId());
        if (loadFinished && (source instanceof MilaVexSource) && (currentAd instanceof MilaVexSource) && currentAd.isReady() && !readyNotified) {
            readyNotified = true;

            // Ready events are reported only in the two-source flow.
            if (biddingEnabled) {
                reportEvent("adv_ready");
                AdReporter.reportMilavex("ready", milavexSource.getAdUnit(), reportInfo, milavexSource.getAdUnit().getPrice());
            }

            // The listener is copied to a local first so that the posted notifier still holds it
            // if reset() clears the field.
            final RewardAdListener l = listener;
            if (l != null) {
                TaskScheduler.post(new RewardReadyNotifier(this, l));
            }
        }
    }

    /**
     * Fails only when the load is not yet finished, both sources are done and no ad was chosen.
     */
    private void checkLoadFailed() {
        if (loadFinished) {
            return;
        }
        if (sourceOneDone && sourceTwoDone && currentAd == null) {
            AdError error = this.lastError;
            fireLoadFail(error == null ? AdError.ERROR_AD_REQUEST : error);
        }
    }

    /**
     * Waits until both sources have reported and the load timer is still live.
     */
    private void onSourceResultChanged() {
        if (!sourceOneDone || !sourceTwoDone) return;
        if (loadTimer == null || loadTimer.isCancelled()) return;

        if (biddingEnabled) {
            // The bid timer has ended, so the choice is local unless a server bid is pending or
            // the ad is showing.
            if (bidTimer == null || bidTimer.isCancelled()) {
                if (bidRequested || showing) return;
                currentAd = chooseLocalAd();
                if (currentAd != null) {
                    fireLoadSuccess();
                } else {
                    AdError error = this.lastError;
                    fireLoadFail(error == null ? AdError.ERROR_AD_REQUEST : error);
                }
            } else {
                // Both sources finished before the bid timer: the timer is cancelled and the bid
                // path takes over.
                cancelBidTimer();
                List<AdSource> candidates = new ArrayList<>();
                if (milavexSource.getAdUnit() != null) {
                    candidates.add(milavexSource);
                }
                if (biddingEnabled && otherSource.isReady()) {
                    // When the milavex price already covers the second source's rate price the
                    // server bid is skipped and the second source gets a loss notice.
                    if(milavexSource.getAdUnit() != null && otherSource.isReady() && milavexSource.getPrice() >= otherSource.ratePrice) {
                        AdLog.d("skip bid request: source price higher than source2");
                        otherSource.sendLoss(PriceUtils.toLossPrice(otherSource.getPrice()), "");
                        this.currentAd = milavexSource;
                        fireLoadSuccess();
                        return;
                    }

                    candidates.add(otherSource);
                    requestBid(candidates);
                } else if (!candidates.isEmpty()) {
                    this.currentAd = milavexSource;
                    fireLoadSuccess();
                } else {
                    // Neither source has an ad, so this fails with lastError.
                    checkLoadFailed();
                }
            }
        } else {
            // Single-source flow: the outcome depends only on whether milavex produced an ad unit.
            this.currentAd = milavexSource;
            if (milavexSource.getAdUnit() != null) {
                fireLoadSuccess();
            } else {
                AdError error = this.lastError;
                fireLoadFail(error == null ? AdError.ERROR_AD_REQUEST : error);
            }
        }
    }

    /**
     * Picks the candidate with the highest rate price; ties go to the milavex source because it is
     * added first and the comparison is strict.
     */
    private AdSource chooseLocalAd() {
        AdLog.d("local biding");
        List<AdSource> candidates = new ArrayList<>();
        if (milavexSource.getAdUnit() != null) {
            candidates.add(milavexSource);
        }
        // A second source marked lost is left out of the local choice.
        if (biddingEnabled && otherSource.isReady() && !otherSource.lost) {
            candidates.add(otherSource);
        }
        if (candidates.isEmpty()) return null;

        // Example: milavex rate 500 and second source rate 500 gives milavex; a second source at
        // 600 wins.
        AdSource best = candidates.get(0);
        for (AdSource candidate : candidates) {
            if (candidate.getRatePrice() > best.getRatePrice()) {
                best = candidate;
            }
        }

        // The loser is told the outcome: the second source gets a loss with its own price, or a
        // win carrying the milavex price (0 when milavex has no ad unit).
        if (best instanceof MilaVexSource) {
            if (otherSource != null && otherSource.isReady()) {
                otherSource.sendLoss(PriceUtils.toLossPrice(otherSource.getPrice()), "");
            }
        } else if (best instanceof MilaVexRewardSource) {
            if (milavexSource.getAdUnit() != null) {
                ((MilaVexRewardSource) best).sendWin(milavexSource.getPrice());
            } else {
                ((MilaVexRewardSource) best).sendWin(0);
            }
        }
        return best;
    }

    /**
     * Fixes the price, records it on both sources, posts the load callback, and posts the cached
     * callback right away when the chosen ad is already ready.
     */
    private void fireLoadSuccess() {
        if (loadFinished) {
            return;
        }
        loadFinished = true;

        AdLog.d("fireLoadSuccess");

        if (biddingEnabled) {
            if (currentAd != null && reportInfo != null) {
                price = currentAd.getRatePrice();
                AdLog.d("fireLoadSuccess: price" + price);
                reportEvent("adv_respond");
                if (currentAd instanceof MilaVexSource) {
                    AdReporter.reportMilavex("respond", milavexSource.getAdUnit(), reportInfo, milavexSource.getAdUnit().getPrice());
                } else if (currentAd instanceof MilaVexRewardSource) {
                    AdReporter.reportOther("respond", reportInfo, otherSource.getRate(), otherSource.ratePrice, otherSource.won, price, null);
                }

                // The fixed price is written onto the milavex unit as outerPrice and onto the
                // second source as priority.
                if (milavexSource.getAdUnit() != null) {
                    milavexSource.getAdUnit().outerPrice = price;
                }
                otherSource.priority = price;
            }
        }

        final RewardAdListener l = listener;
        if (l != null) {
            TaskScheduler.post(new RewardLoadSuccessNotifier(this, l));

            AdSource source = currentAd;
            // Setting readyNotified here stops onCacheSuccess from sending a second ready
            // callback.
            if (source != null && source.isReady()) {
                readyNotified = true;

                if (biddingEnabled && reportInfo != null) {
                    reportEvent("adv_ready");
                    if (currentAd instanceof MilaVexSource) {
                        AdReporter.reportMilavex("ready", milavexSource.getAdUnit(), reportInfo, milavexSource.getAdUnit().getPrice());
                    } else if (currentAd instanceof MilaVexRewardSource) {
                        AdReporter.reportOther("ready", reportInfo, otherSource.getRate(), otherSource.ratePrice, otherSource.won, price, null);
                    }
                }

                TaskScheduler.post(new RewardCachedCallback(this, l));
            }
        }
    }

    /**
     * The listener check is made before reset() clears the field.
     */
    public void fireError(AdError error) {
        RewardAdListener l = listener;
        if (l != null) {
            TaskScheduler.post(new RewardErrorNotifier(this, error));
        }
        reset();
    }

    /**
     * Cancels the load timer so onAllTimeout cannot run again, and uses a distinct report message
     * for timeouts.
     */
    private void fireLoadFail(AdError error) {
        if (loadFinished) {
            return;
        }
        loadFinished = true;

        AdLog.d("fireLoadFail");

        cancelLoadTimer();

        if (biddingEnabled && reportInfo != null) {
            String msg = error == AdError.ERROR_AD_LOAD_TIMEOUT ? "respond_timeout" : "respond";
            AdReporter.reportFail(msg, reportInfo, error);
        }

        RewardAdListener l = listener;
        if (l != null) {
            // The notifier captures the listener before reset() sets it to null.
            TaskScheduler.post(new RewardLoadFailNotifier(this, l, error));
        }
        reset();
    }

    /**
     * Sources are matched by identity to set their done flag, then by type to derive prices.
     */
    public void onDataSuccess(AdSource source) {
        AdLog.log("RewardAdCoordinator", "onDataSuccess: " + source.getSourceId());
        if (source == milavexSource) {
            sourceOneDone = true;
        } else if (source == otherSource) {
            sourceTwoDone = true;
        }
        if (source instanceof MilaVexRewardSource) {
            AdLog.d("other: price: " + otherSource.getPrice());
            // A non-zero errorCode in the config is taken as a percentage of the second source's
            // price. Example: price 1000 with errorCode 80 gives 800.
            if (otherSource.getPrice() != 0) {
                if (otherSdkConfig != null && otherSdkConfig.errorCode != 0) {
                    otherSource.ratePrice = otherSource.getPrice() * otherSdkConfig.errorCode / 100;
                }

                // Falls back to 90% when no percentage is set or when integer division gives 0.
                // Example: price 50 with errorCode 1 gives 0, so the rate becomes 45; price 1000
                // gives 900.
                if (otherSource.ratePrice == 0) {
                    otherSource.ratePrice = otherSource.getPrice() * 90 / 100;
                }
                AdLog.d("other: localRatePrice: " + otherSource.ratePrice);
            }
        } else if (source instanceof MilaVexSource) {
            AdLog.d("milavex: price: " + milavexSource.getPrice());
            // Reapplies a price already fixed by this coordinator to the milavex ad unit.
            if (milavexSource.getAdUnit() != null && price > 0) {
                milavexSource.getAdUnit().outerPrice = price;
            }
        }
        onSourceResultChanged();
    }

    public void onLoadFail(AdSource source, AdError error) {
        AdLog.log("RewardAdCoordinator", "onLoadFail: " + source.getSourceId() + " " + error.getMessage());
        if (source instanceof MilaVexSource) {
            AdLog.d("milavex: onLoadFail" + error.getErrorCode() + "--" + error.getMessage());
            // An milavex error always replaces lastError; a second-source error is kept only when
            // none is set, so the milavex error is the one reported.
            this.lastError = error;
        } else {
            AdLog.d("other: onLoadFail" + error.getErrorCode() + "--" + error.getMessage());
            if (this.lastError == null) {
                this.lastError = error;
            }
        }
        // Marking the source done after a failure still lets the result check run for both
        // sources.
        if (source == milavexSource) {
            sourceOneDone = true;
        } else if (source == otherSource) {
            sourceTwoDone = true;
        }
        onSourceResultChanged();
    }

    public void onClick(AdSource source) {
        // Clicks from the second source are dropped when the milavex ad unit marks them intercepted
        // and the user status is not 1.
        if (source == otherSource && currentAd == otherSource && AdUnitHelper.isClickIntercepted(milavexSource.getAdUnit(), "RewardAdCoordinator") && AdSdkConfig.getInstance().getUserStatus() != 1) {
            return;
        }
        final RewardAdListener l = listener;
        if (l != null) {
            l.onRewardAdClick();
        }
    }

    public void onShow(AdSource source) {
        // When the second source shows, it takes the milavex ad unit so the shown mark lands on
        // that unit.
        if (source == otherSource && currentAd == otherSource) {
            otherSource.setAdUnit(milavexSource.getAdUnit());
            AdUnitHelper.markShown(milavexSource.getAdUnit());
        }
        final RewardAdListener l = listener;
        if (l != null) {
            l.onRewardAdShow();
        }
    }

    public void notifyVerify() {
        final RewardAdListener l = listener;
        if (l != null) {
            l.onRewardVerify();
        }
    }

    public void notifyPlayStart() {
        final RewardAdListener l = listener;
        if (l != null) {
            l.onRewardAdPlayStart();
        }
    }

    public void notifyPlayEnd() {
        final RewardAdListener l = listener;
        if (l != null) {
            l.onRewardAdPlayEnd();
        }
    }

    public void notifyClosed() {
        final RewardAdListener l = listener;
        if (l != null) {
            l.onRewardAdClosed();
        }
        reset();
    }

    public void show(Activity activity) {
        // isReady() may switch currentAd to the other source before show runs.
        if (!isReady()) {
            RewardAdListener l = listener;
            if (l != null) {
                l.onRewardAdShowError(AdError.ERROR_AD_NOT_READY);
            }
        } else {
            if (activity != null) {
                // Cancelling the load timer here makes later source results and onAllTimeout stop
                // changing the choice during the show.
                this.showing = true;
                cancelLoadTimer();
                currentAd.show(activity);
            } else {
                RewardAdListener l = listener;
                if (l != null) {
                    l.onRewardAdShowError(AdError.ERROR_AD_ACTIVITY_IS_NULL);
                }
            }
        }
    }

    /**
     * Always clears the field, so a null bidTimer marks the bid phase as over.
     */
    private void cancelBidTimer() {
        if (bidTimer != null) {
            bidTimer.cancel();
        }
        bidTimer = null;
    }

    /**
     * Sends both reports only when milavex has an ad unit and the second source is ready.
     */
    private void reportEvent(String event) {
        if (biddingEnabled && reportInfo != null && milavexSource.getAdUnit() != null && otherSource.isReady()) {
            MilavexAdUnit adUnit = milavexSource.getAdUnit();
            AdReporter.reportMilavex(event, adUnit, reportInfo, adUnit.getPrice());
            AdReporter.reportOther(event, reportInfo, otherSource.getRate(), otherSource.ratePrice, otherSource.won, price, null);
        }
    }

    /**
     * Runs once per load; a null or non-numeric codeId makes Long.parseLong throw
     * NumberFormatException, which fails the load with a bad-request error.
     */
    private void requestBid(List<AdSource> candidates) {
        if (bidRequested) {
            return;
        }
        long posId;
        try {
            posId = Long.parseLong(adRequest == null ? null : adRequest.getCodeId());
        } catch (NumberFormatException e) {
            AdLog.error("Invalid codeId for bid request", e);
            fireLoadFail(AdError.ERROR_AD_BAD_REQUEST);
            return;
        }

        bidRequested = true;

        // Each candidate is sent with its label and its own price.
        List<BidItem> bidItems = new ArrayList<>();
        for (AdSource source : candidates) {
            bidItems.add(BidManager.createBidItem(source instanceof MilaVexRewardSource ? "gdt" : "milavex", source.getPrice()));
        }

        BidManager.requestBid(0x05, posId, adRequest.getLoadId(), bidItems, new RewardBidCallback(this));
    }

    /**
     * Returns null for a missing or empty response. Otherwise a "gdt" item priced below the second
     * source's own price and above the fixed price becomes that source's rate price and marks it
     * won. Example: second-source price 1000, item 800, fixed price 0 gives a rate price of 800
     * and won set to true.
     */
    public static AdSource selectServerBid(RewardAdCoordinator coordinator, ServerBidResponse response) {
        AdLog.d("server biding");
        if(response != null && response.items != null && !response.items.isEmpty()) {
            if (response.items.size() > 1) {
                List<BidItem> items = new ArrayList<>(response.items);
                // Only the sorted copy decides the won-with-zero-price case below; the loop walks
                // the response in its own order.
                Collections.sort(items, new PriorityComparator(coordinator));
                for (BidItem item : response.items) {
                    if ("gdt".equals(item.source)) {
                        if(coordinator.otherSource.getPrice() > item.price && coordinator.price < item.price) {
                            coordinator.otherSource.ratePrice = item.price;
                            coordinator.otherSource.won = true;
                        }
                        AdLog.d("other: serverRatePrice: " + coordinator.otherSource.ratePrice);
                    }
                }

                // While it has not won, or once a price is fixed, milavex wins when its price
                // covers the rate price; otherwise milavex wins only when the top sorted item is
                // not "gdt".
                if (!coordinator.otherSource.won || coordinator.price != 0) {
                    int localPrice = coordinator.milavexSource.getPrice();
                    if (localPrice >= coordinator.otherSource.ratePrice) {
                        return coordinator.milavexSource;
                    }
                } else if (!"gdt".equals(items.get(0).source)) {
                    return coordinator.milavexSource;
                }
            } else {
                // With one item, milavex wins only when it has an ad unit and its price covers the
                // second source's rate price.
                if(coordinator.otherSource.getPrice() > response.items.get(0).price && coordinator.price < response.items.get(0).price) {
                    coordinator.otherSource.ratePrice = response.items.get(0).price;
                    coordinator.otherSource.won = true;
                }
                AdLog.d("other: serverRatePrice: " + coordinator.otherSource.ratePrice);
                if (coordinator.milavexSource.getAdUnit() != null) {
                    int localPrice =  coordinator.milavexSource.getPrice();
                    if (localPrice >= coordinator.otherSource.ratePrice) {
                        return coordinator.milavexSource;
                    }
                }
            }
            // Every case not settled above falls to the second source.
            return coordinator.otherSource;
        }
        return null;
    }

    // Runs when the whole load timeout has elapsed.
    public static void onAllTimeout(RewardAdCoordinator coordinator) {
        AdLog.d("all timeout: " + coordinator.timeoutMillis);
        if (coordinator.loadFinished) {
            return;
        }

        coordinator.currentAd = coordinator.chooseLocalAd();
        if (coordinator.currentAd != null) {
            coordinator.fireLoadSuccess();
        }
        else {
            coordinator.fireLoadFail(AdError.ERROR_AD_LOAD_TIMEOUT);
        }
        coordinator.cancelLoadTimer();
    }

    // Runs when the first (bidding) timeout has elapsed.
    public static void onFirstTimeout(RewardAdCoordinator coordinator) {
        AdLog.d("first timeout: " + coordinator.firstTimeoutMillis);

        if (!coordinator.sourceOneDone || !coordinator.sourceTwoDone) {
            if (coordinator.sourceTwoDone) {
                List<AdSource> candidates = new ArrayList<>();
                if (coordinator.otherSource.isReady()) {
                    candidates.add(coordinator.otherSource);
                    coordinator.requestBid(candidates);
                }
            }
            else if (coordinator.sourceOneDone && coordinator.milavexSource.getAdUnit() != null) {
                coordinator.currentAd = coordinator.milavexSource;
                coordinator.fireLoadSuccess();
            }
        }
        coordinator.cancelBidTimer();
    }

    /**
     * This and the static helpers that follow read or write a coordinator's private state with no
     * checks; each setter returns the value it stores.
     */
    public static AdStatus setStatus(RewardAdCoordinator coordinator, AdStatus status) {
        coordinator.status = status;
        return status;
    }

    public static AdRequest getAdRequest(RewardAdCoordinator coordinator) {
        return coordinator.adRequest;
    }

    public static AdError getLastError(RewardAdCoordinator coordinator) {
        return coordinator.lastError;
    }

    public static long getTimeoutMillis(RewardAdCoordinator coordinator) {
        return coordinator.timeoutMillis;
    }

    /**
     * Has the side effects of chooseLocalAd, including the win or loss notices it sends.
     */
    public static AdSource pickLocalAd(RewardAdCoordinator coordinator) {
        return coordinator.chooseLocalAd();
    }

    public static MilaVexRewardSource getOtherSource(RewardAdCoordinator coordinator) {
        return coordinator.otherSource;
    }

    public static AdSource getCurrentAd(RewardAdCoordinator coordinator) {
        return coordinator.currentAd;
    }

    public static AdSource setCurrentAd(RewardAdCoordinator coordinator, AdSource ad) {
        coordinator.currentAd = ad;
        return ad;
    }

    public static RewardAdListener getListener(RewardAdCoordinator coordinator) {
        return coordinator.listener;
    }

    public static boolean isShowing(RewardAdCoordinator coordinator) {
        return coordinator.showing;
    }

    public static void stopLoadTimer(RewardAdCoordinator coordinator) {
        coordinator.cancelLoadTimer();
    }

    public static boolean isLoadFinished(RewardAdCoordinator coordinator) {
        return coordinator.loadFinished;
    }

    public static void failIfNoSource(RewardAdCoordinator coordinator) {
        coordinator.checkLoadFailed();
    }

    public static void stopBidTimer(RewardAdCoordinator coordinator) {
        coordinator.cancelBidTimer();
    }

    public static boolean isSourceOneDone(RewardAdCoordinator coordinator) {
        return coordinator.sourceOneDone;
    }

    public static MilaVexSource getMilavexSource(RewardAdCoordinator coordinator) {
        return coordinator.milavexSource;
    }

    public static TaskScheduler.ScheduledTask getLoadTimer(RewardAdCoordinator coordinator) {
        return coordinator.loadTimer;
    }

    /**
     * Still subject to the loadFinished guard, so it has no effect after the load has finished.
     */
    public static void notifyLoadFail(RewardAdCoordinator coordinator, AdError error) {
        coordinator.fireLoadFail(error);
    }

    public static boolean setSourceTwoDone(RewardAdCoordinator coordinator, boolean done) {
        coordinator.sourceTwoDone = done;
        return done;
    }

    public static boolean setBidRequested(RewardAdCoordinator coordinator, boolean requested) {
        coordinator.bidRequested = requested;
        return requested;
    }

    /**
     * Also a no-op once the load has finished.
     */
    public static void notifyLoadSuccess(RewardAdCoordinator coordinator) {
        coordinator.fireLoadSuccess();
    }
}
