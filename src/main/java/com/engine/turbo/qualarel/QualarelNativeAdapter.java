/*
 * Loads native feed ads through the ad SDK for the mediation framework in one of two forms, chosen
 * by the server's unit type. Template (express) ads come with a view the SDK builds, while
 * self-rendered ads deliver data that the app lays out. loadCustomNetworkAd stores the context,
 * reads the ids and requested size, validates them, initializes the SDK when the shared flag is
 * unset, then dispatches through loadNativeAd. Each load path builds its own SDK listener, which
 * wraps the result in a CustomNativeAd and hands it to the bidding listener with a price or to the
 * load listener, depending on whether startBiddingRequest began the request.
 */
package com.engine.turbo.qualarel;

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
import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.anythink.nativead.unitgroup.api.CustomNativeAdapter;
import com.zenvero.qualarel.mob.ad.TemplateAd;

import java.util.Map;

import listener.AdListener;

import ads.selfrender.NativeFeedListener;
import ads.selfrender.NativeFeedsData;

public class QualarelNativeAdapter extends CustomNativeAdapter {
    private static final String TAG = "Qualarel";
    private String mAppId, mUnitId;
    /**
     * Width and height are kept in dp after conversion, and the unit type selects the load path.
     */
    private int mUnitType, mAdWidth, mAdHeight;

    private Context mContext;
    private CustomNativeAd mCustomAd;

    private boolean isC2SBidding = false;

    private TemplateAd nativeAd;

    /**
     * Converts a pixel size to dp by dividing by the screen density and rounding; it reads
     * mContext, so that must be set first. For example, 1080 px at density 2.75 gives 392.7, which
     * rounds to 393. Zero and negative values are returned unchanged.
     */
    private int convertPixelsToDp(int pxValue) {
        if (pxValue <= 0) {
            return pxValue;
        }
        // 获取设备的DisplayMetrics对象
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // 计算dp值
        return Math.round(pxValue / scale);
    }


    /**
     * 初始化请求
     */
    private void initRequestParams(Map<String, Object> map, Map<String, Object> mapE) {
        mAppId = ATInitMediation.getStringFromMap(map, "app_id");
        mUnitId = ATInitMediation.getStringFromMap(map, "slot_id");
        mUnitType = ATInitMediation.getIntFromMap(map, "unit_type");
        // The size comes from the local extras rather than the server map; the defaults -1 and -2
        // are not positive, so they pass through the conversion unchanged.
        mAdWidth = convertPixelsToDp(ATInitMediation.getIntFromMap(mapE, "key_width", -1));
        mAdHeight = convertPixelsToDp(ATInitMediation.getIntFromMap(mapE, "key_height", -2));
        Log.e(TAG, "initRequestParams: " + "mAppId = " + mAppId + " mUnitId = " + mUnitId
                + " mUnitType = " + mUnitType + " mAdWidth = " + mAdWidth + " mAdHeight = " + mAdHeight);
    }

    private void loadNativeAd(Activity activity) {
        // A unit type of 0 selects the template path, 1 the self-render path, and any other value
        // falls back to the template path.
        switch (mUnitType) {
            case 0:
                loadNativeExpressAd(activity);
                return;
            case 1:
                loadSelfRenderAd(activity);
                return;
            default:
                loadNativeExpressAd(activity);
        }
    }


