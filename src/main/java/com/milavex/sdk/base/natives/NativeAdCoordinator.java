/*
 * Coordinates one native ad load in which the primary source always loads, and a second source
 * joins only when the runtime bridge returns a config with a non-empty ad id. When needed, the
 * second SDK is initialized first. Two scheduled tasks drive the timing: the total timeout ends
 * the load with a local price pick or a timeout error, and the first timeout lets an early result
 * go ahead without waiting for the slower source. Each source callback runs checkLoadState, which
 * fires at once, picks locally, or asks the server bid API to rank the candidates. Success goes
 * through fireLoadSuccess and failure through fireLoadFail; both report events, and
 * fireLoadSuccess also pushes the chosen price into both sources before each posts the listener
 * callback through TaskScheduler.
 */
package com.milavex.sdk.base.natives;

import android.app.Activity;
import android.text.TextUtils;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.base.common.MilaVex2Initializer;
import com.milavex.sdk.base.common.RuntimeAdBridge;
import com.milavex.sdk.base.manager.AdSdkConfig;
import com.milavex.sdk.base.models.MilavexAdUnit;
import com.milavex.sdk.api.AdError;
import com.milavex.sdk.api.AdRequest;
import com.milavex.sdk.api.ApkDownloadListener;
import com.milavex.sdk.api.NativeAdLoadListener;
import com.milavex.sdk.core.AdDataSource;
import com.milavex.sdk.core.AdLog;
import com.milavex.sdk.core.AdReportData;
import com.milavex.sdk.core.AdReportUtil;
import com.milavex.sdk.core.AdStatus;
import com.milavex.sdk.core.BidApi;
import com.milavex.sdk.core.BidError;
import com.milavex.sdk.core.BidItem;
import com.milavex.sdk.core.NativeAdManager;
import com.milavex.sdk.core.PriceFormatter;
import com.milavex.sdk.core.ServerBidResponse;
import com.milavex.sdk.core.TaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Runs one native ad load across the primary MilaVex source and an optional second source, then
 * picks one of them. The pick comes from a price comparison on the device or from a server bid.
 * The listener gets exactly one result, because loadFired blocks every later success or failure.
 */
public class NativeAdCoordinator implements INativeAdSource.INativeAdSourceListener {

  private final AdRequest adRequest;
  private final NativeAdLoadListener loadListener;
  /**
   * Total load budget in milliseconds; loadAd replaces a zero or negative value with the
   * configured report timeout.
   */
  private long timeout;
  private final MilaVexNativeSource primarySource;
  private INativeAdSource otherSource;
  /**
   * Config for the second source; its adId, adType, miscInfo and errorCode are all read later, and
   * adType is parsed as an int for the bid request.
   */
  private RuntimeAdBridge.AdUnitConfig otherCodeConfig;
  private ApkDownloadListener apkDownloadListener;
  /**
   * Error handed to the listener on failure: a primary failure always overwrites it, while a
   * second-source failure only fills it when it is still empty.
   */
  private AdError lastError;
  private boolean loadFired;
  private INativeAdSource selectedSource;
  private AdStatus adStatus = AdStatus.AdStatusNone;
  /**
   * primaryLoaded and otherLoaded mean a source has reported, not that it has an ad; both success
   * and failure set them, and otherLoaded is also set when there is no second source or its init
   * fails.
   */
  private boolean primaryLoaded;
  private boolean otherLoaded;
  /**
   * True once the second source is loading or its init has started; when false, checkLoadState
   * decides on the primary alone.
   */
  private boolean hasOtherSource;
  /**
   * While this task is non-null and not cancelled, the first stage is running, and checkLoadState
   * may go to the server bid; once it is gone, only the local pick is used.
   */
  private TaskScheduler.ScheduledTask firstTimeoutTask;
  /**
   * A null or cancelled total-timeout task means the load is over; init and checkLoadState test
   * this to drop late results.
   */
  private TaskScheduler.ScheduledTask loadTimeoutTask;
  /**
   * Report record built only when a second source takes part; several reporting branches are
   * skipped while it is null.
   */
  private AdReportData loadAdRequest;
  private long firstTimeout;
  /**
   * Rate price of the winner, written by fireLoadSuccess and reset to 0 at the start of each load;
   * selectServerBid compares bid prices against it.
   */
  private int bidPrice;
  /**
   * True while a server bid call is outstanding; it blocks a second request and the local pick in
   * checkLoadState until a bid callback clears it.
   */
  private boolean bidRequested = false;

