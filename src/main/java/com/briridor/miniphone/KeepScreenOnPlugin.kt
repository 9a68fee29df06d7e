/*
 * Keeps the screen on only while the web layer asks for it and the host activity is not paused.
 * setEnabled and the pause and resume hooks each update one flag, then applyFlags recomputes the
 * window's keep-screen-on flag from both.
 */
package com.briridor.miniphone

import android.os.Looper
import android.view.WindowManager

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "KeepScreenOn")
class KeepScreenOnPlugin : Plugin() {
  @Volatile private var desiredEnabled = false
  @Volatile private var hostPaused = false

  private fun applyFlags() {
    val activity = activity ?: return
    // For example, enabled but paused gives false, so the flag is cleared until resume.
    val shouldKeepOn = desiredEnabled && !hostPaused
    val window = activity.window ?: return
    val block = {
      if (shouldKeepOn) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      }
    }
    // Window flags are changed on the main thread, and calls from other threads are posted there.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      block()
    } else {
      activity.runOnUiThread(block)
    }
  }

  override fun handleOnPause() {
    hostPaused = true
    applyFlags()
    super.handleOnPause()
  }

  override fun handleOnResume() {
    hostPaused = false
    super.handleOnResume()
    applyFlags()
  }

  @PluginMethod
  fun setEnabled(call: PluginCall) {
    desiredEnabled = call.getBoolean("enabled", false) ?: false
    applyFlags()
    call.resolve()
  }
}
