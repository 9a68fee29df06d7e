/*
 * Adapts two one-argument callbacks to Function1: selector picks the branch, which casts the
 * captured receiver and extra and passes them with the argument to a static helper.
 */
package com.briridor.miniphone

import java.io.Serializable

class BoundFunction1 : Function1<Any?, Any?> {
  val selector: Int
  val receiver: Any
  val extra: Serializable
  constructor(receiver: Any, extra: Serializable, selector: Int) {
    this.selector = selector; this.receiver = receiver; this.extra = extra
  }

  override fun invoke(p0: Any?): Any? {
    when (selector) {
      0 -> {
        val self = receiver as MiniphoneCapacitorWebView
        val currentUrl = extra as String
        return MiniphoneCapacitorWebView.applyPrimedSnapshot(self, currentUrl, p0 as MiniphoneCapacitorWebView.ProbeReadResult)
      }
      else -> {
        // Every selector other than 0 lands here, so a receiver or extra of the wrong type throws
        // ClassCastException.
        val self = receiver as RealtimeVoicePlugin
        val socket = extra as kotlin.jvm.internal.q_2
        return RealtimeVoicePlugin.forwardUplinkPcm1(self, socket, p0 as ByteArray)
      }
    }
  }
}