  public NativeAdCoordinator(AdRequest adRequest, NativeAdLoadListener loadListener,
      long timeout) {
    this.adRequest = adRequest;
    this.loadListener = loadListener;
    this.timeout = timeout;
    this.primarySource = new MilaVexNativeSource();
  }

  public void loadAd(){
    // A timeout of zero or below falls back to the SDK config; for example, 5000 ms gives a first
    // stage of 3500 ms.
    if (timeout<=0){
      timeout = AdSdkConfig.getInstance().getReportTimeoutMillis();
    }
    // The first-stage timeout is 70% of the total load timeout.
    firstTimeout = (long)(timeout*0.7F);
    adStatus = AdStatus.AdStatusLoading;
    // Every per-load flag is reset here so that state from a previous load cannot decide this one.
    loadFired = false;
    selectedSource = null;
    primaryLoaded = false;
    otherLoaded = false;
    lastError = null;
    bidRequested = false;
    bidPrice = 0;
    hasOtherSource = false;

    // Any earlier total timer is cancelled first, so a repeated loadAd cannot leave a stale task
    // that would call onAllTimeout for the new load.
    cancelLoadTimeout();
    loadTimeoutTask = new TaskScheduler.Callback() {
      @Override
      public void callback(Exception arg) {
        // A task cancelled after it was posted still runs its callback, so the isCancelled check
        // is what stops it.
        if (!isCancelled()) {
          onAllTimeout();
        }
      }
    };
    TaskScheduler.postDelayed((TaskScheduler.Callback) loadTimeoutTask, timeout);

    // A load id is generated only when absent, so the bid request and the reports share one id.
    if (TextUtils.isEmpty(adRequest.getLoadId())) {
      adRequest.setLoadId(UUID.randomUUID().toString());
    }

    // Values from a previous load are cleared; an empty other code id after this block means there
    // is no second source.
    adRequest.setOtherCodeId("");
    adRequest.putExtOption("misc", null);
    if (RuntimeAdBridge.isAdvModuleAvailable() && RuntimeAdBridge.isRuntimeSupported() && !TextUtils.isEmpty(RuntimeAdBridge.getAppId())) {
      int i = adRequest.getNativeAdType();
      // Native ad types 4 and 6 use the slot-specific lookup keyed by the type as a string; every
      // other type is looked up by code id only.
      otherCodeConfig = (i == 4 || i == 6) ? RuntimeAdBridge.fetchNativeAdUnitConfigForSlot(String.valueOf(i), adRequest.getCodeId()) :RuntimeAdBridge.fetchNativeAdUnitConfig(adRequest.getCodeId());
      if (otherCodeConfig!=null && !TextUtils.isEmpty(otherCodeConfig.adId)) {
        adRequest.setOtherCodeId(otherCodeConfig.adId);
        if (!TextUtils.isEmpty(otherCodeConfig.miscInfo)) {
          adRequest.putExtOption("misc", otherCodeConfig.miscInfo);
        }
        AdLog.debug("other sdk id: " + otherCodeConfig.adId + ", at: " + otherCodeConfig.adType);
      }
    }

    // The primary starts before the second-source decision, and its callback can arrive at any
    // point after this.
    primarySource.loadAd(adRequest, timeout, this);

    // With no second source, otherLoaded is set so checkLoadState waits only on the primary while
    // hasOtherSource stays false.
    if (TextUtils.isEmpty(adRequest.getOtherCodeId())) {
      otherLoaded = true;
      return;
    }

    loadAdRequest = new AdReportData(adRequest, 4);
    loadAdRequest.timestamp = System.currentTimeMillis();
    // An adType of "6" selects the template variant of the second source; any other value selects
    // the plain one.
    otherSource = "6".equals(otherCodeConfig.adType) ? new MilaVexNativeTemplateSource2
        () : new MilaVexNativeSource2();
    // When the second SDK is already initialized, the first-stage timer starts and the second
    // source loads at once.
    if (MilaVexSdk.getInstance().isInit2()) {
      cancelFirstTimeout();
      firstTimeoutTask = new TaskScheduler.Callback() {
        @Override
        public void callback(Exception arg) {
          if (!isCancelled()) {
            onFirstTimeout();
          }
        }
      };
      TaskScheduler.postDelayed((TaskScheduler.Callback) firstTimeoutTask, firstTimeout);

      // hasOtherSource is set before loadAd so checkLoadState counts the second source in this
      // load from its first callback.
      hasOtherSource = true;
      otherSource.loadAd(adRequest, timeout, this);
      return;
    }

    // Without prior init, the first-stage timer starts before init, so init time counts against
    // the 70% stage.
    cancelFirstTimeout();
    firstTimeoutTask = new TaskScheduler.Callback() {
      @Override
      public void callback(Exception arg) {
        if (!isCancelled()) {
          onFirstTimeout();
        }
      }
    };
    TaskScheduler.postDelayed((TaskScheduler.Callback) firstTimeoutTask, firstTimeout);

    hasOtherSource = true;
    // If init returns true, the outcome comes through this callback; otherwise the code after this
    // block marks the second source as done.
    if (MilaVex2Initializer.init(new RuntimeAdBridge.InitCallback() {
      @Override
      public void onSuccess(String providerName) {
        MilaVexSdk.getInstance().setInit2(true);
        AdLog.debug("other sdk init success");
        // The load already ended through a timeout or failure, so the second source is not
        // started.
        if (loadTimeoutTask == null || loadTimeoutTask.isCancelled()) {
          return;
        }
        otherSource.loadAd(adRequest, timeout, NativeAdCoordinator.this);
      }

      @Override
      public void onFail(int providerId, int sdkId, String error) {
        AdLog.debug("other sdk init fail");
        AdLog.warn("-adgainsdk", "other init fail, providerId=" + providerId
            + " code=" + sdkId + " msg=" + error);
        // The second source is marked done even if the load is over, so no later check waits on
        // it.
        otherLoaded = true;
        if (loadTimeoutTask == null || loadTimeoutTask.isCancelled()) {
          return;
        }
        // There is no second result to wait for, so the first stage ends; if the primary has not
        // reported yet, its own callback later takes the local path in checkLoadState.
        cancelFirstTimeout();
        if (primaryLoaded) {
          if (primarySource.isReady()) {
            if (selectedSource == null) {
              selectedSource = primarySource;
            }
            fireLoadSuccess();
          } else {
            fireLoadFail(lastError != null ? lastError
                : AdError.ERROR_AD_REQUEST);
          }
        }
      }
    })) {
      return;
    }

    otherLoaded = true;
  }

