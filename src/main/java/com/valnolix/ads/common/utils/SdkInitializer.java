/*
 * Starts the SDK's start-up work in one pass: user-agent loading, boot/update mark collection, a
 * location request and the OAID request. Each step is handed to an executor or a callback rather
 * than awaited. Each of the first three steps is gated by checks on its cached value or settings,
 * so a repeated init repeats those only while their values are still missing, while the OAID
 * request is sent on every call. The initialized flag is not read or set here.
 */
package com.valnolix.ads.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.core.AdSettings;
import com.valnolix.ads.core.ValnoLixAdSdk;
import com.valnolix.ads.core.controller.PrivacyReadyEnqueue;
import com.valnolix.ads.core.modle.ConfigHolder;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SDK 初始化协调器
 * <p>
 * 负责 UA 加载、boot/update mark 获取、定位请求、OAID 获取等初始化逻辑。
 */
public abstract class SdkInitializer {

    // 初始化标记
    public static final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * SDK 初始化入口
     *
     * @param applicationContext 应用全局 Context
     * @param messageQueue       OAID 请求回调所使用的目标
     */
    public static void init(Context applicationContext, PrivacyReadyEnqueue messageQueue) {
        // 加载 UA
        UserAgentManager uam = UserAgentManager.getInstance();
        if (TextUtils.isEmpty(uam.userAgent)) {
            int poolSize = ExecutorSettings.poolSize;
            // The user agent loads off-thread; until it finishes, uam.userAgent stays empty, and
            // another init would schedule a second load.
            TaskExecutors.background.schedule(new UserAgentLoadTask(uam, applicationContext));
        }

        // A single AdLifecycleBinder run covers both marks. It is queued when either mark is
        // missing while both that mark's SDK switch and its config flag are on.
        if ((SdkConfig.bootMark == null && AdSettings.enableBootMark && ConfigHolder.getInstance().bootMarkEnabled)
                || (SdkConfig.updateMark == null && AdSettings.enableUpdateMark && ConfigHolder.getInstance().updateMarkEnabled)) {
            SdkConfig.executor.execute(new AdLifecycleBinder());
        }
        try {
            LocationHelper locationHelper = LocationHelper.getInstance();
            // Skipped when location is disabled or a custom location is set. Failures are only
            // logged, so the OAID request below still runs.
            if (ValnoLixAdSdk.getAppContext() != null && AdSettings.enableLocation && AdSettings.customLocation == null) {
                // 主线程上调用时，转到后台线程请求定位
                if (ThreadUtils.isMainThread()) {
                    int poolSize = ExecutorSettings.poolSize;
                    if (!TaskExecutors.background.schedule(new LocationRequestTask(locationHelper))) {
                        AdLog.error("Schedule requestUserLocation failed");
                    }
                } else {
                    locationHelper.requestUserLocation();
                }
            }
        } catch (Exception e) {
            AdLog.error("Failed to request user location: " + e.getMessage());
        }

        // 获取 OAID
        OaidManager.requestOaid(applicationContext, new OaidRequestCallback(applicationContext, messageQueue));

    }

}
