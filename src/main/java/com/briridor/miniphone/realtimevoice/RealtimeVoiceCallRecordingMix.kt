/*
 * Pure helpers for recording a call as 16-bit mono PCM that mixes the near (microphone) side with
 * the far side. They decide whether near audio enters the mix, size ticks, pick the file rate,
 * drop leading frames, mix with clipping and resample. They also write 44-byte WAV headers and
 * build, read and patch FLAC STREAMINFO headers. No state is kept; `patchFlacTotalSamples` is the
 * only function that mutates the array it is given.
 */
package com.briridor.miniphone.realtimevoice

object RealtimeVoiceCallRecordingMix {
    /**
     * Used as the fallback rate when `wavHeader` receives a rate of zero or less.
     */
    const val SAMPLE_RATE = 16000

    /**
     * With the uplink off or the mic muted, near audio is dropped. While the far side is silent,
     * near audio is kept. While far audio plays, near audio is kept only when echo cancellation
     * was verified or the route is isolated.
     */
    fun keepNear(
        uplinkEnabled: Boolean,
        micMuted: Boolean,
        aecVerified: Boolean,
        routeIsolated: Boolean,
        farActive: Boolean,
    ): Boolean {
        if (!uplinkEnabled || micMuted) return false
        if (!farActive) return true
        return aecVerified || routeIsolated
    }

    fun tickSamples(sampleRate: Int): Int {
        if (sampleRate <= 0) return 0
        // Gives 20 ms of samples: 16000 becomes 320 and 8000 becomes 160. Rates from 1 to 49 are
        // clamped to 1.
        return (sampleRate / 50).coerceAtLeast(1)
    }

    fun fileSampleRate(
        farRate: Int,
        nearRate: Int,
    ): Int {
        // The far rate wins whenever it is known. A result of 0 means neither side reported a
        // rate.
        if (farRate > 0) return farRate
        if (nearRate > 0) return nearRate
        return 0
    }

    /**
     * Frames are 2-byte samples; an odd trailing byte is not counted. For 10 bytes with a skip of
     * 3, it returns bytes 6..9 and 3; with a skip of 5 or more, it returns an empty array and 5. A
     * skip of zero returns the same array, not a copy.
     */
    fun consumeSkip(
        pcm: ByteArray,
        frames: Int,
    ): Pair<ByteArray, Int> {
        if (frames <= 0 || pcm.size < 2) return pcm to 0
        val totalFrames = pcm.size / 2
        if (totalFrames <= frames) return ByteArray(0) to totalFrames
        return pcm.copyOfRange(frames * 2, pcm.size) to frames
    }

    /**
     * For example, 30000 + 10000 clips to 32767.
     */
    fun mixSample(
        near: Int,
        far: Int,
    ): Int = (near + far).coerceIn(-32768, 32767)

    fun shouldDeleteWav(
        compressSucceeded: Boolean,
        listening: Boolean,
    ): Boolean = compressSucceeded && !listening

    /**
     * Removes ".partial" once, and only at the end of the name.
     */
    fun playbackContentTypeName(storedName: String): String =
        storedName.removeSuffix(".partial")

    fun playbackExt(
        wavBytes: Long,
        flacBytes: Long,
    ): String? =
        when {
            // 44 bytes is the bare WAV header, so a WAV with audio data is preferred. Otherwise a
            // non-empty FLAC is used, and null means neither has content.
            wavBytes > 44L -> "wav"
            flacBytes > 0L -> "flac"
            else -> null
        }

    // Wraps a bare 34-byte STREAMINFO block in the "fLaC" marker and a last-metadata-block header.
    fun flacStreamPrefix(csd: ByteArray): ByteArray {
        // Input that already starts with the marker, or that is not exactly 34 bytes, is returned
        // unchanged.
        if (csd.size >= 4 && csd[0] == 'f'.code.toByte() && csd[1] == 'L'.code.toByte() &&
            csd[2] == 'a'.code.toByte() && csd[3] == 'C'.code.toByte()
        ) {
            return csd
        }
        if (csd.size != 34) return csd
        return ByteArray(8 + 34).also { out ->
            out[0] = 'f'.code.toByte()
            out[1] = 'L'.code.toByte()
            out[2] = 'a'.code.toByte()
            out[3] = 'C'.code.toByte()
            // The low 7 bits are zero, giving block type STREAMINFO. Bytes 5..7 hold the
            // big-endian length, so only byte 7 needs setting.
            out[4] = 0x80.toByte()
            out[7] = 34
            csd.copyInto(out, 8)
        }
    }

    private fun putAscii(
        dest: ByteArray,
        at: Int,
        s: String,
    ) {
        s.forEachIndexed { i, c -> dest[at + i] = c.code.toByte() }
    }

    /**
     * Writes little-endian, as RIFF requires.
     */
    private fun putI32(
        dest: ByteArray,
        at: Int,
        v: Int,
    ) {
        dest[at] = (v and 0xff).toByte()
        dest[at + 1] = (v shr 8 and 0xff).toByte()
        dest[at + 2] = (v shr 16 and 0xff).toByte()
        dest[at + 3] = (v shr 24 and 0xff).toByte()
    }

    private fun putI16(
        dest: ByteArray,
        at: Int,
        v: Int,
    ) {
        dest[at] = (v and 0xff).toByte()
        dest[at + 1] = (v shr 8 and 0xff).toByte()
    }

