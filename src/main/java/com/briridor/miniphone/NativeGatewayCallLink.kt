package com.briridor.miniphone

/**
 * Keeps a gateway WebSocket link for one stream: reconnects with backoff on drops,
 * sends heartbeat pings, opens the stream once authed, and filters the page's
 * connect frames.
 */
class NativeGatewayCallLink(
    private val io: Io,
    private val listener: Listener,
) {
    /** Socket access and scheduling are injected. */
    interface Io {
        fun newRequestId(): String
        fun openSocket(url: String)
        fun sendText(text: String): Boolean
        fun closeSocket()
        fun schedule(delayMs: Long, task: () -> Unit)
    }

    /** Stream events reported by the link. */
    interface Listener {
        fun voiceStreamOpened(reopened: Boolean)
        fun voiceStreamClosed(reason: String)
        fun voiceStreamFailed(code: String)
        fun voiceStreamControl(frameText: String)
    }

    class Spec(
        val url: String,
        val connectFrame: () -> String,
        val streamId: Long,
        val openFrame: (String) -> String,
    )

    /**
     * Whether a page's connect frame should be sent, and the stored connect.ok frame
     * to replay when it is swallowed.
     */
    class ConnectFilter(val send: Boolean, val replay: String?)

    private var spec: Spec? = null
    private var connectSent = false
    private var connectOkFrame: String? = null
    private var openRequestId: String? = null
    private var streamOpened = false
    private var everOpened = false
    private var authed = false
    private var linkEpoch = 0L
    private var reconnectAttempt = 0
    private var heartbeatEpoch = 0L
    private var socketOwnedByLink = false
    private var awaitingPong = false

    // ── lifecycle ─────────────────────────────────────────────────────────

    @Synchronized
    fun begin(spec: Spec, socketConnectOk: String?, socketOpen: Boolean = socketConnectOk != null) {
        this.spec = spec
        // Bumping the epoch strands any reconnect scheduled for the previous spec.
        linkEpoch++
        authed = socketConnectOk != null
        connectSent = authed || socketOpen
        connectOkFrame = socketConnectOk
        // An existing socket is not the link's own. Only a socket the link reopens gets the link's
        // connect frame.
        socketOwnedByLink = false
        streamOpened = false
        everOpened = false
        openRequestId = null
        reconnectAttempt = 0
        if (authed) {
            requestOpen()
            startHeartbeat()
        } else {
            // Not yet authed: open follows connectOk.
            stopHeartbeat()   // the replaced link's heartbeat must not keep ticking and re-schedule itself
        }
    }

    @Synchronized
    fun connectOk(frameText: String) {
        if (spec == null) return
        connectOkFrame = frameText
        authed = true
        // A successful auth resets the backoff, so the next drop retries after 1s.
        reconnectAttempt = 0
        requestOpen()
        startHeartbeat()
    }

    @Synchronized
    fun end(reason: String) {
        val active = spec ?: return
        // An open stream is closed on the server side first.
        if (streamOpened) {
            // The close frame goes out while spec is still set. A failed send is ignored and
            // teardown continues.
            io.sendText(
                "{\"type\":\"stream.close\",\"streamId\":${active.streamId},\"reason\":${quote(reason)},\"protocolVersion\":1}",
            )
        }
        spec = null
        linkEpoch++   // strand any pending reconnect
        stopHeartbeat()
        streamOpened = false
        openRequestId = null
        // authed stays.
    }

    @get:Synchronized val active: Boolean get() = spec != null
    @get:Synchronized val voiceStreamOpen: Boolean get() = streamOpened

    // ── proxy ─────────────────────────────────────────────────────────────

    /** A page-sent connect is swallowed once the link's own connect went out; the stored connect.ok is replayed. */
    @Synchronized
    fun pageConnect(): ConnectFilter {
        val active = spec
        return when {
            active == null -> ConnectFilter(send = true, replay = null)   // not ours
            // The replay is null when a connect went out but no connect.ok has arrived yet.
            connectSent -> ConnectFilter(send = false, replay = connectOkFrame)
            else -> {
                // The first page connect on a fresh socket counts as the connect, and later ones
                // are swallowed.
                connectSent = true
                ConnectFilter(send = true, replay = null)
            }
        }
    }

    @Synchronized
    fun pong() {
        awaitingPong = false
    }

    /** Socket closed: reset handshake state and schedule a reconnect with exponential backoff. */
    @Synchronized
    fun socketClosed() {
        val active = spec ?: return
        authed = false
        connectSent = false
        connectOkFrame = null
        streamOpened = false
        openRequestId = null
        stopHeartbeat()
        linkEpoch++
        val delayMs = minOf(RECONNECT_BASE_MS shl minOf(reconnectAttempt++, 5), RECONNECT_MAX_MS)
        val epoch = linkEpoch
        // Re-check at fire time: the link may have been torn down during the backoff window.
        io.schedule(delayMs) {
            synchronized(this) {
                if (epoch == linkEpoch && spec === active) {
                    // The next opened socket is the link's own.
                    socketOwnedByLink = true
                    io.openSocket(active.url)
                }
            }
        }
    }

    /** A socket opened; only a socket the link reopened itself gets the link's connect frame. */
    @Synchronized
    fun socketOpened() {
        val active = spec ?: return
        // A new socket invalidates any earlier connect.ok. connectSent follows the send result, so
        // after a failed send the page's connect goes through.
        connectSent = false
        connectOkFrame = null
        if (socketOwnedByLink) connectSent = io.sendText(active.connectFrame())
    }

    /** Handles a stream frame if it belongs to this link; listener callbacks run outside the lock. */
    fun streamFrame(type: String, requestId: String?, streamId: Long, detail: String?, frameText: String): Boolean {
        val toEmit: (() -> Unit)?
        synchronized(this) {
            val active = spec ?: return false
            val pending = openRequestId
            // A stream.error can carry only the pending requestId, not the streamId, so it is
            // matched by the request instead.
            val ours = streamId == active.streamId ||
                (type == "stream.error" && pending != null && requestId == pending)
            if (!ours) return false
            when (type) {
                "stream.opened" -> {
                    // A stream.opened for a stale or unknown request is consumed without being
                    // reported.
                    if (pending != null && requestId == pending) {
                        openRequestId = null
                        streamOpened = true
                        // reopened is false for the first open after begin and true for every
                        // later open.
                        val reopened = everOpened
                        everOpened = true
                        toEmit = { listener.voiceStreamOpened(reopened) }
                    } else {
                        toEmit = null
                    }
                }
                "stream.closed" -> {
                    streamOpened = false
                    toEmit = { listener.voiceStreamClosed(detail?.takeIf { it.isNotBlank() } ?: "stream_closed") }
                }
                "stream.error" -> {
                    // An error with no open pending is consumed and not reported.
                    toEmit = if (pending != null) {
                        openRequestId = null
                        { listener.voiceStreamFailed(detail?.takeIf { it.isNotBlank() } ?: "gateway_stream_open_failed") }
                    } else {
                        null
                    }
                }
                else -> toEmit = { listener.voiceStreamControl(frameText) }
            }
        }
        toEmit?.invoke()
        return true
    }

    // ── internals ─────────────────────────────────────────────────────────

    /** `heartbeatEpoch` strands any heartbeat chain from an earlier start. */
    private fun startHeartbeat() {
        heartbeatEpoch++
        val epoch = heartbeatEpoch
        awaitingPong = false
        io.schedule(HEARTBEAT_INTERVAL_MS) { heartbeat(epoch) }
    }

    private fun stopHeartbeat() {
        heartbeatEpoch++
        awaitingPong = false
    }

    private fun heartbeat(epoch: Long) {
        synchronized(this) {
            if (epoch != heartbeatEpoch) return
            // No new ping while the previous one is still unanswered.
            if (!awaitingPong && io.sendText("{\"type\":\"ping\"}")) {
                awaitingPong = true
                io.schedule(HEARTBEAT_TIMEOUT_MS) {
                    synchronized(this) {
                        // No pong within 15s closes the socket, as long as this chain is still
                        // current.
                        if (epoch == heartbeatEpoch && awaitingPong) io.closeSocket()
                    }
                }
            }
            // The chain reschedules itself on every tick and ends only when heartbeatEpoch
            // changes.
            io.schedule(HEARTBEAT_INTERVAL_MS) { heartbeat(epoch) }
        }
    }

    private fun requestOpen() {
        val active = spec ?: return
        // At most one open request is in flight, and only on an authed link with no open stream.
        if (streamOpened || openRequestId != null || !authed) return
        val requestId = io.newRequestId()
        // If the send fails, nothing is pending and no timeout is armed. The next connectOk tries
        // again.
        if (io.sendText(active.openFrame(requestId))) {
            openRequestId = requestId
            io.schedule(OPEN_TIMEOUT_MS) {
                val timedOut = synchronized(this) {
                    // The timeout only applies if the same spec still waits on this exact request.
                    // The listener is called outside the lock.
                    if (spec === active && openRequestId == requestId) {
                        openRequestId = null
                        true
                    } else {
                        false
                    }
                }
                if (timedOut) listener.voiceStreamFailed("gateway_stream_open_timeout")
            }
        }
    }

    /**
     * Backslashes are escaped before quotes so the added escape characters are not doubled.
     */
    private fun quote(value: String): String = "\"" + value
        .replace("\\", "\\\\")
        .replace("\"", "\\\"") + "\""

    companion object {
        const val RECONNECT_BASE_MS = 1_000L
        const val RECONNECT_MAX_MS = 30_000L
        const val OPEN_TIMEOUT_MS = 45_000L
        const val HEARTBEAT_INTERVAL_MS = 30_000L
        const val HEARTBEAT_TIMEOUT_MS = 15_000L
    }
}
