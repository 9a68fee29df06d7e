package com.briridor.miniphone

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import com.briridor.miniphone.realtimevoice.RealtimeVoiceCallRecordingMix
import com.briridor.miniphone.realtimevoice.RealtimeVoiceTtsDecoder
import com.getcapacitor.JSArray
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Composes a share video: the template's frames (avatar, the peer's name, then each caption line
 * in turn) encoded as H.264 with the audio clip as AAC, muxed into an mp4 in the app's cache.
 * One instance composes once; [cancel] may come from any thread.
 */
class ShareMediaComposer(private val context: Context) {
  class Cancelled : Exception("cancelled")

  class Failed(val code: String, cause: Throwable? = null) : Exception(code, cause)

  data class Request(
    val templateKey: String,
    val avatarUrl: String,
    val peerName: String,
    val audioUrl: String,
    val captionLines: List<String>,
    val durationSec: Double,
  )

  /** One encoded sample kept until the muxer has both tracks. */
  private class Sample(val data: ByteArray, val ptsUs: Long, val flags: Int)

  private class Encoded(val format: MediaFormat, val samples: List<Sample>)

  @Volatile
  private var cancelled = false

  fun cancel() {
    cancelled = true
  }

  fun compose(request: Request, onProgress: (Int) -> Unit): File {
    onProgress(0)
    val avatar = decodeAvatar(fetch(request.avatarUrl, "share_avatar_fetch_failed", MAX_AVATAR_BYTES))
    checkCancelled()
    val audioBytes = fetch(request.audioUrl, "share_audio_fetch_failed", MAX_AUDIO_BYTES)
    val (pcm, rate) = decodeAudio(audioBytes)
    val pcm44 = RealtimeVoiceCallRecordingMix.resampleMonoPcm16(pcm, rate, AUDIO_RATE)
    val audioSec = pcm44.size / 2.0 / AUDIO_RATE
    val durationSec = (if (request.durationSec > 0.0) request.durationSec else audioSec)
      .coerceAtMost(MAX_DURATION_SEC)
    if (durationSec <= 0.0) throw Failed("share_audio_decode_failed")
    onProgress(10)
    checkCancelled()

    val frameCount = maxOf(1, Math.ceil(durationSec * FPS).toInt())
    val video = encodeVideo(request, avatar, frameCount) { done -> onProgress(10 + done * 70 / frameCount) }
    val audioSamples = (durationSec * AUDIO_RATE).toInt()
    val fitted = pcm44.copyOf(audioSamples * 2)
    val audio = encodeAudio(fitted)
    onProgress(90)
    checkCancelled()

    val out = File(context.cacheDir, "share-${System.currentTimeMillis()}.mp4")
    try {
      val muxer = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      try {
        val videoTrack = muxer.addTrack(video.format)
        val audioTrack = muxer.addTrack(audio.format)
        muxer.start()
        val info = MediaCodec.BufferInfo()
        for ((track, encoded) in listOf(videoTrack to video, audioTrack to audio)) {
          for (sample in encoded.samples) {
            checkCancelled()
            info.set(0, sample.data.size, sample.ptsUs, sample.flags)
            muxer.writeSampleData(track, ByteBuffer.wrap(sample.data), info)
          }
        }
        muxer.stop()
      } finally {
        runCatching { muxer.release() }
      }
    } catch (e: Cancelled) {
      out.delete()
      throw e
    } catch (e: Exception) {
      out.delete()
      throw Failed("share_mux_failed", e)
    }
    if (!out.isFile || out.length() == 0L) throw Failed("share_mux_failed")
    onProgress(100)
    return out
  }

  private fun checkCancelled() {
    if (cancelled) throw Cancelled()
  }

  private fun fetch(url: String, code: String, maxBytes: Int): ByteArray {
    if (url.isBlank()) throw Failed(code)
    return try {
      val connection = URL(url).openConnection()
      connection.connectTimeout = FETCH_TIMEOUT_MS
      connection.readTimeout = FETCH_TIMEOUT_MS
      if (connection is HttpURLConnection && connection.responseCode !in 200..299) {
        connection.disconnect()
        throw Failed(code)
      }
      connection.getInputStream().use { input ->
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (true) {
          checkCancelled()
          val n = input.read(buffer)
          if (n < 0) break
          out.write(buffer, 0, n)
          if (out.size() > maxBytes) throw Failed(code)
        }
        out.toByteArray()
      }
    } catch (e: Failed) {
      throw e
    } catch (e: Cancelled) {
      throw e
    } catch (e: Exception) {
      throw Failed(code, e)
    }
  }

  private fun decodeAvatar(bytes: ByteArray): Bitmap =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw Failed("share_avatar_decode_failed")

