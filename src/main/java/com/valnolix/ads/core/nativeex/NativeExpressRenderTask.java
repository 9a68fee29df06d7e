/*
 * Runnable that performs an express ad's render on the main thread, rechecking the wrapper's state
 * because it may run after render() returned. Any Throwable raised while rendering, including one
 * from listener callbacks reached through renderLayout, is caught, logged and reported as
 * RENDER_FAIL.
 */
package com.valnolix.ads.core.nativeex;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.core.modle.AdError;
import com.valnolix.ads.core.modle.AdErrorCode;
import com.valnolix.ads.core.nativead.NativeAdImpl;
import com.valnolix.ads.core.nativead.SdkConfig;

/**
 * 渲染任务：在主线程执行实际渲染
 */
public final class NativeExpressRenderTask implements Runnable {
    public final NativeExpressAd adWrapper;
    public final ValnoLixNativeExpressADListener listener;

    public NativeExpressRenderTask(NativeExpressAd adWrapper, ValnoLixNativeExpressADListener listener) {
        this.adWrapper = adWrapper;
        this.listener = listener;
    }

    @Override
    public final void run() {
        try {
            // destroy() may have run between posting this task and running it.
            if (adWrapper.destroyed) {
                NativeExpressAd.notifyRenderFail(new AdError.Builder().fromAdErrorCode(AdErrorCode.RENDER_HAD_DESTROY).build(), listener);
                return;
            }
            SdkConfig nativeData = adWrapper.nativeAd;
            if (nativeData == null) {
                NativeExpressAd.notifyRenderFail(new AdError.Builder().fromAdErrorCode(AdErrorCode.RENDER_NO_LOADER).build(), listener);
                return;
            }
            // The ad item comes from the NativeAdImpl; a failing cast is caught below and reported
            // as RENDER_FAIL.
            NativeExpressAd.renderLayout(adWrapper, nativeData, ((NativeAdImpl) nativeData).adItem, listener);
        } catch (Throwable t) {
            t.printStackTrace();
            AdLog.error("ValnoLixNativeExpressAdItem render fail: " + t.getMessage());
            NativeExpressAd.notifyRenderFail(
                    new AdError.Builder().fromAdErrorCode(AdErrorCode.RENDER_FAIL).build(), listener);
        }
    }
}
