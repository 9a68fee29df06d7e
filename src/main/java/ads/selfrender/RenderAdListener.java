/*
 * Receives the load result for one SelfRenderAd. onSuccess stores the response and the request id,
 * then branches three ways: a template-type response is rejected with error 70007, a zero status
 * with an ad becomes a loaded ad, and anything else goes to onError. A loaded ad gets an end time,
 * a remaining lifetime, log parameters, a registry entry and, if it has video, a player, and then
 * onAdLoaded is posted to the ad's handler. onError maps the code and message and posts
 * handleLoadError to that same handler.
 */
package ads.selfrender;

import android.text.TextUtils;

import com.zenvero.qualarel.entity.AdErrorCodes;
import com.zenvero.qualarel.entity.AdsTemplate;
import com.zenvero.qualarel.mob.ad.AdDataUtil;
import com.zenvero.qualarel.mob.ad.AdLoader;
import com.zenvero.qualarel.mob.ad.AdRegistry;
import com.zenvero.qualarel.mob.ad.AdResponse;
import com.zenvero.qualarel.mob.ad.self.NMPlayerView;
import com.zenvero.qualarel.mob.ad.self.SelfRenderAd;

import qualarel.support.AdHandler;

import logging.ErrorLogger;

/**
 * 自渲染广告数据加载回调监听器，处理广告数据加载成功与失败两种情况。
 */
public class RenderAdListener implements AdLoader.AdLoadListener {

    /**
     * 当前关联的自渲染广告对象。
     */
    public final SelfRenderAd renderAd;

    /**
     * 构造函数，初始化时绑定目标自渲染广告对象。
     *
     * @param ad 要绑定的自渲染广告对象
     */
    public RenderAdListener(SelfRenderAd ad) {
        this.renderAd = ad;
    }

    /**
     * 广告数据加载成功回调，处理动态模板广告与自渲染广告的差异化逻辑，并管理广告生命周期。
     *
     * @param adResp 广告数据响应
     */
    @Override
    public final void onSuccess(AdResponse adResp) {
        try {
            SelfRenderAd ad = renderAd;
            // 如果广告已释放，直接返回
            if (ad.released || ad.logContext == null || adResp == null) {
                return;
            }
            ad.adData = adResp;
            // 获取请求ID
            ad.requestId = AdLoader.resolveRequestId(ad.requestId, adResp, ad.adController, ad.logContext);
            // 处理动态模板广告
            if (renderAd.adData.getDrawType() == AdsTemplate.RenderType.TEMPLATE.value) {
                // 动态模板广告按加载失败处理
                if (renderAd.handleLoadError(70007, (String) AdErrorCodes.errorMessages.get(70007))) {
                    ErrorLogger.reportEvent(renderAd.appContext, 6, 3, 2, "");
                }
            } else if (renderAd.adData.getStatusCode() == 0 && AdDataUtil.hasAd(renderAd.adData.response)) {
                // 自渲染广告加载成功逻辑
                ad.endTime = System.currentTimeMillis();
                AdLoader loader = ad.adController;
                // On a cache hit the lifetime is the time left in the cache window, capped by the
                // expiry timeout and floored at 0. For example, cacheStartTime + cacheEndTime =
                // 10000, now = 4000 and a timeout of 5000 give min(6000, 5000) = 5000, and a
                // window that has already passed gives 0.
                long expireTimeout = AdDataUtil.getAdExpireTimeout(ad.adData.response);
                // 如果有缓存命中，计算缓存的过期时间
                ad.startTime = loader.isCacheHit() ?
                        Math.max(0L, Math.min(loader.cacheStartTime + loader.cacheEndTime - System.currentTimeMillis(), expireTimeout)) : expireTimeout;

                ad.logContext.fillAdParams(ad.adData);
                AdRegistry adRegistry = AdRegistry.INSTANCE;
                adRegistry.addAd(ad, ad.startTime);
                // 处理视频播放器
                if (renderAd.adData.hasVideo() && ad.appContext != null) {
                    try {
                        ad.playerView = new NMPlayerView(renderAd.appContext, renderAd.adData.getVideoUrl());
                    } catch (Throwable e) {
                        // A failure to create the player is only logged, so the ad is still
                        // announced as loaded, just without a playerView.
                        ErrorLogger.logException("SelfRenderAd", e);
                    }
                }
                // 切换到处理器线程通知加载完成
                AdHandler handler = ad.handler;
                if (handler != null) {
                    handler.postSafe(() -> ad.onAdLoaded());
                }
            } else {
                // 状态码非零或无广告，按加载失败处理
                onError(renderAd.adData.getStatusCode(), null);
            }
        } catch (Throwable e) {
            ErrorLogger.logException("SelfRenderAd", e);
        }
    }

    /**
     * 广告数据加载失败回调，处理错误信息并通知错误回调。
     *
     * @param errorCode 错误码
     * @param errorMsg  错误消息
     */
    @Override
    public final void onError(int errorCode, String errorMsg) {
        SelfRenderAd ad = renderAd;
        if (renderAd.released || ad.handler == null) {
            return;
        }

        // 转换旧错误码
        if (errorCode < 10001) {
            // A status code forwarded by onSuccess goes through this same conversion.
            errorCode = AdErrorCodes.convertLegacyCode(errorCode);
        }
        String mappedMsg = (String) AdErrorCodes.errorMessages.get(errorCode);
        // A message from the table takes precedence over the caller's message. A null result is
        // then turned into an empty string, so handleLoadError never receives null.
        String finalErrorMsg = TextUtils.isEmpty(mappedMsg) ? errorMsg : mappedMsg;
        int finalErrorCode = errorCode;

        String finalErrorMsg1 = finalErrorMsg == null ? "" : finalErrorMsg;
        this.renderAd.handler.postSafe(() -> {
            // released is checked again inside the task because the ad can be released between
            // posting the task and running it.
            if (!ad.released) {
                ad.handleLoadError(finalErrorCode, finalErrorMsg1);
            }
        });
    }
}