  @Override
  public void onLoadSuccess(INativeAdSource source) {
    AdLog.info("NativeAdCoordinator", "onLoadSuccess: " + source.getSourceId());
    // Identity with the stored sources decides which flag is set, so only these two instances are
    // counted.
    if (source == primarySource) {
      primaryLoaded = true;
    } else if (source == otherSource) {
      otherLoaded = true;
    }

    // The second source's rate price is its price scaled by errorCode as a percent, or 90% if
    // still zero; for example, price 1000 with errorCode 80 gives 800, and with errorCode 0 gives
    // 900, using integer division.
    if (source instanceof MilaVexNativeSource2 || source instanceof MilaVexNativeTemplateSource2) {
      AdLog.debug("other: price: " + otherSource.getPrice());


      // A price of zero leaves the rate price untouched.
      if(otherSource.getPrice()!=0){
        if(otherCodeConfig!=null && otherCodeConfig.errorCode!=0){
          otherSource.setRatePrice(otherSource.getPrice()*otherCodeConfig.errorCode/100);
        }
        if(otherSource.getRatePrice()==0){
          otherSource.setRatePrice(otherSource.getPrice()*(90)/100);
        }
        AdLog.debug("other: localRatePrice: " + otherSource.getRatePrice());
      }
    }else {
      AdLog.debug("milavex: price: " + primarySource.getPrice());
    }
    checkLoadState();
  }

  @Override
  public void onLoadFail(INativeAdSource source, AdError error) {
    AdLog.info("NativeAdCoordinator", "onLoadFail: " + source.getSourceId() + " " + error.getMessage());
    // Because of the instanceof split, a primary error replaces any second-source error, while a
    // second-source error never replaces a primary one.
    if (source instanceof MilaVexNativeSource) {
      AdLog.debug("milavex: onLoadFail" + error.getErrorCode() + "--" + error.getMessage());
      lastError = error;
    } else {
      AdLog.debug("other: onLoadFail" + error.getErrorCode() + "--" + error.getMessage());
      if (lastError == null) {
        lastError = error;
      }
    }
    // Failure counts as having reported, so checkLoadState can still decide on the other source.
    if (source == primarySource) {
      primaryLoaded = true;
    } else if (source == otherSource) {
      otherLoaded = true;
    }
    checkLoadState();
  }

  public void onPause(Activity activity) {
    if (selectedSource instanceof MilaVexNativeSource) {
      ((MilaVexNativeSource) selectedSource).getNativeAdManager();
    }
  }

