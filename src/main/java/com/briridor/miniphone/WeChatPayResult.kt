/*
 * Immutable snapshot of one stored WeChat Pay result, as returned by WeChatPayResultStore.consume.
 */
package com.briridor.miniphone

data class WeChatPayResult(
  val errCode: Int,
  val errStr: String,
  val receivedAtMs: Long,
  val orderNo: String,
  val prepayId: String,
)
