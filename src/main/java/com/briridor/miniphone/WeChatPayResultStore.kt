/*
 * Keeps at most one pending WeChat Pay result in private SharedPreferences. save overwrites every
 * field and stamps the current time. consume reads the fields back and then removes them, so each
 * saved result is returned only once. Whether a result exists is decided by the error-code key
 * alone.
 */
package com.briridor.miniphone

import android.content.Context

object WeChatPayResultStore {
  private const val PREFS = "mp.wechatPay"
  private const val RESULT_ERR_CODE = "resultErrCode"
  private const val RESULT_ERR_STR = "resultErrStr"
  private const val RESULT_RECEIVED_AT_MS = "resultReceivedAtMs"
  private const val RESULT_ORDER_NO = "resultOrderNo"
  private const val RESULT_PREPAY_ID = "resultPrepayId"

  // 保存微信支付结果。
  fun save(context: Context, errCode: Int, errStr: String?, orderNo: String?, prepayId: String?) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // Null strings become empty and are capped at 256 or 128 characters. commit writes
    // synchronously, so the result is persisted before save returns.
    prefs
      .edit()
      .putInt(RESULT_ERR_CODE, errCode)
      .putString(RESULT_ERR_STR, (errStr ?: "").take(256))
      .putLong(RESULT_RECEIVED_AT_MS, System.currentTimeMillis())
      .putString(RESULT_ORDER_NO, (orderNo ?: "").trim().take(128))
      .putString(RESULT_PREPAY_ID, (prepayId ?: "").trim().take(128))
      .commit()
  }

  // 读取并清除微信支付结果。
  fun consume(context: Context): WeChatPayResult? {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    if (!prefs.contains(RESULT_ERR_CODE)) return null

    val errCode = prefs.getInt(RESULT_ERR_CODE, Int.MIN_VALUE)
    val errStr = prefs.getString(RESULT_ERR_STR, "") ?: ""
    val receivedAtMs = prefs.getLong(RESULT_RECEIVED_AT_MS, 0L)
    val orderNo = prefs.getString(RESULT_ORDER_NO, "") ?: ""
    val prepayId = prefs.getString(RESULT_PREPAY_ID, "") ?: ""
    // The fields are cleared before the result is built, so a second consume call returns null
    // even while the first caller still holds the data.
    prefs
      .edit()
      .remove(RESULT_ERR_CODE)
      .remove(RESULT_ERR_STR)
      .remove(RESULT_RECEIVED_AT_MS)
      .remove(RESULT_ORDER_NO)
      .remove(RESULT_PREPAY_ID)
      .commit()
    return WeChatPayResult(
      errCode = errCode,
      errStr = errStr,
      receivedAtMs = receivedAtMs,
      orderNo = orderNo,
      prepayId = prepayId,
    )
  }
}
