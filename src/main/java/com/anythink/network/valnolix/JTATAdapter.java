/*
 * Adapts a native ad network to the mediation framework's custom native adapter, and accepts loads
 * only as client-side bids. startBiddingRequest sets the bidding flag and calls
 * loadCustomNetworkAd. That method reads unit_id, unit_type and the mute setting from the server
 * extras, checks them, and asks JTATInitManager to initialize the network SDK. After a successful
 * init, startLoad builds a unified ("0") or express ("1") loader with one listener, which passes
 * priced ads to the bidding listener together with a JTATBiddingNotice, in RMB cents. Failures on
 * this path go to notifyATLoadFail, and destory releases the loader.
 */
package com.anythink.network.valnolix;

import android.content.Context;
import android.text.TextUtils;

import com.anythink.core.api.ATAdConst;
import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingListenerExt;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.core.api.ATCustomLoadListener;
import com.anythink.core.api.ATCustomLoadListenerExt;
import com.anythink.core.api.ATInitMediation;
import com.anythink.core.api.MediationInitCallback;
import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.anythink.nativead.unitgroup.api.CustomNativeAdapter;
import com.valnolix.ads.core.modle.IValnoLixBiddingAdData;

import java.util.List;
import java.util.Map;

public class JTATAdapter extends CustomNativeAdapter {

    private static final String TAG = JTATAdapter.class.getSimpleName();

    private static final int DEFAULT_VIDEO_MUTED = 1;

    private String placementId;
    private String unitType = "0";
    /**
     * Set only by startBiddingRequest and never cleared, so once true it stays true for later
     * loads on this instance; a load that did not come through startBiddingRequest fails the
     * bidding check.
     */
    private boolean biddingMode = false;

    /**
     * Built in startLoad and replaced on each load; kept so destory can release it.
     */
    private JTATNativeAd nativeAd;

    @Override
    public int baseOnAdapterBridgeVersion() {
        return JTATInitManager.getInstance().getAdapterBridgeVersion();
    }

