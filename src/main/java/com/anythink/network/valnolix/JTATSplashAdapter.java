/*
 * Adapts the ValnoLix splash ad to the mediation splash adapter, using the same bidding-only flow
 * as the rewarded adapter. startBiddingRequest sets biddingRequested and calls
 * loadCustomNetworkAd, which reads unit_id, the mute setting and skip_time from serverExtra, then
 * initializes the SDK. Once init succeeds, startLoadAd clamps the countdown, takes the fetch
 * timeout and the ad size from localExtra (falling back to screen pixels), builds the slot and
 * loads. The load listener reports the eCPM as a bid and forwards show, click and dismiss events.
 * Every show failure goes through notifyShowFail, which also sends a dismiss.
 */
package com.anythink.network.valnolix;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.anythink.core.api.ATAdConst;
import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.core.api.ATInitMediation;
import com.anythink.core.api.ErrorCode;
import com.anythink.core.api.MediationInitCallback;
import com.anythink.splashad.unitgroup.api.CustomSplashAdapter;
import com.valnolix.ads.core.ValnoLixAdSlot;
import com.valnolix.ads.core.modle.AdError;
import com.valnolix.ads.core.modle.IValnoLixBiddingAdData;
import com.valnolix.ads.core.splash.ValnoLixSplashAd;
import com.valnolix.ads.core.splash.ValnoLixSplashListener;

import java.util.Map;

/**
 * Topon 开屏广告适配
 */
public class JTATSplashAdapter extends CustomSplashAdapter {

    private static final String TAG = JTATSplashAdapter.class.getSimpleName();

    private String placementId;
    private ValnoLixSplashAd splashAd;
    /**
     * Overwritten on each load by resolveVideoMuted with the splash type argument.
     */
    private boolean muted = true;
    private static final int splashMuteType = 1;
    private boolean biddingRequested = false;
    /**
     * Countdown in seconds: read from skip_time with a default of 5, then clamped to 3..10 in
     * startLoadAd before use.
     */
    private int skipTime = 5;

    @Override
    public int baseOnAdapterBridgeVersion() {
        return JTATInitManager.getInstance().getAdapterBridgeVersion();
    }

    @Override
    public void destory() {
        if (splashAd != null) {
            try {
                splashAd.destroy();
            } catch (Throwable e) {
                //ignore
            }
            splashAd = null;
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
        return splashAd != null && splashAd.isValid();
    }

    @Override
    public void loadCustomNetworkAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra) {
        placementId = ATInitMediation.getStringFromMap(serverExtra, "unit_id");
        muted = JTATConst.resolveVideoMuted(serverExtra, splashMuteType);
        // Read on every load, before validation.
        skipTime = ATInitMediation.getIntFromMap(serverExtra, "skip_time", 5);

        if (TextUtils.isEmpty(placementId) || context == null) {
            notifyATLoadFail("", "valnolix: unit_id or context is empty");

            return;
        }
        // Only loads arriving through startBiddingRequest get past this point.
        if (!biddingRequested) {
            notifyATLoadFail("", "valnolix only support bidding type");
            return;
        }

        final Context applicationContext = context.getApplicationContext();
        JTATInitManager.getInstance().initSDK(applicationContext, serverExtra, new MediationInitCallback() {
            @Override
            public void onSuccess() {
                // Receives the localExtra from this call, which startLoadAd reads for the
                // key_width and key_height size keys.
                startLoadAd(localExtra, applicationContext);
            }

            @Override
            public void onFail(String error) {
                notifyATLoadFail("", error);
            }
        });
    }

    @Override
    public void show(Activity activity, ViewGroup container) {
        try {
            // Showing needs a non-null container as well as a valid ad; any miss, or any
            // exception, goes to notifyShowFail, which also dismisses.
            if (splashAd != null && splashAd.isValid() && container != null) {
                splashAd.show(container);
            } else {
                notifyShowFail("", "valnolix splashAd is null / not ready / container is null");
            }
        } catch (Throwable e) {
            notifyShowFail("", "valnolix show exception: " + e.getMessage());
        }
    }

    @Override
    public boolean startBiddingRequest(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra, ATBiddingListener biddingListener) {
        // The flag has to be set before the load call, because its gate checks it.
        biddingRequested = true;
        loadCustomNetworkAd(context, serverExtra, localExtra);
        return true;
    }

