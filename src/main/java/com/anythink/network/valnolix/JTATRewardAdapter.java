/*
 * Adapts the ValnoLix rewarded video to the mediation rewarded-video adapter and supports only
 * client-side bidding. The host calls startBiddingRequest, which sets biddingRequested and runs
 * loadCustomNetworkAd. That method reads unit_id and the mute setting from serverExtra,
 * initializes the SDK through JTATInitManager, and on success startLoadAd builds the slot and
 * starts the load. The SDK listener reports the ad's eCPM as a bid result in RMB cents, then
 * forwards start, click, close, end, reward and show-error events to mImpressionListener. Calling
 * loadCustomNetworkAd without a prior bidding request fails at once.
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
import com.anythink.rewardvideo.unitgroup.api.CustomRewardVideoAdapter;
import com.valnolix.ads.core.ValnoLixAdSlot;
import com.valnolix.ads.core.modle.AdError;
import com.valnolix.ads.core.modle.IValnoLixBiddingAdData;
import com.valnolix.ads.core.reward.ValnoLixRewardVideoAd;
import com.valnolix.ads.core.reward.ValnoLixRewardVideoAdListener;

import java.util.Map;

/**
 * Topon 激励视频广告适配
 */
public class JTATRewardAdapter extends CustomRewardVideoAdapter {

    private static final String TAG = JTATRewardAdapter.class.getSimpleName();

    /**
     * Set from serverExtra on each load and returned as the network placement id.
     */
    private String placementId;
    private ValnoLixRewardVideoAd rewardVideoAd;
    /**
     * Overwritten on every load by JTATConst.resolveVideoMuted; the false default applies only
     * before the first load.
     */
    private boolean muted = false;
    /**
     * Passed to resolveVideoMuted as this format's type argument; the splash adapter passes 1.
     */
    private static final int rewardMuteType = 0;
    /**
     * Only startBiddingRequest sets this, and nothing here resets it, so after one bidding request
     * every later load of this instance passes the bidding gate.
     */
    private boolean biddingRequested = false;

    @Override
    public int baseOnAdapterBridgeVersion() {
        return JTATInitManager.getInstance().getAdapterBridgeVersion();
    }

    @Override
    public void destory() {
        // Destroy errors are ignored and the field is cleared, so isAdReady returns false
        // afterwards.
        if (rewardVideoAd != null) {
            try {
                rewardVideoAd.destroy();
            } catch (Throwable e) {
                //ignore
            }
            rewardVideoAd = null;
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
        // An ad is ready only when the SDK object exists and the SDK reports it valid.
        return rewardVideoAd != null && rewardVideoAd.isValid();
    }

    @Override
    public void loadCustomNetworkAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra) {

        placementId = ATInitMediation.getStringFromMap(serverExtra, "unit_id");
        // Read before validation, so muted is updated even when the load then fails.
        muted = JTATConst.resolveVideoMuted(serverExtra, rewardMuteType);

        // A missing unit_id or a null context fails before the SDK is touched.
        if (TextUtils.isEmpty(placementId) || context == null) {
            notifyATLoadFail("", "valnolix: unit_id or context is empty");

            return;
        }
        // Loads that did not come through startBiddingRequest are rejected here.
        if (!biddingRequested) {
            notifyATLoadFail("", "valnolix only support bidding type");
            return;
        }

        // The application context, not the passed one, goes to SDK init and to the ad object.
        final Context applicationContext = context.getApplicationContext();
        JTATInitManager.getInstance().initSDK(applicationContext, serverExtra, new MediationInitCallback() {
            @Override
            public void onSuccess() {
                // Runs only after init succeeds; placementId and muted are already set above.
                startLoadAd(applicationContext);
            }

            @Override
            public void onFail(String error) {
                notifyATLoadFail("", error);
            }
        });
    }

    @Override
    public void show(Activity activity) {
        try {
            // A missing or invalid ad is reported as a play failure, not thrown; exceptions from
            // show are reported the same way.
            if (rewardVideoAd != null && rewardVideoAd.isValid()) {
                rewardVideoAd.show(activity);
            } else {
                if (mImpressionListener != null) {
                    mImpressionListener.onRewardedVideoAdPlayFailed("", "valnolix rewardAd is null or not ready");
                }
            }
        } catch (Throwable e) {
            if (mImpressionListener != null) {
                mImpressionListener.onRewardedVideoAdPlayFailed("",
                        "valnolix show exception: " + e.getMessage());
            }
        }
    }

