/*
 * Plays one bundled notification sound by id, replacing any sound already playing, and can stop it
 * on demand or when the plugin is destroyed. Each soundId maps to a raw resource name. Playback
 * runs on the UI thread, and player always holds the current MediaPlayer or null.
 */
package com.briridor.miniphone

import android.media.MediaPlayer
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "PushNotificationSound")
class PushNotificationSoundPlugin : Plugin() {
  private var player: MediaPlayer? = null

  override fun handleOnDestroy() {
    stopPlayer()
    super.handleOnDestroy()
  }

  @PluginMethod
  fun play(call: PluginCall) {
    // Ids map to raw resource names; an unknown id rejects with invalid_sound_id and a missing
    // soundId means "default".
    val soundResName = when (call.getString("soundId", "default") ?: "default") {
      "default" -> "push_system"
      "qingcui" -> "push_qingcui"
      "lailuo" -> "push_lailuo"
      "linggan" -> "push_linggan"
      "jimu" -> "push_jimu"
      "keai" -> "push_keai"
      else -> {
        call.reject("invalid_sound_id")
        return
      }
    }
    // getIdentifier returns 0 when no raw resource has that name, which is reported as not
    // configured.
    val resId = context.resources.getIdentifier(soundResName, "raw", context.packageName)
    if (resId == 0) {
      call.reject("push_sound_resources_not_configured")
      return
    }
    activity.runOnUiThread {
      // Any earlier sound is stopped and released before the new one starts, so at most one player
      // exists.
      stopPlayer()
      try {
        val nextPlayer = MediaPlayer.create(context, resId)
        nextPlayer?.apply {
          // A finished player releases itself, and clears player only if it is still the current
          // one, so a newer player is not lost.
          setOnCompletionListener { completed ->
            completed.release()
            if (player === completed) player = null
          }
          start()
        }
        player = nextPlayer
        // MediaPlayer.create returns null when the resource cannot be prepared; nothing was
        // started in that case.
        if (nextPlayer == null) {
          call.reject("sound_play_failed")
          return@runOnUiThread
        }
        call.resolve()
      } catch (error: Exception) {
        stopPlayer()
        call.reject("sound_play_failed", error)
      }
    }
  }

  @PluginMethod
  fun stop(call: PluginCall) {
    activity.runOnUiThread {
      stopPlayer()
      call.resolve()
    }
  }

  /**
   * Stops, then releases, then drops the reference; safe to call with no player.
   */
  private fun stopPlayer() {
    player?.stop()
    player?.release()
    player = null
  }
}
