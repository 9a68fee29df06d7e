/*
 * Records a call by mixing two mono 16-bit PCM streams, near and far, into a WAV file, then
 * compresses finished WAVs to FLAC on a background thread. Producers call offerNear and offerFar,
 * which resample each chunk to one file rate and append it to a capped queue under queueLock. A
 * worker thread started by start wakes every 20 ms, pulls one tick from each queue, mixes the two
 * and appends the result to an id.wav.partial file. After stop, it writes the final header,
 * renames the file to id.wav, reports through onFinished and queues the id for compression, which
 * may replace the WAV with a verified FLAC. The object's own monitor guards the recording
 * lifecycle, queueLock guards the audio buffers, and compressLock guards the compression queue and
 * the listening and cancelled id sets. preparePlayback picks the WAV or the FLAC, rewriting a FLAC
 * header whose sample count is zero.
 */
package com.briridor.miniphone.realtimevoice

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Process
import android.system.ErrnoException
import android.system.OsConstants
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.URLConnection
import java.util.ArrayDeque
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * onFinished gets the id, success and a failure reason; onCompressed gets the id, success, reason,
 * sample count, container name, whether the WAV was deleted and the fixed tag "compress". Both run
 * on this class's own threads, and any Exception they throw is swallowed.
 */
internal class RealtimeVoiceCallRecording(
    private val directory: File,
    private val onCompressed: (String, Boolean, String?, Long, String, Boolean, String) -> Unit = { _, _, _, _, _, _, _ -> },
    private val onFinished: (String, Boolean, String?) -> Unit,
) {
    // Guards both queues, both head offsets and the pending near backlog. The byte counters are
    // atomics, so mixTick can read farBytes without taking this lock.
    private val queueLock = Any()
    // Each chunk is already resampled to fileRate, so the worker can pull whole 16-bit
    // little-endian samples from it.
    private val nearQueue = ArrayDeque<ByteArray>()
    private val farQueue = ArrayDeque<ByteArray>()
    // Byte offset already consumed inside the head chunk of the matching queue. pull resets it to
    // 0 whenever it removes that head.
    private var nearOffset = 0
    private var farOffset = 0
    // Running totals of queued bytes, checked against the caps in enqueueLocked and lowered by
    // pull as chunks are removed.
    private val nearBytes = AtomicInteger(0)
    private val farBytes = AtomicInteger(0)
    // 0 means the rate is not known yet. It is fixed by the first far chunk, by a near backlog
    // reaching NEAR_CAP, or by takeBacklog, and start resets it to 0.
    @Volatile private var fileRate = 0
    // Gate flags written by setGates from any thread and read on every tick by mixTick and
    // holdNearLocked.
    @Volatile private var uplinkEnabled = true
    @Volatile private var aecVerified = false
    @Volatile private var micMuted = false
    @Volatile private var routeIsolated = false
    // running is true from start until stop or a worker failure. finishing is true from stop until
    // the worker has cleaned up, and it makes start refuse a new call.
    private val running = AtomicBoolean(false)
    private val paused = AtomicBoolean(false)
    private val finishing = AtomicBoolean(false)
    // Near audio that arrived before fileRate was known, stored at pendingNearRate, with its byte
    // total in pendingNearBytes.
    private val pendingNear = ArrayDeque<ByteArray>()
    private var pendingNearBytes = 0
    private var pendingNearRate = 0
    // These four fields are only changed while holding the object's monitor, or by the worker
    // thread itself for dataBytes.
    private var activeId: String? = null
    private var partialFile: File? = null
    private var dataBytes = 0
    private var worker: Thread? = null
    // Set once creating a FLAC encoder throws. Nothing in this class clears it, so every later
    // compression is skipped.
    @Volatile private var encoderMissing = false
    private var compressThread: Thread? = null
    private val compressLock = Any()
    private val compressQueue = ArrayDeque<String>()
    // listeningIds holds calls being played, flacReadyIds holds calls whose FLAC was stored while
    // the WAV was kept for playback, and cancelledIds holds deleted calls. Nothing in this class
    // removes an id from cancelledIds.
    private val listeningIds = HashSet<String>()
    private val flacReadyIds = HashSet<String>()
    private val cancelledIds = HashSet<String>()

    private companion object {
        val UUID_RE = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
        const val DIR_NAME = "voice-call-recordings"
        // One mixing tick of 20 ms, in nanoseconds.
        const val TICK_NS = 20_000_000L
        // Queue caps in bytes. At 16 kHz mono 16-bit audio, 32,000 bytes per second, the near cap
        // holds about 8.2 s and the far cap about 131 s.
        const val FAR_CAP = 4 * 1024 * 1024
        const val NEAR_CAP = 256 * 1024
        // Trims the id and lowercases it, so "ABC…" and "abc…" map to the same files. Any input
        // not in the fixed UUID shape gives null, and callers then do nothing.
        fun canonicalId(raw: String): String? {
            val id = raw.trim()
            return if (UUID_RE.matches(id)) id.lowercase(Locale.ROOT) else null
        }
    }

    // The new gate values take effect on the worker's next tick and on the next held-back near
    // chunk.
    fun setGates(uplink: Boolean, muted: Boolean, aec: Boolean, isolated: Boolean) {
        uplinkEnabled = uplink; micMuted = muted; aecVerified = aec; routeIsolated = isolated
    }

    /**
     * Starts recording the given call into a fresh `.wav.partial` file. Returns true if this call is (or already was) being recorded.
     */
    fun start(voiceCallId: String): Boolean {
        // Ids that do not have the UUID shape are refused before any lock is taken.
        val id = canonicalId(voiceCallId) ?: return false
        synchronized(this) {
            // The previous recording is still being finalized.
            if (finishing.get()) return false
            // A second start for the call already being recorded returns true; a different call is
            // refused.
            if (running.get()) return activeId == id
            // Only reached when nothing is running or finishing, so each .wav.partial left in the
            // folder is an abandoned file.
            deletePartials()
            val dir = directory.resolve(DIR_NAME)
            if (!dir.exists() && !dir.mkdirs()) return false
            val target = File(dir, "$id.wav.partial")
            if (target.exists() && !target.delete()) return false
            try {
                // Writes a placeholder header with zero data bytes and a 16 kHz rate. The worker
                // rewrites it at the end with the real byte count and rate.
                RandomAccessFile(target, "rw").use { raf ->
                    raf.setLength(0)
                    raf.write(RealtimeVoiceCallRecordingMix.wavHeader(0, 16_000))
                }
            } catch (_: Exception) {
                target.delete()
                return false
            }
            // Clears audio left from a previous call so it cannot leak into this recording.
            synchronized(queueLock) {
                nearQueue.clear(); farQueue.clear(); nearOffset = 0; farOffset = 0; nearBytes.set(0); farBytes.set(0)
                pendingNear.clear(); pendingNearRate = 0; pendingNearBytes = 0; fileRate = 0
            }
            partialFile = target
            activeId = id
            dataBytes = 0
            paused.set(false)
            running.set(true)
            // The worker gets the id and file as arguments, so its cleanup applies to this
            // recording even if the fields later change.
            worker = thread(
                isDaemon = true,
                name = "VoiceCallRecording",
                block = { loop(id, target) },
            )
            return true
        }
    }

    // The unlocked check is a fast exit. The check is repeated under the lock because stop or
    // pause may clear the queues in between, and a late chunk must not refill them.
    fun offerNear(pcm: ByteArray, sampleRate: Int) {
        if (!running.get() || paused.get() || sampleRate <= 0) return
        try {
            synchronized(queueLock) {
                if (!running.get() || paused.get()) return
                // Near audio never fixes the rate by itself, except through the backlog cap in
                // holdNearLocked.
                if (fileRate == 0) {
                    // The file rate is not known yet; keep the near audio until it is.
                    holdNearLocked(pcm, sampleRate)
                } else {
                    enqueueLocked(nearQueue, nearBytes, NEAR_CAP, pcm, sampleRate, fileRate)
                }
            }
        } catch (_: Exception) {
        }
    }

    fun offerFar(pcm: ByteArray, sampleRate: Int) {
        if (!running.get() || paused.get() || sampleRate <= 0) return
        try {
            synchronized(queueLock) {
                if (!running.get() || paused.get()) return
                // The first far chunk's rate becomes the file rate. Later far and near chunks are
                // resampled to it.
                if (fileRate == 0) fileRate = sampleRate
                enqueueLocked(farQueue, farBytes, FAR_CAP, pcm, sampleRate, fileRate)
            }
        } catch (_: Exception) {
        }
    }

    // Drops only the queued far audio. Near audio and the file rate stay, so ticks continue with
    // near audio alone.
    fun cancelFar() {
        synchronized(queueLock) {
            farQueue.clear(); farOffset = 0; farBytes.set(0)
        }
    }

    // compareAndSet lets only one caller stop a recording. The worker sees running false, writes
    // any leftover backlog, finalizes the file and clears finishing.
    fun stop() {
        synchronized(this) {
            if (!running.compareAndSet(true, false)) return
            finishing.set(true)
            paused.set(false)
        }
        // Audio still queued but not yet mixed is dropped, not written.
        clearQueues()
    }

    /** Pauses recording and drops any queued audio. */
    fun pause() {
        // While paused, both offer calls return early and the worker sleeps, so the paused time
        // leaves no gap-filling silence in the file.
        if (!running.get()) return
        paused.set(true)
        clearQueues()
    }

    fun resume(): Boolean {
        if (!running.get()) return false
        // Returns true only when this call actually cleared the pause.
        return paused.compareAndSet(true, false)
    }

    fun isPaused(): Boolean = running.get() && paused.get()

    fun isRecording(): Boolean = running.get() && !paused.get()

    /** Path of a playable recording for the call, or `null` if there is none. */
    fun pathIfReady(voiceCallId: String): String? = preparePlayback(voiceCallId).path

    /**
     * Finds the recording for playback: the WAV if present, otherwise the FLAC, repairing its sample count header if needed.
     */
    fun preparePlayback(voiceCallId: String): RecordingPlayback {
        // An unusable id gives an empty result with no path and no repair.
        val id = canonicalId(voiceCallId) ?: return RecordingPlayback(null, null)
        val dir = directory.resolve(DIR_NAME)
        val wav = File(dir, "$id.wav")
        // A WAV longer than its 44-byte header holds audio and is preferred over the FLAC.
        if (wav.isFile && wav.length() > 44L) return RecordingPlayback(wav.absolutePath, null)
        val flac = File(dir, "$id.flac")
        if (!flac.isFile || flac.length() <= 0L) return RecordingPlayback(null, null)
        // A null repair means the FLAC header already had a positive sample count, so the file is
        // returned untouched.
        val repair = repairOpenedFlac(flac) ?: return RecordingPlayback(flac.absolutePath, null)
        // A failed repair gives no path but still carries the reason for the caller.
        return if (repair.ok) RecordingPlayback(flac.absolutePath, repair) else RecordingPlayback(null, repair)
    }

    // The header count is read first. A positive count needs nothing, -1 means the header could
    // not be parsed, and only a count of 0 leads to a full decode.
    private fun repairOpenedFlac(flac: File): RecordingRepair? {
        val samples = flacSampleCount(flac)
        if (samples > 0L) return null
        if (samples < 0L) return RecordingRepair(false, "header_unrecognized", 0L)
        val decoded = decodedSampleCount(flac)
        // FLAC stores the total sample count in 36 bits, so a decoded count that does not fit
        // cannot be written into the header.
        if (decoded <= 0L || (decoded ushr 36) != 0L) {
            return RecordingRepair(false, "repair_unreadable", 0L)
        }
        return try {
            RandomAccessFile(flac, "rw").use { raf ->
                if (raf.length() < 42L) return RecordingRepair(false, "header_unrecognized", 0L)
                val header = ByteArray(42)
                raf.seek(0)
                // The first 42 bytes are patched in memory and written back in place; the rest of
                // the file is not touched.
                if (raf.read(header) != header.size) return RecordingRepair(false, "header_unrecognized", 0L)
                if (!RealtimeVoiceCallRecordingMix.patchFlacTotalSamples(header, decoded)) {
                    return RecordingRepair(false, "header_unrecognized", 0L)
                }
                raf.seek(0)
                raf.write(header)
            }
            // Re-reading the header confirms the patch produced a positive count before reporting
            // "repaired".
            val after = flacSampleCount(flac)
            if (after > 0L) RecordingRepair(true, "repaired", after) else RecordingRepair(false, "samples_zero", 0L)
        } catch (_: Exception) {
            RecordingRepair(false, "repair_unreadable", 0L)
        }
    }

    /**
     * Marks whether the recording is being listened to. While it is, the WAV is kept after compression and is
     * only deleted once listening ends.
     */
    fun setListening(voiceCallId: String, listening: Boolean) {
        // Updates listening state only for well-formed ids.
        val id = canonicalId(voiceCallId) ?: return
        synchronized(compressLock) {
            if (!listening) {
                listeningIds.remove(id)
                // The WAV is deleted here only if compressOne already stored the FLAC while
                // playback was running.
                if (flacReadyIds.remove(id)) {
                    val wav = File(directory.resolve(DIR_NAME), "$id.wav")
                    wav.delete()
                }
                return
            }
            listeningIds.add(id)
        }
    }

    // The id is marked cancelled under compressLock before files are removed, so a compressOne
    // already running sees it at its checks and discards its output.
    fun delete(voiceCallId: String) {
        val id = canonicalId(voiceCallId) ?: return
        synchronized(compressLock) {
            cancelledIds.add(id)
            listeningIds.remove(id)
            flacReadyIds.remove(id)
            compressQueue.remove(id)
        }
        val dir = directory.resolve(DIR_NAME)
        // Removes all four file forms for the call. A file that does not exist is simply skipped.
        listOf("$id.wav", "$id.wav.partial", "$id.flac", "$id.flac.partial").forEach { File(dir, it).delete() }
    }

    // Runs on the worker thread for one recording. Audio bytes start right after the 44-byte
    // header written by start.
    private fun loop(id: String, partial: File) {
        var ok = false
        try {
            RandomAccessFile(partial, "rw").use { raf ->
                raf.seek(44)
                // nextTick is the deadline of the next tick. Pauses and waits reset it so the loop
                // does not run a burst of ticks to catch up.
                var nextTick = System.nanoTime()
                var seededDrift = false
                while (running.get()) {
                    if (paused.get()) {
                        Thread.sleep(20L)
                        nextTick = System.nanoTime()
                        continue
                    }
                    if (fileRate == 0) {
                        // Wait until the file sample rate is known.
                        Thread.sleep(20L)
                        nextTick = System.nanoTime()
                        continue
                    }
                    // Runs once, on the first tick with a known rate. Any backlog goes into the
                    // file before mixed audio so it keeps its place in time.
                    if (!seededDrift) {
                        // Write the near audio held back before the file rate was known.
                        takeBacklog()?.let { raf.write(it); dataBytes += it.size }
                        nextTick = System.nanoTime()
                        seededDrift = true
                    }
                    // mixTick always returns a whole tick, with silence where a queue ran dry, so
                    // the file advances in steady time.
                    val mixed = mixTick()
                    if (mixed.isNotEmpty()) {
                        raf.write(mixed)
                        dataBytes += mixed.size
                    }
                    // Example: a drift of 12,345,678 ns sleeps 12 ms plus 345,678 ns. A negative
                    // drift means the loop is late, so the schedule restarts from now instead of
                    // sleeping.
                    nextTick += TICK_NS
                    val drift = nextTick - System.nanoTime()
                    if (drift > 0L) {
                        Thread.sleep(drift / 1_000_000L, (drift % 1_000_000L).toInt())
                    } else {
                        nextTick = System.nanoTime()
                    }
                }
                // If stop came before the rate was known, the backlog is still written, and
                // takeBacklog fixes fileRate to the backlog's own rate for the header.
                if (!seededDrift) takeBacklog()?.let { raf.write(it); dataBytes += it.size }
                // With no audio at all, ok stays false and the partial file is deleted below.
                if (dataBytes > 0) {
                    val rate = if (fileRate > 0) fileRate else 16_000
                    raf.seek(0)
                    // The header now gets the real data size and rate, replacing the placeholder.
                    raf.write(RealtimeVoiceCallRecordingMix.wavHeader(dataBytes, rate))
                    ok = true
                }
            }
            if (ok) {
                val target = File(partial.parentFile, "$id.wav")
                if (target.exists()) target.delete()
                // An old WAV for the same id is replaced. ok becomes true only if the rename
                // produced a file.
                ok = partial.renameTo(target) && target.isFile
            }
        } catch (ex: Exception) {
            val failReason = recordingFailReason(ex)
            // Cleanup happens under the monitor. The recording fields are cleared only if they
            // still name this id, and finishing is cleared last so start can run again.
            synchronized(this) {
                partial.delete()
                running.set(false)
                if (activeId == id) {
                    activeId = null
                    partialFile = null
                    worker = null
                }
                finishing.set(false)
            }
            try {
                onFinished(id, false, failReason)
            } catch (_: Exception) {
            }
            return
        } catch (t: Throwable) {
            synchronized(this) {
                if (!ok) partial.delete()
                running.set(false)
                if (activeId == id) {
                    activeId = null
                    partialFile = null
                    worker = null
                }
                finishing.set(false)
            }
            try {
                onFinished(id, ok, if (ok) null else "failed")
            } catch (_: Exception) {
            }
            if (ok) enqueueCompress(id)
            throw t
        }
        // Normal exit. A successful recording is reported first, then queued for compression.
        synchronized(this) {
            if (!ok) partial.delete()
            running.set(false)
            if (activeId == id) {
                activeId = null
                partialFile = null
                worker = null
            }
            finishing.set(false)
        }
        try {
            onFinished(id, ok, if (ok) null else "failed")
        } catch (_: Exception) {
        }
        if (ok) enqueueCompress(id)
    }

    // Walks the cause chain. Either an ENOSPC errno or a message naming ENOSPC or "No space left"
    // anywhere in the chain gives "disk_full", and anything else gives "failed".
    private fun recordingFailReason(error: Throwable): String {
        var current: Throwable? = error
        while (current != null) {
            if (current is ErrnoException && current.errno == OsConstants.ENOSPC) return "disk_full"
            val message = current.message ?: ""
            if (message.contains("ENOSPC", ignoreCase = true) || message.contains("No space left", ignoreCase = true)) {
                return "disk_full"
            }
            current = current.cause
        }
        return "failed"
    }

    private fun mixTick(): ByteArray {
        val samples = RealtimeVoiceCallRecordingMix.tickSamples(fileRate)
        if (samples <= 0) return ByteArray(0)
        // farBytes is read outside the lock. It tells keepNear whether far audio is flowing during
        // this tick.
        val farRunning = farBytes.get() > 0
        val keepNear = RealtimeVoiceCallRecordingMix.keepNear(uplinkEnabled, micMuted, aecVerified, routeIsolated, farRunning)
        val near = ShortArray(samples)
        val far = ShortArray(samples)
        synchronized(queueLock) {
            // The near queue is always consumed, even when keepNear is false. Gated near audio is
            // then left as zeros, which keeps both streams in step.
            pull(nearQueue, near, keepNear, true)
            pull(farQueue, far, true, false)
        }
        // Each mixed sample is stored as two bytes, low byte first, matching 16-bit little-endian
        // PCM.
        val out = ByteArray(samples * 2)
        for (i in 0 until samples) {
            val v = RealtimeVoiceCallRecordingMix.mixSample(near[i].toInt(), far[i].toInt())
            out[i * 2] = (v and 0xff).toByte()
            out[i * 2 + 1] = ((v shr 8) and 0xff).toByte()
        }
        return out
    }

    /** Buffers near audio at its first seen rate until the file rate is fixed; silenced when the mic is gated off. */
    private fun holdNearLocked(pcm: ByteArray, sampleRate: Int) {
        // The first rate seen fixes the backlog rate, and later near chunks at other rates are
        // converted to it.
        if (pendingNearRate == 0) pendingNearRate = sampleRate
        var data = RealtimeVoiceCallRecordingMix.resampleMonoPcm16(pcm, sampleRate, pendingNearRate)
        if (data.size < 2) return
        // Silence is chosen from keepNear with AEC taken as verified, the route as not isolated
        // and no far audio. Only the uplink and mute gates count at this point.
        if (!RealtimeVoiceCallRecordingMix.keepNear(uplinkEnabled, micMuted, true, false, false)) {
            data = ByteArray(data.size) // keep the timing but write silence
        }
        // A backlog that reaches the near cap fixes the file rate at its own rate, so the writer
        // takes it rather than holding it for far audio that may never come.
        if (pendingNearBytes + data.size > NEAR_CAP) fileRate = pendingNearRate
        pendingNear.addLast(data)
        pendingNearBytes += data.size
    }

    // Takes the whole backlog under the lock, then resamples it outside the lock so producers are
    // not blocked.
    private fun takeBacklog(): ByteArray? {
        val from: Int; val to: Int; val snapshot: ArrayList<ByteArray>
        synchronized(queueLock) {
            if (pendingNear.isEmpty() || pendingNearRate <= 0) return null
            from = pendingNearRate
            // If the rate is still unknown, the backlog rate becomes the file rate.
            to = if (fileRate > 0) fileRate else from.also { fileRate = it }
            snapshot = ArrayList(pendingNear)
            pendingNear.clear(); pendingNearRate = 0; pendingNearBytes = 0
        }
        var total = 0
        val out = ArrayList<ByteArray>(snapshot.size)
        for (chunk in snapshot) {
            val backlog = RealtimeVoiceCallRecordingMix.resampleMonoPcm16(chunk, from, to)
            if (backlog.size >= 2) { out.add(backlog); total += backlog.size }
        }
        // Returns null when no resampled chunk had at least one whole sample. Otherwise the chunks
        // are joined in order into one array.
        if (total < 2) return null
        val merged = ByteArray(total)
        var w = 0
        out.forEach { backlog -> backlog.copyInto(merged, w); w += backlog.size }
        return merged
    }

    // Caller must hold queueLock. Chunks shorter than one 16-bit sample after resampling are
    // dropped.
    private fun enqueueLocked(queue: ArrayDeque<ByteArray>, bytes: AtomicInteger, cap: Int, pcm: ByteArray, sampleRate: Int, toRate: Int) {
        val data = RealtimeVoiceCallRecordingMix.resampleMonoPcm16(pcm, sampleRate, toRate)
        if (data.size < 2) return
        // Over the cap, the whole new chunk is dropped and older audio is kept. Example: 261,000
        // near bytes queued plus a 2,000-byte chunk exceeds 262,144, so the chunk is skipped.
        if (bytes.get() + data.size > cap) return
        queue.addLast(data)
        bytes.addAndGet(data.size)
    }

    // Fills dest with up to dest.size samples from the queue, starting at the saved offset. Slots
    // with no audio left stay 0.
    private fun pull(queue: ArrayDeque<ByteArray>, dest: ShortArray, keep: Boolean, isNear: Boolean) {
        var need = dest.size
        var index = 0
        var offset = if (isNear) nearOffset else farOffset
        while (need > 0) {
            val head = queue.peekFirst() ?: break
            val avail = (head.size - offset) / 2
            // A head chunk with no whole sample left is removed and its bytes subtracted.
            if (avail <= 0) {
                queue.removeFirst()
                (if (isNear) nearBytes else farBytes).addAndGet(-head.size)
                offset = 0
                continue
            }
            val take = minOf(need, avail)
            // With keep false, the samples are consumed but not copied. Example: need 4 and a
            // 10-byte head at offset 6 gives take 2, offset 10, and the head is removed.
            if (keep) for (k in 0 until take) dest[index + k] = (head[offset + k * 2].toInt() and 0xff or (head[offset + k * 2 + 1].toInt() shl 8)).toShort()
            index += take; need -= take; offset += take * 2
            if (offset >= head.size) { queue.removeFirst(); (if (isNear) nearBytes else farBytes).addAndGet(-head.size); offset = 0 }
        }
        // Saves the offset so the next tick resumes mid-chunk.
        if (isNear) nearOffset = offset else farOffset = offset
    }

    // Clears both queues and their counters but leaves the near backlog and fileRate alone.
    private fun clearQueues() {
        synchronized(queueLock) {
            nearQueue.clear(); farQueue.clear(); nearOffset = 0; farOffset = 0
            nearBytes.set(0); farBytes.set(0)
        }
    }

    private fun deletePartials() {
        directory.resolve(DIR_NAME).listFiles()?.forEach { file ->
            if (file.name.endsWith(".wav.partial")) file.delete()
        }
    }

    private fun isCancelled(id: String): Boolean = synchronized(compressLock) { cancelledIds.contains(id) }

    private fun reportCompress(id: String, ok: Boolean, reason: String?, samples: Long, container: String, wavDeleted: Boolean) {
        try {
            onCompressed(id, ok, reason, samples, container, wavDeleted, "compress")
        } catch (_: Exception) {
        }
    }

    // Skipped when no encoder exists or the call was deleted. A new drain thread starts only when
    // none is alive.
    private fun enqueueCompress(id: String) {
        synchronized(compressLock) {
            if (encoderMissing || cancelledIds.contains(id)) return
            compressQueue.addLast(id)
            val current = compressThread
            if (current == null || !current.isAlive) {
                compressThread = thread(isDaemon = true, name = "VoiceCallRecordingCompress") {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                    drainCompress()
                }
            }
        }
    }

    /** Compresses queued recordings, waiting while a recording is running. */
    private fun drainCompress() {
        // While a recording is running, compression waits, polling every 200 ms. If the queue
        // empties it exits instead of waiting.
        while (true) {
            val id: String? = synchronized(compressLock) {
                if (running.get()) {
                    if (compressQueue.isEmpty()) {
                        // compressThread is cleared inside compressLock before returning, so
                        // enqueueCompress can start a fresh thread.
                        compressThread = null
                        return
                    }
                    null
                } else {
                    compressQueue.pollFirst() ?: run {
                        compressThread = null
                        return
                    }
                }
            }
            if (id == null) {
                Thread.sleep(200L)
                continue
            }
            compressOne(id)
        }
    }

    // Encodes one WAV to FLAC and reports the outcome through onCompressed. A missing or empty WAV
    // returns without any report.
    private fun compressOne(id: String) {
        if (isCancelled(id)) {
            reportCompress(id, false, "cancelled", 0L, "wav", false)
            return
        }
        val dir = directory.resolve(DIR_NAME)
        val wav = File(dir, "$id.wav")
        if (!wav.isFile || wav.length() <= 44L) return
        // Requires free space at least the size of the WAV before encoding.
        if ((wav.parentFile?.usableSpace ?: 0L) < wav.length()) {
            reportCompress(id, false, "disk_full", 0L, "wav", false)
            return
        }
        val partial = File(dir, "$id.flac.partial")
        partial.delete()
        // The old partial is deleted first, so a leftover file cannot pass the checks below.
        val encoded = !encoderMissing && writeFlac(wav, partial)
        val samples = if (encoded) {
            // The header's sample count is set from the WAV data size before it is read back and
            // checked.
            stampFlacDuration(partial, wav.length() - 44L)
            flacSampleCount(partial)
        } else {
            -1L
        }
        val cancelled = isCancelled(id)
        // The FLAC is kept only if it encoded, was not cancelled, has a positive sample count and
        // passes flacPlays.
        if (encoded && !cancelled && samples > 0L && flacPlays(partial)) {
            val flac = File(dir, "$id.flac")
            if (flac.exists()) flac.delete()
            // Cancellation is checked again after the rename, and again inside the lock, because
            // delete can run at any point.
            if (partial.renameTo(flac) && !isCancelled(id)) {
                var stored = false
                var wavDeleted = false
                synchronized(compressLock) {
                    if (cancelledIds.contains(id)) {
                        flac.delete()
                    } else if (listeningIds.contains(id)) {
                        // The WAV stays until listening ends.
                        flacReadyIds.add(id)
                        stored = true
                    } else if (RealtimeVoiceCallRecordingMix.shouldDeleteWav(true, false)) {
                        wav.delete()
                        wavDeleted = true
                        stored = true
                    } else {
                        stored = true
                    }
                }
                if (!stored) {
                    reportCompress(id, false, "cancelled", samples, "wav", false)
                    return
                }
                reportCompress(id, true, null, samples, "flac", wavDeleted)
                return
            }
            // A failed rename discards both FLAC files, and the WAV remains the recording.
            partial.delete()
            flac.delete()
            reportCompress(id, false, if (isCancelled(id)) "cancelled" else "encode_failed", samples, "wav", false)
            return
        }
        partial.delete()
        // The first matching case names the failure. A FLAC that reports samples but fails
        // flacPlays ends as "duration_missing".
        val reason = when {
            cancelled -> "cancelled"
            !encoded && encoderMissing -> "encoder_missing"
            !encoded -> "encode_failed"
            samples < 0L -> "header_unrecognized"
            samples == 0L -> "samples_zero"
            else -> "duration_missing"
        }
        reportCompress(id, false, reason, 0L, "wav", false)
    }

    /** Decodes the file and counts its PCM frames; 0 on any failure or timeout. */
    private fun decodedSampleCount(file: File): Long {
        // Decodes track 0 with the platform codec for at most 30 s, using 10 ms waits for input
        // and output buffers. The result counts only when end of stream is reached.
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(file.absolutePath)
            if (extractor.trackCount <= 0) return 0L
            val format = extractor.getTrackFormat(0)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return 0L
            extractor.selectTrack(0)
            val decoder = MediaCodec.createDecoderByType(mime)
            codec = decoder
            decoder.configure(format, null, null, 0)
            decoder.start()
            val info = MediaCodec.BufferInfo()
            var bytesPerFrame = pcmBytesPerFrame(format)
            val deadline = System.nanoTime() + 30_000_000_000L
            var inputDone = false
            var frames = 0L
            var finished = false
            while (System.nanoTime() < deadline) {
                if (!inputDone) {
                    val inIndex = decoder.dequeueInputBuffer(10_000L)
                    if (inIndex >= 0) {
                        val input = decoder.getInputBuffer(inIndex) ?: return 0L
                        input.clear()
                        val read = extractor.readSampleData(input, 0)
                        // A negative read means the track has no more samples, so end of stream is
                        // signalled once.
                        if (read < 0) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            var time = extractor.sampleTime
                            if (time < 0L) time = 0L
                            decoder.queueInputBuffer(inIndex, 0, read, time, 0)
                            extractor.advance()
                        }
                    }
                }
                // A format change can alter channels or sample encoding, so the frame size is
                // computed again.
                val outIndex = decoder.dequeueOutputBuffer(info, 10_000L)
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    bytesPerFrame = pcmBytesPerFrame(decoder.outputFormat)
                    continue
                }
                if (outIndex < 0) continue
                val flags = info.flags
                if (flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                    val size = info.size
                    // Example: a 4,096-byte output buffer with 2 channels at 16 bits has 4 bytes
                    // per frame, giving 1,024 frames.
                    if (size > 0 && bytesPerFrame > 0) frames += (size / bytesPerFrame).toLong()
                }
                val end = flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                decoder.releaseOutputBuffer(outIndex, false)
                if (end) {
                    finished = true
                    break
                }
            }
            return if (finished) frames else 0L
        } catch (_: Exception) {
            return 0L
        } finally {
            if (codec != null) {
                try {
                    codec.stop()
                } catch (_: Exception) {
                }
                try {
                    codec.release()
                } catch (_: Exception) {
                }
            }
            extractor.release()
        }
    }

    // A missing channel count is taken as 1 and a missing encoding as 16-bit. Example: 2 channels
    // of float PCM give 8 bytes per frame, and a non-positive count gives 0.
    private fun pcmBytesPerFrame(format: MediaFormat): Int {
        val channels = if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 1
        if (channels <= 0) return 0
        val encoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
            format.getInteger(MediaFormat.KEY_PCM_ENCODING)
        } else {
            AudioFormat.ENCODING_PCM_16BIT
        }
        val bytesPerSample = when (encoding) {
            AudioFormat.ENCODING_PCM_8BIT -> 1
            AudioFormat.ENCODING_PCM_FLOAT -> 4
            else -> 2
        }
        return channels * bytesPerSample
    }

    /** True if the platform sees the file as FLAC and reports a positive duration for it. */
    private fun flacPlays(file: File): Boolean {
        // The name is checked first through the shared content-type mapping. Only a FLAC MIME type
        // goes on to MediaExtractor for a duration check.
        if (!file.isFile || file.length() <= 0L) return false
        val type = URLConnection.guessContentTypeFromName(RealtimeVoiceCallRecordingMix.playbackContentTypeName(file.name))
            ?.lowercase(Locale.ROOT)
        if (type != "audio/flac" && type != "audio/x-flac") return false
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(file.absolutePath)
            if (extractor.trackCount > 0) {
                val format = extractor.getTrackFormat(0)
                format.containsKey(MediaFormat.KEY_DURATION) && format.getLong(MediaFormat.KEY_DURATION) > 0L
            } else {
                false
            }
        } catch (_: Exception) {
            false
        } finally {
            extractor.release()
        }
    }

    /** Total sample count from the FLAC header, or -1 if it cannot be read. */
    private fun flacSampleCount(file: File): Long {
        // Files shorter than 42 bytes, short reads and headers the shared parser rejects all give
        // -1.
        if (!file.isFile || file.length() < 42L) return -1L
        return try {
            RandomAccessFile(file, "r").use { raf ->
                val header = ByteArray(42)
                if (raf.read(header) == 42) RealtimeVoiceCallRecordingMix.flacTotalSamples(header) ?: -1L else -1L
            }
        } catch (_: Exception) {
            -1L
        }
    }

    // The WAV data is taken as mono 16-bit, so 320,000 data bytes stamp 160,000 samples. Any
    // failure leaves the file unchanged.
    private fun stampFlacDuration(flac: File, pcmBytes: Long) {
        if (pcmBytes < 2L) return
        try {
            RandomAccessFile(flac, "rw").use { raf ->
                if (raf.length() < 42L) return
                val header = ByteArray(42)
                raf.seek(0)
                if (raf.read(header) != 42) return
                if (!RealtimeVoiceCallRecordingMix.patchFlacTotalSamples(header, pcmBytes / 2L)) return
                raf.seek(0)
                raf.write(header)
            }
        } catch (_: Exception) {
        }
    }

    // Reads exactly 44 bytes, looping over short reads, and returns 0 if the file is too short or
    // unreadable.
    private fun wavFileSampleRate(wav: File): Int {
        return try {
            RandomAccessFile(wav, "r").use { raf ->
                if (raf.length() < 44L) return@use 0
                val header = ByteArray(44)
                var filled = 0
                while (filled < 44) {
                    val read = raf.read(header, filled, 44 - filled)
                    if (read <= 0) return@use 0
                    filled += read
                }
                RealtimeVoiceCallRecordingMix.wavSampleRate(header)
            }
        } catch (_: Exception) {
            0
        }
    }

    // Streams the WAV data into a mono FLAC encoder and writes the stream to dest. Returns true
    // only if end of stream came before the deadline and dest is not empty.
    private fun writeFlac(wav: File, dest: File): Boolean {
        if (encoderMissing) return false
        val sampleRate = wavFileSampleRate(wav)
        if (sampleRate <= 0) return false
        // When the platform has no FLAC encoder, this is latched in encoderMissing so later calls
        // stop early.
        val codec = try {
            MediaCodec.createEncoderByType("audio/flac")
        } catch (_: Exception) {
            encoderMissing = true
            return false
        }
        var finished = false
        try {
            val format = MediaFormat.createAudioFormat("audio/flac", sampleRate, 1)
            format.setInteger(MediaFormat.KEY_FLAC_COMPRESSION_LEVEL, 1)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            RandomAccessFile(wav, "r").use { raf ->
                if (raf.length() <= 44L) return false
                raf.seek(44L)
                val info = MediaCodec.BufferInfo()
                var headerWritten = false
                val rate = sampleRate.toLong()
                // 5 s plus 2 s per second of audio.
                val deadline = System.nanoTime() + 5_000_000_000L + raf.length() / (2L * rate) * 2_000_000_000L
                finished = FileOutputStream(dest).use { stream ->
                    fun writeHeader(bytes: ByteArray) {
                        // The stream prefix is built from the first non-empty config bytes and
                        // written once, before any encoded frame.
                        if (headerWritten) return
                        if (bytes.isEmpty()) return
                        stream.write(RealtimeVoiceCallRecordingMix.flacStreamPrefix(bytes))
                        headerWritten = true
                    }

                    var inputDone = false
                    var codecConfig: ByteArray? = null
                    var presentationUs = 0L
                    var eos = false
                    while (System.nanoTime() < deadline) {
                        if (!inputDone) {
                            val inIndex = codec.dequeueInputBuffer(10_000L)
                            if (inIndex >= 0) {
                                val input = codec.getInputBuffer(inIndex) ?: break
                                input.clear()
                                val capacity = input.capacity()
                                val chunk = ByteArray(capacity)
                                var filled = 0
                                while (filled < capacity) {
                                    val read = raf.read(chunk, filled, capacity - filled)
                                    if (read <= 0) break
                                    filled += read
                                }
                                // atEnd is taken after filling, so the last chunk carries the
                                // end-of-stream flag itself.
                                val atEnd = raf.filePointer >= raf.length()
                                // With nothing left to read, an empty buffer signals end of
                                // stream.
                                if (filled <= 0) {
                                    codec.queueInputBuffer(inIndex, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    inputDone = true
                                } else {
                                    // Only whole 16-bit samples go to the encoder.
                                    val odd = filled and 1
                                    val even = filled - odd
                                    if (even == 0) {
                                        codec.queueInputBuffer(inIndex, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                        inputDone = true
                                    } else {
                                        // An odd trailing byte is re-read with the next chunk.
                                        // Example: 4,097 bytes read gives 4,096 queued and a seek
                                        // back by 1. At the end of the file the odd byte is
                                        // dropped.
                                        if (!atEnd && odd == 1) raf.seek(raf.filePointer - 1L)
                                        input.put(chunk, 0, even)
                                        codec.queueInputBuffer(
                                            inIndex, 0, even, presentationUs,
                                            if (atEnd) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0,
                                        )
                                        // Timestamps advance by the duration of the queued
                                        // samples. Example: 4,096 bytes at 16 kHz is 2,048
                                        // samples, which adds 128,000 µs.
                                        presentationUs += even / 2 * 1_000_000L / rate
                                        if (atEnd) inputDone = true
                                    }
                                }
                            }
                        }
                        val outIndex = codec.dequeueOutputBuffer(info, 10_000L)
                        if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // Config bytes may come in the output format's "csd-0" buffer instead
                            // of a config-flagged buffer. They are kept until the first frame
                            // needs them.
                            val csd = codec.outputFormat.getByteBuffer("csd-0")
                            if (csd != null && csd.remaining() > 0) {
                                val bytes = ByteArray(csd.remaining())
                                csd.get(bytes)
                                codecConfig = bytes
                            }
                        } else if (outIndex >= 0) {
                            val output = codec.getOutputBuffer(outIndex)
                            val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                            if (output != null) {
                                val size = info.size
                                if (size > 0) {
                                    val data = ByteArray(size)
                                    output.position(info.offset)
                                    output.limit(info.offset + info.size)
                                    output.get(data)
                                    if (isConfig) {
                                        writeHeader(data)
                                    } else {
                                        // If no config buffer arrived, the saved csd bytes form
                                        // the header just before the first frame.
                                        codecConfig?.let { writeHeader(it) }
                                        stream.write(data)
                                    }
                                }
                            }
                            val end = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                            codec.releaseOutputBuffer(outIndex, false)
                            if (end) {
                                eos = true
                                break
                            }
                        }
                    }
                    // The stream block's result is whether end of stream was seen. Running past
                    // the deadline gives false.
                    eos
                }
            }
        } catch (_: Exception) {
            finished = false
        } finally {
            try {
                codec.stop()
            } catch (_: Exception) {
            }
            codec.release()
        }
        // A throw anywhere in encoding sets finished to false. The codec is stopped and released
        // on every path once it was created.
        return finished && dest.isFile && dest.length() > 0L
    }
}
