package com.briridor.miniphone.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.MessageQueue
import android.webkit.WebView
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.WebViewListener
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Provider-agnostic rewarded ads host. Ad-provider specifics live behind {@link AdProvider}
 * implementations; this class owns the Capacitor API, the lifecycle release barrier,
 * and the single running attempt.
 *
 * Plugin contract:
 *  - getCapabilities() -> {providers:{turbo:true}}
 *  - initialize({provider, appId}) -> {initialized}
 *  - showRewarded({provider, placementId, userId, sessionId})
 *        -> {rewarded:boolean}
 *  - rewardedVisible event, rewardedPlatform event, otherwise plain rejects. A page start
 *    in the host WebView while the host is in the foreground rejects the running attempt
 *    with "ads_page_reloaded".
 */
@CapacitorPlugin(name = "Ads")
class AdsPlugin : Plugin() {
    /** provider.key -> the appId last successfully initialized for it. */
    private val readyAppIds = LinkedHashMap<String, String>()

    /** All attempt callbacks are posted to the main looper through this handler. */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The attempt currently running, if any. */
    private var attempt: Attempt? = null

    private val providers: List<TurboAdProvider> = listOf(TurboAdProvider())

    private var pageListener: WebViewListener? = null

    private fun providerFor(call: PluginCall): AdProvider? {
        // A null result means the call has already been rejected, so callers must return without
        // settling it again.
        val key = call.getString("provider")?.trim() ?: ""
        val provider = providers.firstOrNull { it.key == key }
        if (provider == null) call.reject("ads_provider_unknown")
        return provider
    }

    @PluginMethod
    fun getCapabilities(call: PluginCall) {
        val capabilities = JSObject().put("turbo", true)
        call.resolve(JSObject().put("providers", capabilities))
    }

    override fun load() {
        val listener = object : WebViewListener() {
            override fun onPageStarted(webView: WebView) {
                attempt?.onPageStarted()
            }
        }
        pageListener = listener
        bridge.addWebViewListener(listener)
    }

    override fun handleOnPause() {
        attempt?.onHostPause()
        super.handleOnPause()
    }

    override fun handleOnResume() {
        attempt?.onHostResume()
        super.handleOnResume()
    }

    override fun handleOnDestroy() {
        // Detach the listener so page starts after destroy no longer reach an attempt.
        pageListener?.let { bridge.removeWebViewListener(it) }
        pageListener = null
        super.handleOnDestroy()
    }

    @PluginMethod
    fun initialize(call: PluginCall) {
        val provider = providerFor(call) ?: return
        val appId = call.getString("appId")?.trim() ?: ""
        // After trimming, the appId must be 1 to 128 characters long.
        if (appId.isEmpty() || appId.length > 128) {
            call.reject("ads_app_id_invalid")
            return
        }
        // Only a prior successful init with the same appId short-circuits; a different appId
        // re-initializes and replaces the stored one on success.
        if (readyAppIds[provider.key] == appId) {
            // Already initialized with this appId.
            call.resolve(JSObject().put("initialized", true))
            return
        }
        // The call settles only when the provider calls back, and readyAppIds is written there on
        // the main looper.
        mainHandler.post {
            provider.initialize(context.applicationContext, appId, object : AdInitCallback {
                override fun onSuccess() {
                    readyAppIds[provider.key] = appId
                    call.resolve(JSObject().put("initialized", true))
                }

                override fun onFailed() {
                    call.reject("ads_init_failed")
                }
            })
        }
    }

    @PluginMethod
    fun showRewarded(call: PluginCall) {
        val provider = providerFor(call) ?: return
        val placementId = call.getString("placementId")?.trim() ?: ""
        val userId = call.getString("userId")?.trim() ?: ""
        val sessionId = call.getString("sessionId")?.trim() ?: ""
        // The init check runs before argument validation, so an uninitialized provider always
        // reports ads_not_initialized.
        if (readyAppIds[provider.key].isNullOrEmpty()) {
            call.reject("ads_not_initialized")
            return
        }
        if (placementId.isEmpty() || userId.isEmpty() || sessionId.isEmpty()) {
            call.reject("ads_show_invalid")
            return
        }
        val hostActivity = activity
        if (hostActivity == null) {
            call.reject("ads_activity_missing")
            return
        }
        // Acquire runs after all validation, so a rejected call never leaves the provider held;
        // finish releases it.
        if (!provider.acquire()) {
            call.reject("ads_busy")
            return
        }

        val run = Attempt(call, provider) {
            notifyListeners("rewardedVisible", JSObject())
        }
        // Publish before start runs, so lifecycle and page signals reach the attempt while it is
        // still Loading.
        attempt = run
        mainHandler.post { run.start(hostActivity, placementId, userId, sessionId) }
    }

