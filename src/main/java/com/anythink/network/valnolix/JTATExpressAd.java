/*
 * Wraps a network express ad together with its already rendered view, so the framework shows it as
 * a native express ad whose media view is that view. prepare does no binding.
 */
package com.anythink.network.valnolix;

import android.view.View;

import com.anythink.nativead.api.ATNativePrepareInfo;
import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.valnolix.ads.core.nativeex.NativeExpressAd;

public class JTATExpressAd extends CustomNativeAd {

    private NativeExpressAd expressAd;
    private View adView;

    public JTATExpressAd(NativeExpressAd expressAd, View adView) {
        this.expressAd = expressAd;
        this.adView = adView;
    }

    public void setAdView(View adView) {
        this.adView = adView;
    }

    @Override
    public void prepare(View view, ATNativePrepareInfo nativePrepareInfo) {
    }

    @Override
    public View getAdMediaView(Object... object) {
        return adView;
    }

    @Override
    public void destroy() {
        // Errors from the network's destroy are swallowed and both references are cleared, so a
        // second destroy does nothing.
        if (expressAd != null) {
            try {
                expressAd.destroy();
            } catch (Throwable e) {
                // ignore
            }
            expressAd = null;
        }
        adView = null;
    }

    @Override
    public boolean isNativeExpress() {
        return true;
    }
}
