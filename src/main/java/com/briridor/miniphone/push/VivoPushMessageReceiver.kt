/*
 * Receives vivo push SDK callbacks by subclassing OpenClientPushMessageReceiver, and hands each
 * registration id, which may be null, unchanged to VivoPushPlugin.onRegId.
 */
package com.briridor.miniphone.push

import android.content.Context
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

/**
 * vivo 推送消息接收。
 * regId 由此回调缓存到 VivoPushPlugin。
 */
class VivoPushMessageReceiver : OpenClientPushMessageReceiver() {

    override fun onReceiveRegId(context: Context?, regId: String?) {
        VivoPushPlugin.onRegId(regId)
    }

    override fun onNotificationMessageClicked(context: Context?, msg: UPSNotificationMessage?) {
    }
}
