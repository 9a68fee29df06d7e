/*
 * Dispatches one-argument callbacks by selector, casting the single captured target and the
 * argument for whichever branch runs; several branches forward to a plugin's static helper.
 */
package com.briridor.miniphone

import com.getcapacitor.PluginCall
import com.briridor.miniphone.realtimevoice.CancelFlagSupplier

class SwitchFunction1 : Function1<Any?, Any?> {
  val selector: Int
  val target: Any
  constructor(selector: Int, target: Any) {
    this.selector = selector; this.target = target
  }
  /**
   * Keeps only target and fixes selector at 5, so invoke always takes the final branch; extra is
   * not stored.
   */
  constructor(target: u6.c_2, extra: u6.b_2) {
    this.selector = 5; this.target = target
  }

  override fun invoke(p0: Any?): Any? {
    when (selector) {
      0 ->
        return AppReviewPlugin.resolveCall1(target as PluginCall, p0 as Void?)
      1 ->
        return NativeSpeechInputPlugin.packageVersionLabel1(target as NativeSpeechInputPlugin, p0 as String)
      2 ->
        return ShareMediaPlugin.reportComposeProgress1(target as ShareMediaPlugin, p0 as Int)
      3 -> {
        val supplier = target as CancelFlagSupplier
        return supplier.invoke()
      }
      // An element that is the target itself prints as a fixed label, which keeps a collection's
      // text from recursing into itself.
      4 -> return if (p0 === target) "(this Collection)" else p0.toString()
      else -> {
        val lock = target as u6.c_2
        lock.e(null)
        return Unit
      }
    }
  }
}
