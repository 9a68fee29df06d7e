package com.briridor.miniphone

import com.briridor.miniphone.realtimevoice.RealtimeVoiceWsProtocol
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * Single owner of the process-wide native gateway WebSocket.
 *
 * The current URL and the cached `connect.ok` live here, independent of any plugin instance.
 */
object NativeGatewayConnection {
    /**
     * Only frames whose text starts with exactly this serialization, with "type" first and no
     * spaces, count as page `connect` frames.
     */
    private const val CONNECT_FRAME_PREFIX = "{\"type\":\"connect\","
    private const val STREAM_CONTROL_FLAG: Byte = 1

    /**
     * OkHttp pings every 20 s; a missed pong fails the socket through onFailure.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    private val lock = Any()
    private val state = NativeGatewaySocketState<WebSocket>()

    @Volatile internal var socketConnectOk: String? = null

    /** The latest page `connect` frame sent through [sendText]. */
    @Volatile
    private var pageConnectFrame: String? = null

    /** Per-stream 32-bit uplink sequence numbers. */
    private val sequences = LinkedHashMap<Long, Long>()
    private val signals = NativeGatewaySignalLedger { System.currentTimeMillis() }
    /**
     * One thread runs signal resends, replays, the expiry sweep and call-link tasks, so they run
     * one at a time in submission order.
     */
    private val signalTimer by lazy { Executors.newSingleThreadScheduledExecutor() }
    private var signalExpiry: ScheduledFuture<*>? = null

    /** The realtime-voice call's exclusive stream owner; see [NativeGatewayCallLink]. */
    @Volatile private var callLink: NativeGatewayCallLink? = null

    @Volatile
    var binarySink: NativeGatewayBinarySink? = null

    @Volatile
    var callbackOwner: NativeGatewayPlugin? = null

    // Frame routing callbacks.
    @Volatile
    var onText: ((String) -> Unit)? = null

    @Volatile
    var onBinary: ((ByteArray) -> Unit)? = null

    @Volatile
    var onOpen: (() -> Unit)? = null

    @Volatile
    var onClose: ((Int, String) -> Unit)? = null

    @Volatile
    var onError: ((String) -> Unit)? = null

    /** Handles `cmd.frontend` frames; returns true when it took the command. */
    @Volatile
    internal var commandSink: ((String, JSONObject) -> Boolean)? = null

    /**
     * Returns true when [text] was consumed here: a Frontend command the sink accepted, a settled
     * signal `ack`/`error`, or a stream frame the current call link owned.
     */
    internal fun consumeSignalFrame(text: String): Boolean {
        val call = callLink
        val signalIdle = signals.isEmpty()
        // With no pending signals, no call link and no command sink, nothing here can consume a
        // frame, so the JSON parse is skipped.
        if (signalIdle && call == null && commandSink == null) return false
        val event = try {
            JSONObject(text)
        } catch (_: Exception) {
            // Text that does not parse as JSON goes on to onText.
            return false
        }
        when (event.optString("type")) {
            "connect.ok" -> {
                call?.connectOk(text)
                // Resend pending signals on the new connection, 120 ms apart.
                signals.pendingIds().forEachIndexed { index, id ->
                    signalTimer.schedule({ sendSignal(id) }, index * 120L, TimeUnit.MILLISECONDS)
                }
                // `connect.ok` is never consumed, so the page still receives it. The resends are
                // staggered: the third pending id goes out at 240 ms.
                return false
            }
            "pong" -> {
                call?.pong()
                return false
            }
            "cmd.frontend" -> {
                val toFrontend = commandSink
                    ?: return false
                return toFrontend(
                    event.optString("commandType"),
                    event.optJSONObject("payload") ?: JSONObject(),
                )
            }
            "ack", "error" -> {
                if (event.has("id")) {
                    val settled = signals.settle(
                        event.optString("id"), event.optString("type") == "ack", text,
                    )
                    // An `ack`/`error` the ledger does not settle falls through to stream routing.
                    if (settled) return true
                }
            }
        }
        return consumeStreamFrame(call, event, text)
    }

