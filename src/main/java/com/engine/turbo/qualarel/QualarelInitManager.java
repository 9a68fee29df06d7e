/*
 * Initializes the ad SDK for the mediation framework and records the outcome. A single lazily
 * created instance reads the app id from the server map and requires the application context to be
 * an Application. It then forwards the SDK's success or failure to the framework callback. The
 * static isInitialized flag is set only on success, and the ad adapters check it to decide whether
 * to call initSDK before loading.
 */
package com.engine.turbo.qualarel;

import qualarel.core.AdSdkInitCallback;
import qualarel.core.QualarelSdk;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.anythink.core.api.ATInitMediation;
import com.anythink.core.api.MediationInitCallback;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Qualarel 的初始化入口
 */
public class QualarelInitManager extends ATInitMediation {
    private static final String TAG = "Qualarel";
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile QualarelInitManager sInstance;
    public static boolean isInitialized = false;

    private final AtomicBoolean mIsIniting = new AtomicBoolean(false);


    private QualarelInitManager(){

    }

    public static QualarelInitManager getInstance() {
        if (sInstance == null) {
            synchronized (QualarelInitManager.class) {
                if (sInstance == null) {
                    sInstance = new QualarelInitManager();
                }
            }
        }
        return sInstance;
    }

    @Override
    public int getAdapterBridgeVersion() {
        return 0;
    }

    @Override
    public void initSDK(Context context, final Map<String, Object> map, final MediationInitCallback mediationInitCallback){
        mIsIniting.set(true);
        String appID = getStringFromMap(map, "app_id");
        // On an empty app id or a non-Application context, initSDK returns before calling the SDK
        // and invokes neither callback method.
        if (TextUtils.isEmpty(appID)) {
            Log.e(TAG, "initSDK error : appId is empty ");
            mIsIniting.set(false);
            return;
        }
        if (!(context.getApplicationContext() instanceof Application)) {
            Log.d(TAG, "initSDK error : context must be instanceof Application");
            mIsIniting.set(false);
            return;
        }

        QualarelSdk.getInstance().initialize(appID, (Application) context.getApplicationContext(), new AdSdkInitCallback() {
            @Override
            public void onInitFailed(int errorCode, String errorMsg) {
                mIsIniting.set(false);
                if (mediationInitCallback != null) {
                    mediationInitCallback.onFail("Qualarel initFailed errorCode : " + errorCode + " errorMsg : " + errorMsg);
                }
            }

            @Override
            public void onInitSuccess() {
                mIsIniting.set(false);
                // Set before onSuccess, so a load started from that callback, and any later load,
                // skips initialization.
                isInitialized = true;
                if (mediationInitCallback != null) {
                    mediationInitCallback.onSuccess();
                }
            }
        });
    }
}
