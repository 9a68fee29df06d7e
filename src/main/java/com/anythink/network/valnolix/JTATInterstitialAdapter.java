/*
 * Interstitial adapter that loads only through client-side bidding. startBiddingRequest sets the
 * bidding flag and reuses loadCustomNetworkAd, which refuses a plain load. Once the shared init
 * manager reports success, it builds an ad slot from the unit_id and the resolved muted setting,
 * creates the SDK interstitial and starts loading it. A loaded ad with a positive eCPM becomes a
 * successful bid that carries a bidding notice, while a zero or negative price is reported as a
 * failed bid. Show, close, click and show-error events from the SDK are forwarded to the
 * impression listener.
 */
package com.anythink.network.valnolix;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.anythink.core.api.ATAdConst;
import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.core.api.ATInitMediation;
import com.anythink.core.api.MediationInitCallback;
import com.anythink.interstitial.unitgroup.api.CustomInterstitialAdapter;
import com.valnolix.ads.core.ValnoLixAdSlot;
import com.valnolix.ads.core.interstitial.ValnoLixInterstitialAd;
import com.valnolix.ads.core.interstitial.ValnoLixInterstitialListener;
import com.valnolix.ads.core.modle.AdError;
import com.valnolix.ads.core.modle.IValnoLixBiddingAdData;

import java.util.Map;

public class JTATInterstitialAdapter extends CustomInterstitialAdapter {

    private static final String TAG = JTATInterstitialAdapter.class.getSimpleName();

    /**
     * Passed together with serverExtra to JTATConst.resolveVideoMuted to choose the muted setting;
     * the slot's own ad type is set separately in loadInterstitialAd.
     */
    private static final int adType = 1;

    private String placementId;
    /**
     * Defaults to muted and is overwritten on every load.
     */
    private boolean muted = true;
    /**
     * Set at the start of each loadInterstitialAd and cleared by destory; isAdReady and show
     * additionally require the SDK to report it valid.
     */
    private ValnoLixInterstitialAd interstitialAd;
    /**
     * Set only by startBiddingRequest; a load without it fails at once.
     */
    private boolean bidding = false;

    @Override
    public int baseOnAdapterBridgeVersion() {
        return JTATInitManager.getInstance().getAdapterBridgeVersion();
    }