    /** Hands frames carrying a `streamId`, and `stream.error`, to [call]. */
    private fun consumeStreamFrame(
        call: NativeGatewayCallLink?,
        event: JSONObject,
        text: String,
    ): Boolean {
        val type = event.optString("type")
        // `&&` binds tighter than `||`. The frame is declined when there is no call, or when it
        // has no streamId and is not `stream.error`.
        if (call == null || !event.has("streamId") && type != "stream.error") return false
        return call.streamFrame(
            type,
            event.optString("id").takeIf { event.has("id") },
            event.optLong("streamId", -1L),
            event.optString(if (type == "stream.closed") "reason" else "code"),
            text,
        )
    }

    private fun isConnectOk(text: String): Boolean = try {
        JSONObject(text).optString("type") == "connect.ok"
    } catch (_: Exception) {
        false
    }

    /**
     * The attached page's identity: the current socket URL and a reader of the latest page
     * `connect` frame. Null without either.
     */
    internal fun pageIdentity(): Pair<String, () -> String>? {
        val url: String = state.currentUrl() ?: return null
        val frame = pageConnectFrame ?: return null
        // The reader returns the latest page frame at call time and falls back to the one captured
        // here.
        return url to { pageConnectFrame ?: frame }
    }

    /** Sends [text] on the open socket without the page `connect` filter of [sendText]. */
    internal fun rawSendText(text: String): Boolean {
        val socket = state.currentIfOpen()
        return socket?.send(text) == true
    }

    private fun sendSignal(id: String) {
        val frame = signals.frame(id)
        // A signal is marked sent only when the open socket accepted it. Otherwise it stays
        // pending and is resent after the next `connect.ok`.
        if (frame != null && rawSendText(frame)) signals.markSent(id)
    }

    /**
     * Replaces any current call link with one for [spec], handing it the cached `connect.ok`
     * when the socket is already open.
     */
    internal fun beginCallLink(spec: NativeGatewayCallLink.Spec, listener: NativeGatewayCallLink.Listener) {
        // The previous link is ended before the new one is built and installed.
        callLink?.end("voice_replaced")
        val link = NativeGatewayCallLink(object : NativeGatewayCallLink.Io {
            override fun sendText(text: String): Boolean = rawSendText(text)
            override fun openSocket(url: String) { connect(url) }
            override fun closeSocket() { state.currentIfOpen()?.cancel() }
            override fun schedule(delayMs: Long, task: () -> Unit) {
                signalTimer.schedule({ task() }, delayMs, TimeUnit.MILLISECONDS)
            }
            override fun newRequestId(): String = UUID.randomUUID().toString()
        }, object : NativeGatewayCallLink.Listener by listener {
            // Resets the stream's uplink sequence when the stream opens.
            override fun voiceStreamOpened(reopened: Boolean) {
                // The counter is reset to 0, so the first frame sent on the opened stream carries
                // sequence 1.
                synchronized(lock) { sequences[spec.streamId] = 0L }
                listener.voiceStreamOpened(reopened)
            }
        }).also { callLink = it }
        val open = state.currentIfOpen() != null
        // The cached `connect.ok` is passed on only while a socket is open.
        link.begin(spec, if (open) socketConnectOk else null, open)
    }

    internal fun endCallLink(reason: String) {
        val link = callLink ?: return
        // The link is cleared before end(), so frames arriving meanwhile are no longer routed to
        // it.
        callLink = null
        link.end(reason)
    }

