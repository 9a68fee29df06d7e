/*
 * Watches a WebView app's startup on the main thread and shows a native full-screen fallback layer
 * with recovery buttons when the web side is slow, stops sending heartbeats or reports a failure,
 * recording startup events in SharedPreferences as it goes. attach resets per-activity state and
 * arms a 20-second hard watchdog. Web milestones pass through noteMilestone, applyMilestone and
 * noteEpoch, which drop late messages from retired startup epochs, swap the hard watchdog for a
 * heartbeat-based liveness check, and stop every watchdog once a first surface appears. Renderer
 * deaths go through noteRenderProcessGone, which either flags one automatic lite restart or shows
 * the recovery action. State lives in this singleton, so it outlasts a recreated activity in the
 * same process, while the lite-start and safe-start flags and the last 12 events persist in
 * preferences for the next launch.
 */
package com.briridor.miniphone

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton holding all startup state; every mutation is expected on the main thread, which
 * noteMilestone enforces by re-posting and the watchdogs get by running on the main-looper
 * handler.
 */
object StartupRecoveryCoordinator {
  /**
   * One preferences file holds the queued events JSON, the one-shot safe-start flag and the
   * lite-start flag read by startupMode.
   */
  private const val PREFS = "mp.startupRecovery"
  private const val EVENTS = "pendingEvents"
  private const val SAFE_START = "safeStartPending"
  private const val LITE_START = "liteStartPending"
  /**
   * Background-paused watchdogs and the liveness loop recheck at this interval, so a stale
   * heartbeat is noticed up to 2 s late.
   */
  private const val LIVENESS_CHECK_INTERVAL_MS = 2_000L
  /**
   * Delay before a renderer recovery is declared failed, and also the delay before the first
   * liveness check after the web side starts.
   */
  private const val RENDERER_RECOVERY_GRACE_MS = 10_000L
  /**
   * A heartbeat older than this counts as dead; exactly 15 000 ms still counts as alive in
   * isWebRuntimeAlive, and only a strictly longer gap trips the liveness watchdog.
   */
  private const val HEARTBEAT_STALE_MS = 15_000L

  /**
   * Bound to the main looper, so every watchdog Runnable and re-posted milestone runs on the UI
   * thread and can touch views directly.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Weak so the singleton never keeps a destroyed activity alive; when it is cleared, overlay
   * creation, event writes from milestones and the recovery UI are silently skipped.
   */
  private var activityRef = WeakReference<MainActivity>(null)
  /**
   * The fallback FrameLayout currently attached to the activity's content view, or null when
   * hidden.
   */
  private var overlay: View? = null
  private var firstSurfacePresented = false
  private var recoveryShownRecorded = false
  private var recoveryActionShown = false
  private var h5WatchdogStarted = false
  @Volatile private var lastHeartbeatAtMs = 0L
  /**
   * Wall-clock time the host was paused, or 0 while in the foreground; watchdogs reschedule
   * instead of firing while it is non-zero.
   */
  @Volatile private var backgroundedAtMs = 0L
  /**
   * Not reset by attach, so a renderer death survives activity recreation and the new activity
   * gets the renderer grace watchdog and a recovery_succeeded event once a surface shows.
   */
  private var rendererRecoveryPending = false
  private var rendererRecoveryStartedAtMs = 0L
  /**
   * Limits automatic lite recovery to once per renderer episode; only a first surface or the
   * youth-mode lock surface clears it.
   */
  private var automaticLiteRecoveryAttempted = false
  private var latestMilestone = "native_launch"
  private var recoveryReason: String? = null

  // 启动代（generation）：带 startupEpoch 的里程碑归属当前代，已退役代的迟到消息一律 stale。
  // activeEpoch=null 时由下一条带 startupEpoch 的消息置起。
  private var activeEpoch: String? = null
  private val retiredEpochs = ArrayDeque<String>() // 最多保留 8 个已退役的代，拒绝其迟到消息
  private val appliedMilestones = HashSet<String>() // 当代已处理过的 once 里程碑
  private var acceptUntagged = true // 是否放行无 startupEpoch 的消息
  private val onceMilestones = setOf(
    "web_js_started",
    "web_vue_mounted",
    "first_surface_presented",
    "youth_mode_lock_presented",
    "lite_surface_presented",
    "web_mount_failed",
    "web_entry_load_failed",
  )

  /**
   * Armed 20 s after attach or a re-entry; fires only if nothing cancelled it, meaning no
   * heartbeat or web_js_started/web_vue_mounted arrived in time.
   */
  private val hardWatchdog = object : Runnable {
    override fun run() {
      if (backgroundedAtMs > 0L) {
        handler.postDelayed(this, LIVENESS_CHECK_INTERVAL_MS)
        return
      }
      showRecoveryAction("web_never_started")
    }
  }

