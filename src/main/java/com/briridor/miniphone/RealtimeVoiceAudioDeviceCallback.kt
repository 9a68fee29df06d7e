/*
 * Forwards audio output device plug and unplug events to the owning plugin on its main handler.
 * Adding a headset triggers an edge sync and then a reconcile, removing one only syncs, and other
 * device changes re-emit the playback mode while a call route is active.
 */
package com.briridor.miniphone

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.os.Build
import androidx.annotation.RequiresApi
import com.briridor.miniphone.realtimevoice.RealtimeVoiceAudioRoute

@RequiresApi(Build.VERSION_CODES.M)
internal class RealtimeVoiceAudioDeviceCallback(
  private val owner: RealtimeVoicePlugin
) : AudioDeviceCallback() {
  override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo>) {
    // The headset check runs on the callback thread, so the posted block captures only this
    // boolean.
    val headsetAdded = addedDevices.any { RealtimeVoiceAudioRoute.isHeadsetOutput(it) }
    owner.mainHandler.post {
      if (headsetAdded) {
        owner.syncPlaybackDeviceEdge("device_added")
        owner.kickPlaybackDeviceReconcile("device_added")
      } else if (owner.callRouteActive) {
        owner.emitPlaybackModeChanged()
      }
    }
  }

  override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>) {
    val headsetRemoved = removedDevices.any { RealtimeVoiceAudioRoute.isHeadsetOutput(it) }
    owner.mainHandler.post {
      // Unlike the added case, removal issues no reconcile request.
      if (headsetRemoved) {
        owner.syncPlaybackDeviceEdge("device_removed")
      } else if (owner.callRouteActive) {
        owner.emitPlaybackModeChanged()
      }
    }
  }
}
