/*
 * Singleton that runs the ad network SDK's initialization at most once successfully for the
 * mediation layer and reports the outcome to every caller that asked while a run was in progress.
 * initSDK answers success at once after a completed init. Otherwise it queues the callback under a
 * lock, and only the caller that finds no run in progress goes on to read app_id and app_key,
 * build the init config and call the SDK. notifyCallbacks then reports one result to the whole
 * queue and clears the in-progress flag, so a call made after a failure starts a fresh attempt. A
 * privacy controller given to setValnoLixCustomController before that run is passed into the
 * config.
 */
package com.anythink.network.valnolix;

import android.content.Context;
import android.text.TextUtils;

import com.anythink.core.api.ATDeviceUtils;
import com.anythink.core.api.ATInitMediation;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.ATSDKGlobalSetting;
import com.anythink.core.api.MediationInitCallback;
import com.valnolix.ads.core.ValnoLixAdSdk;
import com.valnolix.ads.core.ValnoLixInitConfig;
import com.valnolix.ads.core.ValnoLixPrivacyController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 聚推 Mediation 层初始化单例。
 */
public class JTATInitManager extends ATInitMediation {

    private static final String TAG = JTATInitManager.class.getSimpleName();
    /**
     * Created lazily by getInstance; the second null check inside the synchronized block keeps two
     * threads racing on the first call from each building an instance.
     */
    private static JTATInitManager instance;

    /**
     * Guards both the callback list and the check-and-set of initializing, so queueing a callback
     * and deciding who runs the init happen as one step.
     */
    private final Object lock = new Object();

    /**
     * True from the moment one caller claims the init run until notifyCallbacks reports its
     * outcome; callers that arrive in between only queue their callback.
     */
    private final AtomicBoolean initializing = new AtomicBoolean(false);

    /**
     * Callbacks waiting on the current run; created on first use and cleared after every report.
     */
    private List<MediationInitCallback> callbacks;

    /**
     * Becomes true only after the SDK init call returns without throwing; once set, initSDK skips
     * all work. It is volatile because the fast-path check reads it outside the lock.
     */
    public volatile boolean mHasInit;

    /**
     * Null until setValnoLixCustomController is called, in which case getPrivacyController builds
     * a default.
     */
    private ValnoLixPrivacyController privacyController;

    /**
     * Returns the controller given to setValnoLixCustomController if one was set. Otherwise it builds
     * a new default on each call, which allows OAID access and returns an empty string if the
     * device utility throws.
     */
    private ValnoLixPrivacyController getPrivacyController() {
        if (privacyController != null) {
            return privacyController;
        }
        return new ValnoLixPrivacyController() {
            @Override
            public boolean isCanGetOaid() {
                return true;
            }

            @Override
            public String getOaid() {
                try {
                    return ATDeviceUtils.getOaid();
                } catch (Throwable e) {
                    return "";
                }
            }
        };
    }

    private JTATInitManager() {

    }

    public static JTATInitManager getInstance() {
        if (instance == null) {
            synchronized (JTATInitManager.class) {
                if (instance == null) {
                    instance = new JTATInitManager();
                }
            }
        }
        return instance;
    }

    @Override
    public String getNetworkName() {
        return "ValnoLix";
    }

    @Override
    public String getNetworkVersion() {
        try {
            // Any Throwable from the SDK yields an empty version string instead of propagating to
            // the caller.
            return ValnoLixAdSdk.getVersionName();
        } catch (Throwable e) {
            return "";
        }
    }

    @Override
    public String getNetworkSDKClass() {
        return "com.valnolix.ads.core.ValnoLixAdSdk";
    }

    @Override
    public String getAdapterVersion() {
        return "4.5.9.1.1.0";
    }

    @Override
    public int getAdapterBridgeVersion() {
        return 1;
    }

