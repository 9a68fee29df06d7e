/*
 * Loads native express ads for one slot and reports them through AdListener in two stages. loadAd
 * sizes the express view in dp, using either the screen width or the key_width and key_height
 * extras given in pixels, and then starts the SDK load. On success it drops null entries, wraps
 * each ad in a JTATExpressAd, reports all of them with the first ad's bidding data through
 * onNativeAdDataLoaded, and then renders each one. A shared countdown fires once after every
 * render has finished, reporting the wrappers that rendered along with the first rendered ad's
 * price, or a failure if none rendered. Impression, click and close events for each ad are
 * forwarded to its wrapper while that wrapper is still held.
 */
package com.anythink.network.valnolix;

import android.content.Context;
import android.view.View;

import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.valnolix.ads.core.ValnoLixAdSlot;
import com.valnolix.ads.core.modle.AdError;
import com.valnolix.ads.core.modle.IValnoLixBiddingAdData;
import com.valnolix.ads.core.nativeex.ValnoLixNativeExpressADListener;
import com.valnolix.ads.core.nativeex.ValnoLixNativeExpressAd;
import com.valnolix.ads.core.nativeex.ValnoLixNativeExpressAdLoadListener;
import com.valnolix.ads.core.nativeex.NativeExpressAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class JTATNativeExpressAd extends JTATNativeAd {

    private static final String TAG = JTATNativeExpressAd.class.getSimpleName();
    /**
     * May be null; every callback checks it before use.
     */
    private final AdListener listener;
    /**
     * Kept so that destroy can release the loader; replaced on every loadAd.
     */
    private ValnoLixNativeExpressAd nativeExpressAd;

    public JTATNativeExpressAd(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void destroy() {
        if (nativeExpressAd != null) {
            try {
                nativeExpressAd.destroy();
            } catch (Throwable ignored) {
            }
            nativeExpressAd = null;
        }
    }

    /**
     * PX → DP
     *
     * @param context 上下文
     * @param pxValue PX 值
     * @return DP 值
     */
    private static int pxToDp(Context context, float pxValue) {
        float density = context.getResources().getDisplayMetrics().density;
        if (density <= 0) {
            density = 1.0f; // 避免除零错误
        }
        // Adding 0.5 before the int cast rounds to the nearest dp for positive values: 1000 px at
        // density 2.75 gives 363.64 + 0.5 = 364.14, which becomes 364.
        return (int) (pxValue / density + 0.5f);
    }

    @Override
    public void loadAd(Context context, String slotId, boolean isMuted, Map<String, Object> serverExtra, Map<String, Object> localExtra) {
        try {
            // 渲染广告需要指定宽高度
            // 获取屏幕宽度（单位：像素）
            int screenWidthPx = context.getResources().getDisplayMetrics().widthPixels;
            int screenWidthDp = pxToDp(context, screenWidthPx);
            // The width defaults to the full screen width in dp; a height of 0 is passed when
            // key_height is absent.
            int targetWidthDp = screenWidthDp;
            int targetHeightDp = 0;
            try {
                // Values are parsed from their toString, so an Integer or a numeric String both
                // work; a value that cannot be parsed throws into the ignored catch, keeping the
                // sizes set so far, and a bad key_width also skips key_height.
                if (localExtra != null && localExtra.containsKey("key_width")) {
                    //Get the width from px .
                    int adWidth = Integer.parseInt(localExtra.get("key_width").toString());
                    targetWidthDp = pxToDp(context, adWidth);
                }

                if (localExtra != null && localExtra.containsKey("key_height")) {
                    //Get the height from px .
                    int adHeight = Integer.parseInt(localExtra.get("key_height").toString());
                    targetHeightDp = pxToDp(context, adHeight);
                }
            } catch (Throwable ignored) {
            }
            ValnoLixAdSlot slot = new ValnoLixAdSlot.Builder()
                    .setSlotId(slotId)
                    .setAdType(1)
                    .setMuted(isMuted)
                    .setExpressViewAcceptedSize(targetWidthDp, targetHeightDp)
                    .build();
            nativeExpressAd = new ValnoLixNativeExpressAd(context, slot, new ValnoLixNativeExpressAdLoadListener() {
                @Override
                public void onAdLoadSuccess(List<NativeExpressAd> list) {
                    // A null or empty list is reported as a failure rather than as a success with
                    // no ads.
                    if (list == null || list.isEmpty()) {
                        if (listener != null) {
                            listener.onNativeAdFailToLoad("", "valnolix express list is empty");
                        }
                        return;
                    }
                    // Nulls are removed first so that the same index refers to the same ad in
                    // validAds, materialAds and each render callback.
                    final List<NativeExpressAd> validAds = new ArrayList<>(list.size());
                    for (NativeExpressAd item : list) {
                        if (item != null) {
                            validAds.add(item);
                        }
                    }
                    if (validAds.isEmpty()) {
                        if (listener != null) {
                            listener.onNativeAdFailToLoad("", "valnolix express list contains only null");
                        }
                        return;
                    }
                    final int totalSize = validAds.size();
                    // The price for the data-loaded stage comes from the first non-null ad.
                    final long firstEcpm = validAds.get(0).getEcpm();
                    final JTATExpressAd[] materialAds = new JTATExpressAd[totalSize];
                    final List<CustomNativeAd> callbackList = new ArrayList<>(totalSize);
                    for (int i = 0; i < totalSize; i++) {
                        // The wrapper starts without a view; onRenderSuccess attaches one later.
                        final JTATExpressAd material = new JTATExpressAd(validAds.get(i), null);
                        materialAds[i] = material;
                        callbackList.add(material);
                    }
                    if (listener != null) {
                        // Fires before any render starts; the cast requires each SDK ad to also
                        // implement the bidding data interface.
                        listener.onNativeAdDataLoaded(callbackList, (IValnoLixBiddingAdData) validAds.get(0), firstEcpm);
                    }
                    // Counts the renders still outstanding; each success or failure decrements it
                    // once.
                    final AtomicInteger remaining = new AtomicInteger(totalSize);
                    // Guards the final report so that it is sent at most once.
                    final AtomicBoolean reported = new AtomicBoolean(false);
                    for (int i = 0; i < totalSize; i++) {
                        final int index = i;
                        validAds.get(i).render(new ValnoLixNativeExpressADListener() {
                            @Override
                            public void onRenderSuccess(View view) {
                                if (view != null) {
                                    // A null view is handled like a failed render and drops that
                                    // ad.
                                    materialAds[index].setAdView(view);
                                } else {
                                    materialAds[index] = null;
                                }
                                checkAllRendered();
                            }

                            @Override
                            public void onRenderFail(AdError adError) {
                                // Clearing the slot removes the ad from the final list and makes
                                // its later events no-ops.
                                materialAds[index] = null;
                                checkAllRendered();
                            }

                            @Override
                            public void onAdPresent() {
                                // Events for an ad whose render failed find null and are dropped.
                                final JTATExpressAd expressAd = materialAds[index];
                                if (expressAd != null) {
                                    expressAd.notifyAdImpression();
                                }
                            }

                            @Override
                            public void onAdClicked() {
                                final JTATExpressAd expressAd = materialAds[index];
                                if (expressAd != null) {
                                    expressAd.notifyAdClicked();
                                }
                            }

                            @Override
                            public void onAdClosed(View view) {
                                final JTATExpressAd expressAd = materialAds[index];
                                if (expressAd != null) {
                                    // Closing an express view is reported as a dislike click on
                                    // its wrapper.
                                    expressAd.notifyAdDislikeClick();
                                }
                            }

                            private void checkAllRendered() {
                                // Only the callback that brings the count to zero builds the
                                // result: with three ads where the second fails to render,
                                // whichever completion comes last reports ads one and three.
                                boolean renderedAll = remaining.decrementAndGet() == 0;
                                if (renderedAll && reported.compareAndSet(false, true)) {
                                    final List<CustomNativeAd> renderedList = new ArrayList<>(totalSize);
                                    // If ad 0 failed and ad 1 rendered, the reported price and
                                    // bidding data come from ad 1, not from the first-loaded ad.
                                    long robustEcpm = firstEcpm;
                                    IValnoLixBiddingAdData robustBidding = null;
                                    for (int j = 0; j < totalSize; j++) {
                                        final JTATExpressAd e = materialAds[j];
                                        if (e == null) {
                                            continue;
                                        }
                                        renderedList.add(e);
                                        if (robustBidding == null) {
                                            robustBidding = (IValnoLixBiddingAdData) validAds.get(j);
                                            robustEcpm = validAds.get(j).getEcpm();
                                        }
                                    }
                                    // Every render failed, so a load failure is reported even
                                    // though onNativeAdDataLoaded has already fired.
                                    if (renderedList.isEmpty()) {
                                        if (listener != null) {
                                            listener.onNativeAdFailToLoad("", "valnolix all express renders failed");
                                        }
                                        return;
                                    }
                                    if (listener != null) {
                                        listener.onNativeAdLoadSuccess(renderedList, robustBidding, robustEcpm);
                                    }
                                }
                            }

                        });
                    }
                }

                @Override
                public void onAdLoadFail(AdError adError) {
                    if (listener != null) {
                        listener.onNativeAdFailToLoad(JTATConst.getErrorCode(adError),
                                JTATConst.getErrorMessage(adError));
                    }
                }
            });
            // Results arrive through the load listener above; exceptions thrown while building the
            // slot, constructing the loader or calling loadAd are reported as a failure below.
            nativeExpressAd.loadAd();
        } catch (Throwable e) {
            if (listener != null) {
                listener.onNativeAdFailToLoad("", "valnolix express loadAd exception: " + e.getMessage());
            }
        }
    }
}