  public void onResume(Activity activity) {
    if (selectedSource instanceof MilaVexNativeSource) {
      ((MilaVexNativeSource) selectedSource).getNativeAdManager();
    }
  }

  /**
   * Clearing the total timer also makes pending init and source callbacks see the load as over;
   * fireLoadFail calls this after posting its error.
   */
  public void destroy() {
    cancelFirstTimeout();
    cancelLoadTimeout();
    primarySource.destroy();
    if (otherSource != null) {
      otherSource.destroy();
    }
    selectedSource = null;
    adStatus = AdStatus.AdStatusNone;
  }

  public AdStatus getAdStatus() {
    return adStatus;
  }

  /**
   * If the winner no longer has a ready ad, it switches to the other source when that source is
   * ready, its raw price is at least the winner's rate price, and the second source has no loss
   * flag. For example, primary rate 500 and other price 600 gives a switch.
   */
  public boolean isReady() {
    if (selectedSource == null) {
      return false;
    }
    if (selectedSource.isReady()) {
      return true;
    }

    INativeAdSource candidate = selectedSource == primarySource ? otherSource : primarySource;
    if (candidate == null || !candidate.isReady()) {
      return false;
    }
    if (candidate.getPrice() >= selectedSource.getRatePrice()) {
      if (candidate == otherSource && hasOtherLoss()) {
        return false;
      }
      selectedSource = candidate;
      adStatus = AdStatus.AdStatusReady;
      return true;
    }
    return false;
  }

  /**
   * Returns the price fixed by fireLoadSuccess; before that, it falls back to the winner's rate
   * price, or 0 with no winner.
   */
  public int getBidPrice() {
    return bidPrice > 0 ? bidPrice : selectedSource != null ? selectedSource
        .getRatePrice() : 0;
  }

  /**
   * Win and loss notices here are forwarded only when the winner is a MilaVexNativeSource with a
   * manager.
   */
  public void sendLossNotification(Map<String, Object> metadata) {
    if (selectedSource instanceof MilaVexNativeSource) {
      AdDataSource manager = ((MilaVexNativeSource) selectedSource).getNativeAdManager();
      if (manager != null) {
        manager.sendLossNotification(metadata);
      }
    }
  }

  public void sendWinNotification(Map<String, Object> metadata) {
    if (selectedSource instanceof MilaVexNativeSource) {
      AdDataSource manager = ((MilaVexNativeSource) selectedSource).getNativeAdManager();
      if (manager != null) {
        manager.sendWinNotification(metadata);
      }
    }
  }

  /**
   * Without a primary manager, a fallback map is returned with the code id and an empty load id.
   */
  public HashMap<String, Object> getExtraInfo() {
    if (selectedSource instanceof MilaVexNativeSource) {
      AdDataSource manager = ((MilaVexNativeSource) selectedSource).getNativeAdManager();
      if (manager != null) {
        return manager.getExtraInfo();
      }
    }
    HashMap<String, Object> params = new HashMap();
    params.put("codeId", adRequest != null ? adRequest.getCodeId() : "");
    params.put("loadId", "");
    return params;
  }

  public AdReportData getLoadAdRequest() {
    return loadAdRequest;
  }

  /**
   * The listener is applied at once if a primary winner already exists; fireLoadSuccess applies
   * the stored one for a later win.
   */
  public void setApkDownloadListener(ApkDownloadListener callback) {
    this.apkDownloadListener = callback;
    if (selectedSource instanceof MilaVexNativeSource && apkDownloadListener != null) {
      NativeAdManager manager = ((MilaVexNativeSource) selectedSource).getNativeAdManager();
      if (manager != null) {
        manager.setApkDownloadListener(apkDownloadListener);
      }
    }
  }

