/*
 * Loads ValnoLix native feed ads and hands them to the AdListener given at construction. loadAd
 * builds a slot from the placement id and mute flag, creates the SDK native ad with a load
 * listener, and starts it. On success the listener wraps each non-null item in a JTATFeedAd and
 * reports the wrappers together with the first non-null item and its eCPM. Every failure ends in
 * onNativeAdFailToLoad: an SDK error, an empty or all-null list, or any throwable raised while
 * building or starting the load. destroy releases the SDK object and clears the field.
 */
package com.anythink.network.valnolix;

import android.content.Context;

import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.valnolix.ads.core.ValnoLixAdSlot;
import com.valnolix.ads.core.modle.AdError;
import com.valnolix.ads.core.modle.IValnoLixBiddingAdData;
import com.valnolix.ads.core.nativead.ValnoLixNativeAd;
import com.valnolix.ads.core.nativead.ValnoLixNativeAdData;
import com.valnolix.ads.core.nativead.ValnoLixNativeAdLoadListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Topon 信息流广告适配
 */
public class JTATNativeUnifiedAd extends JTATNativeAd {

    private static final String TAG = JTATNativeUnifiedAd.class.getSimpleName();
    /**
     * Set by each loadAd call and cleared by destroy.
     */
    private ValnoLixNativeAd nativeAd;
    /**
     * May be null; every callback checks it before use.
     */
    private final AdListener adListener;

    public JTATNativeUnifiedAd(AdListener listener) {
        adListener = listener;
    }

    @Override
    public void destroy() {
        // Errors from the SDK destroy are swallowed and the field is cleared anyway, so a second
        // destroy does nothing.
        if (nativeAd != null) {
            try {
                nativeAd.destroy();
            } catch (Throwable e) {
                //ignore
            }
            nativeAd = null;
        }
    }

    @Override
    public void loadAd(final Context mContext, String placementId, boolean muted, Map<String, Object> localParams, Map<String, Object> serverExtra) {

        try {
            // 视频类型,如果是视频相关的广告，视频是否开声
            ValnoLixAdSlot adSlot = new ValnoLixAdSlot.Builder()
                    .setSlotId(placementId)
                    .setAdType(1)
                    .setMuted(muted)
                    .build();

            // The listener captures mContext, so each JTATFeedAd wrapper gets the caller's context
            // rather than an application context.
            nativeAd = new ValnoLixNativeAd(mContext, adSlot, new ValnoLixNativeAdLoadListener() {
                @Override
                public void onAdLoadFail(AdError adError) {
                    if (adListener != null) {
                        adListener.onNativeAdFailToLoad(JTATConst.getErrorCode(adError),
                                JTATConst.getErrorMessage(adError));
                    }
                }

                @Override
                public void onAdLoadSuccess(List<ValnoLixNativeAdData> list) {
                    // A null or empty list is reported as a failure with an empty code, never as a
                    // success with zero ads.
                    if (list == null || list.isEmpty()) {
                        if (adListener != null) {
                            adListener.onNativeAdFailToLoad("", "valnolix native feed data is empty");
                        }
                        return;
                    }
                    List<CustomNativeAd> nativeAds = new ArrayList<>(list.size());
                    // The first non-null item serves as the bidding data for the whole batch, and
                    // its eCPM is the reported price; for example [null, A, B] yields wrappers for
                    // A and B with price A.getEcpm().
                    IValnoLixBiddingAdData unifiedAd = null;
                    for (ValnoLixNativeAdData ad : list) {
                        if (ad == null) continue;
                        if (unifiedAd == null) {
                            unifiedAd = ad;
                        }
                        nativeAds.add(new JTATFeedAd(mContext, ad));
                    }
                    // Reached only when every element was null, because any non-null item both
                    // sets unifiedAd and adds a wrapper.
                    if (nativeAds.isEmpty() || unifiedAd == null) {
                        if (adListener != null) {
                            adListener.onNativeAdFailToLoad("", "valnolix native feed data contains only null");
                        }
                        return;
                    }
                    long ecpm = unifiedAd.getEcpm();
                    if (adListener != null) {
                        adListener.onNativeAdLoadSuccess(nativeAds, unifiedAd, ecpm);
                    }
                }
            });
            nativeAd.loadAd();
        } catch (Throwable e) {
            // Any throwable from the builder, the constructor or loadAd becomes a load failure
            // with the exception message appended.
            if (adListener != null) {
                adListener.onNativeAdFailToLoad("", "valnolix native loadAd exception: " + e.getMessage());
            }
        }

    }
}
