/*
 * Collects startup-recovery diagnostics on the native side and keeps them in two places: a local
 * copy in SharedPreferences and an asynchronous POST to a journey endpoint. Callers record steps
 * with noteMilestone and build a payload with enrich, which merges a snapshot with timeline,
 * WebView, network and power fields. They then pass it to persistAndBeaconAsync, which truncates
 * it, stores JSON plus a readable text, and queues a beacon. Beacons run on one daemon thread, are
 * deduplicated by event name and reason, capped per process, and retried once after a delay, while
 * copyDiagnosticToClipboard reads the stored text back later.
 */
package com.briridor.miniphone

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import android.util.Log
import android.webkit.WebView
import com.getcapacitor.JSObject
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * 启动恢复时的原生侧遥测：异步上报旅程 API + 兜底落盘（SharedPreferences）。
 */
object StartupRecoveryTelemetry {
    private const val TAG = "MpStartupBeacon"
    private const val PREFS = "mp.startupRecovery"
    private const val LAST_DIAG_KEY = "lastDiagnosticJson"
    private const val LAST_TEXT_KEY = "lastDiagnosticText"
    private const val ANON_KEY = "nativeAnonymousId"
    /**
     * Upper bound, in characters of the JSON string, for what is both persisted and sent;
     * truncateJson shrinks anything longer.
     */
    private const val MAX_PAYLOAD_CHARS = 14000
    private const val CONNECT_TIMEOUT_MS = 2500
    private const val READ_TIMEOUT_MS = 3500
    /**
     * Joined with JOURNEY_PATH in postJourney to form the POST endpoint.
     */
    private const val DEFAULT_API_ORIGIN = "https://api.telemetry.example"
    private const val JOURNEY_PATH = "/v1/user-journey/events"

    /** 短时间内同原因只补一次。 */
    private const val DEDUPE_WINDOW_MS = 30_000L
    /**
     * Only beacons that got a 2xx response count toward this cap, and offerBeacon checks it before
     * queuing.
     */
    private const val MAX_BEACONS_PER_PROCESS = 6
    /**
     * Total tries per offer: with 2, a failed first try is followed by one RETRY_DELAY_MS sleep
     * and a second try.
     */
    private const val MAX_ATTEMPTS_PER_OFFER = 2
    private const val RETRY_DELAY_MS = 2000L
    /**
     * Window size for the milestone list; adding the 25th entry evicts the oldest.
     */
    private const val MAX_MILESTONES = 24

    /**
     * A single daemon thread runs beacons one after another, so one beacon's retry sleep delays
     * every beacon queued behind it.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "mp-startup-beacon").apply { isDaemon = true }
    }
    private val beaconCount = AtomicInteger(0)
    /**
     * Dedupe keys that are queued or posting; a second offer with the same key is dropped until
     * the first one finishes.
     */
    private val beaconInFlight = ConcurrentHashMap.newKeySet<String>()

    /**
     * Key and time of the last successful beacon, read and written under this object's monitor for
     * the DEDUPE_WINDOW_MS check.
     */
    private var lastBeaconKey: String? = null
    private var lastBeaconAtMs: Long = 0L

    private val milestones = ArrayList<JSONObject>(MAX_MILESTONES)
    private val milestonesLock = Any()
    /**
     * Captured when this object is first initialized; every sinceAttachMs value is measured from
     * this moment.
     */
    private val processStartedAtMs = System.currentTimeMillis()

    fun noteMilestone(name: String) {
        // Blank names and web_heartbeat are ignored, which keeps repeated heartbeats from pushing
        // real steps out of the 24-entry window.
        if (name.isBlank() || name == "web_heartbeat") return
        synchronized(milestonesLock) {
            milestones.add(
                JSONObject()
                    .put("name", name)
                    .put("tMs", System.currentTimeMillis())
                    .put("sinceAttachMs", System.currentTimeMillis() - processStartedAtMs)
            )
            // Removing from the front keeps the newest MAX_MILESTONES entries in insertion order.
            while (milestones.size > MAX_MILESTONES) {
                milestones.removeAt(0)
            }
        }
    }

    fun milestoneTimelineCopy(): JSONArray {
        synchronized(milestonesLock) {
            val arr = JSONArray()
            for (obj in milestones) {
                // Each entry is deep-copied through its JSON text, so callers can change or
                // serialize the result without holding the lock or touching the live list.
                arr.put(JSONObject(obj.toString()))
            }
            return arr
        }
    }

