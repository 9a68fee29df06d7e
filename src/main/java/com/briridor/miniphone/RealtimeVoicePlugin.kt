package com.briridor.miniphone

import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.briridor.miniphone.realtimevoice.RealtimeVoiceAudioRecordTap
import com.briridor.miniphone.realtimevoice.RealtimeVoiceAudioRoute
import com.briridor.miniphone.realtimevoice.RealtimeVoiceCallRecording
import com.briridor.miniphone.realtimevoice.RealtimeVoiceCallSfx
import com.briridor.miniphone.realtimevoice.RealtimeVoiceCallSfxKind
import com.briridor.miniphone.realtimevoice.RealtimeVoiceClientLog
import com.briridor.miniphone.realtimevoice.RealtimeVoiceCommTtsPlayer
import com.briridor.miniphone.realtimevoice.RealtimeVoiceConnectDiag
import com.briridor.miniphone.realtimevoice.RealtimeVoiceMicLock
import com.briridor.miniphone.realtimevoice.RealtimeVoiceRingback
import com.briridor.miniphone.realtimevoice.RealtimeVoiceSessionWs
import com.briridor.miniphone.realtimevoice.RealtimeVoiceSessionWsDelegate
import com.briridor.miniphone.realtimevoice.RealtimeVoiceTtsDecoder
import com.briridor.miniphone.realtimevoice.RealtimeVoiceTtsPlayer
import com.briridor.miniphone.realtimevoice.RealtimeVoiceTtsReplayTracker
import com.briridor.miniphone.realtimevoice.RealtimeVoiceUplink
import com.briridor.miniphone.realtimevoice.RealtimeVoiceWsProtocol
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Realtime voice call: microphone uplink and TTS downlink over the gateway's voice stream (the
 * page's NativeGateway socket, or a socket of its own), driven by [VoiceCallRuntime].
 */
@CapacitorPlugin(
  name = "RealtimeVoice",
  permissions = [Permission(alias = "microphone", strings = [Manifest.permission.RECORD_AUDIO])],
)
class RealtimeVoicePlugin : Plugin(), NativeGatewayBinarySink {
  /** What one start asked for; kept so that a dropped socket can be rebuilt alike. */
  private class StartOptions(
    val voiceCallId: String,
    val streamId: Long,
    val sampleRate: Int,
    val gateway: Boolean,
    val wsUrl: String,
    val accessToken: String?,
    val deviceId: String,
    val ttsVoiceId: String,
    val displayName: String,
    val graceMs: Long,
  )

  internal val mainHandler = Handler(Looper.getMainLooper())

  @Volatile
  internal var callRouteActive = false

  private val log = RealtimeVoiceClientLog()
  private val replay = RealtimeVoiceTtsReplayTracker()
  private val startupExecutor = Executors.newSingleThreadExecutor { Thread(it, "rv-startup") }
  private val ttsExecutor = Executors.newSingleThreadExecutor { Thread(it, "rv-tts") }
  private val effects = RuntimeEffects()
  private val runtime = VoiceCallRuntime(effects)
  private lateinit var recording: RealtimeVoiceCallRecording
  private lateinit var ttsPlayer: RealtimeVoiceTtsPlayer
  private lateinit var commPlayer: RealtimeVoiceCommTtsPlayer
  private lateinit var sfx: RealtimeVoiceCallSfx
  private lateinit var ringback: RealtimeVoiceRingback

  private val socketRef = AtomicReference<RealtimeVoiceSessionWs?>(null)
  private val ttsEpoch = AtomicLong(0L)
  private val sessionTokens = AtomicLong(0L)
  private val commandSink: (String, JSONObject) -> Boolean = { type, payload -> runtime.command(type, payload.toMap()) }
  private val linkListener = LinkListener()
  private val wsDelegate = WsDelegate()

  @Volatile private var options: StartOptions? = null
  @Volatile private var tap: RealtimeVoiceAudioRecordTap? = null
  @Volatile private var transportReady = false
  @Volatile private var uplinkEnabled = false
  @Volatile private var micMuted = false
  @Volatile private var aecVerified = false
  @Volatile private var isolatedRoute = false
  @Volatile private var activeGenerationId = ""
  @Volatile private var playbackMode = RealtimeVoiceAudioRoute.MODE_EARPIECE
  @Volatile private var modeBeforeDevice: String? = null
  @Volatile private var startupEpoch = 0L
  @Volatile private var mediaEpoch = 0L
  @Volatile private var terminalHandled = false
  @Volatile private var boundToken = 0L
  @Volatile private var reconnectAttempt = 0
  @Volatile private var disconnectedAt = 0L
  @Volatile private var streamWait: CountDownLatch? = null
  @Volatile private var streamFailure: String? = null
  /**
   * Held while a start replaces or begins a call and while a posted teardown checks its epoch and
   * runs, so that teardown never runs beside a start and never reaches the call that followed.
   */
  private val mediaLock = Any()
  private var deviceCallback: RealtimeVoiceAudioDeviceCallback? = null
  private var tick: Runnable? = null

