/*
 * Receives the Xiaomi push client's command callbacks and passes the registration outcome to the
 * static handlers of XiaomiPushPlugin, which settle any waiting register calls. Both callbacks
 * ignore every command other than "register". A nonzero resultCode reports "code=<n>", an empty
 * first argument reports "regid_empty", and anything else forwards the trimmed regId. If both fire
 * for one registration, the second finds no waiting calls, though a regId still refreshes the
 * cache.
 */
package com.briridor.miniphone.push

import android.content.Context
import android.util.Log
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

/**
 * 小米推送结果回调。
 */
class XiaomiPushMessageReceiver : PushMessageReceiver() {
  companion object {
    private const val TAG = "XiaomiPushReceiver"
  }

  override fun onCommandResult(context: Context, message: MiPushCommandMessage) {
    if (message.command != "register") return
    if (message.resultCode != 0L) {
      XiaomiPushPlugin.onRegisterFailed("code=${message.resultCode}")
      return
    }
    // The regId is the first command argument; a null or empty argument list yields "", which
    // takes the failure path.
    val regId = message.commandArguments?.firstOrNull()?.trim().orEmpty()
    if (regId.isEmpty()) {
      XiaomiPushPlugin.onRegisterFailed("regid_empty")
      return
    }
    XiaomiPushPlugin.onRegId(regId)
  }

  /** 注册结果回调，处理与 onCommandResult 相同，失败时另记日志。 */
  override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
    if (message.command != "register") return
    if (message.resultCode != 0L) {
      // The only difference from onCommandResult is this warning log.
      Log.w(TAG, "register failed code=${message.resultCode}")
      XiaomiPushPlugin.onRegisterFailed("code=${message.resultCode}")
      return
    }
    val regId = message.commandArguments?.firstOrNull()?.trim().orEmpty()
    if (regId.isEmpty()) {
      XiaomiPushPlugin.onRegisterFailed("regid_empty")
      return
    }
    XiaomiPushPlugin.onRegId(regId)
  }

  override fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {
    // 点击通知暂不处理。
  }
}
