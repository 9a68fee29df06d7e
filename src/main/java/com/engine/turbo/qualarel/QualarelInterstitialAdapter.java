/*
 * Loads and shows an interstitial ad through the ad SDK for the mediation framework, and acts as
 * the SDK's ad listener itself. loadCustomNetworkAd validates the app id, slot id and Activity,
 * initializes the SDK first when the shared flag is unset, then requests the ad on the UI thread.
 * onAdLoaded keeps the ad object, and onResourceReady marks it ready and reports either a
 * client-side bid or a plain cache load, depending on whether startBiddingRequest began the
 * request. show uses the stored ad, and click, exposure, close and skip events go to the
 * impression listener.
 */
package com.engine.turbo.qualarel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import qualarel.core.AdLoadParams;
import qualarel.core.QualarelSdk;

import com.anythink.core.api.ATAdConst;
import com.anythink.core.api.ATBiddingListener;
import com.anythink.core.api.ATBiddingResult;
import com.anythink.core.api.ATInitMediation;
import com.anythink.core.api.MediationInitCallback;
import com.anythink.interstitial.unitgroup.api.CustomInterstitialAdapter;
import com.zenvero.qualarel.mob.ad.TemplateAd;

import java.util.Map;

import listener.AdListener;

/**
 * 插屏广告的自定义适配器
 */
public class QualarelInterstitialAdapter extends CustomInterstitialAdapter implements AdListener {
    private static final String TAG = "Qualarel";
    private String mAppId, mUnitId;
    /**
     * Becomes true only in onResourceReady and is what isAdReady returns; nothing here sets it
     * back to false.
     */
    private boolean isReady;
    /**
     * Set by startBiddingRequest before loading; in onResourceReady it decides whether the result
     * goes to the bidding listener or the load listener.
     */
    private boolean isC2SBidding = false;

    private TemplateAd popupAd;


    //初始化请求
    private void initRequestParams(Map<String, Object> map, Map<String, Object> mapE) {
        mAppId = ATInitMediation.getStringFromMap(map, "app_id");
        mUnitId = ATInitMediation.getStringFromMap(map, "slot_id");

    }

    private void loadInterstitialAd(Activity activity) {
        // Mute is always requested, and the adapter itself is passed as the listener, so SDK
        // events arrive in the callback methods below.
        AdLoadParams adLoadParams = new AdLoadParams.Builder().setSposId(mUnitId).setMute(true).build();
        activity.runOnUiThread(() -> QualarelSdk.getInstance().loadInterstitialAd(activity, adLoadParams, QualarelInterstitialAdapter.this));
    }


    @Override
    public String getNetworkName() {
        return "";
    }

    @Override
    public String getNetworkPlacementId() {
        return mUnitId;
    }

    @Override
    public String getNetworkSDKVersion() {
        return QualarelSdk.getSdkVersion();
    }

    @Override
    public boolean isAdReady() {
        return isReady;
    }

    @SuppressLint("LongLogTag")
    @Override
    public void loadCustomNetworkAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra) {
        initRequestParams(serverExtra, localExtra);
        if (TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(mUnitId)) {
            Log.e(TAG, "Qualarel appId or unitId is empty");
            notifyATLoadFail("", "Qualarel appId or unitId is empty");
            return;
        }
        // The SDK load call needs an Activity, so a plain context fails here through
        // notifyATLoadFail.
        if (!(context instanceof Activity)) {
            Log.e(TAG, "InterstitialAd loadCustomNetworkAd: context must be instanceof Activity");
            notifyATLoadFail("", "InterstitialAd loadCustomNetworkAd: context must be instanceof Activity");
            return;
        }
        Context ctx = context.getApplicationContext();
        // Only the success flag decides this, so a load that arrives while an earlier
        // initialization is still running also calls initSDK.
        if (!QualarelInitManager.isInitialized) {
            QualarelInitManager.getInstance().initSDK(ctx, serverExtra, new MediationInitCallback() {
                @Override
                public void onSuccess() {
                    loadInterstitialAd((Activity) context);
                }

                @Override
                public void onFail(String message) {
                    Log.e(TAG, "onInitFailed: errorMsg = " + message);
                    if (mLoadListener != null) {
                        mLoadListener.onAdLoadError("", "QualarelSdk initError : " + message);
                    }
                }
            });
        } else {
            loadInterstitialAd((Activity) context);
        }
    }

    @Override
    public void destory() {

    }

    @Override
    public void show(Activity activity) {
        if (activity == null) {
            Log.e(TAG, "InterstitialAd showError : activity is null");
            return;
        }
        if (popupAd == null) {
            Log.e(TAG, "InterstitialAd showError : popupAd is null");
            return;
        }
        // The show request is dropped without notice when the activity is already destroyed.
        if (!activity.isDestroyed()) {
            popupAd.getController().show();
        }
    }

    @Override
    public boolean startBiddingRequest(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra, ATBiddingListener mBiddingListener) {
        isC2SBidding = true;
        loadCustomNetworkAd(context, serverExtra, localExtra);
        return true;
    }

    @Override
    public void onAdClicked() {
        if (mImpressListener != null) {
            mImpressListener.onInterstitialAdClicked();
        }
    }

    @Override
    public void onAdClosed() {
        if (mImpressListener != null) {
            mImpressListener.onInterstitialAdClose();
        }
    }

    @Override
    public void onAdExposure() {
        if (mImpressListener != null) {
            mImpressListener.onInterstitialAdShow();
        }
    }

    public void onAdExposureFailed(int code, String message) {

    }

    @Override
    public void onAdLoaded(TemplateAd popupAd) {
        // The ad is only stored here; readiness and reporting wait for onResourceReady.
        this.popupAd = popupAd;
    }

    @Override
    public void onAdSkipped() {
        // A skip is reported to the framework as a close, the same as onAdClosed.
        if (mImpressListener != null) {
            mImpressListener.onInterstitialAdClose();
        }
    }

    @Override
    public void onLoadError(int code, String message) {
        if (mLoadListener != null) {
            mLoadListener.onAdLoadError("" + code, message);
        }
    }

    @Override
    public void onResourceReady() {
        isReady = true;
        if (isC2SBidding) {
            if (mBiddingListener != null && popupAd != null) {
                // The ad's eCPM is reported as the bid price in RMB cents, together with the ad's
                // own bid token, and the notice object wraps the same ad. For example, an eCPM of
                // 1500 is a bid of 15.00 yuan.
                int price = popupAd.getController().getEcpm();
                QualarelBiddingNotice biddingNotice = new QualarelBiddingNotice(popupAd);
                mBiddingListener.onC2SBidResult(ATBiddingResult.success(price, popupAd.getController().getBidToken(), biddingNotice, ATAdConst.CURRENCY.RMB_CENT));
            }
        } else {
            if (mLoadListener != null) {
                mLoadListener.onAdCacheLoaded();
            }
        }
    }

    @Override
    public void onShowError(int code, String message) {

    }
}