  /**
   * Nothing happens until both sources have reported and the total timer is still live.
   */
  private void checkLoadState() {
    if (!primaryLoaded || !otherLoaded || loadTimeoutTask == null || loadTimeoutTask
        .isCancelled()) {
      return;
    }

    // Single-source load: the primary decides alone, and its error or a generic request error is
    // used on failure.
    if (!hasOtherSource) {
      selectedSource = primarySource;
      if (selectedSource.isReady()) {
        fireLoadSuccess();
        return;
      }
      fireLoadFail(lastError == null ? AdError.ERROR_AD_REQUEST : lastError);
      return;
    }

    // After the first stage has ended, a local pick is made unless a bid is pending or a result
    // has already fired.
    if (firstTimeoutTask == null || firstTimeoutTask.isCancelled()) {
      if (bidRequested || loadFired) {
        return;
      }
      selectedSource = selectLocalSource();
      if (selectedSource != null) {
        fireLoadSuccess();
        return;
      }
      fireLoadFail(lastError == null ? AdError.ERROR_AD_REQUEST : lastError);
      return;
    }

    // Both reported within the first stage, so its timer is cancelled before it can fire.
    cancelFirstTimeout();

    List<INativeAdSource> candidates = new ArrayList<>();
    if (primarySource.isReady()) {
      candidates.add(primarySource);
    }
    if (otherSource.getNativeAdDataList() != null) {
      if(primarySource.isReady()){
        // Server bidding is skipped when the ready primary's rate price is at least the second
        // source's; for example, primary 800 against 720 wins directly, and the second source gets
        // a loss notice with the formatted price.
        if(otherSource!=null && otherSource.getNativeAdDataList()!=null && primarySource.getRatePrice()>=otherSource.getRatePrice()){
          AdLog.debug("skip bid request: source price higher than source2");
          int price = PriceFormatter.format(otherSource.getPrice());
          if(otherSource instanceof MilaVexNativeTemplateSource2){
            ((MilaVexNativeTemplateSource2)otherSource).sendLossNotice(price, "");
          }else if (otherSource instanceof MilaVexNativeSource2){
            ((MilaVexNativeSource2)otherSource).sendLossNotice(price, "");
          }
          selectedSource = primarySource;
          fireLoadSuccess();
          return;
        }
      }

      // The second source always goes to the bid, plus the primary when it is ready.
      candidates.add(otherSource);
      requestBid(candidates);
      return;
    }
    // Only the primary has an ad here, so it wins without a bid.
    if (!candidates.isEmpty()) {
      selectedSource = primarySource;
      fireLoadSuccess();
      return;
    }
    failIfNoSource();
  }

  /**
   * The candidates are a ready primary and a second source with ad data and no loss flag; the
   * highest rate price wins, and on a tie the primary wins because it is added first.
   */
  private INativeAdSource selectLocalSource() {
    AdLog.debug("local biding");
    List<INativeAdSource> sources = new ArrayList();
    if (primarySource.isReady()) {
      sources.add(primarySource);
    }
    if (hasOtherSource && otherSource.getNativeAdDataList() != null) {
      if (!hasOtherLoss()) {
        sources.add(otherSource);
      }
    }
    if (sources.isEmpty()) {
      return null;
    }
    INativeAdSource best = sources.get(0);
    for (INativeAdSource source : sources) {
      if (source.getRatePrice() > best.getRatePrice()) {
        best = source;
      }
    }
    // When the primary wins, the second source gets a loss notice; when the second source wins, it
    // gets a win notice carrying the primary's raw price, or 0 if the primary is not ready.
    if (best instanceof MilaVexNativeSource) {
      if (otherSource != null&&otherSource.getNativeAdDataList() != null) {
        int price = PriceFormatter.format(otherSource.getPrice());
        if(otherSource instanceof MilaVexNativeSource2){
          ((MilaVexNativeSource2)otherSource).sendLossNotice(price, "");
        }else if(otherSource instanceof MilaVexNativeTemplateSource2){
          ((MilaVexNativeTemplateSource2)otherSource).sendLossNotice(price, "");
        }
      }
    } else if (best instanceof MilaVexNativeSource2) {
      if (primarySource.isReady()) {
        ((MilaVexNativeSource2) best).sendWinNotice(primarySource.getPrice());
      } else {
        ((MilaVexNativeSource2) best).sendWinNotice(0);
      }
    } else if (best instanceof MilaVexNativeTemplateSource2) {
      if (primarySource.isReady()) {
        ((MilaVexNativeTemplateSource2) best).sendWinNotice(primarySource.getPrice());
      } else {
        ((MilaVexNativeTemplateSource2) best).sendWinNotice(0);
      }
    }
    return best;
  }