  /** Mono 16-bit PCM and its rate: WAV is read as it is, other clips go through the decoder. */
  private fun decodeAudio(bytes: ByteArray): Pair<ByteArray, Int> {
    readWav(bytes)?.let { return it }
    val out = ByteArrayOutputStream()
    var rate = 0
    RealtimeVoiceTtsDecoder.emitMonoPcm(bytes, "audio/mpeg", context.cacheDir, isCancelled = { cancelled }) { pcm, hz ->
      if (rate == 0) rate = hz
      out.write(pcm)
    }
    checkCancelled()
    if (out.size() < 2 || rate <= 0) throw Failed("share_audio_decode_failed")
    return out.toByteArray() to rate
  }

  /** Null when the bytes are not a RIFF/WAVE file; a WAV that isn't 16-bit PCM fails to decode. */
  private fun readWav(bytes: ByteArray): Pair<ByteArray, Int>? {
    if (bytes.size < 12 || String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF" ||
      String(bytes, 8, 4, Charsets.US_ASCII) != "WAVE"
    ) return null
    val le = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    var at = 12
    var channels = 0
    var rate = 0
    var bits = 0
    var format = 0
    while (at + 8 <= bytes.size) {
      val id = String(bytes, at, 4, Charsets.US_ASCII)
      val size = le.getInt(at + 4)
      val body = at + 8
      if (size < 0 || body + size > bytes.size && id != "data") break
      if (id == "fmt " && size >= 16) {
        format = le.getShort(body).toInt()
        channels = le.getShort(body + 2).toInt()
        rate = le.getInt(body + 4)
        bits = le.getShort(body + 14).toInt()
      } else if (id == "data") {
        if (format != 1 || bits != 16 || channels <= 0 || rate <= 0) break
        val end = minOf(bytes.size, body + size)
        val frames = (end - body) / (2 * channels)
        val mono = ByteArray(frames * 2)
        for (f in 0 until frames) {
          var sum = 0
          for (c in 0 until channels) sum += le.getShort(body + (f * channels + c) * 2)
          val v = sum / channels
          mono[f * 2] = (v and 0xff).toByte()
          mono[f * 2 + 1] = (v shr 8 and 0xff).toByte()
        }
        return mono to rate
      }
      at = body + size + (size and 1)
    }
    throw Failed("share_audio_decode_failed")
  }

