/*
 * Runs one realtime voice stream over a WebSocket to a gateway. It sends a connect frame once the
 * socket opens, sends a stream-open frame after `connect.ok`, and treats the transport as open
 * only after a matching `stream.opened`. Outgoing control JSON and PCM audio are packed into
 * stream frames and queued under `sendLock`. `pumpSendQueue` sends them one at a time, control
 * first, and discards old audio when the queues or OkHttp's buffer fill. Incoming text is
 * validated before it reaches the delegate; binary TTS frames are filtered by
 * `activeGenerationId`. Each socket gets a generation number so callbacks from replaced sockets
 * are ignored, and drops go through `markClosed`, which reports either a terminal close or a
 * needed rebuild.
 */
package com.briridor.miniphone.realtimevoice

import java.net.URI
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.max
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * The ids, voice, display name and sample rate are sent in every stream-open frame.
 * `authorizationToken` is mutable because terminal closes and `close` clear it, and
 * `reconnectGraceMs` is clamped before use.
 */
class RealtimeVoiceSessionWs(
    private val wsUrl: String,
    private val log: RealtimeVoiceClientLog,
    private val delegate: RealtimeVoiceSessionWsDelegate,
    private val onStats: ((Map<String, Any>) -> Unit)? = null,
    private var authorizationToken: String? = null,
    private val deviceId: String,
    private val streamId: Long,
    private val voiceCallId: String,
    private val ttsVoiceId: String,
    private val displayName: String,
    private val sampleRate: Int,
    reconnectGraceMs: Long = 15000L,
) {
    companion object {
        /**
         * One client is shared by all sessions. A zero read timeout means no read timeout, so a
         * long-lived socket is not cut while the gateway is silent, and the 20 s ping checks the
         * link instead.
         */
        private val sharedClient: OkHttpClient = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()

        /**
         * `pumpSendQueue` tears the transport down once more than 32 control frames are waiting,
         * so at 33 or more.
         */
        private const val CONTROL_QUEUE_MAX = 32
        /**
         * This is 262,144 bytes. Once OkHttp's own outgoing buffer holds at least this much, the
         * pump discards the oldest queued PCM frame instead of sending.
         */
        private const val OKHTTP_QUEUE_BUDGET_BYTES = 256 * 1024L

        /**
         * Keeps only the scheme, host, an explicit port and the raw path, so query strings and
         * user info never reach logs. A port is added only when positive, because `URI` reports -1
         * when none is given, and any parse error yields "(redacted)".
         */
        fun redactWsUrl(url: String): String =
            try {
                val uri = URI(url)
                // `rawPath` is null for opaque URIs, which then log "/".
                val path = uri.rawPath ?: "/"
                "${uri.scheme}://${uri.host}${if (uri.port > 0) ":${uri.port}" else ""}$path"
            } catch (_: Exception) {
                "(redacted)"
            }
    }

    /**
     * Set from outside the class. A scheduled reconnect captures it and aborts if it has changed
     * or become 0 by the time the delay ends, and `close` resets it to 0.
     */
    @Volatile
    var sessionToken: Long = 0L

    // Incremented per transport; callbacks from older sockets are ignored.
    @Volatile
    private var transportGeneration = 0L

    /**
     * Replaced by `openTransport` and set to null by `invalidateTransport`.
     */
    private var socket: WebSocket? = null
    /**
     * True only from a matching `stream.opened` until the next close, failure or invalidation.
     * While it is false the pump sends nothing and frames stay queued.
     */
    private val open = AtomicBoolean(false)
    /**
     * Both flags block reconnects. Once `intentionallyClosed` is set, later non-terminal drops are
     * not reported to the delegate.
     */
    @Volatile private var intentionallyClosed = false
    @Volatile private var terminalClosed = false

    /**
     * Each incoming TTS frame's generation id is checked against this before delivery.
     */
    @Volatile
    var activeGenerationId: String = ""

    /**
     * Created once per instance and reused in every open frame, including reconnects. A
     * `stream.opened` reply must echo it.
     */
    private val openRequestId = UUID.randomUUID().toString()

    /**
     * Control and PCM frames draw from this one counter, so together they carry a single
     * increasing sequence.
     */
    private val uplinkSequence = AtomicLong(0L)

    private val reconnectGraceMs = RealtimeVoiceWsProtocol.clampReconnectGraceMs(reconnectGraceMs)

    /**
     * Holds the time of the first disconnect in a run of reconnect attempts, or 0 while connected.
     * The grace window is measured from it.
     */
    @Volatile
    private var disconnectedAtMs = 0L

    @Volatile
    private var reconnectAttempts = 0

    @Volatile
    private var reconnectBoundToken = 0L

    /**
     * Keeps at most one delayed reconnect thread pending.
     */
    @Volatile
    private var reconnectInFlight = false

    /**
     * Guards both queues and `sendInFlight`.
     */
    private val sendLock = Any()
    private val controlQueue = ArrayDeque<ByteArray>()
    private val pcmQueue = ArrayDeque<ByteArray>()

    /**
     * `sendPcm` discards the oldest frame when four are already waiting, which bounds audio
     * latency at the cost of gaps.
     */
    private val pcmQueueMaxFrames = 4
    private val pcmDroppedFrames = AtomicLong(0)
    @Volatile private var sendInFlight = false

    /**
     * The Bearer header is added only for a non-null, non-empty token. After a terminal close the
     * token is null, so later requests go without it.
     */
    private fun buildWebSocketRequest(): Request {
        val builder = Request.Builder().url(wsUrl)
        val token = authorizationToken?.takeIf { it.isNotEmpty() }
        if (token != null) {
            builder.header("Authorization", "Bearer $token")
        }
        return builder.build()
    }

    /**
     * `close` runs first and marks the session intentional and terminal. The socket's own close
     * callback then sees a newer generation and is ignored, so the delegate hears only the
     * permanent failure.
     */
    private fun failProtocol(reason: String) {
        log.event("voice_ws_protocol_fail", mapOf("reason" to reason))
        close()
        delegate.onVoiceWsFailPermanent(this, reason)
    }

    // Peak absolute value of the little-endian 16-bit samples following the 15-byte frame header.
    private fun int16Peak(frame: ByteArray): Int {
        // Frames of 15 bytes or fewer hold no samples, and a trailing odd byte is skipped by the
        // loop bound.
        if (frame.size <= 15) return 0
        var peak = 0
        var i = 15
        while (i + 1 < frame.size) {
            val sample =
                ((frame[i].toInt() and 0xff) or (frame[i + 1].toInt() shl 8)).toShort().toInt()
            val v = abs(sample)
            if (v > peak) peak = v
            i += 2
        }
        return peak
    }

    private fun invalidateTransport() {
        // An invalidated transport is never open, whichever path drops it.
        open.set(false)
        // The generation is bumped before the socket is closed. The `onClosed` that this close
        // triggers then fails its generation check, so a deliberate teardown never re-enters
        // `markClosed`.
        transportGeneration++
        try {
            socket?.close(1000, "leave")
        } catch (_: Exception) {
        }
        socket = null
        // Cleared so that the next transport's pump is not blocked by a send left over from this
        // one.
        sendInFlight = false
    }

    private fun markClosed(
        reason: String,
        closeCode: Int? = null,
        closeReason: String? = null,
    ) {
        // The close counts as terminal when a terminal close was already recorded or when the
        // protocol classifies the close code and reason as terminal.
        val terminal =
            terminalClosed ||
                (closeCode != null && RealtimeVoiceWsProtocol.isTerminalWsClose(closeCode, closeReason ?: ""))
        // Latching the flags here stops reconnects and drops the credential for the rest of the
        // session.
        if (terminal && !terminalClosed) {
            terminalClosed = true
            intentionallyClosed = true
            authorizationToken = null
        }
        val wasIntentionalLocal = intentionallyClosed
        invalidateTransport()
        if (terminal) {
            log.event("voice_ws_terminal_close", mapOf("reason" to reason))
            delegate.onVoiceWsDiag(
                this,
                "voice_ws.terminal_close",
                mapOf(
                    "reason" to reason,
                    "closeCode" to closeCode,
                    "closeReason" to closeReason,
                ),
            )
            // Terminal closes end here and never request a rebuild.
            delegate.onVoiceWsTerminate(this, closeReason ?: reason)
            return
        }
        // A local close, or a drop after a control-level terminal, stays silent after the
        // transport is invalidated.
        if (wasIntentionalLocal) return
        log.event("voice_ws_drop", mapOf("reason" to reason))
        delegate.onVoiceWsDiag(
            this,
            "voice_ws.drop",
            mapOf(
                "reason" to reason,
                "closeCode" to closeCode,
                "closeReason" to closeReason,
            ),
        )
        // A non-terminal drop of a session that was not closed on purpose asks the delegate to
        // build a new transport.
        delegate.onVoiceWsRequireRebuild(this, reason)
    }

    /**
     * This does not close the socket. The next close or failure then takes the terminal branch of
     * `markClosed`, because `terminalClosed` is already set.
     */
    private fun markTerminalFromControl(type: String) {
        terminalClosed = true
        intentionallyClosed = true
        authorizationToken = null
        log.event("voice_ws_terminal_control", mapOf("type" to type))
    }

    /**
     * Blocks the caller for up to `timeoutSec` on a latch. The listener counts it down on a
     * matching `stream.opened` or on any handshake error. Returns true on success; otherwise it
     * throws `IllegalStateException` with the error text, "voice_ws_timeout" or
     * "voice_ws_stale_transport".
     */
    private fun openTransport(timeoutSec: Long, reconnect: Boolean): Boolean {
        // The generation is fixed before the socket exists, so every callback below can compare
        // against it.
        val gen = transportGeneration + 1
        transportGeneration = gen
        log.event(
            if (reconnect) "voice_ws_reconnect" else "voice_ws_connect",
            mapOf("url" to redactWsUrl(wsUrl)),
        )
        val latch = CountDownLatch(1)
        // The listener writes this on an OkHttp thread. The `countDown` before `await` returns
        // makes the write visible to the waiting thread.
        var openErr: String? = null

        socket =
            sharedClient.newWebSocket(
                buildWebSocketRequest(),
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        // Every callback first checks the generation, so events from a superseded
                        // socket do nothing.
                        if (transportGeneration != gen) return
                        log.event(
                            "voice_ws_open",
                            mapOf("url" to redactWsUrl(wsUrl), "reconnected" to reconnect),
                        )
                        val connectFrame =
                            RealtimeVoiceWsProtocol.gatewayConnectFrame(authorizationToken.orEmpty(), deviceId)
                        // A connect frame that cannot be built or enqueued fails the handshake at
                        // once.
                        if (connectFrame == null || !webSocket.send(connectFrame)) {
                            openErr = "gateway_connect_invalid"
                            latch.countDown()
                        }
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        if (transportGeneration != gen) return
                        // `getAndSet` tells a drop after open, which goes to `markClosed`, apart
                        // from a close during the handshake, which becomes the open error.
                        val wasOpen = open.getAndSet(false)
                        // A blank reason becomes, for example, "closed_1000" for code 1000.
                        val msg = reason.ifBlank { "closed_$code" }
                        log.event(
                            "voice_ws_closed",
                            mapOf("code" to code, "reason" to reason, "wasOpen" to wasOpen),
                        )
                        if (wasOpen) {
                            markClosed(msg, closeCode = code, closeReason = reason)
                        } else {
                            openErr = msg
                            latch.countDown()
                        }
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        if (transportGeneration != gen) return
                        val wasOpen = open.getAndSet(false)
                        val detail = t.message ?: "ws fail"
                        log.event("voice_ws_fail", mapOf("err" to detail, "wasOpen" to wasOpen))
                        if (wasOpen) {
                            markClosed(detail)
                        } else {
                            openErr = detail
                            latch.countDown()
                        }
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        if (transportGeneration != gen) return
                        // A null result means the text passed. Any other result's lowercased name
                        // becomes the protocol failure reason.
                        when (val utf8r = RealtimeVoiceWsProtocol.validateControlTextUtf8(text)) {
                            null -> Unit
                            else -> {
                                failProtocol(utf8r.name.lowercase())
                                return
                            }
                        }
                        try {
                            val obj = JSONObject(text)
                            val ty = obj.optString("type", "")
                            // Step two of the handshake: the gateway accepted the connect frame,
                            // so the stream-open frame is sent.
                            if (ty == "connect.ok") {
                                val openFrame = RealtimeVoiceWsProtocol.gatewayOpenFrame(
                                    openRequestId,
                                    streamId,
                                    voiceCallId,
                                    ttsVoiceId,
                                    displayName,
                                    sampleRate,
                                )
                                if (openFrame == null || !webSocket.send(openFrame)) {
                                    openErr = "gateway_stream_open_invalid"
                                    latch.countDown()
                                }
                                return
                            }
                            if (ty == "stream.opened") {
                                // The reply must echo both this instance's request id and stream
                                // id. A missing `streamId` reads as -1 and so never matches.
                                if (obj.optString("id") != openRequestId ||
                                    obj.optLong("streamId", -1) != streamId
                                ) {
                                    openErr = "gateway_stream_open_mismatch"
                                    latch.countDown()
                                    // The error is set before closing. When `openTransport` then
                                    // invalidates the transport, the resulting `onClosed` is
                                    // ignored.
                                    webSocket.close(1002, "gateway_stream_open_mismatch")
                                    return
                                }
                                // `open` is set before the latch is released, so the waiting
                                // thread's final check sees it. The pump then flushes frames
                                // queued during the handshake.
                                open.set(true)
                                latch.countDown()
                                pumpSendQueue()
                                return
                            }
                            // `stream.closed` is handled before JSON validation and is never
                            // forwarded to `onVoiceJson`.
                            if (ty == "stream.closed") {
                                markTerminalFromControl(ty)
                                val reason = obj.optString("reason", "stream_closed")
                                delegate.onVoiceWsTerminate(this@RealtimeVoiceSessionWs, reason)
                                return
                            }
                            when (val jr = RealtimeVoiceWsProtocol.validateControlJson(obj)) {
                                null -> Unit
                                else -> {
                                    failProtocol(jr.name.lowercase())
                                    return
                                }
                            }
                            // The delegate gets the message before any terminal marking, so it
                            // sees the final control message while the session is still live.
                            delegate.onVoiceJson(this@RealtimeVoiceSessionWs, obj)
                            if (RealtimeVoiceWsProtocol.isTerminalControlType(ty)) {
                                markTerminalFromControl(ty)
                            }
                        } catch (_: Exception) {
                            failProtocol("ws_control_invalid_json")
                        }
                    }

                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                        if (transportGeneration != gen) return
                        val data = bytes.toByteArray()
                        // Only frames for this `streamId` that parse as TTS reach the delegate.
                        // Everything else is logged by length alone.
                        val frame = RealtimeVoiceWsProtocol.unpackGatewayStream(data, streamId)
                        if (frame != null) {
                            val tts = RealtimeVoiceWsProtocol.parseRvV2Tts(frame)
                            if (tts != null) {
                                val active = activeGenerationId
                                // A frame whose generation the protocol deems stale is logged with
                                // both ids and dropped.
                                if (!RealtimeVoiceWsProtocol.shouldDeliverTtsDownlink(active, tts.generationId)) {
                                    log.event(
                                        "voice_ws_tts_stale",
                                        mapOf(
                                            "turnId" to tts.turnId,
                                            "gen" to tts.generationId,
                                            "active" to active,
                                        ),
                                    )
                                    return
                                }
                                delegate.onVoiceTts(this@RealtimeVoiceSessionWs, tts)
                                return
                            }
                        }
                        log.event("voice_ws_binary_unrecognized", mapOf("len" to data.size))
                    }
                },
            )

        // On timeout the transport is invalidated so that its late callbacks are ignored.
        if (!latch.await(timeoutSec, TimeUnit.SECONDS)) {
            invalidateTransport()
            throw IllegalStateException("voice_ws_timeout")
        }
        openErr?.let {
            // It invalidates only if no newer transport has started, so a later socket is never
            // torn down by this failure.
            if (transportGeneration == gen) invalidateTransport()
            throw IllegalStateException(it)
        }
        // This catches a transport that was superseded, or whose `open` was cleared, between the
        // latch release and this check.
        if (transportGeneration != gen || !open.get()) {
            throw IllegalStateException("voice_ws_stale_transport")
        }
        // A successful open ends any reconnect run, so the next drop starts a fresh attempt count
        // and grace window.
        reconnectAttempts = 0
        disconnectedAtMs = 0L
        delegate.onVoiceWsOpen(this, reconnect)
        return true
    }

    /**
     * Sends at most one frame per pass under `sendLock`, then recurses after each successful send
     * until both queues are empty. Control frames always go before PCM. A false return from
     * OkHttp's `send` means the frame was not enqueued, and the transport is marked closed.
     */
    private fun pumpSendQueue() {
        synchronized(sendLock) {
            if (sendInFlight || !open.get()) return
            // A control backlog this large is treated as a dead link rather than a reason to drop
            // messages.
            if (controlQueue.size > CONTROL_QUEUE_MAX) {
                sendInFlight = false
                markClosed("voice_ws_control_backlog")
                return
            }
            val sock = socket ?: return
            val item: SendItem =
                if (controlQueue.isNotEmpty()) {
                    SendItem.Control(controlQueue.removeFirst())
                } else {
                    if (pcmQueue.isEmpty()) return
                    // While OkHttp's buffer is at budget, each pass discards one oldest PCM frame
                    // and sends nothing. The remaining frames wait for the next `sendPcm` or
                    // `sendJson` call to pump again.
                    if (sock.queueSize() >= OKHTTP_QUEUE_BUDGET_BYTES) {
                        pcmQueue.removeFirst()
                        pcmDroppedFrames.incrementAndGet()
                        return
                    }
                    SendItem.Pcm(pcmQueue.removeFirst())
                }
            sendInFlight = true

            when (item) {
                is SendItem.Control -> {
                    val ok = sock.send(ByteString.of(*item.frame))
                    sendInFlight = false
                    if (!ok) {
                        markClosed("voice_ws_json_send_fail")
                    } else {
                        pumpSendQueue()
                    }
                }
                is SendItem.Pcm -> {
                    val ok = sock.send(ByteString.of(*item.frame))
                    sendInFlight = false
                    if (!ok) {
                        markClosed("voice_ws_pcm_send_fail")
                    } else {
                        // The 15-byte stream header is excluded, so a 655-byte frame reports 640
                        // bytes. `pcmDropped` is the running total since construction.
                        val pcmBytes = max(0, item.frame.size - 15)
                        onStats?.invoke(
                            mapOf(
                                "frames" to 1,
                                "bytes" to pcmBytes,
                                "chunk" to pcmBytes,
                                "uplink" to true,
                                "peak" to int16Peak(item.frame),
                                "pcmDropped" to pcmDroppedFrames.get(),
                            ),
                        )
                        pumpSendQueue()
                    }
                }
            }
        }
    }

    /**
     * Increments the attempt count and asks the protocol for a delay, based on the attempts and
     * the time since the first disconnect. A null delay means the grace window has run out, which
     * is a permanent failure. Otherwise a single background thread sleeps, checks that the session
     * is still current, and reopens the transport. On failure it calls this method again, which
     * stays within the same window because `disconnectedAtMs` is cleared only by a successful
     * open.
     */
    private fun scheduleReconnect(reason: String) {
        if (intentionallyClosed || terminalClosed) return
        val now = System.currentTimeMillis()
        if (disconnectedAtMs == 0L) {
            disconnectedAtMs = now
        }
        reconnectAttempts++
        val delay = RealtimeVoiceWsProtocol.nextReconnectDelayMs(
            reconnectAttempts,
            disconnectedAtMs,
            reconnectGraceMs,
            now,
        )
        if (delay == null) {
            log.event("voice_ws_reconnect_grace_expired", mapOf("reason" to reason))
            delegate.onVoiceWsDiag(
                this,
                "voice_ws.reconnect_grace_expired",
                mapOf(
                    "reason" to reason,
                    "attempt" to reconnectAttempts,
                    "disconnectedAtMs" to disconnectedAtMs,
                    "graceMs" to reconnectGraceMs,
                    "ageMs" to (now - disconnectedAtMs),
                ),
            )
            delegate.onVoiceWsFailPermanent(this, "voice_ws_grace_expired")
            return
        }
        // The attempt count has already risen, but no second thread starts while one is pending.
        if (reconnectInFlight) return
        reconnectInFlight = true
        // A session token that changes during the delay, for example through `close` setting it to
        // 0, cancels this attempt.
        reconnectBoundToken = sessionToken
        val boundToken = reconnectBoundToken
        log.event(
            "voice_ws_reconnect_scheduled",
            mapOf("reason" to reason, "attempt" to reconnectAttempts, "delayMs" to delay),
        )
        delegate.onVoiceWsDiag(
            this,
            "voice_ws.reconnect_scheduled",
            mapOf(
                "reason" to reason,
                "attempt" to reconnectAttempts,
                "delayMs" to delay,
                "disconnectedAtMs" to disconnectedAtMs,
                "graceMs" to reconnectGraceMs,
                "ageMs" to (now - disconnectedAtMs),
            ),
        )
        Thread {
            try {
                Thread.sleep(delay)
            } catch (e: InterruptedException) {
                // The interrupt flag is restored before the thread gives up without reconnecting.
                Thread.currentThread().interrupt()
                reconnectInFlight = false
                return@Thread
            }
            if (intentionallyClosed || terminalClosed || sessionToken == 0L || sessionToken != boundToken) {
                reconnectInFlight = false
                return@Thread
            }
            synchronized(sendLock) {
                // Audio queued while disconnected is stale and is dropped, but queued control
                // frames are kept and go out once the new stream opens.
                pcmQueue.clear()
                sendInFlight = false
            }
            try {
                delegate.onVoiceWsDiag(
                    this,
                    "voice_ws.reconnect_attempt",
                    mapOf("attempt" to reconnectAttempts, "reason" to reason),
                )
                openTransport(12, true)
                delegate.onVoiceWsDiag(this, "voice_ws.reconnect_ok", mapOf("attempt" to reconnectAttempts))
            } catch (e: Exception) {
                reconnectInFlight = false
                delegate.onVoiceWsDiag(
                    this,
                    "voice_ws.reconnect_fail",
                    mapOf("attempt" to reconnectAttempts, "err" to (e.message ?: "")),
                )
                scheduleReconnect(e.message ?: "reconnect_failed")
                return@Thread
            }
            reconnectInFlight = false
        }.start()
    }

    /**
     * Sets the terminal flags before invalidating. The socket's close callback is then ignored, so
     * a local close produces no delegate callback.
     */
    fun close() {
        intentionallyClosed = true
        terminalClosed = true
        reconnectInFlight = false
        // A zero token makes any sleeping reconnect thread exit without reopening.
        sessionToken = 0L
        authorizationToken = null
        invalidateTransport()
        synchronized(sendLock) {
            controlQueue.clear()
            pcmQueue.clear()
            sendInFlight = false
        }
        log.event("voice_ws_close_local", emptyMap())
    }

    /**
     * Resets the close flags, so an instance that was closed or terminated can open again. Blocks
     * up to `timeoutSec` and throws instead of returning false.
     */
    fun connect(timeoutSec: Long = 12): Boolean {
        intentionallyClosed = false
        terminalClosed = false
        disconnectedAtMs = 0L
        return openTransport(timeoutSec, false)
    }

    /**
     * If serialization or packing fails, the message is silently dropped. Frames queued before the
     * stream opens are sent on `stream.opened`.
     */
    fun sendJson(json: JSONObject) {
        val inner = RealtimeVoiceWsProtocol.serializeControl(json) ?: return
        val seq = uplinkSequence.incrementAndGet()
        val frame = RealtimeVoiceWsProtocol.packGatewayStream(
            streamId,
            seq,
            1.toByte(),
            inner.toByteArray(Charsets.UTF_8),
        ) ?: return
        synchronized(sendLock) {
            controlQueue.addLast(frame)
        }
        pumpSendQueue()
    }

    /**
     * Uses the default payload type of `packGatewayStream`. When four frames are already waiting,
     * the oldest is dropped and counted before the new one is added.
     */
    fun sendPcm(pcm: ByteArray) {
        val raw = RealtimeVoiceWsProtocol.buildPcmFrame(pcm) ?: return
        val framed = RealtimeVoiceWsProtocol.packGatewayStream(
            streamId,
            uplinkSequence.incrementAndGet(),
            payload = raw,
        ) ?: return
        synchronized(sendLock) {
            if (pcmQueue.size >= pcmQueueMaxFrames) {
                pcmQueue.removeFirst()
                pcmDroppedFrames.incrementAndGet()
            }
            pcmQueue.addLast(framed)
        }
        pumpSendQueue()
    }

    /**
     * Tags a dequeued frame so that the pump can pick the failure reason and report stats only for
     * audio.
     */
    sealed class SendItem {
        data class Control(val frame: ByteArray) : SendItem()
        data class Pcm(val frame: ByteArray) : SendItem()
    }
}