  // 存活检测：定期检查 H5 心跳，心跳断了直接 showRecoveryAction("heartbeat_stale")。
  private val livenessWatchdog = object : Runnable {
    override fun run() {
      // A shown surface or an already-visible recovery action ends the loop by simply not
      // rescheduling.
      if (firstSurfacePresented || recoveryActionShown) return
      if (backgroundedAtMs > 0L) {
        handler.postDelayed(this, LIVENESS_CHECK_INTERVAL_MS)
        return
      }
      // Only judged once at least one heartbeat has arrived; with none yet the loop keeps polling
      // every 2 s. Example: last heartbeat at t=0, check at t=16 000 gives 16 000 > 15 000 and
      // shows heartbeat_stale.
      if (lastHeartbeatAtMs > 0L &&
        System.currentTimeMillis() - lastHeartbeatAtMs > HEARTBEAT_STALE_MS) {
        showRecoveryAction("heartbeat_stale")
        return
      }
      handler.postDelayed(this, LIVENESS_CHECK_INTERVAL_MS)
    }
  }

  private val rendererRecoveryWatchdog = object : Runnable {
    override fun run() {
      // Cancelled implicitly once the pending flag is cleared by a surface, so a queued run after
      // recovery does nothing.
      if (!rendererRecoveryPending || firstSurfacePresented || recoveryActionShown) return
      if (backgroundedAtMs > 0L) {
        handler.postDelayed(this, LIVENESS_CHECK_INTERVAL_MS)
        return
      }
      showRecoveryAction("render_process_gone")
    }
  }

  /**
   * Called for each new activity; retires the current epoch first so messages tagged for the
   * previous page load are rejected.
   */
  @JvmStatic
  fun attach(activity: MainActivity) {
    beginNewGeneration()
    hideOverlay()
    activityRef = WeakReference(activity)
    firstSurfacePresented = false
    recoveryShownRecorded = false
    recoveryActionShown = false
    h5WatchdogStarted = false
    recoveryReason = null
    lastHeartbeatAtMs = 0L
    backgroundedAtMs = 0L
    latestMilestone = "native_launch"
    // Labels the telemetry milestone native_reattach when this activity replaces one whose
    // renderer died.
    StartupRecoveryTelemetry.noteMilestone(if (rendererRecoveryPending) "native_reattach" else "native_launch")
    // Clears any queued hard or liveness check from the previous activity before arming a fresh
    // 20-second window.
    cancelWatchdogs()
    handler.removeCallbacks(rendererRecoveryWatchdog)
    handler.postDelayed(hardWatchdog, 20_000L)
    if (rendererRecoveryPending) {
      handler.postDelayed(rendererRecoveryWatchdog, RENDERER_RECOVERY_GRACE_MS)
    }
  }

  /**
   * 结束当前代：把旧 epoch 记入 retiredEpochs，旧 epoch 的迟到消息一律 stale。
   * 不置起新代——新代由下一条带 startupEpoch 的消息置起（见 noteEpoch）。同时停止放行无代消息。
   */
  private fun beginNewGeneration() {
    val previousEpoch = activeEpoch
    activeEpoch = null
    appliedMilestones.clear()
    acceptUntagged = false
    // A null or empty epoch is never retired. Example: with 8 retired epochs, retiring a 9th drops
    // the oldest; re-retiring an epoch already in the deque only moves it to the newest end.
    if (!previousEpoch.isNullOrEmpty()) {
      retiredEpochs.remove(previousEpoch)
      retiredEpochs.addLast(previousEpoch)
      while (retiredEpochs.size > 8) retiredEpochs.removeFirst()
    }
  }

  /**
   * Leaves rendererRecoveryWatchdog alone; callers remove it separately when they mean to.
   */
  private fun cancelWatchdogs() {
    handler.removeCallbacks(hardWatchdog)
    handler.removeCallbacks(livenessWatchdog)
  }

  @JvmStatic
  fun noteHostPaused() {
    // Keeps the first pause time if pause is reported twice without a resume.
    if (backgroundedAtMs == 0L) backgroundedAtMs = System.currentTimeMillis()
  }

  @JvmStatic
  fun noteHostResumed() {
    if (backgroundedAtMs == 0L) return
    backgroundedAtMs = 0L
    // Restarts the heartbeat clock on resume so time spent in the background is not read as a
    // stale heartbeat; if no heartbeat has ever arrived it stays 0.
    if (lastHeartbeatAtMs > 0L) lastHeartbeatAtMs = System.currentTimeMillis()
  }

