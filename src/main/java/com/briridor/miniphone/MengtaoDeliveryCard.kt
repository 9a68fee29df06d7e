package com.briridor.miniphone

/**
 * 配送进度卡片：每步秒数、副标题与终点文案。
 */
data class MengtaoDeliveryCard(
    val orderId: String,
    val shopName: String,
    /** 付款时刻，毫秒时间戳 */
    val paidAtMs: Long,
    val acceptSeconds: Int,
    val prepSeconds: Int,
    val rideSeconds: Int,
    val preparingTitle: String,
    val paidSubtitle: String,
    val acceptedSubtitle: String,
    val deliveringSubtitle: String,
    val deliveredTitle: String,
    val deliveredSubtitle: String,
)
