/*
 * Receives Honor push callbacks and passes each non-blank token, trimmed, to
 * HonorPushPlugin.onRegId; incoming data messages are ignored.
 */
package com.briridor.miniphone.push

import com.hihonor.push.sdk.HonorMessageService
import com.hihonor.push.sdk.HonorPushDataMsg

/**
 * 荣耀推送消息服务；仅处理 onNewToken。
 */
class HonorPushMessageService : HonorMessageService() {
  override fun onNewToken(pushToken: String?) {
    val token = pushToken?.trim().orEmpty()
    if (token.isNotEmpty()) HonorPushPlugin.onRegId(token)
  }

  override fun onMessageReceived(msg: HonorPushDataMsg?) {
    // 不处理消息
  }
}
