/*
 * Decodes a compressed audio clip, either WAV or anything else written with an .mp3 extension, by
 * first writing the bytes to a temporary file in the caller's cache directory and then running
 * MediaExtractor and MediaCodec over that file. One path streams the 16-bit PCM into an AudioTrack
 * on the caller's audio session. That track is created lazily and published through the caller's
 * AtomicReference so another thread can reach it, and the path waits for the play head to drain.
 * The other path only hands mono PCM to a callback, optionally dropping a leading duration. Both
 * paths poll the caller's stop and cancel signals, cap the total PCM, and release the codec,
 * extractor, track and temp file on every exit.
 */
package com.briridor.miniphone.realtimevoice

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds no mutable state of its own; every codec, extractor, track and temp file is local to one
 * call, so concurrent calls share only what the caller passes in.
 */
object RealtimeVoiceTtsDecoder {

    /**
     * [cacheDir] 仅用于写解码用临时文件，须由调用方传入。
     */
    fun playStreamingComm(
        compressed: ByteArray,
        mimeType: String,
        cacheDir: File,
        audioSessionId: Int,
        activeTrackRef: AtomicReference<AudioTrack?>,
        stopRequested: AtomicBoolean,
        isCancelled: () -> Boolean,
        onBeforePlay: (() -> Unit)? = null,
        onAudibleStarted: (() -> Unit)? = null,
        onPcmWritten: ((ByteArray, Int) -> Unit)? = null,
    ): Boolean {
        // An empty clip or a session id of zero or below returns false before anything is written
        // to disk.
        if (compressed.isEmpty() || audioSessionId <= 0) return false
        // The extension only steers how the extractor opens the file: "audio/x-wav" or "audio/WAV"
        // gives .wav, while "audio/mpeg" and every other type gives .mp3.
        val ext = when {
            mimeType.contains("wav", true) -> "wav"
            else -> "mp3"
        }
        // The nanoTime suffix gives each call its own file, so overlapping calls do not overwrite
        // each other's input.
        val tmp = File(cacheDir, "rv-decode-${System.nanoTime()}.$ext")
        // True means audio was decoded and either fully drained or stopped early by the caller;
        // false covers every failure path.
        return try {
            tmp.writeBytes(compressed)
            decodeAndPlayFile(
                file = tmp,
                audioSessionId = audioSessionId,
                publishActiveTrack = activeTrackRef,
                stopToken = stopRequested,
                isCancelled = isCancelled,
                beforeStartDecoding = onBeforePlay,
                onFirstPcmWrittenToAudioTrack = onAudibleStarted,
                afterPcmWrittenToTrack = onPcmWritten,
            )
        } catch (_: Exception) {
            // Any exception from writing the file or decoding is reported the same way as "nothing
            // played".
            false
        } finally {
            // Deletion sits in finally, so the temp file is removed on success, failure and
            // cancellation alike; a failed delete is ignored.
            runCatching { tmp.delete() }
        }
    }

    /**
     * 仅解码到 PCM 回调（不写 AudioTrack）；[skipMs] 大于 0 时先丢弃开头对应时长的 PCM。
     */
    fun emitMonoPcm(
        compressed: ByteArray,
        mimeType: String,
        cacheDir: File,
        skipMs: Long = 0L,
        isCancelled: () -> Boolean,
        onPcm: (ByteArray, Int) -> Unit,
    ) {
        // Empty input produces no callbacks at all.
        if (compressed.isEmpty()) return
        val ext = when {
            mimeType.contains("wav", true) -> "wav"
            else -> "mp3"
        }
        val tmp = File(cacheDir, "rv-rec-${System.nanoTime()}.$ext")
        // Exceptions from writing or decoding are swallowed, so the caller keeps whatever PCM
        // arrived before the failure and gets no error signal.
        try {
            tmp.writeBytes(compressed)
            // -1 means "budget not computed yet". It is set lazily because the sample rate is only
            // known once the first decoded chunk arrives.
            var headingBudgetPcm = -1
            decodeMonoToCallback(tmp, isCancelled) { bytes, hz ->
                var pcm = bytes
                if (skipMs > 0L) {
                    if (headingBudgetPcm < 0) {
                        // The budget is computed once from the first chunk's rate: skipMs = 200 at
                        // 24000 Hz gives 200 * 24000 / 1000 = 4800.
                        headingBudgetPcm = (skipMs * hz / 1000L).toInt()
                    }
                    if (headingBudgetPcm > 0) {
                        // consumeSkip returns a pair: the bytes left to forward, and the amount
                        // that is subtracted from the budget. Once the budget reaches zero, later
                        // chunks pass through untouched.
                        val split = RealtimeVoiceCallRecordingMix.consumeSkip(pcm, headingBudgetPcm)
                        pcm = split.first
                        headingBudgetPcm -= split.second
                    }
                }
                // Chunks under 2 bytes, less than one 16-bit sample, are not forwarded; this
                // includes chunks swallowed entirely by the skip.
                if (pcm.size >= 2) {
                    onPcm(pcm, hz)
                }
            }
        } catch (_: Exception) {
        } finally {
            runCatching { tmp.delete() }
        }
    }

