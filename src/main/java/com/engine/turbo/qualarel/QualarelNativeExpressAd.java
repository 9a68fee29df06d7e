/*
 * Wraps a loaded template ad so the mediation framework can treat it as an express native ad and
 * show its ready-made view directly. It also releases the SDK ad on destroy.
 */
package com.engine.turbo.qualarel;

import android.util.Log;
import android.view.View;

import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.zenvero.qualarel.mob.ad.TemplateAd;

public class QualarelNativeExpressAd extends CustomNativeAd {

    private static final String TAG = "Qualarel";
    private View adView;

    private TemplateAd templateAd;

    public QualarelNativeExpressAd(TemplateAd ad) {
        // The view is fetched once here; getAdMediaView returns this same view and reports an
        // impression each time it does.
        this.adView = ad.getController().getAdView();
        this.templateAd = ad;
    }

    @Override
    public boolean isNativeExpress() {
        return true;
    }

    @Override
    public void destroy() {
        super.destroy();
        if (templateAd != null) {
            templateAd.getController().destroy();
        }
    }

    @Override
    public View getAdMediaView(Object... viewSize) {
        if (adView == null) {
            Log.e(TAG, "NativeExpress Ad has been destroyed");
            return null;
        }
        notifyAdImpression();
        return adView;
    }

}
