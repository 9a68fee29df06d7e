/*
 * Handles delivery-progress alarm broadcasts: it drops intents without a readable card, ends that
 * order's progress on the done alarm, and otherwise refreshes the displayed card.
 */
package com.briridor.miniphone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 接收配送进度的到点广播：完成时结束进度，否则更新显示。
 */
class MengtaoDeliveryAlarm : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val card = MengtaoDeliveryProgress.readCard(intent) ?: return
        if (MengtaoDeliveryProgress.isDoneAlarm(intent)) {
            MengtaoDeliveryProgress.end(context, card.orderId)
            return
        }
        MengtaoDeliveryProgress.show(context, card)
    }
}
