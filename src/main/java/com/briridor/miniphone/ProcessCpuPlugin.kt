/*
 * Returns one sample of this process's CPU time and of the monotonic time since boot, both in ms.
 * The caller can compare two samples: 50 ms more CPU over 100 ms elapsed means half of one core.
 */
package com.briridor.miniphone

import android.os.SystemClock
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/** 进程 CPU 时间与单调时钟采样。 */
@CapacitorPlugin(name = "ProcessCpu")
class ProcessCpuPlugin : Plugin() {
  @PluginMethod
  fun getSample(call: PluginCall) {
    val cpuTimeMs = android.os.Process.getElapsedCpuTime()
    // elapsedRealtime keeps counting during deep sleep and does not change when the wall clock is
    // set.
    val monotonicTimeMs = SystemClock.elapsedRealtime()
    call.resolve(
      JSObject().apply {
        put("cpuTimeMs", cpuTimeMs)
        put("monotonicTimeMs", monotonicTimeMs)
      }
    )
  }
}
