package com.briridor.miniphone

/**
 * Same value as RecognitionService.SERVICE_INTERFACE, the action recognition engines declare.
 */
private val RecognitionServiceIntentAction = "android.speech.RecognitionService"

/**
 * Package names kept in a fixed list order.
 */
private val PREFERRED_RECOGNITION_PACKAGES = listOf(
    // Xiaomi
    "com.xiaomi.mibrain.speech",
    "com.miui.voiceassist",
    // Huawei
    "com.huawei.vassistant",
    "com.huawei.hiassistantoversea",
    // vivo
    "com.vivo.ai.asr",
    "com.vivo.speechsdk",
    // OPPO / ColorOS
    "com.coloros.speechassist",
    "com.heytap.speechassist",
    // iFlytek
    "com.iflytek.speechcloud",
    "com.iflytek.speechsuite",
    // Google
    "com.google.android.googlequicksearchbox",
    "com.google.android.tts"
)