  private void requestBid(List<INativeAdSource> sources) {
    // Only one bid call may be outstanding per load.
    if (bidRequested) {
      return;
    }
    long mediaId;
    try {
      // Long.parseLong throws NumberFormatException for null or non-numeric input, so a bad code
      // id fails the load with a bad-request error.
      mediaId = Long.parseLong(adRequest == null ? null : adRequest.getCodeId());
    } catch (NumberFormatException e) {
      AdLog.error("Invalid codeId for bid request", e);
      fireLoadFail(AdError.ERROR_AD_BAD_REQUEST);
      return;
    }
    // The flag is set only after parsing succeeds, so a failed parse never blocks later calls.
    bidRequested = true;
    List items = new ArrayList<>();
    for (INativeAdSource source : sources) {
      // Each candidate becomes a bid item with its raw price: second-source types are tagged "gdt"
      // and the primary "milavex".
      items.add(BidApi.createBidItem(
          source instanceof MilaVexNativeSource2 || source instanceof MilaVexNativeTemplateSource2
              ? "gdt"
              : "milavex", source.getPrice()));
    }
    BidApi.requestBid(Integer.parseInt(otherCodeConfig.adType), mediaId, adRequest.getLoadId(),
        items, new BidApi.BidCallback() {
          @Override
          public void onSuccess(final ServerBidResponse response) {
            AdLog.debug("bid request onSuccess");
            bidRequested = false;
            // Once a result has fired, for example from the total timeout, a late bid answer is
            // dropped.
            if (loadFired) {
              return;
            }
            // A loss flag on the second source makes this callback return without choosing, which
            // leaves the outcome to the total timeout.
            if(hasOtherLoss()){
              return;
            }
            selectedSource = selectServerBid(response);
            if (selectedSource != null) {
              // The total timer is cancelled here because fireLoadSuccess does not cancel it.
              cancelLoadTimeout();
              adStatus = AdStatus.AdStatusSuc;

              {
                // A second-source winner gets a win notice with the primary's raw price, or 0 if
                // the primary is not ready; a primary winner sends a loss notice to the second
                // source if it has data.
                if (selectedSource instanceof MilaVexNativeTemplateSource2) {
                  if (primarySource.isReady()) {
                    ((MilaVexNativeTemplateSource2) selectedSource)
                        .sendWinNotice(primarySource.getPrice());
                  } else {
                    ((MilaVexNativeTemplateSource2) selectedSource).sendWinNotice(0);
                  }
                } else if (selectedSource instanceof MilaVexNativeSource2) {
                  if (primarySource.isReady()) {
                    ((MilaVexNativeSource2) selectedSource)
                        .sendWinNotice(primarySource.getPrice());
                  } else {
                    ((MilaVexNativeSource2) selectedSource).sendWinNotice(0);
                  }
                } else {
                  if (otherSource.getNativeAdDataList() != null) {
                    int price = PriceFormatter.format(otherSource.getPrice());
                    if(otherSource instanceof MilaVexNativeTemplateSource2){
                      ((MilaVexNativeTemplateSource2)otherSource).sendLossNotice(price, "");
                    }else if (otherSource instanceof MilaVexNativeSource2){
                      ((MilaVexNativeSource2)otherSource).sendLossNotice(price, "");
                    }
                  }
                }
              }


              fireLoadSuccess();
              return;
            }
            // An empty server answer falls back to the same local pick used on timeout.
            selectedSource = selectLocalSource();
            if (selectedSource != null) {
              cancelLoadTimeout();
              adStatus = AdStatus.AdStatusSuc;
              fireLoadSuccess();
              return;
            }
            failIfNoSource();
          }

          @Override
          public void onError(BidError error) {
            AdLog.debug("bid request onError");
            bidRequested = false;
            AdLog.warn("NativeAdCoordinator",
                "bid request failed, fallback to local selection: " + error);
            if (loadFired) {
              return;
            }
            // A failed bid call is treated like an empty answer and decided by the local pick.
            selectedSource = selectLocalSource();
            if (selectedSource != null) {
              cancelLoadTimeout();
              adStatus = AdStatus.AdStatusSuc;
              fireLoadSuccess();
              return;
            }
            failIfNoSource();
          }
        });
  }