    /**
     * One showRewarded attempt: phase tracking, host-lifecycle release barrier and
     * settle-once guard. Attempt state is touched on the main looper; rewarded is
     * @Volatile because the provider may report the reward from another thread.
     * Release decisions come from the pure decideAdRelease table.
     */
    inner class Attempt(
        private val call: PluginCall,
        private val provider: AdProvider,
        val onVisibleEvent: () -> Unit,
    ) {
        private var phase: AdAttemptPhase = AdAttemptPhase.Loading
        private var settled = false
        private var closeArrived = false
        private var hostInForeground = true
        private var hostWasCovered = false
        @Volatile
        private var rewarded = false
        private var visibleSent = false
        var loadTimeout: Runnable? = null

        /** Pending idle handler that finishes the attempt, if armed. */
        private var idleRelease: MessageQueue.IdleHandler? = null

        /**
         * (Re-)arms a one-shot idle handler that resolves the attempt once the main
         * queue goes idle. Any earlier handler is removed first, so they never stack.
         */
        internal fun armIdleFinish() {
            cancelIdleFinish()
            // Returning false makes the idle handler run only once.
            val handler = MessageQueue.IdleHandler {
                // Clear the field first so a later cancel does not try to remove a handler that
                // already ran.
                idleRelease = null
                if (!settled) finish(null)
                false
            }
            idleRelease = handler
            // Resolving only when the queue is idle lets callbacks already posted, such as a play
            // error, settle the attempt first.
            Looper.getMainLooper().queue.addIdleHandler(handler)
        }

        private fun cancelIdleFinish() {
            idleRelease?.let { Looper.getMainLooper().queue.removeIdleHandler(it) }
            idleRelease = null
        }

        private fun decision(signal: AdReleaseSignal): AdReleaseDecision =
            decideAdRelease(phase, settled, closeArrived, hostInForeground, hostWasCovered, signal)

        /** Called when the host's activity pauses (something — the ad — covers it). */
        fun onHostPause() {
            hostInForeground = false
            // A pause during Loading does not count as the ad covering the host.
            if (phase == AdAttemptPhase.Showing) hostWasCovered = true
        }

        /** Called when the host's activity resumes; arms the release when the gate allows it. */
        fun onHostResume() {
            hostInForeground = true
            // This resolves even if onClosed never arrives, once the host returns after being
            // covered while Showing.
            if (decision(AdReleaseSignal.HostReturned) == AdReleaseDecision.ArmResolve) {
                armIdleFinish()
            }
        }

        /**
         * Called when the host WebView starts loading a page. If the gate treats it as
         * a reload of the foreground host, the attempt is rejected.
         */
        fun onPageStarted() {
            if (decision(AdReleaseSignal.PageStarted) == AdReleaseDecision.RejectReloaded) {
                finish("ads_page_reloaded")
            }
        }

        /** Starts the ad flow on the main thread and arms the load timeout. */
        fun start(host: Activity, placementId: String, userId: String, sessionId: String) {
            // A page reload can reject the attempt before this posted start runs; skip it then.
            if (settled) return
            val runnable = Runnable { finish("ads_load_timeout") }
            loadTimeout = runnable
            // The 30-second timeout covers loading only; onLoadSuccess removes it.
            mainHandler.postDelayed(runnable, 30_000L)

            provider.showRewarded(
                host,
                placementId,
                userId,
                sessionId,
                object : RewardAdCallback {
                    override fun onLoadSuccess(showIfReady: () -> Boolean) {
                        // Attempt state is only touched on the main looper, so hop first.
                        mainHandler.post {
                            if (settled) return@post
                            loadTimeout?.let { mainHandler.removeCallbacks(it) }
                            phase = AdAttemptPhase.Showing
                            // If the provider cannot present the ad after loading, the attempt
                            // rejects with ads_not_ready.
                            if (!showIfReady()) {
                                finish("ads_not_ready")
                            }
                        }
                    }

                    override fun onVisible() {
                        // Hop to the main looper before touching state.
                        mainHandler.post {
                            // rewardedVisible is sent at most once and never after the attempt
                            // settles.
                            if (!settled && !visibleSent) {
                                visibleSent = true
                                onVisibleEvent()
                            }
                        }
                    }

                    override fun onPlatform(payload: String) {
                        // Empty payloads are dropped before posting.
                        if (payload.isEmpty()) return
                        mainHandler.post {
                            try {
                                notifyListeners("rewardedPlatform", JSObject().put("payload", payload))
                            } catch (_: Throwable) {
                                // best-effort
                            }
                        }
                    }

                    override fun onReward() {
                        // No hop here: the flag is volatile and is read later on the main looper
                        // by finish or onPlayError.
                        rewarded = true
                    }

                    override fun onClosed() {
                        // May arrive on any thread; handle it on the main looper.
                        if (Looper.myLooper() != Looper.getMainLooper()) {
                            mainHandler.post { onClosed() }
                            return
                        }
                        // closeArrived makes the gate ignore further signals, so only this idle
                        // finish resolves the attempt.
                        closeArrived = true
                        armIdleFinish()
                    }

                    override fun onLoadError(token: String) {
                        // Hop to the main looper before settling.
                        mainHandler.post {
                            // Known tokens pass through, e.g. "ads_load_failed_x" stays as is; any
                            // other token becomes "ads_load_failed".
                            finish(if (token == "ads_mapping_missing" || token.startsWith("ads_load_failed")) token else "ads_load_failed")
                        }
                    }

                    override fun onPlayError(token: String) {
                        // Hop to the main looper before settling; a reward already earned wins.
                        mainHandler.post {
                            // A reward earned before the error resolves with rewarded true instead
                            // of rejecting.
                            finish(
                                if (rewarded) null
                                else (if (token.startsWith("ads_play_failed")) token else "ads_play_failed"),
                            )
                        }
                    }
                },
            )
        }

        /** Settles the attempt exactly once: clears the idle handler and load timeout, releases the provider, then rejects or resolves. */
        internal fun finish(error: String?) {
            // Timeout, idle handler, page reload and provider callbacks can all race here; only
            // the first one settles.
            if (settled) return
            settled = true
            cancelIdleFinish()
            loadTimeout?.let { mainHandler.removeCallbacks(it) }
            // Release happens before the call settles, so JS can start the next showRewarded
            // without getting ads_busy.
            provider.release()
            // The identity check keeps a stale attempt from clearing a newer one.
            if (attempt === this) {
                attempt = null
            }
            if (error != null) {
                call.reject(error)
            } else {
                call.resolve(JSObject().put("rewarded", rewarded))
            }
        }
    }
}
