/*
 * Receives HMS push callbacks. Both onNewToken overloads pass the token to deliver, which trims it
 * and hands only non-blank values to HuaweiPushPlugin.onRegId. Incoming messages are ignored.
 */
package com.briridor.miniphone.push

import android.os.Bundle
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

/**
 * 华为推送消息服务；仅用于接 onNewToken。
 */
class HuaweiPushMessageService : HmsMessageService() {
  override fun onNewToken(token: String?) {
    deliver(token)
  }

  override fun onNewToken(token: String?, type: Bundle?) {
    deliver(token)
  }

  override fun onMessageReceived(message: RemoteMessage?) {
    // 不处理消息
  }

  private fun deliver(token: String?) {
    val normalized = token?.trim().orEmpty()
    if (normalized.isNotEmpty()) HuaweiPushPlugin.onRegId(normalized)
  }
}
