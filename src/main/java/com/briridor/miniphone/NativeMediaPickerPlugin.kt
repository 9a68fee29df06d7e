/*
 * Lets the web layer pick an audio or video file through the system document picker, copies it
 * into a "NativeMediaPicker" folder in the app cache under a UUID-prefixed name, and returns its
 * path and metadata. Only one pick may be open at a time: launchPicker claims pickMode under a
 * lock, and pickerResult clears it before doing anything else. Copying, audio extraction and chunk
 * reads all run on one single-thread executor, so they run one at a time in the order they were
 * submitted. In VIDEO_AUDIO mode the copied video is demuxed into an m4a holding its first audio
 * track, and the copied video is then deleted. Callers read files back in base64 chunks and delete
 * them, and files older than a day are purged on load and before each pick.
 */
package com.briridor.miniphone

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

@CapacitorPlugin(name = "NativeMediaPicker")
class NativeMediaPickerPlugin : Plugin() {
  enum class PickMode { AUDIO, VIDEO, VIDEO_AUDIO }

  data class PickedMetadata(
    val filename: String,
    val mimeType: String,
    val size: Long?,
  )

  /**
   * Single worker thread, so a chunk read queued after an import never overlaps it; shutdownNow on
   * destroy interrupts the running task and drops queued ones.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Non-null only while a picker activity is open; it is read and written inside
   * synchronized(this) so two pick calls cannot both claim it.
   */
  @Volatile private var pickMode: PickMode? = null
  /**
   * copyUriToTemp compares its cap against this value to choose the error code, so the audio and
   * video caps must stay different.
   */
  private val maxAudioBytes = 20L * 1024L * 1024L
  private val maxVideoBytes = 130L * 1024L * 1024L
  /**
   * Sixty seconds in microseconds, handed to the extraction timeline.
   */
  private val maxExtractUs = 60L * 1_000_000L
  /**
   * One day in milliseconds; files whose lastModified is older than this are deleted.
   */
  private val staleTtlMs = 24L * 60L * 60L * 1000L

  override fun load() {
    cleanupStaleFiles()
  }

  override fun handleOnDestroy() {
    executor.shutdownNow()
    super.handleOnDestroy()
  }

  @PluginMethod
  fun pickAudioFile(call: PluginCall) {
    launchPicker(
      call,
      PickMode.AUDIO,
      "audio/*",
      arrayOf("audio/mpeg", "audio/mp4", "audio/x-m4a", "audio/wav", "audio/x-wav"),
    )
  }

  @PluginMethod
  fun pickVideoAudioForVoiceClone(call: PluginCall) {
    launchPicker(call, PickMode.VIDEO_AUDIO, "video/*", arrayOf("video/mp4", "video/quicktime"))
  }

  @PluginMethod
  fun pickVideoFromLibrary(call: PluginCall) {
    launchPicker(call, PickMode.VIDEO, "video/*", arrayOf("video/mp4", "video/quicktime"))
  }

  /**
   * Resolves even when nothing is deleted, and only removes files that sit directly in the temp
   * folder.
   */
  @PluginMethod
  fun deleteTempFile(call: PluginCall) {
    val path = call.getString("path")
    if (!path.isNullOrBlank()) {
      val file = File(path)
      if (isManagedFile(file)) file.delete()
    }
    call.resolve()
  }