    @Override
    public boolean startBiddingRequest(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra, ATBiddingListener biddingListener) {
        // The flag must be set before loadCustomNetworkAd, whose bidding gate would otherwise
        // reject the call. The biddingListener argument is not stored; results go through the
        // inherited mBiddingListener.
        biddingRequested = true;
        loadCustomNetworkAd(context, serverExtra, localExtra);
        return true;
    }


    private void startLoadAd(Context context) {
        try {
            // 视频类型,如果是视频相关的广告，视频是否开声
            ValnoLixAdSlot adSlot = new ValnoLixAdSlot.Builder()
                    .setSlotId(placementId)
                    .setAdType(18)
                    .setMuted(muted)
                    .build();

            // 2、选择SDK提供的接口加载广告
            rewardVideoAd = new ValnoLixRewardVideoAd(context, adSlot, new ValnoLixRewardVideoAdListener() {

                @Override
                public void onAdLoaded(IValnoLixBiddingAdData rewardVideoAdData) {
                    // In bidding mode the SDK data is turned into a price; null data counts as
                    // price 0.
                    if (biddingRequested) {
                        long price;
                        if (rewardVideoAdData == null) {
                            price = 0L;
                        } else {
                            price = rewardVideoAdData.getEcpm();
                        }
                        // A price of zero or below fails the bid; for example eCPM 0 sends
                        // fail("error price: 0").
                        if (price <= 0) {
                            if (mBiddingListener != null) {
                                mBiddingListener.onC2SBidResult(ATBiddingResult.fail("error price: " + price));
                            }
                            return;
                        }

                        // The loaded data is wrapped in a JTATBiddingNotice and sent along with
                        // the success result.
                        JTATBiddingNotice bidNotice = new JTATBiddingNotice(rewardVideoAdData);
                        if (mBiddingListener != null) {
                            // The price is reported in RMB cents, with the current time in
                            // milliseconds as a string token.
                            mBiddingListener.onC2SBiddingResultWithCache(
                                    ATBiddingResult.success(price,
                                            System.currentTimeMillis() + "",
                                            bidNotice, ATAdConst.CURRENCY.RMB_CENT),
                                    null);
                        }
                    } else if (mLoadListener != null) {
                        mLoadListener.onAdCacheLoaded();
                    }
                }

                @Override
                public void onNoAd(AdError adError) {
                    // No fill is mapped to a load failure, with the code and message taken from
                    // the SDK error by JTATConst.
                    notifyATLoadFail(JTATConst.getErrorCode(adError), JTATConst.getErrorMessage(adError));
                }

                @Override
                public void onAdPresent() {
                    if (mImpressionListener != null) {
                        mImpressionListener.onRewardedVideoAdPlayStart();
                    }
                }

                @Override
                public void onAdClicked() {
                    if (mImpressionListener != null) {
                        mImpressionListener.onRewardedVideoAdPlayClicked();
                    }
                }

                @Override
                public void onAdDismissed() {
                    if (mImpressionListener != null) {
                        mImpressionListener.onRewardedVideoAdClosed();
                    }
                }

                // No event is forwarded; load completion is already reported from onAdLoaded.
                @Override
                public void onVideoCached() {
                }

                @Override
                public void onVideoAdComplete() {
                    if (mImpressionListener != null) {
                        mImpressionListener.onRewardedVideoAdPlayEnd();
                    }
                }

                // Skipping forwards no event to the mediation layer.
                @Override
                public void onVideoSkipped() {
                }

                @Override
                public void onVideoRewarded() {
                    if (mImpressionListener != null) {
                        // The reward is granted only on the SDK's rewarded callback, not on
                        // completion or close.
                        mImpressionListener.onReward();
                    }
                }

                @Override
                public void onShowError(AdError adError) {
                    // Show-time errors become play failures, not load failures.
                    if (mImpressionListener != null) {
                        mImpressionListener.onRewardedVideoAdPlayFailed(JTATConst.getErrorCode(adError),
                                JTATConst.getErrorMessage(adError));
                    }
                }
            });

            // Started after the field is assigned, so isAdReady sees this object once the SDK
            // marks it valid.
            rewardVideoAd.loadAd();
        } catch (Throwable e) {
            // Any throwable while building or loading becomes a load failure with the exception
            // message.
            notifyATLoadFail("", "valnolix startLoadAd exception: " + e.getMessage());
        }
    }

}