  private val audioManager: AudioManager
    get() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  override fun load() {
    recording = RealtimeVoiceCallRecording(
      context.filesDir,
      onCompressed = { id, ok, reason, samples, container, wavDeleted, stage ->
        notifyListeners(
          "callRecordingCompressed",
          JSObject().put("voiceCallId", id).put("ok", ok).put("reason", reason).put("samples", samples)
            .put("container", container).put("wavDeleted", wavDeleted).put("stage", stage),
        )
      },
      onFinished = { id, ok, reason ->
        notifyListeners("callRecordingFinished", JSObject().put("voiceCallId", id).put("ok", ok).put("reason", reason))
      },
    )
    ttsPlayer = RealtimeVoiceTtsPlayer(context)
    commPlayer = RealtimeVoiceCommTtsPlayer(context.cacheDir)
    sfx = RealtimeVoiceCallSfx(context)
    ringback = RealtimeVoiceRingback(context)
  }

  override fun handleOnDestroy() {
    runtime.hangUpFromSystem("plugin_destroyed")
    startupExecutor.shutdown()
    ttsExecutor.shutdown()
    super.handleOnDestroy()
  }

  @PluginMethod
  fun start(call: PluginCall) {
    if (call.getString("voiceCallId").isNullOrBlank()) {
      rejectStart(call, "voice_call_owner_required", null)
      return
    }
    // The gateway's stream.open names the call's TTS voice; without one no stream can open.
    if (call.getBoolean("binaryVoiceDirect", false) == true && call.getString("ttsVoiceId").isNullOrBlank()) {
      rejectStart(call, "gateway_stream_open_invalid", null)
      return
    }
    if (runtime.getVoiceCallId() != null) {
      synchronized(mediaLock) {
        runtime.hangUpFromSystem("voice_replaced")
        teardown("voice_replaced")
        // The hang-up's own posted teardown is done here.
        mediaEpoch++
      }
    }
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      requestPermissionForAlias("microphone", call, "onMicrophonePermission")
      return
    }
    startWithMicrophone(call)
  }

  @PermissionCallback
  private fun onMicrophonePermission(call: PluginCall) {
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      rejectStart(call, "microphone_permission_denied", null)
      return
    }
    startWithMicrophone(call)
  }

  private fun startWithMicrophone(call: PluginCall) {
    if (!RealtimeVoiceMicLock.tryAcquire()) {
      rejectStart(call, "mic_busy", null)
      return
    }
    if (activity == null) {
      RealtimeVoiceMicLock.release()
      rejectStart(call, "no_activity", null)
      return
    }
    val listenMode = call.getString("playbackListenMode") ?: RealtimeVoiceWsProtocol.PLAYBACK_LISTEN_MODE_AEC_DUPLEX
    if (listenMode != RealtimeVoiceWsProtocol.PLAYBACK_LISTEN_MODE_AEC_DUPLEX) {
      RealtimeVoiceMicLock.release()
      rejectStart(call, "playback_listen_mode_invalid", null)
      return
    }
    val mode = RealtimeVoiceAudioRoute.normalizeMode(call.getString("playbackMode"))
    val am = audioManager
    if (!RealtimeVoiceAudioRoute.apply(context, am, mode)) {
      RealtimeVoiceMicLock.release()
      rejectStart(call, "playback_mode_apply_failed", null)
      return
    }
    playbackMode = mode
    callRouteActive = true
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      deviceCallback = RealtimeVoiceAudioDeviceCallback(this).also { am.registerAudioDeviceCallback(it, mainHandler) }
    }
    VoiceCallForegroundService.start(context)
    if (call.getBoolean("ringback", false) == true) ringback.start()

    val voiceCallId = call.getString("voiceCallId")!!.trim()
    val start = StartOptions(
      voiceCallId = voiceCallId,
      streamId = call.data.optLong("streamId", 1L),
      sampleRate = call.getInt("sampleRate") ?: 16000,
      gateway = call.getBoolean("binaryVoiceDirect", false) == true,
      wsUrl = call.getString("wsUrl").orEmpty().trim(),
      accessToken = call.getString("accessToken"),
      deviceId = call.getString("deviceId").orEmpty(),
      ttsVoiceId = call.getString("ttsVoiceId").orEmpty(),
      displayName = call.getString("displayName").orEmpty(),
      graceMs = RealtimeVoiceWsProtocol.clampReconnectGraceMs(
        call.data.takeIf { it.has("reconnectGraceMs") }?.optLong("reconnectGraceMs"),
      ),
    )
    options = start
    micMuted = call.getBoolean("micMuted", false) == true
    uplinkEnabled = false
    transportReady = false
    terminalHandled = false
    activeGenerationId = ""
    reconnectAttempt = 0
    disconnectedAt = 0L
    val epoch = synchronized(mediaLock) {
      mediaEpoch++
      runtime.begin(
        VoiceCallRuntime.Spec(
          voiceCallId,
          call.getString("conversationLocalId").orEmpty(),
          call.getObject("envelopeBase")?.toMap()?.filterNotNullValues() ?: emptyMap(),
          call.getObject("dmContext")?.toMap()?.filterNotNullValues() ?: emptyMap(),
          micMuted,
        ),
      )
      ++startupEpoch
    }
    NativeGatewayConnection.commandSink = commandSink
    val requireDuplex = call.getBoolean("requireDuplex", false) == true
    val deadline = call.getString("durationDeadlineAt")?.let { effects.parseIsoMs(it) }
    val openingHold = call.getBoolean("openingHold", false) == true

    startupExecutor.execute {
      var startedTap: RealtimeVoiceAudioRecordTap? = null
      try {
        val wsToken = connect(start)
        if (!RealtimeVoiceWsProtocol.shouldProceedWithConnectStartup(epoch, startupEpoch, terminalHandled, wsToken, boundToken)) {
          throw IllegalStateException("voice_session_start_aborted")
        }
        val newTap = RealtimeVoiceAudioRecordTap(
          start.sampleRate,
          log,
          RealtimeVoiceAudioRoute.requiresAcousticEchoCancellation(playbackMode),
        ) { pcm -> forwardUplinkPcm(socketRef, pcm) }
        startedTap = newTap
        tap = newTap
        newTap.start()
        if (!RealtimeVoiceWsProtocol.shouldProceedWithCaptureStartup(terminalHandled, currentToken(), boundToken)) {
          throw IllegalStateException("voice_session_start_aborted")
        }
        isolatedRoute = RealtimeVoiceAudioRoute.isIsolatedDuplexRoute(playbackMode)
        aecVerified = newTap.getAecVerified()
        val duplexVerified = RealtimeVoiceWsProtocol.computeDuplexVerified(aecVerified, isolatedRoute)
        if (requireDuplex && !duplexVerified) throw IllegalStateException("voice_duplex_not_verified")
        recording.setGates(true, micMuted, aecVerified, isolatedRoute)
        uplinkEnabled = true
        ringback.stop()
        runtime.markConnected(deadline, openingHold)
        mainHandler.post { startTick(epoch) }
        call.resolve(
          JSObject()
            .put("transport", if (start.gateway) "gateway" else "socket")
            .put("streamId", start.streamId)
            .put("playback", RealtimeVoiceAudioRoute.snapshot(am, playbackMode))
            .put("modes", RealtimeVoiceAudioRoute.listModes(am))
            .put("duplexVerified", duplexVerified)
            .put("aecTicketDegrade", RealtimeVoiceConnectDiag.isAecTicketDegrade(isolatedRoute, aecVerified))
            .put("diag", diagFields(newTap)),
        )
      } catch (e: Exception) {
        val code = e.message?.takeIf { it.isNotBlank() } ?: "voice_start_failed"
        log.event("voice_start_failed", mapOf("code" to code))
        // A start that a newer one replaced leaves the newer call alone; the replace tore its own down.
        synchronized(mediaLock) { if (epoch == startupEpoch) runtime.hangUpFromSystem("start_failed") }
        rejectStart(call, code, startedTap)
      }
    }
  }

  /** Opens the voice stream on the chosen transport and returns its session token. */
  private fun connect(start: StartOptions): Long {
    val identity = NativeGatewayConnection.pageIdentity() ?: throw IllegalStateException("gateway_not_connected")
    val token = sessionTokens.incrementAndGet()
    boundToken = token
    if (!start.gateway) {
      val (authorization, rejected) = RealtimeVoiceWsProtocol.parseAuthorizationToken(start.accessToken)
      if (rejected != null) throw IllegalStateException("authorization_token_invalid")
      val socket = newSocket(start, authorization, token)
      socketRef.set(socket)
      socket.connect(12)
      return socket.sessionToken
    }
    val wait = CountDownLatch(1)
    streamFailure = null
    streamWait = wait
    NativeGatewayConnection.binarySink = this
    NativeGatewayConnection.beginCallLink(
      NativeGatewayCallLink.Spec(
        url = identity.first,
        connectFrame = identity.second,
        streamId = start.streamId,
        openFrame = { requestId ->
          RealtimeVoiceWsProtocol.gatewayOpenFrame(
            requestId, start.streamId, start.voiceCallId, start.ttsVoiceId, start.displayName, start.sampleRate,
          )!!
        },
      ),
      linkListener,
    )
    if (!wait.await(NativeGatewayCallLink.OPEN_TIMEOUT_MS + 1_000L, TimeUnit.MILLISECONDS)) {
      throw IllegalStateException("gateway_stream_open_timeout")
    }
    streamFailure?.let { throw IllegalStateException(it) }
    return token
  }

  private fun newSocket(start: StartOptions, authorization: String?, token: Long): RealtimeVoiceSessionWs =
    RealtimeVoiceSessionWs(
      start.wsUrl, log, wsDelegate, null, authorization, start.deviceId, start.streamId, start.voiceCallId,
      start.ttsVoiceId, start.displayName, start.sampleRate, start.graceMs,
    ).also {
      it.sessionToken = token
      it.activeGenerationId = activeGenerationId
    }

  private fun currentToken(): Long = socketRef.get()?.sessionToken ?: if (options?.gateway == true) boundToken else 0L

  private fun rejectStart(call: PluginCall, code: String, failedTap: RealtimeVoiceAudioRecordTap?) {
    call.reject(
      code,
      code,
      JSObject()
        .put("stage", RealtimeVoiceConnectDiag.stageOf(code))
        .put("diag", diagFields(failedTap))
        .put("devices", RealtimeVoiceAudioRoute.deviceDiagList(audioManager)),
    )
  }

  /** The device's fields and the microphone's (empty ones when capture never started). */
  private fun diagFields(tap: RealtimeVoiceAudioRecordTap?): JSObject {
    val diag = JSObject()
    (RealtimeVoiceConnectDiag.deviceFields(context) + (tap?.diagFields() ?: RealtimeVoiceConnectDiag.emptyMicFields()))
      .forEach { (k, v) -> diag.put(k, v) }
    return diag
  }

  private fun startTick(epoch: Long) {
    stopTick()
    if (epoch != startupEpoch) return
    val next = object : Runnable {
      override fun run() {
        runtime.tick()
        mainHandler.postDelayed(this, 1_000L)
      }
    }
    tick = next
    mainHandler.postDelayed(next, 1_000L)
  }

  private fun stopTick() {
    tick?.let { mainHandler.removeCallbacks(it) }
    tick = null
  }

  /** Releases everything a call holds: capture, playback, transport, route, service and mic. */
  private fun teardown(reason: String) {
    log.event("voice_teardown", mapOf("reason" to reason))
    stopTick()
    uplinkEnabled = false
    transportReady = false
    streamFailure = reason
    streamWait?.countDown()
    tap?.stop()
    tap = null
    stopTts()
    ringback.stop()
    recording.stop()
    val socket = socketRef.getAndSet(null)
    if (socket != null) {
      socket.close()
    } else if (options?.gateway == true) {
      NativeGatewayConnection.endCallLink(reason)
    }
    if (NativeGatewayConnection.binarySink === this) NativeGatewayConnection.binarySink = null
    if (NativeGatewayConnection.commandSink === commandSink) NativeGatewayConnection.commandSink = null
    val am = audioManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) deviceCallback?.let { am.unregisterAudioDeviceCallback(it) }
    deviceCallback = null
    if (callRouteActive) {
      callRouteActive = false
      am.mode = AudioManager.MODE_NORMAL
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
      @Suppress("DEPRECATION")
      am.stopBluetoothSco()
    }
    VoiceCallForegroundService.stop(context)
    RealtimeVoiceMicLock.release()
    replay.reset()
  }

  private fun stopTts() {
    ttsEpoch.incrementAndGet()
    commPlayer.stop()
    ttsPlayer.stop()
    replay.markAborted()
    recording.cancelFar()
  }

  private fun applyGates() {
    recording.setGates(uplinkEnabled, micMuted, aecVerified, isolatedRoute)
  }

  private fun forwardUplinkPcm(ref: AtomicReference<RealtimeVoiceSessionWs?>, pcm: ByteArray) {
    val start = options ?: return
    recording.offerNear(pcm, start.sampleRate)
    if (!RealtimeVoiceUplink.shouldSendPcm(uplinkEnabled, micMuted, transportReady)) return
    val socket = ref.get()
    if (socket != null) {
      socket.sendPcm(pcm)
    } else if (start.gateway) {
      NativeGatewayConnection.sendVoicePcm(start.streamId, pcm)
    }
  }

  override fun nativeGatewayDidReceiveBinary(data: ByteArray): Boolean {
    val start = options ?: return false
    val payload = RealtimeVoiceWsProtocol.unpackGatewayStream(data, start.streamId) ?: return false
    val tts = RealtimeVoiceWsProtocol.parseRvV2Tts(payload)
    if (tts != null && RealtimeVoiceWsProtocol.shouldDeliverTtsDownlink(activeGenerationId, tts.generationId)) {
      playTts(tts)
    }
    return true
  }

  private fun playTts(tts: RealtimeVoiceWsProtocol.TtsDownlink) {
    val (decision, resend) = replay.tryClaimPlay(activeGenerationId, tts.turnId, tts.generationId)
    when (decision) {
      RealtimeVoiceTtsReplayTracker.Decision.PLAY -> {
        val epoch = ttsEpoch.get()
        ttsExecutor.execute { playClaimed(tts, epoch) }
      }
      RealtimeVoiceTtsReplayTracker.Decision.RESEND_PLAYBACK_DONE_ONLY ->
        resend?.let { sendPlaybackDone(it.turnId, it.generationId, it.outcome) }
      else -> log.event("voice_tts_skip", mapOf("decision" to decision.name, "generationId" to tts.generationId))
    }
  }

  private fun playClaimed(tts: RealtimeVoiceWsProtocol.TtsDownlink, epoch: Long) {
    val cancelled = { ttsEpoch.get() != epoch }
    val audible = { runtime.nativePlaybackStarted(tts.turnId, tts.generationId) }
    val sessionId = tap?.audioSessionId ?: 0
    val played = try {
      if (sessionId > 0) {
        commPlayer.playCommBlocking(
          tts.turnId, tts.audio, tts.mimeType, sessionId,
          onAudibleStarted = audible,
          onPcmWritten = { pcm, hz -> recording.offerFar(pcm, hz) },
          isCancelled = cancelled,
        )
      } else {
        if (recording.isRecording()) {
          RealtimeVoiceTtsDecoder.emitMonoPcm(tts.audio, tts.mimeType, context.cacheDir, isCancelled = cancelled) { pcm, hz ->
            recording.offerFar(pcm, hz)
          }
        }
        ttsPlayer.playBinaryBlocking(tts.turnId, tts.audio, tts.mimeType, onAudibleStarted = audible, isCancelled = cancelled)
      }
    } catch (e: Exception) {
      log.event("voice_tts_error", mapOf("err" to e.message))
      false
    }
    val outcome = when {
      cancelled() -> "aborted"
      played -> "completed"
      else -> "failed"
    }
    replay.markTerminal(tts.turnId, tts.generationId, outcome)
    sendPlaybackDone(tts.turnId, tts.generationId, outcome)
    runtime.nativePlaybackEnded(tts.turnId, tts.generationId, outcome)
  }

  private fun sendPlaybackDone(turnId: String, generationId: String, outcome: String) {
    sendControl(mapOf("type" to "playback_done", "turnId" to turnId, "generationId" to generationId, "outcome" to outcome))
  }

  private fun sendControl(payload: Map<String, Any?>): Boolean {
    val start = options ?: return false
    val socket = socketRef.get()
    if (socket != null) {
      socket.sendJson(JSONObject(payload))
      return transportReady
    }
    return start.gateway && NativeGatewayConnection.sendStreamControl(start.streamId, JSONObject(payload))
  }

  /** Headset edges: a new headset takes the route, and losing the last one gives it back. */
  internal fun syncPlaybackDeviceEdge(reason: String) {
    val am = audioManager
    val hasDevice = RealtimeVoiceAudioRoute.hasDevice(am)
    val next = when {
      hasDevice && playbackMode != RealtimeVoiceAudioRoute.MODE_DEVICE -> {
        modeBeforeDevice = playbackMode
        RealtimeVoiceAudioRoute.MODE_DEVICE
      }
      !hasDevice && playbackMode == RealtimeVoiceAudioRoute.MODE_DEVICE ->
        (modeBeforeDevice ?: RealtimeVoiceAudioRoute.MODE_EARPIECE).also { modeBeforeDevice = null }
      else -> playbackMode
    }
    log.event("voice_device_edge", mapOf("reason" to reason, "mode" to next))
    selectPlaybackMode(next)
    emitPlaybackModeChanged()
  }

  /** A device route can come up late (Bluetooth SCO): re-applied at 0.5, 1.5 and 3 s. */
  internal fun kickPlaybackDeviceReconcile(reason: String) {
    for (delayMs in longArrayOf(500L, 1_500L, 3_000L)) {
      mainHandler.postDelayed({
        val am = audioManager
        @Suppress("DEPRECATION")
        val sco = am.isBluetoothScoOn
        if (callRouteActive && playbackMode == RealtimeVoiceAudioRoute.MODE_DEVICE &&
          !RealtimeVoiceAudioRoute.isDeviceRouteActive(am, sco)
        ) {
          log.event("voice_device_reconcile", mapOf("reason" to reason, "delayMs" to delayMs))
          RealtimeVoiceAudioRoute.apply(context, am, RealtimeVoiceAudioRoute.MODE_DEVICE)
          emitPlaybackModeChanged()
        }
      }, delayMs)
    }
  }

  internal fun emitPlaybackModeChanged() {
    val am = audioManager
    notifyListeners(
      "playbackModeChanged",
      RealtimeVoiceAudioRoute.snapshot(am, playbackMode).put("modes", RealtimeVoiceAudioRoute.listModes(am)),
    )
  }

  /** Routes to [mode] while a call holds the route, then restarts capture if its AEC need changed. */
  private fun selectPlaybackMode(mode: String): Boolean {
    if (callRouteActive && !RealtimeVoiceAudioRoute.apply(context, audioManager, mode)) return false
    val needAecBefore = RealtimeVoiceAudioRoute.requiresAcousticEchoCancellation(playbackMode)
    playbackMode = mode
    isolatedRoute = RealtimeVoiceAudioRoute.isIsolatedDuplexRoute(mode)
    val needAec = RealtimeVoiceAudioRoute.requiresAcousticEchoCancellation(mode)
    tap?.let { current ->
      if (needAec != needAecBefore) {
        try {
          current.restart(needAec)
        } catch (e: Exception) {
          log.event("voice_tap_restart_failed", mapOf("err" to e.message))
        }
      }
      aecVerified = current.getAecVerified()
    }
    applyGates()
    return true
  }

  /** True when [call] names the live call; otherwise it is rejected with the owner code. */
  private fun ownsLiveCall(call: PluginCall): Boolean {
    val live = runtime.getVoiceCallId()
    val asked = call.getString("voiceCallId")?.trim()
    val code = when {
      live == null -> "voice_call_owner_missing"
      asked != null && asked != live -> "voice_call_owner_stale"
      else -> return true
    }
    call.reject(code, code, JSObject().put("stage", RealtimeVoiceConnectDiag.stageOf(code)))
    return false
  }

  @PluginMethod
  fun hangUp(call: PluginCall) {
    if (!ownsLiveCall(call)) return
    val submitted = runtime.hangUp(call.getString("reason") ?: "completed", call.getString("source") ?: "user")
    call.resolve(JSObject().put("submitted", submitted))
  }

  @PluginMethod
  fun setMuted(call: PluginCall) {
    if (!ownsLiveCall(call)) return
    runtime.setMuted(call.getBoolean("muted", false) == true)
    call.resolve(JSObject().put("muted", micMuted))
  }

  @PluginMethod
  fun enterTogether(call: PluginCall) {
    if (!ownsLiveCall(call)) return
    runtime.enterTogether { ok, ack, code ->
      if (ok) call.resolve(JSObject().put("ack", ack?.let { JSONObject(it) })) else call.reject(code ?: "together_failed")
    }
  }

  @PluginMethod
  fun exitTogether(call: PluginCall) {
    if (!ownsLiveCall(call)) return
    runtime.exitTogether(call.getString("reason") ?: "user") { ok, ack ->
      call.resolve(JSObject().put("ok", ok).put("ack", ack?.let { JSONObject(it) }))
    }
  }

  @PluginMethod
  fun getPlaybackModes(call: PluginCall) {
    val am = audioManager
    @Suppress("DEPRECATION")
    val sco = am.isBluetoothScoOn
    call.resolve(
      JSObject()
        .put("modes", RealtimeVoiceAudioRoute.listModes(am))
        .put("current", RealtimeVoiceAudioRoute.snapshot(am, playbackMode))
        .put("routeActive", RealtimeVoiceAudioRoute.isDeviceRouteActive(am, sco))
        .put("devices", RealtimeVoiceAudioRoute.deviceDiagList(am)),
    )
  }

  @PluginMethod
  fun setPlaybackMode(call: PluginCall) {
    val mode = RealtimeVoiceAudioRoute.normalizeMode(call.getString("mode"))
    if (!selectPlaybackMode(mode)) {
      call.reject("playback_mode_apply_failed")
      return
    }
    emitPlaybackModeChanged()
    call.resolve(RealtimeVoiceAudioRoute.snapshot(audioManager, playbackMode))
  }

  @PluginMethod
  fun playCallSfx(call: PluginCall) {
    val kind = RealtimeVoiceCallSfxKind.fromWire(call.getString("kind").orEmpty())
    if (kind == null) {
      call.reject("call_sfx_kind_invalid")
      return
    }
    call.resolve(JSObject().put("played", sfx.play(kind, call.getBoolean("inCall", callRouteActive) == true)))
  }

  @PluginMethod
  fun startCallRecording(call: PluginCall) {
    if (!ownsLiveCall(call)) return
    call.resolve(JSObject().put("recording", recording.start(runtime.getVoiceCallId()!!)))
  }

  @PluginMethod
  fun pauseCallRecording(call: PluginCall) {
    recording.pause()
    call.resolve(JSObject().put("paused", recording.isPaused()))
  }

  @PluginMethod
  fun resumeCallRecording(call: PluginCall) {
    call.resolve(JSObject().put("resumed", recording.resume()))
  }

  @PluginMethod
  fun stopCallRecording(call: PluginCall) {
    recording.stop()
    call.resolve()
  }

  @PluginMethod
  fun prepareCallRecordingPlayback(call: PluginCall) {
    val playback = recording.preparePlayback(call.getString("voiceCallId").orEmpty())
    val path = playback.path
    if (path == null) {
      call.reject("recording_not_found")
      return
    }
    val out = JSObject().put("path", path)
    playback.repair?.let { out.put("repair", JSObject().put("ok", it.ok).put("reason", it.reason).put("samples", it.samples)) }
    call.resolve(out)
  }

  @PluginMethod
  fun setCallRecordingListening(call: PluginCall) {
    recording.setListening(call.getString("voiceCallId").orEmpty(), call.getBoolean("listening", false) == true)
    call.resolve()
  }

  @PluginMethod
  fun deleteCallRecording(call: PluginCall) {
    recording.delete(call.getString("voiceCallId").orEmpty())
    call.resolve()
  }

  /** Carries out what [VoiceCallRuntime] decides; it calls in under its own lock. */
  private inner class RuntimeEffects : VoiceCallRuntime.Effects {
    override fun submit(envelope: Map<String, Any?>, onResult: (Boolean, Map<String, Any?>?, String?) -> Unit) {
      NativeGatewayConnection.submitSignal(JSONObject(envelope)) { result ->
        val ack = result.frameText?.let { runCatching { JSONObject(it).toMap() }.getOrNull() }
        onResult(result.acked, ack, result.reason)
      }
    }

    override fun sendControl(payload: Map<String, Any?>): Boolean = this@RealtimeVoicePlugin.sendControl(payload)

    override fun stopTts() = this@RealtimeVoicePlugin.stopTts()

    override fun stopMedia(reason: String) {
      val epoch = mediaEpoch
      mainHandler.post { synchronized(mediaLock) { if (epoch == mediaEpoch) teardown(reason) } }
    }

    override fun setMicMuted(muted: Boolean) {
      micMuted = muted
      applyGates()
    }

    override fun setParked(parked: Boolean) {
      uplinkEnabled = !parked
      applyGates()
    }

    override fun setVoiceGeneration(generationId: String) {
      activeGenerationId = generationId
      socketRef.get()?.activeGenerationId = generationId
      replay.onActiveGenerationChanged(generationId)
    }

    override fun parseIsoMs(value: String): Long? =
      runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()

    override fun isoNow(): String = Instant.now().toString()

    override fun now(): Long = System.currentTimeMillis()

    override fun emit(event: String, data: Map<String, Any?>) {
      notifyListeners(event, JSObject.fromJSONObject(JSONObject(data)), event == "ended")
    }
  }

  /** The page gateway's voice stream (gateway transport). */
  private inner class LinkListener : NativeGatewayCallLink.Listener {
    override fun voiceStreamOpened(reopened: Boolean) {
      transportReady = true
      streamWait?.countDown()
    }

    override fun voiceStreamClosed(reason: String) {
      transportReady = false
      runtime.hangUpFromSystem("voice_stream_closed:$reason")
    }

    override fun voiceStreamFailed(code: String) {
      transportReady = false
      val wait = streamWait
      if (wait != null && wait.count > 0) {
        streamFailure = code
        wait.countDown()
      } else {
        runtime.hangUpFromSystem(code)
      }
    }

    override fun voiceStreamControl(frameText: String) {
      val json = runCatching { JSONObject(frameText) }.getOrNull() ?: return
      val rejected = RealtimeVoiceWsProtocol.validateControlJson(json)
      if (rejected != null) {
        log.event("voice_control_rejected", mapOf("reason" to rejected.name))
        return
      }
      runtime.rvControl(json.toMap())
    }
  }

  /** The plugin's own voice socket (socket transport); events of replaced sockets are ignored. */
  private inner class WsDelegate : RealtimeVoiceSessionWsDelegate {
    override fun onVoiceWsOpen(source: RealtimeVoiceSessionWs, reconnected: Boolean) {
      if (source !== socketRef.get()) return
      transportReady = true
      reconnectAttempt = 0
      disconnectedAt = 0L
    }

    override fun onVoiceJson(source: RealtimeVoiceSessionWs, json: JSONObject) {
      if (source !== socketRef.get()) return
      runtime.rvControl(json.toMap())
    }

    override fun onVoiceTts(source: RealtimeVoiceSessionWs, tts: RealtimeVoiceWsProtocol.TtsDownlink) {
      if (source !== socketRef.get()) return
      playTts(tts)
    }

    override fun onVoiceWsDiag(source: RealtimeVoiceSessionWs, step: String, fields: Map<String, Any?>) {
      if (source !== socketRef.get()) return
      val data = JSObject.fromJSONObject(JSONObject(fields))
      notifyListeners("voiceDiag", data.put("step", step))
    }

    override fun onVoiceWsRequireRebuild(source: RealtimeVoiceSessionWs, reason: String) {
      if (source !== socketRef.get()) return
      transportReady = false
      val start = options ?: return
      if (disconnectedAt == 0L) disconnectedAt = System.currentTimeMillis()
      val delayMs = RealtimeVoiceWsProtocol.nextReconnectDelayMs(++reconnectAttempt, disconnectedAt, start.graceMs)
      if (delayMs == null) {
        runtime.hangUpFromSystem("voice_ws_grace_expired")
        return
      }
      mainHandler.postDelayed({ rebuild(source, start) }, delayMs)
    }

    override fun onVoiceWsTerminate(source: RealtimeVoiceSessionWs, reason: String) {
      if (source !== socketRef.get()) return
      terminalHandled = true
      runtime.hangUpFromSystem(reason)
    }

    override fun onVoiceWsFailPermanent(source: RealtimeVoiceSessionWs, reason: String) {
      if (source !== socketRef.get()) return
      terminalHandled = true
      runtime.hangUpFromSystem(reason)
    }
  }

  /** Replaces a dropped socket with a new one under a new session token. */
  private fun rebuild(old: RealtimeVoiceSessionWs, start: StartOptions) {
    if (socketRef.get() !== old || runtime.getVoiceCallId() == null) return
    old.close()
    val token = sessionTokens.incrementAndGet()
    boundToken = token
    val (authorization, _) = RealtimeVoiceWsProtocol.parseAuthorizationToken(start.accessToken)
    val next = newSocket(start, authorization, token)
    socketRef.set(next)
    startupExecutor.execute {
      try {
        next.connect(12)
      } catch (e: Exception) {
        wsDelegate.onVoiceWsRequireRebuild(next, e.message ?: "voice_ws_reconnect_failed")
      }
    }
  }

  private companion object {
    fun JSONObject.toMap(): Map<String, Any?> {
      val out = LinkedHashMap<String, Any?>()
      for (key in keys()) out[key] = plain(opt(key))
      return out
    }

    fun plain(value: Any?): Any? = when (value) {
      JSONObject.NULL, null -> null
      is JSONObject -> value.toMap()
      is JSONArray -> (0 until value.length()).map { plain(value.opt(it)) }
      else -> value
    }

    @Suppress("UNCHECKED_CAST")
    fun Map<String, Any?>.filterNotNullValues(): Map<String, Any> = filterValues { it != null } as Map<String, Any>
  }
}
