package com.briridor.miniphone.ads

/**
 * Provider-agnostic callbacks for provider initialization.
 */
interface AdInitCallback {
    /**
     * On success the plugin records the appId, so a repeat initialize with the same appId resolves
     * at once.
     */
    fun onSuccess()

    fun onFailed()
}
