/*
 * Chooses and reports the audio output route for a voice session: the loudspeaker, the earpiece,
 * or an external wired, USB or Bluetooth device. `normalizeMode` folds any incoming string into
 * one of three modes, and every public call works from that normalized value. `availableDevices`
 * and `resolveDevice` pick the concrete external device; from Android 12 (S) on, the current
 * communication device takes precedence. `apply` puts the `AudioManager` into communication mode
 * and routes output there. `listModes` and `snapshot` describe the routes as Capacitor
 * `JSObject`/`JSArray` values. The object keeps no state of its own, so each call reads the live
 * `AudioManager` again.
 */
package com.briridor.miniphone.realtimevoice

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject

object RealtimeVoiceAudioRoute {
    /**
     * The "kind" key reports "headset" for device mode, which matches the "kind" value that
     * `snapshot` builds.
     */
    private fun modeObj(mode: String, label: String, id: String, deviceName: String?): JSObject =
        JSObject().apply {
            put("mode", mode)
            put("kind", if (mode == MODE_DEVICE) "headset" else mode)
            put("label", label)
            put("id", id)
            if (deviceName != null) put("deviceName", deviceName)
        }

    const val MODE_SPEAKER = "speaker"
    const val MODE_EARPIECE = "earpiece"
    const val MODE_DEVICE = "device"

    fun normalizeMode(raw: String?): String {
        // A null input yields speaker. After trimming, matching is case-sensitive, so " earpiece "
        // maps to earpiece but "Earpiece" falls through to speaker.
        val m = raw?.trim() ?: return MODE_SPEAKER
        return when (m) {
            MODE_EARPIECE -> MODE_EARPIECE
            MODE_DEVICE, "headset" -> MODE_DEVICE
            else -> MODE_SPEAKER
        }
    }

    /**
     * Seven output types count as external devices. The built-in speaker and earpiece are
     * excluded, so they are never offered as the device route.
     */
    private fun isDeviceType(type: Int): Boolean =
        when (type) {
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER -> true
            else -> false
        }

    /**
     * Before S this returns only the external outputs that are sinks. From S on, the result is
     * keyed by id: with SCO id 5 in the communication list and A2DP id 7 only among outputs, both
     * come back, and an output that also had id 5 is dropped.
     */
    private fun availableDevices(am: AudioManager): List<AudioDeviceInfo> {
        val outputs =
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .filter { isDeviceType(it.type) && it.isSink }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return outputs
        // Communication devices come first; output devices only fill in ids not yet present.
        val comm =
            am.availableCommunicationDevices
                .filter { isDeviceType(it.type) }
                .associateBy { it.id }
                .toMutableMap()
        for (dev in outputs) comm.putIfAbsent(dev.id, dev)
        return comm.values.toList()
    }

    private fun isBluetoothType(type: Int): Boolean =
        when (type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER -> true
            else -> false
        }