    @Override
    public void destory() {
        if (interstitialAd != null) {
            try {
                // Exceptions from the SDK's destroy are swallowed so that the reference is still
                // cleared.
                interstitialAd.destroy();
            } catch (Throwable ignored) {
            }
            interstitialAd = null;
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
    public boolean isAdReady() {
        return interstitialAd != null && interstitialAd.isValid();
    }

    @Override
    public void loadCustomNetworkAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra) {
        // Read before the checks, so getNetworkPlacementId reflects the latest request even when
        // that request fails.
        placementId = ATInitMediation.getStringFromMap(serverExtra, "unit_id");
        muted = JTATConst.resolveVideoMuted(serverExtra, adType);

        if (!TextUtils.isEmpty(placementId) && context != null) {
            // A direct load that did not come through startBiddingRequest is refused.
            if (!bidding) {
                notifyATLoadFail("", "valnolix only support bidding type");
                return;
            }
            // Captured once so the init callback, which may run later on whichever thread finishes
            // the init, loads with the application context.
            final Context appContext = context.getApplicationContext();
            JTATInitManager.getInstance().initSDK(context.getApplicationContext(), serverExtra, new MediationInitCallback() {
                @Override
                public void onSuccess() {
                    loadInterstitialAd(appContext);
                }

                @Override
                public void onFail(String s) {
                    // The init manager's failure text already has the form "code | msg"; it is
                    // passed on as the message with an empty code.
                    notifyATLoadFail("", s);
                }
            });

        } else {
            notifyATLoadFail("", "valnolix: unit_id or context is empty");
        }
    }

    @Override
    public void show(Activity activity) {
        try {
            // Shows only when the ad exists and the SDK still reports it valid; otherwise the
            // impression listener gets a video error instead of a show.
            if (interstitialAd != null && interstitialAd.isValid()) {
                interstitialAd.show(activity);
            } else if (mImpressListener != null) {
                mImpressListener.onInterstitialAdVideoError("", "valnolix interstitialAd is null or not ready");
            }
        } catch (Throwable e) {
            // An exception thrown while showing becomes the same video error callback.
            if (mImpressListener != null) {
                mImpressListener.onInterstitialAdVideoError("", "valnolix show exception: " + e.getMessage());
            }
        }
    }

    @Override
    public boolean startBiddingRequest(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra, ATBiddingListener biddingListener) {
        // The flag must be set before loading, because both loadCustomNetworkAd and onAdLoaded
        // branch on it; the bid result arrives later through the inherited listeners.
        bidding = true;
        loadCustomNetworkAd(context, serverExtra, localExtra);
        return true;
    }

    private void loadInterstitialAd(Context context) {
        try {
            // The slot id is the unit_id, and muted is the value resolved in loadCustomNetworkAd.
            ValnoLixAdSlot slot = new ValnoLixAdSlot.Builder()
                    .setSlotId(placementId)
                    .setAdType(2)
                    .setMuted(muted)
                    .build();
            interstitialAd = new ValnoLixInterstitialAd(context, slot, new ValnoLixInterstitialListener() {
                @Override
                public void onAdLoaded(IValnoLixBiddingAdData ad) {
                    if (bidding) {
                        // A null ad counts as price 0 and therefore takes the failed-bid branch.
                        long ecpm = (ad == null) ? 0 : ad.getEcpm();
                        // The eCPM is a long in cents, matching the RMB_CENT currency below, so
                        // 150 bids 1.50 yuan; zero or less fails the bid.
                        if (ecpm <= 0) {
                            if (mBiddingListener != null) {
                                mBiddingListener.onC2SBidResult(ATBiddingResult.fail("error price: " + ecpm));
                            }
                        } else {
                            // Wraps the loaded ad data and travels with the successful bid result.
                            JTATBiddingNotice biddingNotice = new JTATBiddingNotice(ad);
                            if (mBiddingListener != null) {
                                // The current time in milliseconds, as a string, is passed as the
                                // bid's id, with null as the final argument.
                                mBiddingListener.onC2SBiddingResultWithCache(ATBiddingResult.success(ecpm, System.currentTimeMillis() + "",
                                        biddingNotice, ATAdConst.CURRENCY.RMB_CENT), null);
                            }
                        }
                    } else if (mLoadListener != null) {
                        mLoadListener.onAdCacheLoaded();
                    }
                }

                @Override
                public void onNoAd(AdError adError) {
                    // No-fill is reported as a load failure, using the code and message that
                    // JTATConst extracts from the SDK error.
                    notifyATLoadFail(JTATConst.getErrorCode(adError), JTATConst.getErrorMessage(adError));
                }

                @Override
                public void onAdPresent() {
                    if (mImpressListener != null) {
                        mImpressListener.onInterstitialAdShow();
                    }
                }

                @Override
                public void onAdDismissed() {
                    if (mImpressListener != null) {
                        mImpressListener.onInterstitialAdClose();
                    }
                }

                @Override
                public void onAdClicked() {
                    if (mImpressListener != null) {
                        mImpressListener.onInterstitialAdClicked();
                    }
                }

                @Override
                public void onShowError(AdError adError) {
                    if (mImpressListener != null) {
                        mImpressListener.onInterstitialAdVideoError(JTATConst.getErrorCode(adError),
                                JTATConst.getErrorMessage(adError));
                    }
                }
            });
            // The field is assigned before loading starts, so isAdReady and destory can already
            // reach the ad while it loads.
            interstitialAd.loadAd();
        } catch (Throwable e) {
            // Exceptions from building the slot or starting the load become load failures.
            notifyATLoadFail("", "valnolix startLoadAd exception: " + e.getMessage());
        }
    }
}
