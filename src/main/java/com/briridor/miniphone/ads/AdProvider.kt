package com.briridor.miniphone.ads

import android.app.Activity
import android.content.Context

interface AdProvider {
    val key: String

    fun initialize(
        appContext: Context,
        appId: String,
        callback: AdInitCallback,
    )

    /** Reserves the provider for one attempt; false when it is already busy. */
    fun acquire(): Boolean

    fun showRewarded(
        activity: Activity,
        placementId: String,
        userId: String,
        sessionId: String,
        callback: RewardAdCallback,
    )

    /**
     * Called once per attempt from finish, after a successful acquire, which frees the provider
     * for the next showRewarded.
     */
    fun release()
}