  private INativeAdSource selectServerBid(final ServerBidResponse response) {
    AdLog.debug("server biding");
    // Returns null for a missing or empty response, which sends the caller to the local pick.
    if (response != null && response.bidItems != null && !response.bidItems.isEmpty()) {

      if (response.bidItems.size() > 1) {
        // The rank sort works on a copy, so the loop below still walks the response in its
        // original order.
        final List<BidItem> bids = new ArrayList(response.bidItems);
        Collections.sort(bids, new Comparator<BidItem>() {
          @Override
          public int compare(BidItem first, BidItem second) {
            return Integer.compare(first.rank, second.rank);
          }
        });

        for (BidItem bid : (List<BidItem>) response.bidItems) {
          if ("gdt".equals(bid.channel)) {

            // A "gdt" bid below the second source's raw price and above bidPrice lowers its rate
            // price to that bid; for example, raw 1000 with a bid of 850 and bidPrice 0 gives rate
            // 850 and sets the server flag.
            if (otherSource.getPrice() > bid.price && bidPrice < bid.price) {
              otherSource.setRatePrice(bid.price);
              otherSource.setServerRate(true);
            }

            AdLog.debug("other: serverRatePrice: " + otherSource.getRatePrice());
          }
        }

        // With a server-set rate and no fired price, the channel of the lowest-rank item decides;
        // otherwise the rate prices are compared, and the primary wins ties.
        if (otherSource.getServerRate() && bidPrice == 0) {

          return "gdt".equals(bids.get(0).channel) ? otherSource : primarySource;
        } else {

          return primarySource.getRatePrice() >= otherSource.getRatePrice()
              ? primarySource
              : otherSource;
        }
      } else {
        if (otherSource == null) {
          return null;
        }
        for (BidItem bid : (List<BidItem>) response.bidItems) {
          if ("gdt".equals(bid.channel)) {

            if (otherSource.getPrice() > bid.price && bidPrice < bid.price) {
              otherSource.setRatePrice(bid.price);
              otherSource.setServerRate(true);
            }

            AdLog.debug("other: serverRatePrice: " + otherSource.getRatePrice());
          }
        }

        // In the single-item case, the primary wins when it is ready and its raw price is at least
        // the second source's rate price; otherwise the second source is returned.
        if (primarySource.isReady() &&
            primarySource.getPrice() >= otherSource.getRatePrice()
        ) {

          return primarySource;
        } else {

          return otherSource;
        }
      }
    }
    return null;
  }

  /**
   * Reads the hasLoss flag of either second-source type, and is false when there is no second
   * source.
   */
  private boolean hasOtherLoss() {
    if (otherSource instanceof MilaVexNativeSource2) {
      return ((MilaVexNativeSource2) otherSource).hasLoss;
    }
    if (otherSource instanceof MilaVexNativeTemplateSource2) {
      return ((MilaVexNativeTemplateSource2) otherSource).hasLoss;
    }
    return false;
  }

  private void failIfNoSource() {
    if (loadFired) {
      return;
    }
    // Fails only when both sources have reported and nothing was chosen; if one is still loading,
    // its callback or the total timeout decides.
    if (primaryLoaded && otherLoaded && selectedSource == null) {
      fireLoadFail(lastError == null ? AdError.ERROR_AD_REQUEST : lastError);
    }
  }

  private void reportAdvEvent(String eventName) {
    // Reports only when a second source took part and is ready, sending the primary ad unit event
    // and the second-source price details under the same event name.
    if (hasOtherSource && loadAdRequest != null && primarySource.getNativeAdManager() != null) {
      MilavexAdUnit milavexAdUnit = primarySource.getNativeAdManager().getAdUnit();
      if (milavexAdUnit != null && otherSource != null && otherSource.isReady()) {
        AdReportUtil.reportAdUnitEvent(eventName, milavexAdUnit, loadAdRequest,
            milavexAdUnit.getPrice());
        AdReportUtil.reportClickEventNoMap(eventName, loadAdRequest, otherSource.getPriceDouble(),
            otherSource.getRatePrice(), otherSource.getServerRate(), bidPrice, null);

      }
    }
  }

