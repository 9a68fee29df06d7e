/*
 * A Capacitor plugin lets the web layer start, watch and cancel video composition done by
 * ShareMediaComposer, then save the finished MP4 into the device's shared video collection.
 * startCompose resolves right away and reports the outcome only through composeProgress,
 * composeDone and composeFailed events. composerRef holds at most one active composer. A
 * single-thread executor runs compositions and saves one after another in submission order. Before
 * Android Q, saving needs the legacy write permission, requested under the "photos" alias with
 * onWritePermission as the callback.
 */
package com.briridor.miniphone

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

@CapacitorPlugin(
  name = "ShareMedia",
  permissions = [Permission(alias = "photos", strings = [Manifest.permission.WRITE_EXTERNAL_STORAGE])],
)
class ShareMediaPlugin : Plugin() {
  /**
   * Compositions and saves share this one worker thread, so a save requested during a composition
   * waits until that composition finishes.
   */
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Non-null only while a composition runs; each task installs its composer with compareAndSet
   * from null and clears it in its finally block.
   */
  private val composerRef = AtomicReference<ShareMediaComposer?>(null)

  override fun handleOnDestroy() {
    executor.shutdown()
    super.handleOnDestroy()
  }

  @PluginMethod
  fun getCapabilities(call: PluginCall) {
    call.resolve(
      JSObject()
        .put("canCompose", true)
        .put("canSaveToAlbum", true),
    )
  }

  @PluginMethod
  fun startCompose(call: PluginCall) {
    val templateKey = call.getString("templateKey").orEmpty().trim()
    val avatarUrl = call.getString("avatarUrl").orEmpty().trim()
    // A blank or absent peerName falls back to a fixed default name.
    val peerName = call.getString("peerName").orEmpty().trim().ifBlank { "\u5bf9\u65b9" }
    val audioUrl = call.getString("audioUrl").orEmpty().trim()
    val captionArray = call.getArray("captionLines")
    val captionLines = ShareMediaComposer.captionLines(captionArray)
    val requestedDuration = call.getDouble("durationSec") ?: 0.0
    val request = ShareMediaComposer.Request(
      templateKey = templateKey,
      avatarUrl = avatarUrl,
      peerName = peerName,
      audioUrl = audioUrl,
      captionLines = captionLines,
      durationSec = requestedDuration,
    )
    // Cancels the running composer on the caller's thread at once, so it starts unwinding before
    // the queued task gets the worker; the call is resolved before any work starts.
    composerRef.get()?.cancel()
    call.resolve(JSObject().put("accepted", true))
    executor.execute {
      // Cancel any running composition and give it up to 8 seconds to release the slot.
      val previous = composerRef.get()
      if (previous != null) {
        previous.cancel()
        var waitedMs = 0
        while (composerRef.get() != null && waitedMs < 8000) {
          Thread.sleep(20L)
          waitedMs += 20
        }
      }
      val composer = ShareMediaComposer(context.applicationContext)
      // The loop exits by winning the empty slot; if another composer holds it, share_busy is
      // emitted and this request is dropped, and a slot that empties between the check and the get
      // is retried.
      while (!composerRef.compareAndSet(null, composer)) {
        if (composerRef.get() != null) {
          notifyListeners("composeFailed", JSObject().put("code", "share_busy").put("message", "share_busy"))
          return@execute
        }
      }
      try {
        // Each progress percent is forwarded as a composeProgress event from the worker thread.
        val result = composer.compose(request) { percent ->
          notifyListeners("composeProgress", JSObject().put("percent", percent))
        }
        notifyListeners(
          "composeDone",
          JSObject().put("videoPath", result.absolutePath),
        )
      } catch (_: ShareMediaComposer.Cancelled) {
        notifyListeners(
          "composeFailed",
          JSObject().put("code", "share_cancelled").put("message", "cancelled"),
        )
      } catch (error: ShareMediaComposer.Failed) {
        notifyListeners(
          "composeFailed",
          JSObject()
            .put("code", error.code)
            .put("message", error.message ?: error.code),
        )
      } catch (error: Exception) {
        notifyListeners(
          "composeFailed",
          JSObject()
            .put("code", "share_failed")
            .put("message", error.message ?: "share_failed"),
        )
      } finally {
        // Clears the slot only if it still holds this composer, so it never wipes one installed by
        // a later task.
        composerRef.compareAndSet(composer, null)
      }
    }
  }

  @PluginMethod
  fun cancelCompose(call: PluginCall) {
    // Only signals the composer; the result still arrives as a composeFailed event with
    // share_cancelled.
    composerRef.get()?.cancel()
    call.resolve()
  }

  @PluginMethod
  fun saveToAlbum(call: PluginCall) {
    val videoPath = call.getString("videoPath").orEmpty().trim()
    val file = File(videoPath)
    // A missing path, or one naming a directory or absent file, is rejected before any permission
    // prompt.
    if (!file.isFile) {
      call.reject("share_video_missing")
      return
    }
    // From Q on, inserting into MediaStore needs no storage permission, so the prompt is needed
    // only on older versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || hasLegacyWritePermission()) {
      persistVideo(call, file)
      return
    }
    requestPermissionForAlias("photos", call, "onWritePermission")
  }

  private fun hasLegacyWritePermission(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true
    return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
      PackageManager.PERMISSION_GRANTED
  }

  @PermissionCallback
  private fun onWritePermission(call: PluginCall) {
    // The user may have denied the prompt, so the permission is checked again.
    if (!hasLegacyWritePermission()) {
      call.reject("share_save_failed")
      return
    }
    // The path is read again from the same call; persistVideo checks again that the file exists,
    // since it may have been removed during the prompt.
    val videoPath = call.getString("videoPath").orEmpty().trim()
    val file = File(videoPath)
    persistVideo(call, file)
  }

  private fun persistVideo(call: PluginCall, file: File) {
    if (!file.isFile) {
      call.reject("share_video_missing")
      return
    }
    executor.execute {
      try {
        saveVideo(file)
        call.resolve(JSObject().put("saved", true))
      } catch (error: Exception) {
        call.reject("share_save_failed", error)
      }
    }
  }

  /**
   * Creates a MediaStore video row, streams the file into it, and on Q or later publishes it by
   * clearing IS_PENDING; any failure propagates to persistVideo, which rejects the call.
   */
  private fun saveVideo(file: File) {
    val values = ContentValues().apply {
      // The name comes from the current millisecond, so two saves in the same millisecond get the
      // same display name.
      put(MediaStore.MediaColumns.DISPLAY_NAME, "mengxin-share-${System.currentTimeMillis()}.mp4")
      put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Mengxin")
        // While pending, the new item stays hidden from other apps until the copy finishes.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
      }
    }
    val resolver = context.contentResolver
    val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
      ?: throw IllegalStateException("share_save_failed")
    try {
      resolver.openOutputStream(uri)?.use { output ->
        file.inputStream().use { input -> input.copyTo(output) }
      } ?: throw IllegalStateException("share_save_failed")
    } catch (error: Exception) {
      // Removes the half-written row so no empty video is left behind, then rethrows.
      resolver.delete(uri, null, null)
      throw error
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Cleared so the update changes only IS_PENDING, which makes the saved video visible.
      values.clear()
      values.put(MediaStore.MediaColumns.IS_PENDING, 0)
      resolver.update(uri, values, null, null)
    }
  }
}
