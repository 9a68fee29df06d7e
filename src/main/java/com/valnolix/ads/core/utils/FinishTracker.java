/*
 * Video progress tracker that adds two things to the base quartile and completion tracking. It
 * notifies the skip listener with code 2 when playback completes, and it reports event 11 for a
 * second ad item on release.
 */
package com.valnolix.ads.core.utils;

import com.valnolix.ads.common.utils.AdRequestUtils;
import com.valnolix.ads.core.modle.AdItem;

public final class FinishTracker extends VideoProgressTracker {

    public final NativeTemplateRenderer adView;
    public final AdItem adData2;

    public FinishTracker(NativeTemplateRenderer ctrl, AdItem ad1, AdItem ad2) {
        super(ad1);
        this.adView = ctrl;
        this.adData2 = ad2;
    }

    @Override
    public final void onComplete() {
        // super runs first, so the completion tracking URLs are sent, once, before the skip
        // listener is called; onSkip(2) itself has no guard and fires on every completion
        // callback.
        super.onComplete();
        if (adView.adConfig != null && adView.adConfig.skipListener != null) {
            adView.adConfig.skipListener.onSkip(2);
        }
    }

    @Override
    public final void onRelease() {
        // 上报父级广告事件 (id=11)
        AdItem parentAd = adData2;
        AdRequestUtils.sendIfNetworkConnected(11, parentAd.requestId, AdRequestUtils.buildAdParams(parentAd));
    }
}
