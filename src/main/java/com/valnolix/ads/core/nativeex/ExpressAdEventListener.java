/*
 * Relays native-ad events for one rendered express ad to the business listener, and tears down the
 * rendered view when the ad is closed. It shares the wrapper's exposed, expressView and destroyed
 * fields with NativeExpressAd. A close releases video players and blur backgrounds, detaches the
 * view, destroys the underlying native ad and marks the wrapper destroyed.
 */
package com.valnolix.ads.core.nativeex;

import android.view.View;
import android.view.ViewGroup;

import com.valnolix.ads.core.modle.AdError;
import com.valnolix.ads.core.nativead.NativeAdEventListener;
import com.valnolix.ads.core.nativead.NativeAdImpl;
import com.valnolix.ads.core.ui.ImageBlurBackground;

/**
 * Express 广告事件监听。
 * 事件只走到业务 listener（ValnoLixNativeExpressADListener）。
 */
public final class ExpressAdEventListener implements NativeAdEventListener {
    public final NativeExpressAd ad;
    public final ValnoLixNativeExpressADListener listener;

    public ExpressAdEventListener(NativeExpressAd ad, ValnoLixNativeExpressADListener listener) {
        this.ad = ad;
        this.listener = listener;
    }

    @Override
    public final void onAdExposed() {
        // The flag lives on the ad, so repeated exposure events produce a single onAdPresent;
        // render() also reads it to refuse a second render.
        if (ad.exposed) return;
        ad.exposed = true;
        listener.onAdPresent();
    }

    @Override
    public final void onAdClicked() {
        listener.onAdClicked();
    }

    @Override
    public final void onAdClose() {
        View adView = ad.expressView;
        // A null view means the ad was never rendered or was already closed, so a repeated close
        // does nothing.
        if (adView == null) return;
        // The listener receives the view before it is released and detached.
        if (listener != null) listener.onAdClosed(adView);
        NativeExpressAd.releaseViews(adView);
        ImageBlurBackground.releaseInTree(adView);
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        if (ad.nativeAd != null) {
            ((NativeAdImpl) ad.nativeAd).destroy();
        }
        // Clearing the view and setting destroyed makes later render() calls fail with
        // RENDER_HAD_DESTROY and turns NativeExpressAd.destroy() into a no-op.
        ad.expressView = null;
        ad.destroyed = true;
    }

    @Override
    public final void onShowError(AdError err) {
        NativeExpressAd.notifyRenderFail(err, listener);
    }
}