  /**
   * Any heartbeat proves the web runtime is executing, so the 20-second never-started watchdog is
   * cancelled immediately.
   */
  private fun onHeartbeat() {
    lastHeartbeatAtMs = System.currentTimeMillis()
    handler.removeCallbacks(hardWatchdog)
    // Reasons for which a dedicated failure or renderer path already owns recovery, so a heartbeat
    // must not start the liveness loop.
    val watchdogStopped = recoveryReason == "web_mount_failed" ||
      recoveryReason == "web_entry_load_failed" ||
      recoveryReason == "render_process_gone" ||
      recoveryReason == "render_process_gone_repeated"
    // 从「web 长时间没起来」恢复：心跳回来说明 web 只是慢不是失败，自动清掉
    // watchdog 早前弹出的恢复 UI，省得用户去点「重新进入」。mount/load_failed 是致命错误，不自动清。
    val recoveredFromTimeout = recoveryActionShown &&
      (recoveryReason == "web_never_started" || recoveryReason == "heartbeat_stale")
    if (recoveredFromTimeout) {
      hideOverlay()
      recoveryActionShown = false
      recoveryShownRecorded = false
      recoveryReason = null
    }
    // 心跳=web 还活着。首屏已上则无需再起存活检测；renderer 超时/终止也由专门恢复分支接管。
    if (firstSurfacePresented || watchdogStopped || recoveryActionShown) return
    // Starts the liveness loop on the first heartbeat, or restarts it after a timeout overlay was
    // cleared, first removing any queued copy so only one loop runs.
    if (!h5WatchdogStarted || recoveredFromTimeout) {
      h5WatchdogStarted = true
      handler.removeCallbacks(livenessWatchdog)
      handler.postDelayed(livenessWatchdog, RENDERER_RECOVERY_GRACE_MS)
    }
  }

  /**
   * 记录 renderer 终止。首屏已出现时返回 true；首屏前首次发生时标记下次以 lite 模式启动、
   * 重新开始恢复计时并返回 true；已尝试过自动恢复时展示恢复操作并返回 false。
   */
  @JvmStatic
  fun noteRenderProcessGone(activity: MainActivity, didCrash: Boolean, audioCaptureInterrupted: Boolean): Boolean {
    val firstSurfaceAlreadyPresented = firstSurfacePresented
    // True only for a pre-surface death in full mode with no earlier automatic attempt. Example:
    // first crash during a full start gives true; a second crash before any surface, or any crash
    // already in lite mode, gives false and the repeated-failure action.
    val canAutomaticallyRecoverLite = !firstSurfaceAlreadyPresented &&
      !automaticLiteRecoveryAttempted &&
      startupMode(activity) != "lite"
    rendererRecoveryPending = true
    rendererRecoveryStartedAtMs = System.currentTimeMillis()
    latestMilestone = "web_content_process_terminated"
    // A var because enrich returns the payload to store and send, replacing the snapshot.
    var payload = snapshot(activity)
    payload.put("source", "android_render_process")
    payload.put("didCrash", didCrash)
    payload.put("audioCaptureInterrupted", audioCaptureInterrupted)
    payload.put("firstSurfacePresented", firstSurfaceAlreadyPresented)
    payload.put(
      "recoveryMode",
      when {
        firstSurfaceAlreadyPresented -> "post_first_surface_activity_recreate"
        canAutomaticallyRecoverLite -> "startup_lite_activity_recreate"
        else -> "startup_lite_recreate_blocked"
      },
    )
    // 首屏前的终止补充诊断信息并立即上报。
    if (!firstSurfaceAlreadyPresented) {
      payload = StartupRecoveryTelemetry.enrich(
        activity,
        payload,
        "android.webview.process_terminated",
        "render_process_gone",
        mapOf(
          "rendererRecoveryPending" to true,
          "automaticLiteRecoveryAttempted" to automaticLiteRecoveryAttempted,
          "didCrash" to didCrash,
          "audioCaptureInterrupted" to audioCaptureInterrupted,
        ),
      )
    }
    // The event is queued for every renderer death, but only pre-surface deaths are also beaconed
    // immediately.
    appendEvent(activity, "android.webview.process_terminated", payload)
    if (!firstSurfaceAlreadyPresented) {
      StartupRecoveryTelemetry.persistAndBeaconAsync(activity, "android.webview.process_terminated", payload)
    }
    // After the first surface no startup state is reset; only rendererRecoveryPending stays set so
    // the next surface logs recovery_succeeded.
    if (firstSurfaceAlreadyPresented) return true
    if (canAutomaticallyRecoverLite) {
      automaticLiteRecoveryAttempted = true
      // Lite mode is persisted so the next launch reads "lite" from startupMode; it is cleared
      // once a full or youth-lock surface appears.
      activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(LITE_START, true)
        .apply()
      // 重置启动状态，开启新的启动恢复计时窗口。
      firstSurfacePresented = false
      recoveryShownRecorded = false
      recoveryActionShown = false
      h5WatchdogStarted = false
      recoveryReason = null
      lastHeartbeatAtMs = 0L
      cancelWatchdogs()
      handler.removeCallbacks(rendererRecoveryWatchdog)
      hideOverlay()
      // Opens a fresh startup window: 20 s for the web side to start plus the 10-second renderer
      // grace check.
      handler.postDelayed(hardWatchdog, 20_000L)
      handler.postDelayed(rendererRecoveryWatchdog, RENDERER_RECOVERY_GRACE_MS)
      return true
    }
    // Reached only before the first surface when automatic lite recovery is not allowed, so the
    // user must act.
    showRecoveryAction("render_process_gone_repeated")
    return false
  }