    //加载模板信息流
    private void loadNativeExpressAd(Activity activity) {
        // Events from the template ad are forwarded to mCustomAd, which exists only after
        // onResourceReady, so clicks or exposures before that point are dropped.
        AdListener adListener = new AdListener() {
            @Override
            public void onAdClicked() {
                if (mCustomAd != null) {
                    mCustomAd.notifyAdClicked();
                }
            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdExposure() {
                if (mCustomAd != null) {
                    mCustomAd.notifyAdImpression();
                }
            }

            public void onAdExposureFailed(int i, String s) {

            }

            @Override
            public void onAdLoaded(TemplateAd templateAd) {
                nativeAd = templateAd;

            }

            @Override
            public void onAdSkipped() {

            }

            @Override
            public void onLoadError(int i, String s) {
                if (mLoadListener != null) {
                    mLoadListener.onAdLoadError(i + "", s);
                }
            }

            @Override
            public void onResourceReady() {
                // The wrapper reads the controller of the ad stored by onAdLoaded, so that
                // callback has to arrive first. mCustomAd is assigned before the branch so that
                // later click and impression events reach it in both bidding and normal mode.
                mCustomAd = new QualarelNativeExpressAd(nativeAd);
                if (isC2SBidding) {
                    if (mBiddingListener != null && nativeAd != null) {
                        int price = nativeAd.getController().getEcpm();
                        QualarelBiddingNotice biddingNotice = new QualarelBiddingNotice(nativeAd);
                        // Unlike the interstitial adapter, the bid token sent here is the current
                        // time in milliseconds as a string, and the wrapped ad is passed along as
                        // the cached result.
                        mBiddingListener.onC2SBiddingResultWithCache(ATBiddingResult.success(price, "" + System.currentTimeMillis(), biddingNotice, ATAdConst.CURRENCY.RMB_CENT), mCustomAd);

                    }
                } else {
                    if (mLoadListener != null) {
                        mLoadListener.onAdCacheLoaded(mCustomAd);
                    }
                }
            }

            @Override
            public void onShowError(int i, String s) {

            }
        };
        activity.runOnUiThread(() -> {
            // Only the template request carries the converted width and height; the self-render
            // request below sends just the slot id and mute.
            AdLoadParams adLoadParams = new AdLoadParams.Builder().setSposId(mUnitId).setWidth(mAdWidth).setHeight(mAdHeight).setMute(true).build();
            QualarelSdk.getInstance().loadFeedsAd(activity, adLoadParams, adListener);
        });

    }

    //加载自渲染信息流
    private void loadSelfRenderAd(Activity activity) {
        NativeFeedListener nativeFeedListener = new NativeFeedListener() {
            @Override
            public void onLoadError(int errorCode, String errorMsg) {
                if (mLoadListener != null) {
                    mLoadListener.onAdLoadError(errorCode + "", errorMsg);
                }
            }

            @Override
            public void onNativeFeedAdLoaded(NativeFeedsData feedsData) {
                // The whole success path, including a bidding result, runs only when a load
                // listener is present.
                if (mLoadListener != null) {
                    mCustomAd = new QualarelSelfRenderAd(feedsData);
                    if (isC2SBidding) {
                        if (mBiddingListener != null) {
                            // Here the price comes from the feed data's eCPM rather than from an
                            // ad controller, and it is reported in RMB cents.
                            int price = feedsData.getECPM();
                            QualarelBiddingNotice biddingNotice = new QualarelBiddingNotice(feedsData);
                            mBiddingListener.onC2SBiddingResultWithCache(ATBiddingResult.success(price, "" + System.currentTimeMillis(), biddingNotice, ATAdConst.CURRENCY.RMB_CENT), mCustomAd);
                        }
                    } else {
                        if (mLoadListener != null) {
                            mLoadListener.onAdCacheLoaded(mCustomAd);
                        }
                    }
                }
            }
        };
        activity.runOnUiThread(() -> {
            AdLoadParams adLoadParams = new AdLoadParams.Builder().setSposId(mUnitId).setMute(true).build();
            QualarelSdk.getInstance().loadSelfRenderAd(activity, adLoadParams, nativeFeedListener);
        });
    }

    @Override
    public void loadCustomNetworkAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra) {
        // A null context returns without notifying any listener.
        if (context == null) {
            return;
        }
        // Stored before initRequestParams because the pixel-to-dp conversion reads the display
        // density from it.
        mContext = context;
        initRequestParams(serverExtra, localExtra);
        if (TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(mUnitId)) {
            Log.e(TAG, "Qualarel appId or unitId is empty.");
            notifyATLoadFail("", "Qualarel appId or unitId is empty.");
            return;
        }
        if (!(context instanceof Activity)) {
            Log.e(TAG, "NativeAd loadCustomNetworkAd: context must be instanceof Activity");
            notifyATLoadFail("", "NativeAd loadCustomNetworkAd: context must be instanceof Activity");
            return;
        }
        Context ctx = context.getApplicationContext();

        if (!QualarelInitManager.isInitialized) {
            QualarelInitManager.getInstance().initSDK(ctx, serverExtra, new MediationInitCallback() {
                @Override
                public void onSuccess() {
                    loadNativeAd((Activity) context);
                }

                @Override
                public void onFail(String s) {
                    Log.e(TAG, "onInitFailed: errorMsg = " + s);
                    if (mLoadListener != null) {
                        mLoadListener.onAdLoadError("", "QualarelSdk initError : " + s);
                    }
                }
            });
        } else {
            loadNativeAd((Activity) context);
        }
    }

    @Override
    public void destory() {
        // Only the template path sets nativeAd, so for self-rendered ads this releases nothing.
        if (nativeAd != null) {
            nativeAd.getController().destroy();
        }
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
    public boolean startBiddingRequest(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra, ATBiddingListener mBiddingListener) {
        // Set before the load so that the listener callbacks route the result to the bidding
        // listener.
        isC2SBidding = true;
        loadCustomNetworkAd(context, serverExtra, localExtra);
        return true;
    }
}