    fun connect(url: String): NativeGatewayConnectResult {
        // A non-null result means [url] is already served. Otherwise any old socket is closed with
        // 1001 before a new one is built.
        val current = state.reuse(url)
        if (current != null) return current
        close(1001, "replaced")
        val request = Request.Builder().url(url).build()
        val socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // markOpen, isCurrent and clear drop events from a socket that has since been
                // replaced.
                if (state.markOpen(webSocket)) {
                    callLink?.socketOpened()
                    onOpen?.invoke()
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (state.isCurrent(webSocket)) {
                    // The cheap substring test runs before the parse. Only the first `connect.ok`
                    // per socket is cached, because connect() resets the cache.
                    if (socketConnectOk == null && text.contains("\"connect.ok\"") && isConnectOk(text)) {
                        socketConnectOk = text
                    }
                    if (!consumeSignalFrame(text)) onText?.invoke(text)
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (state.isCurrent(webSocket)) {
                    val payload = bytes.toByteArray()
                    // A payload the binary sink accepts is not passed to onBinary.
                    if (binarySink?.nativeGatewayDidReceiveBinary(payload) == true) return
                    onBinary?.invoke(payload)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // The peer's close is echoed to finish the handshake; onClosed follows.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (state.clear(webSocket)) {
                    signals.disconnected()
                    callLink?.socketClosed()
                    onClose?.invoke(code, reason)
                }
            }

            override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {
                if (state.clear(webSocket)) {
                    signals.disconnected()
                    callLink?.socketClosed()
                    onError?.invoke(throwable.message ?: "gateway_connection_failed")
                    // A failure is reported twice: first as an error, then as close code 1006.
                    onClose?.invoke(1006, throwable.message ?: "gateway_connection_failed")
                }
            }
        })
        // Sequences and the cached `connect.ok` are reset for every new socket before it is
        // installed.
        synchronized(lock) { sequences.clear() }
        socketConnectOk = null
        state.install(url, socket)
        return NativeGatewayConnectResult(false, false)
    }

    /** Sends [data] as one binary frame on the open socket. */
    fun sendBinary(data: ByteArray): Boolean =
        state.currentIfOpen()?.send(ByteString.of(*data)) == true

    /**
     * Sends one PCM chunk on [streamId] with the stream's next uplink sequence; ids outside
     * 1..0xFFFFFFFF are refused.
     */
    fun sendVoicePcm(streamId: Long, pcm: ByteArray): Boolean {
        // The stream id must fit in an unsigned 32-bit field and be nonzero.
        if (streamId <= 0L || streamId > 0xffff_ffffL) return false
        val sequence = synchronized(lock) {
            val next = (sequences[streamId] ?: 0L) + 1L
            // The sequence wraps: after 0xFFFFFFFF the next value is 0.
            val inSpace = next and 0xffff_ffffL
            sequences[streamId] = inSpace
            inSpace
        }
        val frame = RealtimeVoiceWsProtocol.packGatewayStream(
            streamId,
            sequence,
            payload = byteArrayOf(1) + pcm,
        ) ?: return false
        return sendBinary(frame)
    }

    /**
     * Sends one control frame on [streamId] while the call's voice stream is open. Control
     * frames share the same stream sequence as PCM chunks.
     */
    internal fun sendStreamControl(streamId: Long, payload: JSONObject): Boolean {
        val call = callLink
        // Control frames are refused unless the voice stream is open; PCM chunks have no such
        // check.
        if (call == null || !call.voiceStreamOpen) return false
        // The payload is copied, so adding protocolVersion leaves the caller's object unchanged.
        val bytes = JSONObject(payload.toString()).put("protocolVersion", 1).toString()
            .toByteArray(Charsets.UTF_8)
        val sequence = synchronized(lock) {
            val next = (sequences[streamId] ?: 0L) + 1L
            val inSpace = next and 0xffff_ffffL
            sequences[streamId] = inSpace
            inSpace
        }
        val frame = RealtimeVoiceWsProtocol.packGatewayStream(
            streamId,
            sequence,
            STREAM_CONTROL_FLAG,
            bytes,
        ) ?: return false
        return sendBinary(frame)
    }

    /**
     * Sends a page text frame. A page `connect` frame is remembered; while a call link exists it
     * decides whether that frame goes out, or whether its replay is handed back through [onText].
     */
    fun sendText(text: String): Boolean {
        val call = callLink
        // The page frame is remembered even when no call link exists.
        if (text.startsWith(CONNECT_FRAME_PREFIX)) pageConnectFrame = text
        if (call != null && text.startsWith(CONNECT_FRAME_PREFIX)) {
            val filter = call.pageConnect()
            if (!filter.send) {
                filter.replay?.let { replay -> signalTimer.execute { onText?.invoke(replay) } }
                // A held-back frame reports success whenever a socket is open. The replay runs on
                // the timer thread, outside the caller's stack.
                return state.currentIfOpen() != null
            }
        }
        return rawSendText(text)
    }

    /**
     * Submits a `signal.submit` frame through the ledger. A missing `clientEventId` or a conflict
     * fails at once, a duplicate joins the existing entry, and a new one is sent under a fresh
     * request id.
     */
    internal fun submitSignal(envelope: JSONObject, onResult: (NativeGatewaySignalLedger.Result) -> Unit) {
        val clientEventId = envelope.optString("clientEventId").trim()
        // The id is trimmed first, so a whitespace-only id is refused.
        if (clientEventId.isEmpty()) {
            onResult(NativeGatewaySignalLedger.Result(false, null, "signal_client_event_id_required"))
            return
        }
        val wsId = UUID.randomUUID().toString()
        val frame = JSONObject()
            .put("type", "signal.submit")
            .put("id", wsId)
            .put("envelope", envelope)
            .toString()
        // The fingerprint excludes clientEventId. The same id with a different fingerprint is a
        // conflict.
        when (signals.admit(wsId, clientEventId, signalFingerprint(envelope), frame, onResult)) {
            NativeGatewaySignalLedger.Admit.CONFLICT -> onResult(
                NativeGatewaySignalLedger.Result(false, null, "signal_submit_client_event_id_conflict"),
            )
            // A joined submit has its onResult kept by the ledger with the existing entry.
            NativeGatewaySignalLedger.Admit.JOINED -> Unit
            NativeGatewaySignalLedger.Admit.SEND -> {
                // The sweep starts before the first send, so an unanswered signal still expires.
                startSignalExpiry()
                sendSignal(wsId)
            }
        }
    }

    /**
     * The envelope's identity for deduplicating a `clientEventId`: app, kind, payload, the
     * optional acting character and virtual account ids (JSON null when blank), user and device.
     */
    private fun signalFingerprint(envelope: JSONObject): String = JSONObject()
        .put("appId", envelope.opt("appId"))
        .put("kind", envelope.opt("kind"))
        .put("payload", envelope.optJSONObject("payload") ?: JSONObject())
        .put("actingCharacterId", optionalId(envelope, "actingCharacterId"))
        .put("virtualAccountId", optionalId(envelope, "virtualAccountId"))
        .put("userId", envelope.opt("userId"))
        .put("deviceId", envelope.opt("deviceId"))
        .toString()

    /** The trimmed id at [key], or JSON null when it is missing or blank. */
    private fun optionalId(envelope: JSONObject, key: String): Any =
        envelope.optString(key).trim().ifEmpty { null as Any? } ?: JSONObject.NULL

    /** Starts the once-a-second expiry sweep unless running; the sweep stops once the ledger is empty. */
    private fun startSignalExpiry() {
        synchronized(lock) {
            // At most one sweep runs at a time.
            if (signalExpiry != null) return
            signalExpiry = signalTimer.scheduleWithFixedDelay({
                signals.expire()
                synchronized(lock) {
                    // The sweep cancels itself under the lock, so a concurrent start sees null and
                    // schedules a new one.
                    if (signals.isEmpty()) {
                        signalExpiry?.cancel(false)
                        signalExpiry = null
                    }
                }
            }, 1, 1, TimeUnit.SECONDS)
        }
    }

    fun close(code: Int = 1000, reason: String = "client_close") {
        val socket = state.take()
        synchronized(lock) { sequences.clear() }
        signals.disconnected()
        // The call link hears socketClosed only when a socket was actually taken.
        if (socket != null) callLink?.socketClosed()
        socket?.close(code, reason)
    }
}