    /**
     * An external communication device that is already selected wins. Otherwise the order is SCO,
     * BLE headset, wired, USB, then whatever is first in the list (for example A2DP or a BLE
     * speaker).
     */
    private fun resolveDevice(am: AudioManager): AudioDeviceInfo? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val preferred = am.communicationDevice
            if (preferred != null && isDeviceType(preferred.type)) return preferred
        }
        val candidates = availableDevices(am)
        return candidates.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
            ?: candidates.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLE_HEADSET }
            ?: candidates.firstOrNull { isWiredType(it.type) }
            ?: candidates.firstOrNull { it.type == AudioDeviceInfo.TYPE_USB_HEADSET }
            ?: candidates.firstOrNull()
    }

    fun hasDevice(am: AudioManager): Boolean = availableDevices(am).isNotEmpty()

    private fun isWiredType(type: Int): Boolean =
        type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
            type == AudioDeviceInfo.TYPE_WIRED_HEADSET

    /**
     * Only the device mode counts as isolated. Unknown strings normalize to speaker, so they are
     * not isolated either.
     */
    fun isIsolatedDuplexRoute(selectedMode: String): Boolean =
        normalizeMode(selectedMode) == MODE_DEVICE

    /**
     * Echo cancellation is demanded for speaker, earpiece and any unrecognized mode.
     */
    fun requiresAcousticEchoCancellation(selectedMode: String): Boolean =
        !isIsolatedDuplexRoute(selectedMode)

    /**
     * From S on, only `communicationDevice` decides the result and `bluetoothScoConnected` is
     * ignored. Before S, the caller's SCO flag is enough. Otherwise the speakerphone must be off
     * and a wired or USB sink must be present, so A2DP and BLE never count before S.
     */
    fun isDeviceRouteActive(
        am: AudioManager,
        bluetoothScoConnected: Boolean = false,
    ): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val active = am.communicationDevice
            if (active != null && isDeviceType(active.type)) return true
            return false
        }
        if (bluetoothScoConnected) return true
        if (!am.isSpeakerphoneOn) {
            val outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            if (outs.any { it.isSink && (isWiredType(it.type) || it.type == AudioDeviceInfo.TYPE_USB_HEADSET) }) {
                return true
            }
        }
        return false
    }

    fun isHeadsetOutput(dev: AudioDeviceInfo): Boolean = isDeviceType(dev.type)

    /**
     * A failing or null `productName` yields an empty string instead of aborting the list.
     */
    fun deviceDiagList(am: AudioManager): JSArray {
        val arr = JSArray()
        for (dev in availableDevices(am)) {
            arr.put(
                JSObject().apply {
                    put("type", dev.type)
                    put("typeName", RealtimeVoiceConnectDiag.typeName(dev.type))
                    put("productName", runCatching { dev.productName?.toString()?.trim() }.getOrNull().orEmpty())
                },
            )
        }
        return arr
    }

    /**
     * This only acts while SCO is on, and any exception from the two calls is swallowed.
     */
    private fun stopBluetoothScoQuietly(am: AudioManager) {
        runCatching {
            if (am.isBluetoothScoOn) {
                am.stopBluetoothSco()
                am.setBluetoothScoOn(false)
            }
        }
    }

    /**
     * Returns false without touching the audio mode when device mode is asked for and no device
     * exists. Otherwise it returns true, even if a `setCommunicationDevice` call inside
     * `runCatching` failed.
     */
    fun apply(
        ctx: Context,
        am: AudioManager,
        mode: String,
    ): Boolean {
        val m = normalizeMode(mode)
        if (m == MODE_DEVICE && !hasDevice(am)) return false
        // The audio mode is set before routing in every branch, including speaker.
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        when (m) {
            MODE_DEVICE -> {
                // `hasDevice` and `resolveDevice` each query the devices separately, so the elvis
                // guard still returns false if the list emptied in between.
                val dev = resolveDevice(am) ?: return false
                am.isSpeakerphoneOn = false
                // Bluetooth devices get both the S+ communication device and legacy SCO. Other
                // devices first stop SCO so that output leaves a Bluetooth headset.
                if (isBluetoothType(dev.type)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        runCatching { am.setCommunicationDevice(dev) }
                    }
                    runCatching {
                        am.isBluetoothScoOn = true
                        am.startBluetoothSco()
                    }
                } else {
                    stopBluetoothScoQuietly(am)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        runCatching { am.setCommunicationDevice(dev) }
                    }
                }
            }
            MODE_EARPIECE -> {
                stopBluetoothScoQuietly(am)
                am.isSpeakerphoneOn = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The communication device is cleared first. If no earpiece is listed, it
                    // stays cleared with the speakerphone off.
                    am.clearCommunicationDevice()
                    val earpiece =
                        am.availableCommunicationDevices.find {
                            it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                        }
                    if (earpiece != null) am.setCommunicationDevice(earpiece)
                }
            }
            else -> {
                // This branch also serves every unrecognized mode, since `normalizeMode` maps
                // those to speaker.
                stopBluetoothScoQuietly(am)
                am.isSpeakerphoneOn = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val speaker =
                        am.availableCommunicationDevices.find {
                            it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                        }
                    if (speaker != null) am.setCommunicationDevice(speaker)
                }
            }
        }
        return true
    }

    /**
     * Returns null only when no device resolves. A blank, null or throwing product name falls back
     * to the fixed label.
     */
    private fun currentDeviceLabel(am: AudioManager): String? {
        val dev = resolveDevice(am) ?: return null
        return runCatching { dev.productName?.toString()?.trim() }.getOrNull()
            ?.ifEmpty { null }
            ?: "设备"
    }

    private fun currentDeviceId(am: AudioManager): String? {
        val dev = resolveDevice(am) ?: return null
        // For example, a device with id 12 yields "device:12".
        return "device:${dev.id}"
    }

    /**
     * The device entry comes first and only when a device exists. Earpiece and speaker are always
     * listed.
     */
    fun listModes(am: AudioManager): JSArray {
        val arr = JSArray()
        if (hasDevice(am)) {
            val label = currentDeviceLabel(am) ?: "设备"
            val id = currentDeviceId(am) ?: MODE_DEVICE
            arr.put(modeObj(MODE_DEVICE, label, id, label))
        }
        arr.put(modeObj(MODE_EARPIECE, "听筒", MODE_EARPIECE, null))
        arr.put(modeObj(MODE_SPEAKER, "扬声器", MODE_SPEAKER, null))
        return arr
    }

    /**
     * Reports the mode passed in, not the route the `AudioManager` is actually using.
     * "hasExternalRoutes" always equals "hasDevice".
     */
    fun snapshot(
        am: AudioManager,
        mode: String,
    ): JSObject {
        val hasDev = hasDevice(am)
        val selected = normalizeMode(mode)
        return JSObject().apply {
            put("mode", selected)
            put("kind", if (selected == MODE_DEVICE) "headset" else selected)
            put("hasDevice", hasDev)
            put("hasExternalRoutes", hasDev)
            when (selected) {
                MODE_DEVICE -> {
                    val label = currentDeviceLabel(am) ?: "设备"
                    put("label", label)
                    put("deviceName", label)
                    put("id", currentDeviceId(am) ?: MODE_DEVICE)
                }
                MODE_EARPIECE -> {
                    put("label", "听筒")
                    put("id", MODE_EARPIECE)
                }
                else -> {
                    put("label", "扬声器")
                    put("id", MODE_SPEAKER)
                }
            }
        }
    }
}
