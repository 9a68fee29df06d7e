/*
 * Adapts the request callback to the strategy by posting each network answer onto the strategy's
 * main-looper handler. There finishLoad records the answer for the given LoadState, and
 * SafeRunnables guards the posted work.
 */
package com.zenvero.qualarel.mob.ad.cache;

import qualarel.support.SafeRunnables;

/**
 * 将广告请求结果切回主线程
 */
public class MainThreadCallback implements AdLoadCacheStrategy.ResponseCallback {

    public final AdLoadCacheStrategy state;
    public final AdLoadCacheStrategy.LoadState loader;

    public MainThreadCallback(AdLoadCacheStrategy AdLoadCacheStrategy, AdLoadCacheStrategy.LoadState loader) {
        this.state = AdLoadCacheStrategy;
        this.loader = loader;
    }

    @Override
    public void onSuccess(final String data) {
        state.handler.post(() -> SafeRunnables.runGuarded("AdLoadCacheStrategy", () -> state.finishLoad(loader, data, false, 0, null)));
    }

    @Override
    public void onError(final int errorCode, final String errorMessage) {
        // A null body is passed, so finishLoad stores the answer as a failed LoadResponse.
        state.handler.post(() -> SafeRunnables.runGuarded("AdLoadCacheStrategy", () -> state.finishLoad(loader, null, true, errorCode, errorMessage)));
    }
}
