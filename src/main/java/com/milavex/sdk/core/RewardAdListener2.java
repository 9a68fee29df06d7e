/*
 * Adds reward close, show and verify callbacks to the AdEventListener callbacks.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.common.RuntimeAdBridge;

public interface RewardAdListener2 extends RuntimeAdBridge.AdEventListener {
    void onRewardClose();

    void onRewardShow();

    void onRewardVerify();
}