    @Override
    public void initSDK(Context context, Map<String, Object> serviceExtras, MediationInitCallback callback) {
        // Fast path without the lock: a finished init answers success at once and queues nothing.
        if (mHasInit) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        synchronized (lock) {
            if (callbacks == null) {
                callbacks = new ArrayList<>();
            }
            if (callback != null) {
                callbacks.add(callback);
            }
            // Another caller is already running the init; this callback was queued above and will
            // receive that run's result.
            if (initializing.get()) {
                return;
            }
            initializing.set(true);
        }

        String appId = getStringFromMap(serviceExtras, "app_id");
        String token = getStringFromMap(serviceExtras, "app_key");
        String thread = Thread.currentThread().getName();
        // A missing or empty app_id fails the whole queue and clears initializing while mHasInit
        // stays false, so a later call retries from scratch.
        if (TextUtils.isEmpty(appId)) {
            notifyCallbacks(false, "", "valnolix init failed: app_id is empty");
            return;
        }

        if (TextUtils.isEmpty(token)) {
            notifyCallbacks(false, "", "valnolix init failed: app_key is empty");
            return;
        }
        // Defaults to personalized ads; if the status lookup throws, the value stays true.
        boolean needPersonalization = true;
        try {
            // 2 关闭个性化推荐，对应 setNeedPersonalRecommend(false)
            needPersonalization = ATSDK.getPersionalizedAdStatus() != 2;
        } catch (Throwable ignored) {
        }
        try {
            // 透传聚推自定义隐私控制器
            final ValnoLixPrivacyController jtController = getPrivacyController();
            ValnoLixInitConfig.Builder cfgBuilder = new ValnoLixInitConfig.Builder()
                    .setAppId(appId)
                    .setToken(token)
                    .setEnable(ATSDK.isNetworkLogDebug())
                    .setNeedPersonalRecommend(needPersonalization)
                    .setPrivateController(jtController);
            // setCanUseSensor is called only when the global setting returns a value; a null
            // result leaves the SDK's own default in place.
            Boolean shakeAppOpt = ATSDKGlobalSetting.isShakeEnabled(109);
            if (shakeAppOpt != null) {
                cfgBuilder.setCanUseSensor(shakeAppOpt);
            }
            ValnoLixInitConfig config = cfgBuilder.build();
            ValnoLixAdSdk.getInstance().init(context.getApplicationContext(), config);
            // mHasInit is set before notifying, so an initSDK call made from inside a callback
            // takes the fast path instead of queueing.
            mHasInit = true;
            notifyCallbacks(true, null, null);
        } catch (Throwable e) {
            // Any exception from building the config or from the SDK init is reported to every
            // queued callback, and mHasInit stays false.
            notifyCallbacks(false, "", "valnolix init exception: " + e.getMessage());
        }
    }

    /**
     * The controller is read only when initSDK builds the config, so it must be set before the run
     * that should use it; later calls do not reach an SDK that is already initialized.
     */
    public void setValnoLixCustomController(ValnoLixPrivacyController privacyController) {
        this.privacyController = privacyController;
    }

    /**
     * Gives every queued callback the same outcome, then empties the queue and clears the
     * in-progress flag. All of this happens under the lock, so no caller can queue between the
     * report and the reset. A failure reads "code | msg", e.g. " | valnolix init failed: app_id is
     * empty".
     */
    private void notifyCallbacks(boolean success, String code, String msg) {
        synchronized (lock) {
            // Nothing has been queued yet, so only the in-progress flag needs releasing.
            if (callbacks == null) {
                initializing.set(false);
                return;
            }
            for (int i = 0, size = callbacks.size(); i < size; i++) {
                MediationInitCallback cb = callbacks.get(i);
                if (cb == null) {
                    continue;
                }
                if (success) {
                    cb.onSuccess();
                } else {
                    cb.onFail(code + " | " + msg);
                }
            }
            callbacks.clear();
            initializing.set(false);
        }
    }
}
