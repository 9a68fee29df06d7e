/*
 * Exposes an input compatibility toggle to the web layer: getEnabled reports the stored setting,
 * and setEnabled saves it and then requests that the activity be recreated.
 */
package com.briridor.miniphone

import android.widget.Toast

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "InputCompat")
class InputCompatPlugin : Plugin() {

  @PluginMethod
  fun getEnabled(call: PluginCall) {
    call.resolve(
      JSObject()
        .put("enabled", AndroidInputCompatMode.isEnabled(context))
        .put("duplicateCommitGuard", true),
    )
  }

  @PluginMethod
  fun setEnabled(call: PluginCall) {
    val enabled = call.getBoolean("enabled", false) == true
    // Saving needs a MainActivity, and if there is none or saving fails, the call is rejected and
    // nothing is recreated.
    val activity = activity as? MainActivity ?: run {
      call.reject("保存失败，请重试")
      return
    }
    if (!AndroidInputCompatMode.setEnabled(activity, enabled)) {
      call.reject("保存失败，请重试")
      return
    }
    call.resolve(JSObject().put("enabled", enabled))
    Toast.makeText(activity, "正在重新打开", Toast.LENGTH_SHORT).show()
    AndroidWebContainerSupervisor.requestRecreate(activity)
  }
}