  private void fireLoadSuccess() {
    if (loadFired) {
      return;
    }
    // The flag is set before any reporting, so a re-entrant call cannot fire a second result.
    loadFired = true;
    adStatus = AdStatus.AdStatusSuc;

    AdLog.debug("fireLoadSuccess");
    if (hasOtherSource && selectedSource != null && loadAdRequest != null) {
      // The winner's rate price becomes bidPrice and is written to the primary ad unit's
      // outerPrice and the second source's outPrice, so both carry the same clearing price.
      bidPrice = selectedSource.getRatePrice();
      AdLog.debug("fireLoadSuccess: price" + bidPrice);

      // "adv_respond" is reported before the prices are written and "adv_ready" after.
      reportAdvEvent("adv_respond");
      if (selectedSource instanceof MilaVexNativeSource) {
        MilavexAdUnit milavexAdUnit = primarySource.getNativeAdManager().getAdUnit();
        if (milavexAdUnit != null) {
          AdReportUtil.reportAdUnitEvent("respond", milavexAdUnit, loadAdRequest,
              milavexAdUnit.getPrice());

        }
      } else {
        AdReportUtil.reportClickEventNoMap("respond", loadAdRequest,
            otherSource.getPriceDouble(),
            otherSource.getRatePrice(), selectedSource.getServerRate(), bidPrice, null);

      }
      if (primarySource.getNativeAdManager() != null &&
          primarySource.getNativeAdManager().getAdUnit() != null) {
        primarySource.getNativeAdManager().getAdUnit().outerPrice = bidPrice;
      }
      if (otherSource instanceof MilaVexNativeSource2) {
        ((MilaVexNativeSource2) otherSource).outPrice = bidPrice;
      } else if (otherSource instanceof MilaVexNativeTemplateSource2) {
        ((MilaVexNativeTemplateSource2) otherSource).outPrice = bidPrice;
      }
      reportAdvEvent("adv_ready");
    }

    // A download listener set before the load finished is attached here to a primary winner.
    if (selectedSource instanceof MilaVexNativeSource && apkDownloadListener != null) {
      NativeAdManager manager = ((MilaVexNativeSource) selectedSource).getNativeAdManager();
      if (manager != null) {
        manager.setApkDownloadListener(apkDownloadListener);
      }
    }
    if (loadListener != null && selectedSource != null) {
      final List dataList = selectedSource.getNativeAdDataList();
      if (dataList != null && !dataList.isEmpty()) {
        // The first item gets the winner's rate price and server flag; when the second source
        // wins, the primary's ad unit is attached as its click-drop unit.
        if (dataList.get(0) instanceof NativeAdDataBridge) {
          ((NativeAdDataBridge) dataList.get(0)).setRatePrice(selectedSource.getRatePrice());
          ((NativeAdDataBridge) dataList.get(0)).setServerRate(selectedSource.getServerRate());

          if (selectedSource == otherSource) {
            if (primarySource.getNativeAdManager() != null) {
              ((NativeAdDataBridge) dataList.get(0)).setClickDropAdUnit(
                  primarySource.getNativeAdManager().getAdUnit());
            }
          }
        }


        // The listener is posted through TaskScheduler, not called on this stack.
        TaskScheduler.post(new TaskScheduler.Callback() {
          @Override
          public void callback(Exception arg) {
            loadListener.onAdLoad(dataList);
          }
        });
      }
    }
  }

  private void fireLoadFail(final AdError error) {
    if (loadFired) {
      return;
    }
    loadFired = true;


    AdLog.debug("fireLoadFail");
    cancelLoadTimeout();
    // A timeout error is reported as "respond_timeout" and any other error as "respond", and only
    // when a second source took part.
    if (hasOtherSource && loadAdRequest != null) {
      AdReportUtil.reportError(
          error == AdError.ERROR_AD_LOAD_TIMEOUT ? "respond_timeout"
              : "respond",
          loadAdRequest, error);
    }

    if (loadListener != null) {
      TaskScheduler.post(new TaskScheduler.Callback() {
        @Override
        public void callback(Exception arg) {
          loadListener.onAdError(error);
        }
      });
    }
    // destroy runs after the callback is posted, cancelling both timers and releasing both
    // sources.
    destroy();
  }

  private void cancelFirstTimeout() {
    // Nulling the field after cancel lets null checks elsewhere mean the stage is not running.
    if (firstTimeoutTask != null) {
      firstTimeoutTask.cancel();
      firstTimeoutTask = null;
    }
  }

  private void cancelLoadTimeout() {
    if (loadTimeoutTask != null) {
      loadTimeoutTask.cancel();
      loadTimeoutTask = null;
    }
  }

  private void onFirstTimeout() {
    AdLog.debug("first timeout: " + firstTimeout);
    // At the first deadline, with one source still pending, a reported second source with data
    // goes to a bid alone, and a reported ready primary fires directly; otherwise nothing fires.
    if (!primaryLoaded || !otherLoaded) {
      if (otherLoaded) {
        List<INativeAdSource> sources = new ArrayList();
        if (otherSource.getNativeAdDataList() != null) {
          sources.add(otherSource);
          requestBid(sources);
        }
      } else if (primaryLoaded && primarySource.isReady()) {
        selectedSource = primarySource;
        fireLoadSuccess();
      }
    }
    // The stage is cancelled so later checkLoadState calls take the local path.
    cancelFirstTimeout();
  }

  /**
   * At the final deadline, the local pick uses whatever is ready, or the load fails with a timeout
   * error; a pending bid answer later sees loadFired and is dropped.
   */
  private void onAllTimeout() {
    AdLog.debug("all timeout: " + timeout);
    if (loadFired) {
      return;
    }
    selectedSource = selectLocalSource();
    if (selectedSource != null) {
      fireLoadSuccess();
    } else {
      fireLoadFail(AdError.ERROR_AD_LOAD_TIMEOUT);
    }
    cancelLoadTimeout();
  }
}