  @PluginMethod
  fun readTempFileChunk(call: PluginCall) {
    val path = call.getString("path")
    if (path.isNullOrBlank()) {
      call.reject("media_picker_invalid_path")
      return
    }
    val file = File(path)
    if (!isManagedFile(file) || !file.isFile) {
      call.reject("media_picker_invalid_path")
      return
    }
    // A missing or negative offset becomes 0.
    val offset = max(0, call.getInt("offset", 0) ?: 0)
    // Length is clamped to 1 byte through 8 MiB and defaults to 4 MiB, so 0 becomes 1 and 20 MiB
    // becomes 8 MiB.
    val length = min(8 * 1024 * 1024, max(1, call.getInt("length", 4 * 1024 * 1024) ?: (4 * 1024 * 1024)))
    executor.execute {
      try {
        RandomAccessFile(file, "r").use { input ->
          if (offset.toLong() > input.length()) {
            call.reject("media_picker_invalid_offset")
            return@use
          }
          input.seek(offset.toLong())
          // The buffer never runs past the end of the file: for a 10 MiB file, offset 8 MiB and
          // length 4 MiB, it holds 2 MiB.
          val bytes = ByteArray(min(length.toLong(), input.length() - offset.toLong()).toInt())
          val read = input.read(bytes)
          val resultBytes = if (read <= 0) ByteArray(0) else bytes.copyOf(read)
          val result = JSObject()
          result.put("base64", Base64.encodeToString(resultBytes, Base64.NO_WRAP))
          result.put("offset", offset)
          result.put("length", resultBytes.size)
          result.put("size", input.length())
          // Callers can stop requesting chunks once this is true.
          result.put("eof", offset.toLong() + resultBytes.size.toLong() >= input.length())
          val filename = file.name
          // Strip the UUID prefix added when the file was copied.
          result.put("filename", filename.replace(Regex("^[0-9a-fA-F-]{36}-"), ""))
          result.put("mimeType", mimeType(file))
          call.resolve(result)
        }
      } catch (error: Exception) {
        call.reject("media_picker_file_read_failed", error)
      }
    }
  }