    @Override
    public void destory() {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    @Override
    public String getNetworkName() {
        return JTATInitManager.getInstance().getNetworkName();
    }

    @Override
    public String getNetworkPlacementId() {
        return placementId;
    }

    @Override
    public String getNetworkSDKVersion() {
        return JTATInitManager.getInstance().getNetworkVersion();
    }

    @Override
    public void loadCustomNetworkAd(final Context context, final Map<String, Object> serverExtras, final Map<String, Object> localExtras) {
        placementId = ATInitMediation.getStringFromMap(serverExtras, "unit_id");
        // A missing unit_type falls back to "0", which startLoad maps to the unified loader.
        unitType = ATInitMediation.getStringFromMap(serverExtras, "unit_type", "0");
        final boolean videoMuted = JTATConst.resolveVideoMuted(serverExtras, DEFAULT_VIDEO_MUTED);

        // Checked before the bidding check, so a missing unit_id is reported first even for
        // bidding requests.
        if (TextUtils.isEmpty(placementId) || context == null) {
            notifyATLoadFail("", "valnolix: unit_id or context is empty");
            return;
        }

        if (!biddingMode) {
            notifyATLoadFail("", "valnolix only support bidding type");
            return;
        }

        final Context applicationContext = context.getApplicationContext();
        // startLoad runs only from onSuccess, so loading never starts before the SDK is
        // initialized; it receives the captured application context.
        JTATInitManager.getInstance().initSDK(context.getApplicationContext(), serverExtras, new MediationInitCallback() {
            @Override
            public void onFail(String s) {
                notifyATLoadFail("", s);
            }

            @Override
            public void onSuccess() {
                startLoad(applicationContext, videoMuted, serverExtras, localExtras);
            }
        });
    }

    @Override
    public boolean startBiddingRequest(Context context, Map<String, Object> serverExtras, Map<String, Object> localExtras, ATBiddingListener biddingListener) {
        // The flag must be set before loadCustomNetworkAd runs, because its bidding check would
        // otherwise reject the request.
        biddingMode = true;
        loadCustomNetworkAd(context, serverExtras, localExtras);
        return true;
    }

    private void startLoad(Context context, final boolean videoMuted, Map<String, Object> serverExtras,
                           final Map<String, Object> localExtras) {
        try {
            JTATNativeAd.AdListener adListener = new JTATNativeAd.AdListener() {
                @Override
                public void onNativeAdDataLoaded(List<CustomNativeAd> ads, IValnoLixBiddingAdData biddingData, long biddingPrice) {
                    // An empty or null list is dropped here with no callback; only
                    // onNativeAdLoadSuccess reports empty lists as failures.
                    if (ads == null || ads.isEmpty()) {
                        return;
                    }

                    CustomNativeAd[] customNativeAds = ads.toArray(new CustomNativeAd[0]);

                    if (biddingMode) {
                        // Only an extended listener gets this early result, and only for a
                        // positive price; a zero or negative price is left for
                        // onNativeAdLoadSuccess to turn into a bid failure.
                        if (mBiddingListener instanceof ATBiddingListenerExt && biddingPrice > 0) {
                            JTATBiddingNotice biddingNotice = new JTATBiddingNotice(biddingData);
                            ((ATBiddingListenerExt) mBiddingListener).onC2SBiddingResultWithData(ATBiddingResult.success(biddingPrice, System.currentTimeMillis() + "", biddingNotice,
                                    ATAdConst.CURRENCY.RMB_CENT), customNativeAds[0]);
                        }
                    } else {
                        if (mLoadListener instanceof ATCustomLoadListenerExt) {
                            ((ATCustomLoadListenerExt) mLoadListener).onAdDataLoadedWithAds(customNativeAds);
                        }
                    }
                }

                @Override
                public void onNativeAdLoadSuccess(List<CustomNativeAd> ads, IValnoLixBiddingAdData biddingData, long biddingPrice) {
                    if (ads == null || ads.isEmpty()) {
                        notifyATLoadFail("", "valnolix native list is empty");
                        return;
                    }

                    CustomNativeAd[] customNativeAds = ads.toArray(new CustomNativeAd[0]);

                    if (biddingMode) {
                        if (mBiddingListener != null) {
                            // A price of 0 or below is reported as, for example, "error price: 0".
                            // Otherwise the bid succeeds with the price in RMB cents, the current
                            // epoch milliseconds as a string, a notice wrapping biddingData, and
                            // only the first ad in the list.
                            if (biddingPrice <= 0) {
                                mBiddingListener.onC2SBidResult(ATBiddingResult.fail("error price: " + biddingPrice));
                            } else {
                                JTATBiddingNotice biddingNotice = new JTATBiddingNotice(biddingData);
                                mBiddingListener.onC2SBiddingResultWithCache(ATBiddingResult.success(biddingPrice, System.currentTimeMillis() + "", biddingNotice,
                                        ATAdConst.CURRENCY.RMB_CENT), customNativeAds[0]);
                            }
                        }
                    } else {
                        if (mLoadListener != null) {
                            mLoadListener.onAdCacheLoaded(customNativeAds);
                        }
                    }
                }

                @Override
                public void onNativeAdFailToLoad(String code, String message) {
                    notifyATLoadFail(code, message);
                }
            };

            // Any unit_type other than "0" or "1", such as "2", fails the load before a loader is
            // created, and nativeAd keeps its old value.
            if ("0".equals(unitType)) {
                nativeAd = new JTATNativeUnifiedAd(adListener);
            } else if ("1".equals(unitType)) {
                nativeAd = new JTATNativeExpressAd(adListener);
            } else {
                notifyATLoadFail("", "valnolix not support this unit_type: " + unitType);
                return;
            }

            nativeAd.loadAd(context, placementId, videoMuted, serverExtras, localExtras);
        } catch (Throwable throwable) {
            notifyATLoadFail("", "valnolix startLoadAd exception: " + throwable.getMessage());
        }
    }
}
