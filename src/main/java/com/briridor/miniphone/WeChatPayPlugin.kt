/*
 * Exposes WeChat Pay to JavaScript as a Capacitor plugin. sendPayRequest validates server-signed
 * parameters and hands a PayReq to the shared WeChat API. getCapabilities reports whether WeChat
 * is installed and recent enough. consumePendingResult returns, and clears, any result held by
 * WeChatPayResultStore. The order number travels in the request's extData.
 */
package com.briridor.miniphone

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

@CapacitorPlugin(name = "WeChatPay")
class WeChatPayPlugin : Plugin() {
  /**
   * Created and registered with the app ID on first use, so the plugin context must be ready by
   * then. All three methods share this one instance.
   */
  private val api: IWXAPI by lazy {
    val api = WXAPIFactory.createWXAPI(context.applicationContext, "YOUR_WECHAT_APP_ID", true)
    api.registerApp("YOUR_WECHAT_APP_ID")
    api
  }

  // JS：返回并清除微信支付结果。
  @PluginMethod
  fun consumePendingResult(call: PluginCall) {
    val result = WeChatPayResultStore.consume(context)
    // hasResult is always present; the other fields are added only when a stored result existed.
    val out = JSObject().put("hasResult", result != null)
    if (result != null) {
      out.put("errCode", result.errCode)
      out.put("errStr", result.errStr)
      out.put("receivedAtMs", result.receivedAtMs)
      out.put("orderNo", result.orderNo)
      out.put("prepayId", result.prepayId)
    }
    call.resolve(out)
  }

  // JS：返回当前微信支付能力状态。
  @PluginMethod
  fun getCapabilities(call: PluginCall) {
    val installed = runCatching { api.isWXAppInstalled }.getOrDefault(false)
    val supported =
      if (installed) {
        // Support is checked only when WeChat is installed, and any SDK exception counts as
        // unsupported. Example: when WeChat is not installed, the result is installed=false and
        // supported=false, while available stays true.
        runCatching { api.wxAppSupportAPI >= 570425345 }.getOrDefault(false)
      } else {
        false
      }

    call.resolve(
      JSObject()
        .put("available", true)
        .put("installed", installed)
        .put("supported", supported),
    )
  }

  // JS：使用服务端签名参数发起微信支付。
  @PluginMethod
  fun sendPayRequest(call: PluginCall) {
    val appId = call.getString("appId").orEmpty().trim()
    val partnerId = call.getString("partnerId").orEmpty().trim()
    val prepayId = call.getString("prepayId").orEmpty().trim()
    val packageValue = call.getString("packageValue").orEmpty().trim()
    val nonceStr = call.getString("nonceStr").orEmpty().trim()
    val timeStamp = call.getString("timeStamp").orEmpty().trim()
    val sign = call.getString("sign").orEmpty().trim()
    // The order number is optional and capped at 128 characters, the same cap the store uses; it
    // is not part of the empty-field check.
    val orderNo = call.getString("orderNo").orEmpty().trim().take(128)

    if (
      appId.isEmpty() ||
        partnerId.isEmpty() ||
        prepayId.isEmpty() ||
        packageValue.isEmpty() ||
        nonceStr.isEmpty() ||
        timeStamp.isEmpty() ||
        sign.isEmpty()
    ) {
      call.reject("wechat_pay_params_invalid")
      return
    }
    // Rejects parameters signed for a different app than the one this API was registered with.
    if (appId != "YOUR_WECHAT_APP_ID") {
      call.reject("wechat_pay_app_id_mismatch")
      return
    }

    val installed = runCatching { api.isWXAppInstalled }.getOrDefault(false)
    if (!installed) {
      call.reject("wechat_not_installed")
      return
    }

    val supported =
      runCatching { api.wxAppSupportAPI >= 570425345 }.getOrDefault(false)
    if (!supported) {
      call.reject("wechat_pay_not_supported")
      return
    }

    val req =
      PayReq().apply {
        this.appId = appId
        this.partnerId = partnerId
        this.prepayId = prepayId
        this.packageValue = packageValue
        this.nonceStr = nonceStr
        this.timeStamp = timeStamp
        this.sign = sign
        this.extData = orderNo
      }

    // A second validation by the SDK itself, reported with the same error as missing fields.
    if (!req.checkArgs()) {
      call.reject("wechat_pay_params_invalid")
      return
    }

    // accepted only tells whether the SDK took the request, not the payment outcome; a thrown
    // exception resolves as false instead of rejecting.
    val accepted = runCatching { api.sendReq(req) }.getOrDefault(false)
    call.resolve(JSObject().put("accepted", accepted))
  }
}