  /**
   * Builds the overlay once and reuses it; returns null when the activity is gone or has no
   * content view, and callers then skip all UI.
   */
  private fun ensureRecoveryOverlay(): FrameLayout? {
    (overlay as? FrameLayout)?.let { return it }
    val activity = activityRef.get() ?: return null
    val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return null
    val root = FrameLayout(activity).apply {
      setBackgroundColor(Color.rgb(250, 245, 237))
      // Being clickable makes the layer consume touches so the WebView underneath cannot be tapped
      // while it is shown.
      isClickable = true
    }
    val body = LinearLayout(activity).apply {
      // The tags startup-content, startup-progress and startup-status are how showRecoveryAction
      // later finds these views to rewrite them and append buttons.
      tag = "startup-content"
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
    }
    body.addView(TextView(activity).apply {
      text = "梦信"
      textSize = 22f
      setTextColor(Color.rgb(46, 46, 46))
      gravity = Gravity.CENTER
    })
    val progress = ProgressBar(activity).apply {
      tag = "startup-progress"
      isIndeterminate = true
    }
    body.addView(progress, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply {
      topMargin = 24
      gravity = Gravity.CENTER_HORIZONTAL
    })
    body.addView(TextView(activity).apply {
      tag = "startup-status"
      text = "正在启动…"
      textSize = 15f
      setTextColor(Color.rgb(80, 80, 80))
      gravity = Gravity.CENTER
    }, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply {
      topMargin = 14
      gravity = Gravity.CENTER_HORIZONTAL
    })
    root.addView(body, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
      Gravity.CENTER
    ))
    // Added last to the content view so it draws above the WebView at full size.
    content.addView(root, ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    ))
    overlay = root
    return root
  }

  private fun hideOverlay() {
    // No-op when nothing is shown; removes from whatever parent it actually has, then drops the
    // reference so the next call builds a new layer.
    val existing = overlay ?: return
    (existing.parent as? ViewGroup)?.removeView(existing)
    overlay = null
  }

  /** 最近一次心跳仍在新鲜窗口内。 */
  private fun isWebRuntimeAlive(): Boolean =
    lastHeartbeatAtMs > 0L &&
      System.currentTimeMillis() - lastHeartbeatAtMs <= HEARTBEAT_STALE_MS

  /**
   * Drains the queued events: the key is removed before parsing, so a corrupt stored string yields
   * an empty array and is still discarded.
   */
  fun consumeEvents(context: Context): JSArray {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val raw = prefs.getString(EVENTS, "[]") ?: "[]"
    prefs.edit().remove(EVENTS).apply()
    return try {
      JSArray(raw)
    } catch (_: Exception) {
      JSArray()
    }
  }

  /**
   * One-shot flag set by the re-enter button; it is removed on the first read that finds it true.
   */
  fun consumeSafeStart(context: Context): Boolean {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val enabled = prefs.getBoolean(SAFE_START, false)
    if (enabled) prefs.edit().remove(SAFE_START).apply()
    return enabled
  }

  /**
   * Entry point usable from any thread; onAck receives (applied, stale) once the milestone is
   * processed.
   */
  fun noteMilestone(
    name: String,
    startupEpoch: String? = null,
    onAck: ((applied: Boolean, stale: Boolean) -> Unit)? = null,
  ) {
    // Off-main callers are re-posted so all state and view changes happen on the UI thread; onAck
    // then also runs on the main thread, later.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      handler.post { noteMilestone(name, startupEpoch, onAck) }
      return
    }
    val (applied, stale) = applyMilestone(name, startupEpoch)
    onAck?.invoke(applied, stale)
  }

  /**
   * 在主线程上执行里程碑内部变更，返回经 onAck 回报的一对布尔值：
   * 空名 → (false, false)；废弃代或当代重复的 once 里程碑 → (true, true)；其余 → (true, false)。
   */
  private fun applyMilestone(name: String, startupEpoch: String?): Pair<Boolean, Boolean> {
    // Blank names are ignored entirely and report not applied.
    if (name.isBlank()) return false to false
    val note = noteEpoch(startupEpoch, name)
    // 废弃代的所有迟到里程碑一律拒绝，包括旧代的 first_surface_presented。
    if (note == EpochNote.STALE) return true to true
    // Heartbeats skip once-deduplication, latestMilestone and telemetry milestones; they only feed
    // liveness tracking.
    if (name == "web_heartbeat") {
      onHeartbeat()
      return true to false
    }
    // 同一 once 里程碑在同一代内只驱动一次观测状态。
    if (name in onceMilestones && !appliedMilestones.add(name)) return true to true
    // Recorded before the switch so snapshots taken by the handlers already report this milestone.
    latestMilestone = name
    StartupRecoveryTelemetry.noteMilestone(name)
    when (name) {
      "youth_mode_lock_presented" -> {
        // 青少年锁屏也算首屏：先停计时再隐藏兜底层。
        firstSurfacePresented = true
        cancelWatchdogs()
        handler.removeCallbacks(rendererRecoveryWatchdog)
        hideOverlay()
        // Clears lite mode so the next launch starts in full mode; the safe chain tolerates a
        // cleared activity reference.
        activityRef.get()?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          ?.edit()
          ?.remove(LITE_START)
          ?.apply()
        // Re-enables automatic lite recovery for any later renderer death.
        automaticLiteRecoveryAttempted = false
        if (rendererRecoveryPending) {
          val activity = activityRef.get()
          if (activity != null) {
            val recovered = snapshot(activity)
            recovered.put("reason", "render_process_gone")
            // Clamped at 0 in case the wall clock moved backwards since the renderer died.
            recovered.put("durationMs", maxOf(0L, System.currentTimeMillis() - rendererRecoveryStartedAtMs))
            appendEvent(activity, "android.webview.recovery_succeeded", recovered)
            // Only cleared when an activity was available to log success; otherwise the flag stays
            // pending.
            rendererRecoveryPending = false
            rendererRecoveryStartedAtMs = 0L
          }
        }
      }
      "lite_surface_presented" -> {
        // lite 页面也是可见页面：停止启动看门狗并收起恢复层。
        handler.removeCallbacks(hardWatchdog)
        handler.removeCallbacks(rendererRecoveryWatchdog)
        hideOverlay()
        recoveryActionShown = false
        recoveryShownRecorded = false
        recoveryReason = null
      }
      "first_surface_presented" -> {
        firstSurfacePresented = true
        // 首屏已上：存活检测使命达成，停止循环看门狗（心跳又回时不再起）。
        cancelWatchdogs()
        handler.removeCallbacks(rendererRecoveryWatchdog)
        hideOverlay()
        activityRef.get()?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          ?.edit()
          ?.remove(LITE_START)
          ?.apply()
        automaticLiteRecoveryAttempted = false
        if (rendererRecoveryPending) {
          val activity = activityRef.get()
          if (activity != null) {
            val recovered = snapshot(activity)
            recovered.put("reason", "render_process_gone")
            recovered.put("durationMs", maxOf(0L, System.currentTimeMillis() - rendererRecoveryStartedAtMs))
            appendEvent(activity, "android.webview.recovery_succeeded", recovered)
            rendererRecoveryPending = false
            rendererRecoveryStartedAtMs = 0L
          }
        }
      }
      "web_mount_failed", "web_entry_load_failed" -> showRecoveryAction(name)
      "web_js_started", "web_vue_mounted" -> {
        // Once JS has started, untagged messages are accepted again while no epoch is active.
        if (name == "web_js_started") acceptUntagged = true
        // web 已跑起来：自动清掉 web_never_started 的恢复层（与 onHeartbeat 对称）。
        // mount/load_failed 是致命错误，不在此清。
        if (recoveryActionShown && recoveryReason == "web_never_started") {
          hideOverlay()
          recoveryActionShown = false
          recoveryShownRecorded = false
          recoveryReason = null
        }
        // web_js_started/web_vue_mounted 可能都到达，只启动一次存活检测。
        if (h5WatchdogStarted) return true to false
        h5WatchdogStarted = true
        // 硬 watchdog 换成存活检测：心跳一断即触发兜底。
        cancelWatchdogs()
        // Liveness checking begins after the 10-second grace, giving the web side time to send
        // heartbeats.
        handler.postDelayed(livenessWatchdog, RENDERER_RECOVERY_GRACE_MS)
      }
    }
    return true to false
  }

  /**
   * CURRENT means the message belongs to the active epoch, STALE means it is discarded, and LEGACY
   * means an untagged message accepted while no epoch is active.
   */
  enum class EpochNote { CURRENT, STALE, LEGACY }

  /**
   * 归属判定，有副作用：retired → STALE；尚无当前代则置起（CURRENT）；与当前代不同则开启新代（CURRENT）。
   * 无代消息：不再放行（web_js_started 除外）或当前代已置起时 STALE，否则 LEGACY。
   */
  private fun noteEpoch(epoch: String?, name: String): EpochNote {
    // Untagged example: right after attach acceptUntagged is false, so only web_js_started gets
    // past the first check; it is LEGACY while no epoch is set and STALE once one is.
    if (epoch.isNullOrEmpty()) {
      if (!acceptUntagged && name != "web_js_started") return EpochNote.STALE
      return if (activeEpoch.isNullOrEmpty()) EpochNote.LEGACY else EpochNote.STALE
    }
    // Checked before the active epoch, so a retired epoch can never become current again.
    if (epoch in retiredEpochs) return EpochNote.STALE
    val current = activeEpoch
    if (current == null) {
      activeEpoch = epoch
      return EpochNote.CURRENT
    }
    if (current == epoch) return EpochNote.CURRENT
    // A new tag replaces the active one: e.g. active "a" and message "b" retire "a", clear the
    // once set and make "b" current, so "b"'s own once milestones can apply again.
    beginNewGeneration()
    activeEpoch = epoch
    // 新代重新开始首屏与看门狗状态。
    firstSurfacePresented = false
    h5WatchdogStarted = false
    recoveryShownRecorded = false
    return EpochNote.CURRENT
  }

  /** 当前设备、应用与启动状态的快照。 */
  fun snapshot(context: Context): JSObject {
    // Built from platform values plus live coordinator state, and reused as the base payload for
    // every stored or beaconed event.
    val metrics = context.resources.displayMetrics
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    return JSObject().apply {
      put("machineIdentifier", Build.DEVICE)
      put("modelName", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
      put("systemName", "Android")
      put("systemVersion", Build.VERSION.RELEASE)
      put("sdkInt", Build.VERSION.SDK_INT)
      put("appVersion", packageInfo.versionName ?: "")
      // longVersionCode exists from API 28; older releases fall back to the deprecated int
      // versionCode.
      put("appBuild", if (Build.VERSION.SDK_INT >= 28) packageInfo.longVersionCode.toString() else packageInfo.versionCode.toString())
      put("bundleIdentifier", context.packageName)
      put("lowPowerModeEnabled", powerManager.isPowerSaveMode)
      put("screenWidth", metrics.widthPixels)
      put("screenHeight", metrics.heightPixels)
      put("screenScale", metrics.density)
      put("preferredLanguage", Locale.getDefault().toLanguageTag())
      put("latestMilestone", latestMilestone)
      put("firstSurfacePresented", firstSurfacePresented)
      put("h5WatchdogStarted", h5WatchdogStarted)
      put("webRuntimeAlive", isWebRuntimeAlive())
      put("startupMode", startupMode(context))
    }
  }

  /**
   * "lite" only while the persisted lite-start flag is set, otherwise "full".
   */
  fun startupMode(context: Context): String {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    return if (prefs.getBoolean(LITE_START, false)) "lite" else "full"
  }

  /**
   * The default payload is evaluated at call time, so it captures the current state.
   */
  private fun appendEvent(context: Context, name: String, payload: JSObject = snapshot(context)) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // Corrupt stored JSON is treated as empty, so one bad write cannot block later events.
    val stored = try {
      JSONArray(prefs.getString(EVENTS, "[]") ?: "[]")
    } catch (_: Exception) {
      JSONArray()
    }
    stored.put(JSONObject().apply {
      put("name", name)
      put("payload", payload)
      put("createdAtMs", System.currentTimeMillis())
    })
    val trimmed = JSONArray()
    // Keeps only the 12 newest entries; e.g. 15 stored entries copy indices 3 to 14.
    for (index in maxOf(0, stored.length() - 12) until stored.length()) {
      trimmed.put(stored.get(index))
    }
    prefs.edit().putString(EVENTS, trimmed.toString()).apply()
  }

  /**
   * 在恢复层上展示恢复操作：主按钮「重新进入/重新加载」，部分早期机型改为「使用兼容版」，
   * 另有「复制启动信息」。
   *
   * `web_mount_failed`/`web_entry_load_failed` 时主按钮直接重新加载当前 bridge；其他情况先标记 safe start
   * 再重新进入，若 renderer 恢复仍未完成则请求 container supervisor 重建 Activity。
   */
  private fun showRecoveryAction(reason: String) {
    // Once the first surface is shown the recovery UI is never offered.
    if (firstSurfacePresented) return
    presentRecoveryOverlay(reason)
    val activity = activityRef.get() ?: return
    // The overlay may be missing if presentRecoveryOverlay could not build it; nothing further is
    // shown then.
    val root = overlay as? FrameLayout ?: return
    val mountFailed = reason == "web_mount_failed" || reason == "web_entry_load_failed"
    // An existing re-enter button is kept as is, except for a mount or load failure, where it is
    // removed so a reload button replaces it.
    root.findViewWithTag<View>("reenter")?.let { old ->
      if (mountFailed) (old.parent as? ViewGroup)?.removeView(old)
      else return@showRecoveryAction
    }
    // Prevents a second set of buttons when the action is requested again for the same overlay.
    val alreadyHasLegacyConsole = root.findViewWithTag<View>("use-legacy-www") != null
    if (alreadyHasLegacyConsole ||
      root.findViewWithTag<View>("reenter") != null
    ) return
    // Set before the buttons exist so heartbeat and liveness logic stop treating startup as
    // unattended.
    recoveryActionShown = true

    // The gate decides from the reason and the installed WebView whether to offer the
    // legacy-content button instead of re-enter.
    val offerLegacyConsole = LegacyWebViewGate.shouldOfferLegacyWww(
      reason,
      LegacyWebViewGate.currentWebView(activity),
    )
    val status = root.findViewWithTag<TextView>("startup-status")
    // The spinner is hidden while choices are shown; the legacy button turns it back on during its
    // switch.
    root.findViewWithTag<ProgressBar>("startup-progress")?.visibility = View.GONE
    if (offerLegacyConsole) {
      status?.maxLines = 8
      status?.setPadding(24, 0, 24, 0)
      status?.text = "部分早期机型存在兼容问题，可以尝试使用兼容版。\n使用后仍可能无法进入。若仍然无法使用，则需要等待梦信对更早机型的支持，抱歉了宝子，对不起。"
      status?.textSize = 13f
    } else {
      status?.maxLines = 3
      status?.text = if (mountFailed) "页面加载失败" else "启动时间较长，你可以重新进入。"
    }
    val content = root.findViewWithTag<LinearLayout>("startup-content")
    if (content != null) {
      val progress = root.findViewWithTag<ProgressBar>("startup-progress")
      if (offerLegacyConsole) {
        content.addView(Button(activity).apply {
          tag = "use-legacy-www"
          text = "使用兼容版"
          setOnClickListener {
            // Disabled during the switch to prevent double taps; re-enabled only if the switch
            // reports an error.
            isEnabled = false
            progress?.visibility = View.VISIBLE
            status?.text = "正在启用兼容版…"
            StartupRecoveryTelemetry.enrich(
              activity,
              snapshot(activity),
              "android.startup.recovery_clicked",
              reason,
              mapOf(
                "recoveryAction" to "use_legacy_www",
                "webRuntimeAlive" to isWebRuntimeAlive(),
                "msSinceHeartbeat" to if (lastHeartbeatAtMs > 0) System.currentTimeMillis() - lastHeartbeatAtMs else -1L,
              ),
            ).also { payload ->
              appendEvent(activity, "android.startup.recovery_clicked", payload)
              StartupRecoveryTelemetry.persistAndBeaconAsync(activity, "android.startup.recovery_clicked", payload)
            }
            // Posted so the click handler returns and the disabled button, spinner and status text
            // are applied before the switch runs.
            handler.post {
              val error = AndroidLegacyWwwSwitcher.enableAndReload(activity)
              if (error != null) {
                isEnabled = true
                progress?.visibility = View.GONE
                status?.text = error
                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show()
              }
            }
          }
        }, LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
          topMargin = 32
          gravity = Gravity.CENTER_HORIZONTAL
        })
      } else content.addView(Button(activity).apply {
        tag = "reenter"
        text = if (mountFailed) "重新加载" else "重新进入"
        setOnClickListener {
          // Reload after a fatal page error sets no flags; re-enter asks the next start for safe
          // mode, plus lite mode when a renderer recovery is still pending.
          if (!mountFailed) {
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
              .edit()
              .putBoolean(SAFE_START, true)
              .also { if (rendererRecoveryPending) it.putBoolean(LITE_START, true) }
              .apply()
            // Marks automatic lite recovery as used so a further pre-surface renderer death shows
            // the repeated-failure action.
            if (rendererRecoveryPending) automaticLiteRecoveryAttempted = true
          }
          StartupRecoveryTelemetry.enrich(activity, snapshot(activity), "android.startup.recovery_clicked", reason, mapOf(
            "recoveryAction" to if (mountFailed) "reload_current_page" else "reenter",
            "webRuntimeAlive" to isWebRuntimeAlive(),
            "msSinceHeartbeat" to if (lastHeartbeatAtMs > 0) System.currentTimeMillis() - lastHeartbeatAtMs else -1L,
            "rendererRecoveryPending" to rendererRecoveryPending,
            "automaticLiteRecoveryAttempted" to automaticLiteRecoveryAttempted,
          )).also { payload ->
            appendEvent(activity, "android.startup.recovery_clicked", payload)
            StartupRecoveryTelemetry.persistAndBeaconAsync(activity, "android.startup.recovery_clicked", payload)
          }
          // Resets to a fresh attempt before reloading: overlay gone, watchdogs cleared and
          // heartbeat state zeroed.
          hideOverlay()
          cancelWatchdogs()
          // 重新建立一轮 startup attempt。
          recoveryShownRecorded = false
          recoveryActionShown = false
          h5WatchdogStarted = false
          recoveryReason = null
          lastHeartbeatAtMs = 0L
          // Qualified because inside the Button's apply block a bare handler would resolve to the
          // View's own handler.
          this@StartupRecoveryCoordinator.handler.postDelayed(hardWatchdog, 20_000L)
          if (rendererRecoveryPending) {
            this@StartupRecoveryCoordinator.handler.removeCallbacks(rendererRecoveryWatchdog)
            this@StartupRecoveryCoordinator.handler.postDelayed(rendererRecoveryWatchdog, RENDERER_RECOVERY_GRACE_MS)
          }
          beginNewGeneration() // 退代：retired 旧 epoch、activeEpoch=null，新 epoch 由 JS 带来后再置
          // A pending renderer recovery needs a rebuilt activity via the supervisor; otherwise the
          // existing bridge reloads the page.
          if (!mountFailed && rendererRecoveryPending) AndroidWebContainerSupervisor.requestRecreate(
            activity,
          ) else activity.bridge.reload()
        }
      }, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      ).apply {
        topMargin = 32
        gravity = Gravity.CENTER_HORIZONTAL
      })
      // 次级入口：复制启动信息到剪贴板。
      if (root.findViewWithTag<View>("copy-startup-diag") == null) {
        content.addView(TextView(activity).apply {
          tag = "copy-startup-diag"
          text = "复制启动信息"
          textSize = 13f
          setTextColor(Color.rgb(140, 140, 140))
          paint.isUnderlineText = true
          gravity = Gravity.CENTER
          setPadding(24, 20, 24, 8)
          setOnClickListener {
            // The toast text depends on whether any diagnostic was available to copy.
            val ok = StartupRecoveryTelemetry.copyDiagnosticToClipboard(activity)
            Toast.makeText(
              activity,
              if (ok) "已复制，请发给客服。" else "暂无启动信息可复制",
              Toast.LENGTH_SHORT,
            ).show()
          }
        }, LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
          topMargin = 8
          gravity = Gravity.CENTER_HORIZONTAL
        })
      }
    }
  }

  /**
   * Builds or reuses the overlay and records at most one recovery_shown event per attempt.
   */
  private fun presentRecoveryOverlay(reason: String) {
    if (firstSurfacePresented) return
    val activity = activityRef.get() ?: return
    // Without an overlay the reason is not recorded and no event is sent.
    if (ensureRecoveryOverlay() == null) return
    // 先显示恢复层，每轮只记录一次展示事件。
    recoveryReason = reason
    if (recoveryShownRecorded) return
    recoveryShownRecorded = true
    StartupRecoveryTelemetry.enrich(activity, snapshot(activity), "android.startup.recovery_shown", reason, mapOf(
      "webRuntimeAlive" to isWebRuntimeAlive(),
      "msSinceHeartbeat" to if (lastHeartbeatAtMs > 0) System.currentTimeMillis() - lastHeartbeatAtMs else -1L,
      "rendererRecoveryPending" to rendererRecoveryPending,
      "automaticLiteRecoveryAttempted" to automaticLiteRecoveryAttempted,
      "recoveryActionShown" to recoveryActionShown,
      "backgrounded" to (backgroundedAtMs > 0),
    )).also { payload ->
      appendEvent(activity, "android.startup.recovery_shown", payload)
      StartupRecoveryTelemetry.persistAndBeaconAsync(activity, "android.startup.recovery_shown", payload)
    }
  }
}