    /**
     * Returns false when no audio track exists, track creation fails, a write returns zero or
     * less, output exceeds the PCM cap, or the drain times out or is interrupted. Returns true
     * after a full drain or after a stop or cancel once playback has begun.
     */
    private fun decodeAndPlayFile(
        file: File,
        audioSessionId: Int,
        publishActiveTrack: AtomicReference<AudioTrack?>,
        stopToken: AtomicBoolean,
        isCancelled: () -> Boolean,
        beforeStartDecoding: (() -> Unit)?,
        onFirstPcmWrittenToAudioTrack: (() -> Unit)?,
        afterPcmWrittenToTrack: ((ByteArray, Int) -> Unit)?,
    ): Boolean {
        // Every resource created here is released in the finally block below, whichever return is
        // taken.
        val extractor = MediaExtractor()
        var codec: android.media.MediaCodec? = null
        // 局部变量跟踪本次播放使用的 AudioTrack。
        var track: AudioTrack? = null
        try {
            extractor.setDataSource(file.absolutePath)
            var trackIndex = -1
            // The first track whose MIME type starts with "audio/" is used; any other tracks are
            // ignored.
            for (i in 0 until extractor.trackCount) {
                val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
                if (mime != null && mime.startsWith("audio/")) {
                    trackIndex = i
                    break
                }
            }
            if (trackIndex < 0) return false
            extractor.selectTrack(trackIndex)
            val format = extractor.getTrackFormat(trackIndex)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return false
            val codecLocal = android.media.MediaCodec.createDecoderByType(mime)
            codec = codecLocal
            // No surface and no crypto are passed, so decoded output comes back as readable byte
            // buffers.
            codecLocal.configure(format, null, null, 0)
            codecLocal.start()

            // These are the container's values; they are replaced if the decoder reports a
            // different output format.
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val bufferInfo = android.media.MediaCodec.BufferInfo()
            var sawInputEos = false
            var sawOutputEos = false
            // Stays false until an AudioTrack exists, which is what separates "nothing played"
            // from a real playback.
            var playbackInvoked = false
            var totalPcmBytes = 0
            var framesWritten = 0
            // Runs once before decoding starts; its exceptions are swallowed so a failing callback
            // cannot abort playback.
            beforeStartDecoding?.let { cb ->
                try {
                    cb()
                } catch (_: Exception) {
                }
            }
            // Each iteration feeds at most one input buffer and drains at most one output buffer,
            // each waiting up to 50 ms. The stop token and cancel callback are checked at the top
            // of every iteration.
            loop@ while (!sawOutputEos) {
                if (stopToken.get() || isCancelled()) break
                if (!sawInputEos) {
                    val inIndex = codecLocal.dequeueInputBuffer(CODEC_DEQUEUE_TIMEOUT_US)
                    if (inIndex >= 0) {
                        // A null input buffer ends decoding; if no track was created yet, the
                        // method then returns false.
                        val inputBuffer = codecLocal.getInputBuffer(inIndex) ?: break@loop
                        val sampleSize = extractor.readSampleData(inputBuffer, 0)
                        // A negative size means the extractor has no more samples. An empty buffer
                        // flagged END_OF_STREAM is queued so the decoder flushes its remaining
                        // output and eventually reports EOS.
                        if (sampleSize < 0) {
                            codecLocal.queueInputBuffer(
                                inIndex,
                                0,
                                0,
                                0L,
                                android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            sawInputEos = true
                        } else {
                            codecLocal.queueInputBuffer(inIndex, 0, sampleSize, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                // INFO_TRY_AGAIN_LATER and the other negative status codes fall into the else
                // branch and are skipped by its outIndex check.
                when (val outIndex = codecLocal.dequeueOutputBuffer(bufferInfo, CODEC_DEQUEUE_TIMEOUT_US)) {
                    android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val newFormat = codecLocal.outputFormat
                        sampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channelCount = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        // A format change creates the track before any PCM arrives, so
                        // onAudibleStarted can fire early. If a track already exists, it is kept
                        // with its original rate and channel mask.
                        val t = ensureTrackPlaying(
                            track = track,
                            sampleRate = sampleRate,
                            channelCount = channelCount,
                            audioSessionId = audioSessionId,
                            publishActiveTrack = publishActiveTrack,
                            onFirstPlaybackWrite = onFirstPcmWrittenToAudioTrack,
                        ) ?: return false
                        track = t
                        playbackInvoked = true
                    }

                    else -> {
                        if (outIndex >= 0) {
                            val outputBuffer = codecLocal.getOutputBuffer(outIndex)
                            if (outputBuffer != null && bufferInfo.size > 0) {
                                totalPcmBytes += bufferInfo.size
                                // The cap is 4 MiB of decoded PCM. At 24 kHz mono 16-bit (48000
                                // bytes per second) that is about 87 seconds.
                                if (totalPcmBytes > MAX_TOTAL_PCM_BYTES) return false
                                // On the first data buffer this creates the track, unless a format
                                // change already did.
                                val t = ensureTrackPlaying(
                                    track = track,
                                    sampleRate = sampleRate,
                                    channelCount = channelCount,
                                    audioSessionId = audioSessionId,
                                    publishActiveTrack = publishActiveTrack,
                                    onFirstPlaybackWrite = onFirstPcmWrittenToAudioTrack,
                                ) ?: return false
                                track = t
                                playbackInvoked = true
                                val chunk = ByteArray(bufferInfo.size)
                                // Position and limit narrow the buffer to the valid region
                                // described by bufferInfo before the copy.
                                outputBuffer.position(bufferInfo.offset)
                                outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                                outputBuffer.get(chunk)
                                var written = 0
                                // Loops over partial writes; a stop or cancel mid-chunk leaves it
                                // partly written.
                                while (written < chunk.size && !stopToken.get() && !isCancelled()) {
                                    val n = t.write(
                                        chunk,
                                        written,
                                        chunk.size - written,
                                    )
                                    // A zero result or a negative error code aborts playback; the
                                    // finally block then releases everything.
                                    if (n <= 0) return false
                                    written += n
                                }
                                // The callback receives only the bytes actually written, downmixed
                                // to mono, together with the current sample rate; its exceptions
                                // are ignored.
                                if (written > 0) {
                                    try {
                                        afterPcmWrittenToTrack?.invoke(
                                            downmixToMono(
                                                if (written == chunk.size) chunk else chunk.copyOf(written),
                                                channelCount,
                                            ),
                                            sampleRate,
                                        )
                                    } catch (_: Exception) {
                                    }
                                }
                                // 16 位 PCM：每帧 2 字节 × 声道数
                                framesWritten += bufferInfo.size / (channelCount.coerceAtLeast(1) * 2)
                            }
                            // Every dequeued output buffer is returned to the codec, including
                            // empty ones. render is false because there is no surface.
                            codecLocal.releaseOutputBuffer(outIndex, false)
                            // The END_OF_STREAM flag may arrive on a buffer of size 0, which is
                            // why it is checked outside the size test.
                            if (bufferInfo.flags and android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                sawOutputEos = true
                            }
                        }
                    }
                }
            }
            // If no track was ever created, nothing was audible, so the result is false.
            if (!playbackInvoked) return false
            val t = track ?: return false
            // A stop or cancel counts as success without waiting for the drain.
            if (stopToken.get() || isCancelled()) return true
            // 返回后 finally 里会 stop() 该 track；须等播放头消化完已写入的数据，否则扬声器上会截断。
            return waitForPlaybackComplete(
                at = t,
                framesWritten = framesWritten,
                stopToken = stopToken,
                isCancelled = isCancelled,
            )
        } finally {
            // Teardown order is codec, then extractor, then track. Each step is wrapped so that a
            // failure in one does not skip the rest.
            codec?.let { c ->
                runCatching { c.stop() }
                runCatching { c.release() }
            }
            runCatching { extractor.release() }
            // Clears the shared reference only if it still points at this call's track, then
            // releases that track.
            releasePublishedTrack(publishActiveTrack = publishActiveTrack, owned = track)
        }
    }

    /**
     * Uses the same feed-and-drain pump as playback but writes no AudioTrack. Here exceeding the
     * PCM cap or cancelling simply ends decoding, and nothing is returned.
     */
    private fun decodeMonoToCallback(
        file: File,
        isCancelled: () -> Boolean,
        onPcm: (ByteArray, Int) -> Unit,
    ) {
        val extractor = MediaExtractor()
        var codec: android.media.MediaCodec? = null
        try {
            extractor.setDataSource(file.absolutePath)
            var trackIndex = -1
            for (i in 0 until extractor.trackCount) {
                val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
                if (mime != null && mime.startsWith("audio/")) {
                    trackIndex = i
                    break
                }
            }
            if (trackIndex < 0) return
            extractor.selectTrack(trackIndex)
            val format = extractor.getTrackFormat(trackIndex)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return
            val codecLocal = android.media.MediaCodec.createDecoderByType(mime)
            codec = codecLocal
            codecLocal.configure(format, null, null, 0)
            codecLocal.start()

            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val bufferInfo = android.media.MediaCodec.BufferInfo()
            var sawInputEos = false
            var sawOutputEos = false
            var totalPcmBytes = 0
            loop@ while (!sawOutputEos) {
                // Unlike playback, there is no stop token here; only the cancel callback ends the
                // loop early.
                if (isCancelled()) break@loop
                if (!sawInputEos) {
                    val inIndex = codecLocal.dequeueInputBuffer(CODEC_DEQUEUE_TIMEOUT_US)
                    if (inIndex >= 0) {
                        val inputBuffer = codecLocal.getInputBuffer(inIndex) ?: break@loop
                        val sampleSize = extractor.readSampleData(inputBuffer, 0)
                        if (sampleSize < 0) {
                            codecLocal.queueInputBuffer(
                                inIndex,
                                0,
                                0,
                                0L,
                                android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            sawInputEos = true
                        } else {
                            codecLocal.queueInputBuffer(inIndex, 0, sampleSize, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                when (val outIndex = codecLocal.dequeueOutputBuffer(bufferInfo, CODEC_DEQUEUE_TIMEOUT_US)) {
                    // Later chunks use the new rate and channel count, so consumers must honour
                    // the rate passed with each chunk.
                    android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val newFormat = codecLocal.outputFormat
                        sampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channelCount = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    }

                    else -> {
                        if (outIndex >= 0) {
                            val outputBuffer = codecLocal.getOutputBuffer(outIndex)
                            // Cancellation is checked again here, so a buffer decoded after cancel
                            // is released without reaching the callback.
                            if (outputBuffer != null && bufferInfo.size > 0 && !isCancelled()) {
                                totalPcmBytes += bufferInfo.size
                                // Breaking at the cap keeps the chunks already emitted and drops
                                // everything after them.
                                if (totalPcmBytes > MAX_TOTAL_PCM_BYTES) break@loop
                                val chunk = ByteArray(bufferInfo.size)
                                outputBuffer.position(bufferInfo.offset)
                                outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                                outputBuffer.get(chunk)
                                try {
                                    // Callback exceptions are swallowed so that one bad chunk does
                                    // not stop decoding.
                                    onPcm(downmixToMono(chunk, channelCount), sampleRate)
                                } catch (_: Exception) {
                                }
                            }
                            codecLocal.releaseOutputBuffer(outIndex, false)
                            if (bufferInfo.flags and android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                sawOutputEos = true
                            }
                        }
                    }
                }
            }
        } finally {
            codec?.let { c ->
                runCatching { c.stop() }
                runCatching { c.release() }
            }
            runCatching { extractor.release() }
        }
    }

    /**
     * Averages interleaved little-endian 16-bit samples across channels. Mono input is returned as
     * the same array, and trailing bytes that do not form a whole frame are dropped. Example: a
     * stereo frame with L=1000 and R=-3000 gives -1000, which is written as bytes 0x18 then 0xFC.
     */
    private fun downmixToMono(pcm: ByteArray, channelCount: Int): ByteArray {
        if (channelCount <= 1) return pcm
        val frames = pcm.size / (channelCount * 2)
        val out = ByteArray(frames * 2)
        var src = 0
        var dst = 0
        repeat(frames) {
            var sum = 0
            repeat(channelCount) {
                // The low byte is masked to unsigned and the high byte keeps its sign; toShort
                // then reinterprets the 16 bits as a signed sample.
                val v = ((pcm[src].toInt() and 0xff) or (pcm[src + 1].toInt() shl 8)).toShort().toInt()
                sum += v
                src += 2
            }
            // Integer division truncates toward zero (-3 / 2 = -1). A mean of in-range samples
            // cannot leave the Short range, so coerceIn does not alter it.
            val mono = (sum / channelCount).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            out[dst] = (mono and 0xff).toByte()
            out[dst + 1] = ((mono shr 8) and 0xff).toByte()
            dst += 2
        }
        return out
    }

    /**
     * Returns an existing track unchanged. Otherwise it builds one, publishes it, starts it and
     * fires the callback, or returns null if the parameters are rejected.
     */
    private fun ensureTrackPlaying(
        track: AudioTrack?,
        sampleRate: Int,
        channelCount: Int,
        audioSessionId: Int,
        publishActiveTrack: AtomicReference<AudioTrack?>,
        onFirstPlaybackWrite: (() -> Unit)?,
    ): AudioTrack? {
        if (track != null) return track
        // Any channel count above one maps to the stereo mask.
        val channelMask = if (channelCount <= 1) {
            AudioFormat.CHANNEL_OUT_MONO
        } else {
            AudioFormat.CHANNEL_OUT_STEREO
        }
        val minSize =
            AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize reports unsupported parameters as zero or a negative error code; null
        // then makes the caller return false.
        if (minSize <= 0) return null
        val newTrack = buildAudioTrack(sampleRate, channelMask, minSize, audioSessionId)
        // The track is published before play() so that another thread holding the reference can
        // stop it as soon as it exists.
        publishActiveTrack.set(newTrack)
        newTrack.play()
        // Fires right after play() returns, before any PCM has been written to the track.
        onFirstPlaybackWrite?.let { cb ->
            try {
                cb()
            } catch (_: Exception) {
            }
        }
        return newTrack
    }

    /**
     * Builds a streaming 16-bit track tagged as voice-communication speech, with a buffer four
     * times the minimum size.
     */
    private fun buildAudioTrack(
        sampleRate: Int,
        channelMask: Int,
        minBufferSize: Int,
        audioSessionId: Int,
    ): AudioTrack {
        val builder = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelMask)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(minBufferSize * 4)
        // The session id is only applied on Android O and later; on older versions the track is
        // built without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setSessionId(audioSessionId)
        }
        return builder.build()
    }

    /**
     * compareAndSet leaves the reference alone if another call has since published a newer track.
     * The owned track is released either way.
     */
    private fun releasePublishedTrack(
        publishActiveTrack: AtomicReference<AudioTrack?>,
        owned: AudioTrack?,
    ) {
        val published = publishActiveTrack.get()
        if (owned != null && published === owned) {
            publishActiveTrack.compareAndSet(owned, null)
        }
        releaseTrackImmediate(owned)
    }

    /**
     * 等待该段 TTS 真正播完，避免在仍有数据时 [AudioTrack.stop] 导致喇叭截断。
     * 通过 [AudioTrack.getPlaybackHeadPosition] 是否达到已写入帧数判断完成。
     */
    private fun waitForPlaybackComplete(
        at: AudioTrack,
        framesWritten: Int,
        stopToken: AtomicBoolean,
        isCancelled: () -> Boolean,
    ): Boolean {
        // The play head is an unsigned 32-bit counter. Masking reads it as an unsigned long, so a
        // head value above Int.MAX_VALUE still compares correctly.
        val totalFrames = framesWritten.coerceAtLeast(0).toLong()
        val deadline = System.currentTimeMillis() + MAX_PLAYBACK_DRAIN_WAIT_MS
        // Polls every 20 ms for at most 120 seconds.
        while (System.currentTimeMillis() < deadline) {
            if (stopToken.get() || isCancelled()) return true
            val headFrames = at.playbackHeadPosition.toLong() and 0xFFFFFFFFL
            // Done once the play head has reached the number of frames written, e.g. 48000 frames
            // of 24 kHz audio after about two seconds.
            if (headFrames >= totalFrames) return true
            try {
                Thread.sleep(20L)
            } catch (_: InterruptedException) {
                // The interrupt flag is restored so the caller can still see it; the drain is
                // reported as failed.
                Thread.currentThread().interrupt()
                return false
            }
        }
        // If the deadline passes before the head catches up, the result is false.
        return false
    }

    /**
     * Pause and flush discard queued audio before stop, so the sound ends at once instead of
     * draining. Each step is wrapped so that release still runs if an earlier one throws.
     */
    fun releaseTrackImmediate(at: AudioTrack?) {
        at?.let { track ->
            runCatching { track.pause() }
            runCatching { track.flush() }
            runCatching { track.stop() }
            runCatching { track.release() }
        }
    }

    /**
     * This is the wait in microseconds for each input and output dequeue, 50 ms, which bounds how
     * long one loop iteration can block.
     */
    private const val CODEC_DEQUEUE_TIMEOUT_US = 50_000L
    private const val MAX_TOTAL_PCM_BYTES = 4 * 1024 * 1024
    /** 等待播放头追上已写入帧数的最长时间，防止一直停在「未 drain 完」。 */
    private const val MAX_PLAYBACK_DRAIN_WAIT_MS = 120_000L
}
