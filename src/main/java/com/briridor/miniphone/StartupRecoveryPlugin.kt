/*
 * Exposes startup-recovery state to the web layer as a Capacitor plugin named StartupRecovery.
 * Each method forwards to StartupRecoveryCoordinator or AndroidLegacyWwwSwitcher and wraps the
 * result in a JSObject. Milestone reports are resolved later, from the coordinator's callback.
 */
package com.briridor.miniphone

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "StartupRecovery")
class StartupRecoveryPlugin : Plugin() {
  @PluginMethod
  fun getDeviceSnapshot(call: PluginCall) {
    call.resolve(StartupRecoveryCoordinator.snapshot(context))
  }

  @PluginMethod
  fun consumePendingEvents(call: PluginCall) {
    call.resolve(JSObject().put("events", StartupRecoveryCoordinator.consumeEvents(context)))
  }

  @PluginMethod
  fun getStartupMode(call: PluginCall) {
    call.resolve(JSObject().put("mode", StartupRecoveryCoordinator.startupMode(context)))
  }

  @PluginMethod
  fun consumeSafeStart(call: PluginCall) {
    call.resolve(JSObject().put("safeStart", StartupRecoveryCoordinator.consumeSafeStart(context)))
  }

  @PluginMethod
  fun notifyMilestone(call: PluginCall) {
    val milestoneName = call.getString("name", "") ?: ""
    // Blank names resolve rather than reject, with ok and accepted false, and never reach the
    // coordinator.
    if (milestoneName.isBlank()) {
      call.resolve(JSObject().put("ok", false).put("accepted", false))
      return
    }

    // A missing payload or an empty startupEpoch both become null.
    val startupEpoch = call.getObject("payload")?.optString("startupEpoch")
      ?.takeIf { value -> value.isNotEmpty() }

    // The call resolves inside the callback, so the web side waits on the coordinator; ok and
    // accepted both mirror isNewRecord.
    StartupRecoveryCoordinator.noteMilestone(
      milestoneName,
      startupEpoch,
    ) { isNewRecord, isDuplicate ->
      call.resolve(
        JSObject()
          .put("ok", isNewRecord)
          .put("accepted", isNewRecord)
          .apply {
            // The duplicate key appears only when it is true.
            if (isDuplicate) {
              put("duplicate", true)
            }
          },
      )
    }
  }

  @PluginMethod
  fun isLegacyWwwEnabled(call: PluginCall) {
    call.resolve(JSObject().put("enabled", AndroidLegacyWwwSwitcher.isEnabled(context)))
  }

  @PluginMethod
  fun disableLegacyWww(call: PluginCall) {
    val activity = getActivity()
    if (activity == null) {
      call.reject("no_activity")
      return
    }

    // A non-null return is the rejection message, and null means success.
    val error = AndroidLegacyWwwSwitcher.disableAndReturnToMainstream(activity)
    if (error != null) {
      call.reject(error)
      return
    }

    call.resolve(JSObject().put("ok", true))
  }
}
