/*
 * Captures microphone audio on a dedicated worker thread and passes each chunk of 16-bit mono PCM
 * to onPcm. start and restart advance a generation counter, set running, arm a fresh latch and
 * spawn the worker, then block up to 5 seconds until the worker counts the latch down after
 * startRecording or on failure, rethrowing any startError. The worker checks its generation and
 * running under the object lock before publishing activeRecord, so a worker from an older call
 * releases its record instead. stop and restart advance the generation, clear running, stop and
 * release the active record from the calling thread, and join the old worker. AEC and state fields
 * are written by the worker and read through the getters and diagFields.
 */
package com.briridor.miniphone.realtimevoice

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.os.Process
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * MIC 采集：VOICE_COMMUNICATION + 16-bit 单声道 PCM。
 * 优先接入 Android AcousticEchoCanceler（AEC）。
 */
class RealtimeVoiceAudioRecordTap(
    private val sampleRate: Int,
    private val log: RealtimeVoiceClientLog,
    private var requireAec: Boolean = false,
    private val onPcm: (ByteArray) -> Unit,
) {
    @Volatile private var running = false
    private var worker: Thread? = null

    /**
     * Advanced by every start, restart and stop; a worker keeps the value it was launched with and
     * stops delivering PCM or claiming activeRecord once the two differ.
     */
    @Volatile private var workerGeneration = 0L
    @Volatile private var startError: String? = null
    /**
     * Replaced with a count-1 latch before each worker launch; the worker counts it down on every
     * early exit and after startRecording, and the starting thread waits on it.
     */
    @Volatile private var startLatch = CountDownLatch(0)
    @Volatile private var aecCreated = false
    @Volatile private var aecEnabled = false
    @Volatile private var aecVerified = false
    @Volatile private var aecAvailable = false
    @Volatile private var lastRecordState = 0
    @Volatile private var lastRecordingState = 0
    @Volatile private var lastMinBuf = 0

    /** Last known AudioSession; 0 means unavailable. */
    @Volatile var audioSessionId: Int = 0
        private set

    /** An AEC object was constructed for this record session. */
    fun getAecCreated(): Boolean = aecCreated

    /** The AEC object was confirmed enabled on the current AudioRecord. */
    fun getAecEnabled(): Boolean = aecEnabled

    /** AcousticEchoCanceler is both created and enabled on the active MIC record session. */
    fun getAecVerified(): Boolean = aecVerified

    /** AudioRecord initialization state observed by the recording thread. */
    fun getLastRecordState(): Int = lastRecordState

    /** AudioRecord recording state observed after startRecording(). */
    fun getLastRecordingState(): Int = lastRecordingState

    /** Last computed min buffer size for AudioRecord creation. */
    fun getLastMinBuf(): Int = lastMinBuf

    /** The device claims AcousticEchoCanceler support. */
    fun getAecAvailable(): Boolean = aecAvailable

    /**
     * aecDegraded is true only when AEC was required but not verified; a null startError is
     * reported as an empty string.
     */
    fun diagFields(): Map<String, Any> = mapOf(
        "aecAvailable" to aecAvailable,
        "aecCreated" to aecCreated,
        "aecEnabled" to aecEnabled,
        "aecVerified" to aecVerified,
        "aecDegraded" to (requireAec && !aecVerified),
        "audioRecordState" to lastRecordState,
        "recordingState" to lastRecordingState,
        "minBuf" to lastMinBuf,
        "startError" to (startError ?: ""),
    )

    /**
     * Callers hold the object lock; stopping and releasing from the caller's thread ends capture
     * without waiting for the worker, and errors are swallowed because the worker may already have
     * stopped or released the same record.
     */
    private fun releaseActiveRecordLocked() {
        activeRecord?.let { record ->
            try { record.stop() } catch (_: Exception) {}
            try { record.release() } catch (_: Exception) {}
        }
        activeRecord = null
    }

    /**
     * Set only by a worker whose generation still matched under the lock; cleared here or by that
     * worker's finish while it still points at the worker's own record.
     */
    @Volatile private var activeRecord: AudioRecord? = null

    private fun startWorkerLocked(expectedGen: Long) {
        worker = thread(isDaemon = true, name = "RealtimeVoiceAudioRecord") {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
            // Reset so the getters never report the previous session's AEC or record state while
            // this one starts.
            aecAvailable = false
            aecCreated = false
            aecEnabled = false
            aecVerified = false
            lastMinBuf = 0
            lastRecordState = 0
            lastRecordingState = 0
            val minBuf = AudioRecord.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            lastMinBuf = minBuf
            // getMinBufferSize returns a negative error code for unsupported parameters; each
            // early failure sets startError, clears running and counts down the latch so the
            // waiting caller returns at once and throws.
            if (minBuf <= 0) {
                log.event("audiorecord_bad_buf", mapOf("minBuf" to minBuf))
                startError = "audiorecord_bad_buf"
                running = false
                startLatch.countDown()
                return@thread
            }

            val record = try {
                // The requested buffer is twice the minimum, e.g. minBuf 1280 gives a 2560-byte
                // buffer.
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBuf * 2,
                )
            } catch (e: Exception) {
                log.event("audiorecord_create_fail", mapOf("err" to (e.message ?: "")))
                startError = "audiorecord_create"
                running = false
                startLatch.countDown()
                return@thread
            }
            lastRecordState = record.state
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                log.event("audiorecord_not_init")
                record.release()
                startError = "audiorecord_not_init"
                running = false
                startLatch.countDown()
                return@thread
            }
            // If stop or restart ran while the record was being built, it is released here without
            // ever becoming activeRecord.
            synchronized(this@RealtimeVoiceAudioRecordTap) {
                if (workerGeneration != expectedGen || !running) {
                    record.release()
                    startLatch.countDown()
                    return@thread
                }
                activeRecord = record
            }

            var aec: AudioEffect? = null
            // Cleanup + log shared by every exit path once the record is active.
            fun finish() {
                try { aec?.release() } catch (_: Exception) {}
                try { record.stop() } catch (_: Exception) {}
                record.release()
                synchronized(this@RealtimeVoiceAudioRecordTap) {
                    if (activeRecord === record) activeRecord = null
                }
                log.event("audiorecord_stop")
            }

            // Keeps any earlier startError; counting down unblocks a caller still waiting when the
            // exception came before startRecording, and has no effect once the latch is already at
            // zero.
            fun fail(e: Exception) {
                log.event("audiorecord_fail", mapOf("err" to (e.message ?: "")))
                if (startError == null) startError = "audiorecord_start"
                startLatch.countDown()
            }

            try {
                // A newer start/restart/stop may have advanced the generation in the meantime.
                if (workerGeneration != expectedGen || !running) {
                    startLatch.countDown()
                    return@thread
                }

                val sessionId = record.audioSessionId
                audioSessionId = sessionId
                aecVerified = false
                // The canceler is bound to this record's session ID; create may return null, which
                // leaves aecCreated false.
                try {
                    aecAvailable = AcousticEchoCanceler.isAvailable()
                    if (!aecAvailable) {
                        aecCreated = false
                        aecEnabled = false
                        log.event("aec_status", mapOf("available" to false, "verified" to false))
                    } else {
                        aec = AcousticEchoCanceler.create(sessionId)
                        aecCreated = aec != null
                        aec?.enabled = true
                        // The enabled flag is read back after setting it, so aecEnabled reflects
                        // what the effect reports rather than the request.
                        aecEnabled = aec?.enabled == true
                        aecVerified = aecCreated && aecEnabled
                        log.event("aec_status", mapOf(
                            "available" to true,
                            "created" to aecCreated,
                            "enabled" to aecEnabled,
                            "verified" to aecVerified,
                        ))
                    }
                } catch (e: Exception) {
                    log.event("aec_fail", mapOf("err" to (e.message ?: "")))
                    // aec can be non-null here when create succeeded but enabling threw; it is
                    // then disabled and released below.
                    aecCreated = aec != null
                    aecEnabled = false
                    aecVerified = false
                }
                if (!aecVerified) {
                    // An unverified AEC is released and not kept for the session.
                    val staleAec = aec
                    aec = null
                    staleAec?.let { fallbackAec ->
                        try { fallbackAec.enabled = false } catch (_: Exception) {}
                        try { fallbackAec.release() } catch (_: Exception) {}
                    }
                    // requireAec does not stop capture: recording continues without the canceler,
                    // and the shortfall shows only in this log and in diagFields.
                    if (requireAec) log.event("aec_required_degraded", mapOf(
                        "available" to aecAvailable,
                        "created" to aecCreated,
                        "enabled" to aecEnabled,
                        "releasedStale" to (staleAec != null),
                    ))
                }

                // The latch is counted down only after recording has started, so a successful
                // start or restart returns with capture running.
                record.startRecording()
                lastRecordingState = record.recordingState
                log.event("audiorecord_start", mapOf("sampleRate" to sampleRate, "buf" to minBuf, "aec" to aecVerified))
                startLatch.countDown()

                // Each delivered chunk is a copy of the first n bytes, so onPcm may keep it while
                // buf is reused; a 640-byte read yields 320 samples.
                val buf = ByteArray(minBuf)
                while (running && workerGeneration == expectedGen) {
                    val n = record.read(buf, 0, buf.size)
                    // Rechecked after the blocking read because stop or restart may have run while
                    // it waited.
                    if (workerGeneration != expectedGen) break
                    if (!running) break
                    // A read of zero bytes loops again; a negative code is logged and ends
                    // capture.
                    if (n > 0) {
                        if (workerGeneration == expectedGen && running) {
                            onPcm(buf.copyOf(n))
                        } else {
                            break
                        }
                    } else if (n < 0) {
                        log.event("audiorecord_read_err", mapOf("code" to n))
                        break
                    }
                }
            } catch (e: Exception) {
                fail(e)
            } finally {
                finish()
            }
        }
    }

    /**
     * Stores requireAec, advances the generation and tears down the current record under the lock,
     * then starts a new worker only if no other call advanced the generation meanwhile; in that
     * case it returns without waiting or throwing.
     */
    fun restart(requireAec: Boolean) {
        var expectedGen = 0L
        val oldWorker = synchronized(this) {
            this.requireAec = requireAec
            workerGeneration += 1L
            workerGeneration += 1L
            expectedGen = workerGeneration
            running = false
            releaseActiveRecordLocked()
            val prev = worker
            worker = null
            prev
        }
        // Joined outside the lock because the old worker's finish needs the same lock; after 1.5
        // seconds it proceeds even if the old thread is still alive.
        oldWorker?.let { old -> try { old.join(1500) } catch (_: Exception) {} }
        synchronized(this) {
            if (workerGeneration != expectedGen) return
            running = true
            startError = null
            startLatch = CountDownLatch(1)
            startWorkerLocked(expectedGen)
        }
        // On timeout the worker may still be running; only startError is set before throwing.
        if (!startLatch.await(5, TimeUnit.SECONDS)) {
            startError = "audiorecord_restart_timeout"
            throw IllegalStateException("audiorecord_restart_timeout")
        }
        startError?.let { throw IllegalStateException(it) }
    }

    /**
     * Returns at once while a live worker is running; otherwise any older worker exits by
     * generation mismatch, since start does not join it.
     */
    fun start() {
        synchronized(this) {
            if (running && worker?.isAlive == true) return
            workerGeneration += 1L
            val expectedGen = workerGeneration
            running = true
            startError = null
            startLatch = CountDownLatch(1)
            startWorkerLocked(expectedGen)
        }
        if (!startLatch.await(5, TimeUnit.SECONDS)) {
            startError = "audiorecord_start_timeout"
            throw IllegalStateException("audiorecord_start_timeout")
        }
        startError?.let { throw IllegalStateException(it) }
    }

    /**
     * The generation bump makes any live worker leave its loop; the join waits at most 1.5 seconds
     * and ignores interruption.
     */
    fun stop() {
        val oldWorker = synchronized(this) {
            workerGeneration += 1L
            running = false
            releaseActiveRecordLocked()
            val prev = worker
            worker = null
            prev
        }
        oldWorker?.let { w -> try { w.join(1500) } catch (_: Exception) {} }
    }
}