  private fun launchPicker(call: PluginCall, mode: PickMode, type: String, mimeTypes: Array<String>) {
    synchronized(this) {
      if (pickMode != null) {
        call.reject("media_picker_busy")
        return
      }
      pickMode = mode
    }
    // The purge runs after the busy check, so a rejected call deletes nothing.
    cleanupStaleFiles()
    // The broad type opens the picker, and EXTRA_MIME_TYPES narrows it to the listed formats.
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      setType(type)
      putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
    }
    // The callback name must match the pickerResult method below.
    startActivityForResult(call, intent, "pickerResult")
  }

  @ActivityCallback
  private fun pickerResult(call: PluginCall?, result: ActivityResult) {
    // The slot is freed first, so a cancelled, empty or failing pick never leaves later picks
    // rejected as busy.
    val mode = synchronized(this) {
      val current = pickMode
      pickMode = null
      current
    }
    if (call == null || mode == null) return
    if (result.resultCode != Activity.RESULT_OK) {
      call.reject("media_picker_cancelled")
      return
    }
    val uri = result.data?.data
    if (uri == null) {
      call.reject("media_picker_read_failed")
      return
    }
    if (mode != PickMode.AUDIO) {
      // Sent before the slow copy so the web layer can show progress for video imports.
      notifyListeners("mediaPickerImportStarted", JSObject().put("kind", "video"))
    }
    executor.execute {
      try {
        val metadata = metadata(uri)
        val maxBytes = if (mode == PickMode.AUDIO) maxAudioBytes else maxVideoBytes
        // An unknown size skips this early check, and copyUriToTemp still enforces the cap while
        // copying.
        if (metadata.size != null && metadata.size > maxBytes) {
          call.reject(if (mode == PickMode.AUDIO) "voice_audio_too_large" else "video_too_large")
          return@execute
        }
        val copied = copyUriToTemp(uri, metadata.filename, maxBytes)
        // AUDIO and VIDEO modes return the copy itself, labelled with the resolver's MIME type.
        if (mode != PickMode.VIDEO_AUDIO) {
          call.resolve(filePayload(copied, metadata.mimeType, null, null))
          return@execute
        }
        try {
          val extracted = extractAudioTrack(copied)
          val result = filePayload(extracted.file, "audio/mp4", extracted.durationSeconds, "video_extracted_audio")
          call.resolve(result)
        } finally {
          copied.delete()
        }
      } catch (error: MediaPickerException) {
        call.reject(error.code, error)
      } catch (error: Exception) {
        call.reject("media_picker_copy_failed", error)
      }
    }
  }

  class MediaPickerException(val code: String) : Exception(code)
  data class ExtractedAudio(val file: File, val durationSeconds: Double)

  /**
   * Falls back to "picked-media", a null size and application/octet-stream when the provider
   * supplies nothing.
   */
  private fun metadata(uri: Uri): PickedMetadata {
    var filename = "picked-media"
    var size: Long? = null
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
      ?.use { cursor ->
        if (cursor.moveToFirst()) {
          cursor.stringOrNull(OpenableColumns.DISPLAY_NAME)?.let { filename = it }
          size = cursor.longOrNull(OpenableColumns.SIZE)
        }
      }
    val mimeType = context.contentResolver.getType(uri) ?: "application/octet-stream"
    return PickedMetadata(sanitizeFilename(filename), mimeType, size)
  }

  /**
   * Removes the 36-character UUID prefix from the returned name, and guesses the MIME type from
   * the extension only when the given type is application/octet-stream.
   */
  private fun filePayload(file: File, fallbackMime: String, duration: Double?, sourceKind: String?): JSObject =
    JSObject().apply {
      put("path", file.absolutePath)
      val prefixed = file.name
      put("filename", prefixed.replace(Regex("^[0-9a-fA-F-]{36}-"), ""))
      put("mimeType", if (fallbackMime == "application/octet-stream") mimeType(file) else fallbackMime)
      put("size", file.length())
      if (duration != null) put("duration", duration)
      if (sourceKind != null) put("sourceKind", sourceKind)
    }

  /**
   * Counts bytes as they stream, because the provider's reported size may be absent; a null stream
   * is reported as a read failure.
   */
  private fun copyUriToTemp(uri: Uri, filename: String, maxBytes: Long): File {
    val target = File(tempDirectory(), "${UUID.randomUUID()}-${sanitizeFilename(filename)}")
    var total = 0L
    context.contentResolver.openInputStream(uri)?.use { input ->
      FileOutputStream(target).use { output ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          total += read.toLong()
          // The partial file is deleted before throwing, so an oversized pick leaves nothing
          // behind.
          if (total > maxBytes) {
            target.delete()
            throw MediaPickerException(if (maxBytes == maxAudioBytes) "voice_audio_too_large" else "video_too_large")
          }
          output.write(buffer, 0, read)
        }
      }
    } ?: throw MediaPickerException("media_picker_read_failed")
    return target
  }

  /**
   * Copies compressed audio samples from the video into an MPEG-4 container without re-encoding
   * them. The output file is deleted on every failure path, and the extractor is released on every
   * path.
   */
  private fun extractAudioTrack(video: File): ExtractedAudio {
    val extractor = MediaExtractor()
    val output = File(tempDirectory(), "${UUID.randomUUID()}-voice-video-audio.m4a")
    var muxer: MediaMuxer? = null
    try {
      extractor.setDataSource(video.absolutePath)
      // The first track whose MIME type starts with "audio/" is used; a video with no such track
      // fails with a dedicated code.
      val trackIndex = (0 until extractor.trackCount).firstOrNull { index ->
        extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
      } ?: throw MediaPickerException("video_no_audio_track")
      val format = extractor.getTrackFormat(trackIndex)
      extractor.selectTrack(trackIndex)
      val startedMuxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      muxer = startedMuxer
      val muxerTrack = startedMuxer.addTrack(format)
      startedMuxer.start()
      // The buffer uses the track's maximum input size clamped to 256 KiB through 8 MiB, or 1 MiB
      // when that size is absent; a track reporting 64 KiB therefore gets 256 KiB.
      val buffer = ByteBuffer.allocate(
        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
          format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE).coerceIn(256 * 1024, 8 * 1024 * 1024)
        } else {
          1024 * 1024
        },
      )
      val info = MediaCodec.BufferInfo()
      val timeline = VoiceCloneExtractTimeline(maxExtractUs)
      while (true) {
        buffer.clear()
        val size = extractor.readSampleData(buffer, 0)
        // A negative size means the extractor has no more samples.
        if (size < 0) break
        // The timeline decides for each sample's time whether to skip it, write it or stop.
        when (val step = timeline.onSample(extractor.sampleTime)) {
          VoiceCloneSampleStep.Skip -> Unit
          VoiceCloneSampleStep.Stop -> break
          is VoiceCloneSampleStep.Write -> {
            info.offset = 0
            info.size = size
            // The written timestamp comes from the timeline step, not from the raw sampleTime.
            info.presentationTimeUs = step.presentationUs
            info.flags = extractor.sampleFlags
            startedMuxer.writeSampleData(muxerTrack, buffer, info)
            timeline.markWritten(step.presentationUs)
          }
        }
        // Runs for skipped samples too; without it the loop would reread the same sample forever.
        extractor.advance()
      }
      startedMuxer.stop()
      startedMuxer.release()
      // Already stopped and released; keep the cleanup below from touching it again.
      muxer = null
      // An empty result counts as a failure even when the muxer stopped cleanly.
      if (timeline.writtenCount == 0 || !output.isFile || output.length() <= 0L) {
        throw MediaPickerException("video_audio_extract_failed")
      }
      if (output.length() > maxAudioBytes) {
        throw MediaPickerException("voice_audio_too_large")
      }
      // Microseconds become seconds, so 45,500,000 becomes 45.5.
      return ExtractedAudio(output, timeline.durationUs() / 1_000_000.0)
    } catch (error: MediaPickerException) {
      output.delete()
      throw error
    } catch (_: Exception) {
      output.delete()
      throw MediaPickerException("video_audio_extract_failed")
    } finally {
      // Non-null only if the muxer was created but failure came before the normal stop; errors
      // here are ignored so the extractor is still released.
      muxer?.let {
        runCatching { it.stop() }
        runCatching { it.release() }
      }
      extractor.release()
    }
  }

  private fun cleanupStaleFiles() {
    val cutoff = System.currentTimeMillis() - staleTtlMs
    tempDirectory().listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
  }

  /**
   * Creates the folder on every call, so callers never see a missing directory.
   */
  private fun tempDirectory(): File =
    File(context.cacheDir, "NativeMediaPicker").apply { mkdirs() }

  /**
   * Canonical paths resolve ".." and symlinks, and the parent must equal the folder itself, so
   * files in subfolders are rejected too.
   */
  private fun isManagedFile(file: File): Boolean {
    val root = tempDirectory().canonicalFile
    val candidate = runCatching { file.canonicalFile }.getOrNull() ?: return false
    return candidate.parentFile == root
  }

  /**
   * Slashes, backslashes and colons become dashes and a blank result falls back to the default, so
   * "a/b:c.mp3" becomes "a-b-c.mp3".
   */
  private fun sanitizeFilename(raw: String): String =
    raw.replace(Regex("[/\\\\:]"), "-").trim().ifEmpty { "picked-media" }

  private fun mimeType(file: File): String =
    when (file.extension.lowercase()) {
      "mp3" -> "audio/mpeg"
      "m4a" -> "audio/mp4"
      "mp4" -> if (file.name.contains("audio")) "audio/mp4" else "video/mp4"
      "mov" -> "video/quicktime"
      "wav" -> "audio/wav"
      else -> "application/octet-stream"
    }

  /**
   * Returns null when the column is absent or its value is null, rather than throwing.
   */
  private fun Cursor.stringOrNull(column: String): String? =
    getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let { getString(it) }

  private fun Cursor.longOrNull(column: String): Long? =
    getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let { getLong(it) }
}
