package com.anythink.network.valnolix;

import android.content.Context;

import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.valnolix.ads.core.modle.IValnoLixBiddingAdData;

import java.util.List;
import java.util.Map;

/**
 * 聚推原生广告加载的抽象。
 */
public abstract class JTATNativeAd {

    /**
     * Implementations report every outcome through an AdListener. The express variant calls
     * onNativeAdDataLoaded before rendering and onNativeAdLoadSuccess or onNativeAdFailToLoad
     * once, after all renders finish.
     */
    public abstract void loadAd(Context context, String slotId, boolean isMuted, Map<String, Object> serverExtra, Map<String, Object> localExtra);

    public abstract void destroy();

    public static interface AdListener {

        /**
         * 广告加载失败
         */
        void onNativeAdFailToLoad(String errorCode, String errorMsg);

        /**
         * 广告渲染完成后回传可用的广告
         * @param ad final impl of {@link CustomNativeAd}
         * @param bidding bidding data of the first usable ad
         * @param priceCent eCPM in cents
         */
        void onNativeAdLoadSuccess(List<CustomNativeAd> ad, IValnoLixBiddingAdData bidding, long priceCent);

        /**
         * 广告数据返回后、渲染之前回调
         * @param ad final impl of {@link CustomNativeAd}
         * @param bidding bidding data of the first ad
         * @param priceCent eCPM in cents
         */
        void onNativeAdDataLoaded(List<CustomNativeAd> ad, IValnoLixBiddingAdData bidding, long priceCent);
    }
}