    private void startLoadAd(Map<String, Object> localExtra, Context context) {
        try {
            // The clamp writes back to the field; for example skip_time 2 becomes 3, 15 becomes
            // 10, and 5 stays 5.
            if (skipTime < 3) {
                skipTime = 3;
            }
            if (skipTime > 10) {
                skipTime = 10;
            }

            ValnoLixAdSlot.Builder builder = new ValnoLixAdSlot.Builder()
                    .setSlotId(placementId)
                    .setAdType(5)
                    .setCountdownTimeSecond(skipTime)
                    .setMuted(muted);
            // A fetch time is set only for a positive timeout; otherwise the builder's default
            // stays.
            if (mFetchAdTimeout > 0) {
                builder.setFetchTime(mFetchAdTimeout);
            }

            // Zero means "not given"; a parse failure also leaves 0.
            int width = 0, height = 0;
            try {
                // Width and height are parsed in separate try blocks, so a bad width does not lose
                // a good height. Because values go through toString, an Integer 720 and a String
                // "720" both parse. A null value or a null localExtra throws inside the try, is
                // printed, and leaves the size at 0.
                if (localExtra.containsKey("key_width")) {
                    String wStr = localExtra.get("key_width").toString();
                    width = Integer.parseInt(wStr);
                }
            } catch (Throwable e1) {
                e1.printStackTrace();
            }

            try {
                if (localExtra.containsKey("key_height")) {
                    String hStr = localExtra.get("key_height").toString();
                    height = Integer.parseInt(hStr);
                }
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
            // A missing or non-positive size falls back to screen pixels; for example key_width
            // "-1" becomes widthPixels.
            if (width <= 0) {
                width = context.getResources().getDisplayMetrics().widthPixels;
            }
            if (height <= 0) {
                height = context.getResources().getDisplayMetrics().heightPixels;
            }
            builder.setWidth(width);
            builder.setHeight(height);

            ValnoLixAdSlot adSlot = builder.build();

            splashAd = new ValnoLixSplashAd(context, adSlot, new ValnoLixSplashListener() {

                @Override
                public void onAdLoaded(IValnoLixBiddingAdData splashAdData) {
                    // Same pricing rule as the rewarded adapter: null data or an eCPM of zero or
                    // below fails the bid, and a positive price is reported in RMB cents.
                    if (biddingRequested) {
                        long price;
                        if (splashAdData == null) {
                            price = 0L;
                        } else {
                            price = splashAdData.getEcpm();
                        }
                        if (price <= 0) {
                            if (mBiddingListener != null) {
                                mBiddingListener.onC2SBidResult(ATBiddingResult.fail("error price: " + price));
                            }
                            return;
                        }

                        JTATBiddingNotice bidNotice = new JTATBiddingNotice(splashAdData);
                        if (mBiddingListener != null) {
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
                    // No fill is reported as a load failure with the SDK error's code and message.
                    notifyATLoadFail(JTATConst.getErrorCode(adError), JTATConst.getErrorMessage(adError));
                }

                @Override
                public void onAdPresent() {
                    if (mImpressionListener != null) {
                        mImpressionListener.onSplashAdShow();
                    }
                }

                @Override
                public void onAdClicked() {
                    if (mImpressionListener != null) {
                        mImpressionListener.onSplashAdClicked();
                    }
                }

                @Override
                public void onAdDismissed() {
                    // mDismissType is set before the dismiss callback so the listener sees it;
                    // notifyShowFail sets 99 instead.
                    mDismissType = 1;
                    if (mImpressionListener != null) {
                        mImpressionListener.onSplashAdDismiss();
                    }
                }

                @Override
                public void onShowError(AdError adError) {
                    // SDK show errors also go through notifyShowFail, so they produce both
                    // show-fail and dismiss events.
                    notifyShowFail(JTATConst.getErrorCode(adError), JTATConst.getErrorMessage(adError));
                }
            });
            splashAd.loadAd();
        } catch (Throwable e) {
            notifyATLoadFail("", "valnolix startLoadAd exception: " + e.getMessage());
        }
    }

    /**
     * Sets mDismissType to 99 even when there is no listener. It then wraps the code and message
     * with ErrorCode.getErrorCode under the fixed code "4006" and follows the show failure with a
     * dismiss.
     */
    private void notifyShowFail(String code, String error) {
        mDismissType = 99;
        if (mImpressionListener != null) {
            mImpressionListener.onSplashAdShowFail(ErrorCode.getErrorCode("4006", code, error));
            mImpressionListener.onSplashAdDismiss();
        }
    }
}