  private fun createEncoder(format: MediaFormat): MediaCodec {
    return try {
      MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME)!!).also {
        it.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        it.start()
      }
    } catch (e: Exception) {
      throw Failed("share_encoder_unavailable", e)
    }
  }

  private fun encodeVideo(request: Request, avatar: Bitmap, frames: Int, onFrame: (Int) -> Unit): Encoded {
    val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, SIZE, SIZE).apply {
      setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
      setInteger(MediaFormat.KEY_BIT_RATE, 1_000_000)
      setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
      setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
    }
    val bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val argb = IntArray(SIZE * SIZE)
    val yuv = ByteArray(SIZE * SIZE * 3 / 2)
    var lastCaption = -2
    return drain(createEncoder(format), frames, onFrame) { index ->
      val caption = captionIndex(index, frames, request.captionLines.size)
      if (caption != lastCaption) {
        drawFrame(canvas, request, avatar, request.captionLines.getOrNull(caption))
        bitmap.getPixels(argb, 0, SIZE, 0, 0, SIZE, SIZE)
        toI420(argb, yuv)
        lastCaption = caption
      }
      yuv to index * 1_000_000L / FPS
    }
  }

  private fun encodeAudio(pcm: ByteArray): Encoded {
    val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, AUDIO_RATE, 1).apply {
      setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
      setInteger(MediaFormat.KEY_BIT_RATE, 96_000)
    }
    val chunkBytes = AUDIO_CHUNK_SAMPLES * 2
    val chunks = maxOf(1, (pcm.size + chunkBytes - 1) / chunkBytes)
    return drain(createEncoder(format), chunks, {}) { index ->
      val from = index * chunkBytes
      pcm.copyOfRange(from, minOf(pcm.size, from + chunkBytes)) to
        index.toLong() * AUDIO_CHUNK_SAMPLES * 1_000_000L / AUDIO_RATE
    }
  }

  /** Feeds [inputs] buffers from [input] and collects every encoded sample until end of stream. */
  private fun drain(
    codec: MediaCodec,
    inputs: Int,
    onInput: (Int) -> Unit,
    input: (Int) -> Pair<ByteArray, Long>,
  ): Encoded {
    val samples = ArrayList<Sample>()
    var format: MediaFormat? = null
    val info = MediaCodec.BufferInfo()
    var fed = 0
    var lastPtsUs = 0L
    var inputDone = false
    try {
      while (true) {
        checkCancelled()
        if (!inputDone) {
          val inIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_US)
          if (inIndex >= 0) {
            val image = codec.getInputImage(inIndex)
            val buffer = if (image == null) codec.getInputBuffer(inIndex)!! else null
            buffer?.clear()
            if (fed < inputs) {
              val (data, ptsUs) = input(fed)
              val length =
                if (image != null) fillImage(image, data) else minOf(data.size, buffer!!.remaining())
              buffer?.put(data, 0, length)
              codec.queueInputBuffer(inIndex, 0, length, ptsUs, 0)
              lastPtsUs = ptsUs
              fed++
              onInput(fed)
            } else {
              codec.queueInputBuffer(inIndex, 0, 0, lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              inputDone = true
            }
          }
        }
        val outIndex = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US)
        if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          format = codec.outputFormat
        } else if (outIndex >= 0) {
          val buffer = codec.getOutputBuffer(outIndex)
          if (buffer != null && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
            val data = ByteArray(info.size)
            buffer.position(info.offset)
            buffer.get(data)
            samples.add(Sample(data, info.presentationTimeUs, info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME))
          }
          codec.releaseOutputBuffer(outIndex, false)
          if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
        }
      }
    } catch (e: Cancelled) {
      throw e
    } catch (e: Failed) {
      throw e
    } catch (e: Exception) {
      throw Failed("share_encode_failed", e)
    } finally {
      runCatching { codec.stop() }
      runCatching { codec.release() }
    }
    return Encoded(format ?: codec.outputFormat, samples)
  }

  /**
   * Writes an I420 frame into the encoder's input image, honouring its plane strides; returns the
   * byte count.
   */
  private fun fillImage(image: Image, i420: ByteArray): Int {
    var at = 0
    for ((p, plane) in image.planes.withIndex()) {
      val side = if (p == 0) SIZE else SIZE / 2
      val buf = plane.buffer
      for (row in 0 until side) for (col in 0 until side) {
        buf.put(row * plane.rowStride + col * plane.pixelStride, i420[at++])
      }
    }
    return i420.size
  }

  private fun drawFrame(canvas: Canvas, request: Request, avatar: Bitmap, caption: String?) {
    canvas.drawColor(backgroundFor(request.templateKey))
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val avatarBox = RectF(SIZE * 0.3f, SIZE * 0.12f, SIZE * 0.7f, SIZE * 0.52f)
    canvas.drawBitmap(avatar, Rect(0, 0, avatar.width, avatar.height), avatarBox, paint)
    paint.color = Color.WHITE
    paint.textAlign = Paint.Align.CENTER
    paint.textSize = SIZE * 0.07f
    canvas.drawText(request.peerName, SIZE / 2f, SIZE * 0.64f, paint)
    if (caption != null) {
      paint.textSize = SIZE * 0.05f
      canvas.drawText(caption, SIZE / 2f, SIZE * 0.8f, paint)
    }
  }

  private fun backgroundFor(templateKey: String): Int =
    TEMPLATE_BACKGROUNDS[Math.floorMod(templateKey.hashCode(), TEMPLATE_BACKGROUNDS.size)]

  companion object {
    private const val SIZE = 480
    private const val FPS = 10
    private const val AUDIO_RATE = 44_100
    private const val AUDIO_CHUNK_SAMPLES = 1024
    private const val MAX_DURATION_SEC = 60.0
    private const val MAX_AVATAR_BYTES = 10 * 1024 * 1024
    private const val MAX_AUDIO_BYTES = 20 * 1024 * 1024
    private const val FETCH_TIMEOUT_MS = 15_000
    private const val CODEC_TIMEOUT_US = 10_000L
    private val TEMPLATE_BACKGROUNDS = intArrayOf(
      Color.rgb(0x2f, 0x6f, 0xde),
      Color.rgb(0xe0, 0x5a, 0x7a),
      Color.rgb(0x3a, 0x9d, 0x6e),
      Color.rgb(0x55, 0x4a, 0xb0),
    )

    /** The page's caption lines, trimmed, with blank lines dropped. */
    fun captionLines(array: JSArray?): List<String> {
      if (array == null) return emptyList()
      return (0 until array.length())
        .mapNotNull { array.opt(it)?.takeIf { v -> v != org.json.JSONObject.NULL }?.toString()?.trim() }
        .filter { it.isNotEmpty() }
    }

    /** Which caption a frame shows: the lines share the video's length in turn; -1 when there are none. */
    internal fun captionIndex(frame: Int, frames: Int, lines: Int): Int =
      if (lines == 0) -1 else minOf(lines - 1, frame * lines / maxOf(1, frames))

    private fun toI420(argb: IntArray, out: ByteArray) {
      val frame = SIZE * SIZE
      var u = frame
      var v = frame + frame / 4
      for (y in 0 until SIZE) {
        for (x in 0 until SIZE) {
          val c = argb[y * SIZE + x]
          val r = c shr 16 and 0xff
          val g = c shr 8 and 0xff
          val b = c and 0xff
          out[y * SIZE + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
          if (y % 2 == 0 && x % 2 == 0) {
            out[u++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
            out[v++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
          }
        }
      }
    }
  }
}