    fun anonymousId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored value that is blank after trimming counts as missing and is replaced with a new
        // anon-<UUID> id.
        var id = prefs.getString(ANON_KEY, null)?.trim().orEmpty()
        if (id.isEmpty()) {
            id = "anon-${UUID.randomUUID()}"
            // apply writes in the background, but the new id is returned at once and reused on
            // later reads from the same prefs.
            prefs.edit().putString(ANON_KEY, id).apply()
        }
        return id
    }

    fun enrich(
        context: Context,
        baseSnapshot: JSObject,
        eventName: String,
        reason: String?,
        extras: Map<String, Any?> = emptyMap(),
    ): JSObject {
        val now = System.currentTimeMillis()
        // The snapshot is copied through its JSON text, so baseSnapshot itself is never changed;
        // if the copy fails to parse, the payload starts empty.
        val merged = try {
            JSObject(baseSnapshot.toString())
        } catch (_: Exception) {
            JSObject()
        }
        // Native fields are written after the copy, so they overwrite same-named snapshot keys,
        // and extras are written last, so they can overwrite these too.
        merged.put("beacon", "native_async")
        merged.put("eventName", eventName)
        merged.put("nativeCreatedAtMs", now)
        merged.put("sinceAttachMs", now - processStartedAtMs)
        merged.put("anonymousId", anonymousId(context))
        // A blank reason is not written, so any reason already in the snapshot stays.
        reason?.takeIf { it.isNotBlank() }?.let { merged.put("reason", it) }
        merged.put("milestoneTimeline", milestoneTimelineCopy())
        putWebViewInfo(context, merged)
        putNetworkRough(context, merged)
        putPowerExtras(context, merged)
        // Null extras are skipped, Float is widened to Double, and any type not listed is stored
        // as its toString text.
        for ((key, value) in extras) {
            when (value) {
                null -> Unit
                is Boolean -> merged.put(key, value)
                is Int -> merged.put(key, value)
                is Long -> merged.put(key, value)
                is Double -> merged.put(key, value)
                is Float -> merged.put(key, value.toDouble())
                is String -> merged.put(key, value)
                is JSONArray -> merged.put(key, value)
                is JSONObject -> merged.put(key, value)
                else -> merged.put(key, value.toString())
            }
        }
        return merged
    }

    /**
     * 落盘诊断 + 异步上报旅程 API（不阻塞调用线程）。
     * 同时刷新 lastDiagnosticText。
     */
    fun persistAndBeaconAsync(context: Context, eventName: String, payload: JSObject) {
        // The application context is passed to the queued beacon rather than the caller's context.
        val app = context.applicationContext
        val json = payload.toString()
        // Only the truncated JSON is stored and sent, while the readable text is built from the
        // full payload, so it still lists the timeline when truncation dropped it.
        val truncated = truncateJson(json)
        val humanText = buildHumanText(payload)
        try {
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(LAST_DIAG_KEY, truncated)
                .putString(LAST_TEXT_KEY, humanText)
                .apply()
        } catch (e: Exception) {
            // A failed write is only logged, and the beacon is still offered.
            Log.w(TAG, "persist diagnostic failed", e)
        }
        // A missing reason becomes empty, giving a dedupe key of the form eventName| with nothing
        // after the bar.
        val reason = payload.optString("reason", "")
        offerBeacon(app, eventName, truncated, reason)
    }

    fun copyDiagnosticToClipboard(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val text = prefs.getString(LAST_TEXT_KEY, null)?.trim().orEmpty()
            .ifEmpty { prefs.getString(LAST_DIAG_KEY, null)?.trim().orEmpty() }
        // Returns false when neither the readable text nor the raw JSON is stored; the readable
        // text is preferred when both exist.
        if (text.isEmpty()) return false
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return false
        clipboard.setPrimaryClip(ClipData.newPlainText("梦信启动信息", text))
        return true
    }

    private fun offerBeacon(context: Context, eventName: String, payloadJson: String, reason: String) {
        // Checks run in order: same key within 30 s of its last success, then the cap of 6
        // successes, then the claim on the in-flight key. Example: two back-to-back offers of
        // boot|timeout drop the second at the claim; after the first succeeds, another offer 10 s
        // later is dropped by the window, and one 31 s later proceeds.
        val dedupeKey = "$eventName|$reason"
        val now = System.currentTimeMillis()
        if (synchronized(this) { dedupeKey == lastBeaconKey && now - lastBeaconAtMs < DEDUPE_WINDOW_MS }) {
            return
        }
        if (beaconCount.get() >= MAX_BEACONS_PER_PROCESS) {
            return
        }
        if (!beaconInFlight.add(dedupeKey)) {
            return
        }
        // Resolved on the calling thread so the worker only captures strings.
        val anonId = anonymousId(context)
        executor.execute {
            var success = false
            try {
                for (attempt in 1..MAX_ATTEMPTS_PER_OFFER) {
                    if (success) break
                    try {
                        // An exception and a non-2xx status both count as a failed attempt, and
                        // the loop ends as soon as one attempt succeeds.
                        success = postJourney(eventName, anonId, payloadJson)
                    } catch (e: Exception) {
                        Log.w(TAG, "beacon attempt=$attempt failed event=$eventName", e)
                    }
                    if (!success && attempt < MAX_ATTEMPTS_PER_OFFER) {
                        try {
                            Thread.sleep(RETRY_DELAY_MS)
                        } catch (_: InterruptedException) {
                            // Restores the interrupt flag and abandons the remaining attempts,
                            // which then log as exhausted.
                            Thread.currentThread().interrupt()
                            break
                        }
                    }
                }
                // Only a success updates the cap and the dedupe window, so after a failed offer
                // the same key can be offered again at once.
                if (success) {
                    beaconCount.incrementAndGet()
                    synchronized(this) {
                        lastBeaconKey = dedupeKey
                        lastBeaconAtMs = System.currentTimeMillis()
                    }
                } else {
                    Log.w(TAG, "beacon exhausted retries event=$eventName")
                }
            } finally {
                // Released in finally so the key is freed even if the worker throws.
                beaconInFlight.remove(dedupeKey)
            }
        }
    }

    private fun postJourney(eventName: String, anonymousId: String, payloadJson: String): Boolean {
        val endpoint = URL("$DEFAULT_API_ORIGIN$JOURNEY_PATH")
        // The payload is nested as an object under a fixed route. If payloadJson does not parse as
        // a JSON object, this throws before any connection opens.
        val body = JSONObject()
            .put("eventName", eventName)
            .put("anonymousId", anonymousId)
            .put("route", "android://startup-recovery")
            .put("payload", JSONObject(payloadJson))
            .toString()
            .toByteArray(Charsets.UTF_8)
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-Miniphone-Anonymous-Id", anonymousId)
            setRequestProperty("Accept", "application/json")
        }
        return try {
            BufferedOutputStream(connection.outputStream).use { stream ->
                stream.write(body)
                stream.flush()
            }
            // Reading responseCode sends the request and waits for the status, bounded by the two
            // timeouts. Only 200 to 299 counts as delivered.
            val code = connection.responseCode
            if (code in 200..299) {
                Log.i(TAG, "beacon ok event=$eventName")
                true
            } else {
                Log.w(TAG, "beacon http=$code event=$eventName")
                false
            }
        } finally {
            // Runs after success, an error status or an exception alike.
            connection.disconnect()
        }
    }

    private fun putNetworkRough(context: Context, merged: JSObject) {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: run {
                    merged.put("network", "unknown")
                    return
                }
            val network = cm.activeNetwork
            val caps = network?.let { cm.getNetworkCapabilities(it) }
            // The first matching transport wins, checked as Wi-Fi, cellular, Ethernet, then VPN.
            // none means there is no active network or it has no capabilities, and in that case
            // networkValidated is false.
            val type = when {
                caps == null -> "none"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                else -> "other"
            }
            merged.put("network", type)
            merged.put(
                "networkValidated",
                caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
            )
        } catch (_: Exception) {
            // An exception thrown after the type was written replaces it with error.
            merged.put("network", "error")
        }
    }

    private fun putPowerExtras(context: Context, merged: JSObject) {
        // Any exception here leaves both power keys out of the payload.
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            merged.put("isPowerSaveMode", pm.isPowerSaveMode)
            merged.put("isDeviceIdleMode", pm.isDeviceIdleMode)
        } catch (_: Exception) {
        }
    }

    private fun putWebViewInfo(context: Context, merged: JSObject) {
        try {
            // Below API 26 the package cannot be queried, so both fields are written as empty
            // strings and no version code is added.
            val pkg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WebView.getCurrentWebViewPackage()
            } else {
                null
            }
            if (pkg != null) {
                merged.put("webViewPackage", pkg.packageName ?: "")
                merged.put("webViewVersionName", pkg.versionName ?: "")
                // longVersionCode is used from API 28, and the code is stored as a string on every
                // API level.
                val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pkg.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    pkg.versionCode.toLong()
                }
                merged.put("webViewVersionCode", versionCode.toString())
            } else {
                merged.put("webViewPackage", "")
                merged.put("webViewVersionName", "")
            }
        } catch (e: Exception) {
            // Only the exception class name is recorded, not its message.
            merged.put("webViewInfoError", e.javaClass.simpleName)
        }
        try {
            // The user agent hint comes from the http.agent system property and is empty when that
            // property is unset.
            val ua = System.getProperty("http.agent") ?: ""
            merged.put("userAgentHint", ua)
        } catch (_: Exception) {
        }
    }

    /**
     * 供粘贴给客服的纯文本诊断。
     */
    private fun buildHumanText(payload: JSObject): String {
        val lines = ArrayList<String>()
        lines.add("梦信启动诊断（请发给客服）")
        // Each labeled line appears only when its key has a non-empty value, so the text lists
        // just the fields present.
        buildHumanTextLine(payload, lines, "机型", "modelName")
        buildHumanTextLine(payload, lines, "系统", "systemVersion")
        buildHumanTextLine(payload, lines, "SDK", "sdkInt")
        buildHumanTextLine(payload, lines, "App", "appVersion")
        buildHumanTextLine(payload, lines, "Build", "appBuild")
        buildHumanTextLine(payload, lines, "原因", "reason")
        buildHumanTextLine(payload, lines, "里程碑", "latestMilestone")
        buildHumanTextLine(payload, lines, "WebView包", "webViewPackage")
        buildHumanTextLine(payload, lines, "WebView版", "webViewVersionName")
        buildHumanTextLine(payload, lines, "网络", "network")
        buildHumanTextLine(payload, lines, "匿名ID", "anonymousId")
        val timeline = payload.optJSONArray("milestoneTimeline")
        if (timeline != null && timeline.length() > 0) {
            val chain = ArrayList<String>()
            for (index in 0 until timeline.length()) {
                // Entries with no name or a blank name are skipped, and the rest are joined into
                // one arrow-separated line.
                timeline.optJSONObject(index)?.optString("name")?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    chain.add(it)
                }
            }
            if (chain.isNotEmpty()) {
                lines.add("时间线: ${chain.joinToString(" → ")}")
            }
        }
        return lines.joinToString("\n")
    }

    private fun buildHumanTextLine(payload: JSObject, lines: ArrayList<String>, label: String, key: String) {
        val raw = payload.opt(key)?.toString()?.trim().orEmpty()
        // Skips absent keys and JSON nulls, since a JSON null renders as the text null.
        if (raw.isEmpty() || raw == "null") return
        lines.add("$label: $raw")
    }

    private fun truncateJson(raw: String): String {
        // Shrinks in stages: text within 14000 chars is returned unchanged. Otherwise the timeline
        // is dropped and that result is kept if it fits; if not, only a fixed set of summary
        // fields is kept, flagged truncated.
        if (raw.length <= MAX_PAYLOAD_CHARS) return raw
        return try {
            val obj = JSONObject(raw)
            obj.remove("milestoneTimeline")
            val shorter = obj.toString()
            if (shorter.length <= MAX_PAYLOAD_CHARS) shorter
            else {
                JSONObject()
                    .put("truncated", true)
                    .put("beacon", obj.optString("beacon", "native_async"))
                    .put("eventName", obj.optString("eventName", ""))
                    .put("reason", obj.optString("reason", ""))
                    .put("modelName", obj.optString("modelName", ""))
                    .put("appBuild", obj.optString("appBuild", ""))
                    .put("latestMilestone", obj.optString("latestMilestone", ""))
                    .put("anonymousId", obj.optString("anonymousId", ""))
                    .put("nativeCreatedAtMs", obj.opt("nativeCreatedAtMs"))
                    .put("webViewPackage", obj.optString("webViewPackage", ""))
                    .put("webViewVersionName", obj.optString("webViewVersionName", ""))
                    .toString()
            }
        } catch (_: Exception) {
            // Text that cannot be parsed as a JSON object keeps only its first 2000 chars, wrapped
            // as rawPrefix.
            JSONObject()
                .put("truncated", true)
                .put("beacon", "native_async")
                .put("rawPrefix", raw.substring(0, minOf(raw.length, 2000)))
                .toString()
        }
    }
}
