/*
 * Bridges Alipay app payment to the web layer as a Capacitor plugin. getCapabilities reports
 * whether the Alipay package can be looked up on the device, and pay hands a validated order
 * string to the SDK's PayTask away from the calling thread, returning only its resultStatus. A
 * shared atomic flag lets one payment run at a time; it is taken before the work is queued and
 * released in finally, whether the SDK returns or throws.
 */
package com.briridor.miniphone

import com.alipay.sdk.app.PayTask
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Android 端支付宝 App 支付桥接。
 */
@CapacitorPlugin(name = "Alipay")
class AlipayPlugin : Plugin() {
    /**
     * True while a payment owns the SDK; pay claims it with compareAndSet and the finally block
     * always hands it back.
     */
    private val paying = AtomicBoolean(false)

    @PluginMethod
    fun getCapabilities(call: PluginCall) {
        // getPackageInfo throws when the package is absent, so success of the lookup alone means
        // installed.
        val installed = runCatching {
            context.packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
        }.isSuccess
        val result = JSObject()
        result.put("available", true)
        result.put("installed", installed)
        call.resolve(result)
    }

    @PluginMethod
    fun pay(call: PluginCall) {
        val orderString = call.getString("orderString").orEmpty()
        // Blank or over 32768 characters is rejected before the busy flag is taken, so bad input
        // never blocks a later payment.
        if (orderString.isBlank() || orderString.length > 32768) {
            call.reject("alipay_app_pay_params_invalid")
            return
        }

        if (!paying.compareAndSet(false, true)) {
            call.reject("alipay_app_pay_busy")
            return
        }

        // payV2 blocks until the payment UI finishes, so it runs through bridge.execute instead of
        // on the plugin call thread.
        bridge.execute {
            try {
                val rawResult = PayTask(activity).payV2(orderString, true)
                // Only resultStatus reaches the web side; a missing key becomes an empty string
                // rather than a rejection.
                call.resolve(JSObject().put("resultStatus", rawResult["resultStatus"] ?: ""))
            } catch (_: Exception) {
                call.reject("alipay_app_pay_failed")
            } finally {
                paying.set(false)
            }
        }
    }
}