    /**
     * Declares PCM format 1, mono, 16-bit, byte rate `sr*2` and block align 2. For example, 32000
     * data bytes at 16000 Hz give a RIFF size of 32036 and a byte rate of 32000. Negative sizes
     * clamp to 0.
     */
    fun wavHeader(
        dataBytes: Int,
        sampleRate: Int,
    ): ByteArray {
        val fileSize = dataBytes.coerceAtLeast(0)
        val sr = sampleRate.takeIf { it > 0 } ?: SAMPLE_RATE
        val h = ByteArray(44)
        putAscii(h, 0, "RIFF")
        putI32(h, 4, 36 + fileSize)
        putAscii(h, 8, "WAVE")
        putAscii(h, 12, "fmt ")
        putI32(h, 16, 16)
        putI16(h, 20, 1)
        putI16(h, 22, 1)
        putI32(h, 24, sr)
        putI32(h, 28, sr * 2)
        putI16(h, 32, 2)
        putI16(h, 34, 16)
        putAscii(h, 36, "data")
        putI32(h, 40, fileSize)
        return h
    }

    /**
     * Reads bytes 24..27 little-endian, where `wavHeader` writes the rate. Headers shorter than 28
     * bytes give 0.
     */
    fun wavSampleRate(header: ByteArray): Int {
        if (header.size < 28) return 0
        return (header[24].toInt() and 0xff) or
            (header[25].toInt() and 0xff shl 8) or
            (header[26].toInt() and 0xff shl 16) or
            (header[27].toInt() and 0xff shl 24)
    }

    /**
     * Reads a signed little-endian sample; bytes 0x00, 0x80 give -32768.
     */
    private fun sampleAt(
        pcm: ByteArray,
        index: Int,
    ): Int {
        val i = index * 2
        val lo = pcm[i].toInt() and 0xff
        val hi = pcm[i + 1].toInt()
        return ((hi shl 8) or lo).toShort().toInt()
    }

    fun resampleMonoPcm16(
        input: ByteArray,
        fromRate: Int,
        toRate: Int,
    ): ByteArray {
        // Equal rates return a copy trimmed to a whole number of frames.
        if (input.size < 2 || fromRate <= 0 || toRate <= 0) return ByteArray(0)
        val frames = input.size / 2
        if (fromRate == toRate) return input.copyOf(frames * 2)

        // Linear interpolation between neighbouring source samples.
        val outFrames = ((frames.toLong() * toRate) / fromRate).toInt().coerceAtLeast(1)
        val out = ByteArray(outFrames * 2)
        for (i in 0 until outFrames) {
            val srcPos = i.toDouble() * fromRate / toRate
            val i0 = srcPos.toInt().coerceIn(0, frames - 1)
            val i1 = (i0 + 1).coerceAtMost(frames - 1)
            val frac = srcPos - i0
            val s0 = sampleAt(input, i0)
            val s1 = sampleAt(input, i1)
            val v = (s0 + (s1 - s0) * frac).toInt().coerceIn(-32768, 32767)
            putI16(out, i * 2, v)
        }
        return out
    }

    // Reads the 36-bit total-samples field of the STREAMINFO block.
    fun flacTotalSamples(fileHead: ByteArray): Long? {
        // 42 bytes is the 4-byte marker plus the 4-byte block header plus the 34-byte block. Only
        // the type bits are checked, so the last-block flag may be either value.
        if (fileHead.size < 42) return null
        if (fileHead[0] != 'f'.code.toByte() || fileHead[1] != 'L'.code.toByte() ||
            fileHead[2] != 'a'.code.toByte() || fileHead[3] != 'C'.code.toByte()
        ) {
            return null
        }
        val blockHeader = fileHead[4].toInt() and 0xff
        if (blockHeader and 0x7f != 0) return null
        val blockLen =
            ((fileHead[5].toInt() and 0xff) shl 16) or
                ((fileHead[6].toInt() and 0xff) shl 8) or
                (fileHead[7].toInt() and 0xff)
        if (blockLen != 34) return null
        // Byte 21 is STREAMINFO byte 13. Its low nibble holds the top 4 bits of the count, and
        // bytes 22..25 hold the low 32 bits.
        val b13 = fileHead[21].toLong() and 0xff
        val high = b13 and 0x0f
        return (high shl 32) or
            ((fileHead[22].toLong() and 0xff) shl 24) or
            ((fileHead[23].toLong() and 0xff) shl 16) or
            ((fileHead[24].toLong() and 0xff) shl 8) or
            (fileHead[25].toLong() and 0xff)
    }

    /**
     * Patches the array in place. It returns false with nothing written when the count needs more
     * than 36 bits or the head is not a bare STREAMINFO.
     */
    fun patchFlacTotalSamples(
        fileHead: ByteArray,
        totalSamples: Long,
    ): Boolean {
        if (fileHead.size < 42 || totalSamples < 0 || totalSamples ushr 36 != 0L) return false
        if (fileHead[0] != 'f'.code.toByte() || fileHead[1] != 'L'.code.toByte() ||
            fileHead[2] != 'a'.code.toByte() || fileHead[3] != 'C'.code.toByte()
        ) {
            return false
        }
        val blockHeader = fileHead[4].toInt() and 0xff
        if (blockHeader and 0x7f != 0) return false
        val blockLen =
            ((fileHead[5].toInt() and 0xff) shl 16) or
                ((fileHead[6].toInt() and 0xff) shl 8) or
                (fileHead[7].toInt() and 0xff)
        if (blockLen != 34) return false
        val b13 = fileHead[21].toInt() and 0xff
        // The upper nibble of byte 21 belongs to the preceding field, so it is kept.
        fileHead[21] = ((b13 and 0xf0) or ((totalSamples ushr 32).toInt() and 0x0f)).toByte()
        fileHead[22] = (totalSamples ushr 24).toInt().toByte()
        fileHead[23] = (totalSamples ushr 16).toInt().toByte()
        fileHead[24] = (totalSamples ushr 8).toInt().toByte()
        fileHead[25] = (totalSamples).toInt().toByte()
        return true
    }
}
