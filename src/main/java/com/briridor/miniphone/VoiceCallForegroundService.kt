/*
 * Keeps the app in the foreground with an ongoing, silent notification while a voice call is
 * active. Callers use start and stop from the companion object, and the system then runs
 * onStartCommand, which creates the notification channel, builds the notification and promotes the
 * service. The foreground service type is chosen by API level. stop leads to onDestroy, which
 * removes the notification.
 */
package com.briridor.miniphone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

class VoiceCallForegroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Runs on every start request; calling startForeground again with the same notification ID
   * updates that one notification rather than adding a second.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The channel must exist before the notification is posted on API 26 and later, so this runs
    // first.
    ensureChannel()
    val notification = buildNotification()
    // API 34 and above gets the microphone type, API 29 to 33 the phone-call type, and older
    // versions get no type.
    when {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
      else -> startForeground(NOTIFICATION_ID, notification)
    }
    // If the system kills the process, the service is not recreated, so a new call must call start
    // again.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  private fun ensureChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    // Creating a channel whose ID already exists does not make a duplicate, so repeating this on
    // each start is harmless.
    val manager = getSystemService(NotificationManager::class.java) ?: return
    val channel =
        NotificationChannel(
            CHANNEL_ID,
            getString(R.string.voice_call_fgs_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
          setDescription(getString(R.string.voice_call_fgs_channel_description))
          lightColor = Color.GREEN
          lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
          enableLights(true)
        }
    manager.createNotificationChannel(channel)
  }

  private fun buildNotification(): android.app.Notification {
    val launchIntent =
        Intent(this, MainActivity::class.java).apply {
          // These flags bring back an existing MainActivity on top instead of stacking a new copy.
          addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
    val pendingIntent =
        PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    return NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_notification)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(getString(R.string.voice_call_fgs_text))
        .setContentIntent(pendingIntent)
        .setOngoing(true)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setSilent(true)
        .build()
  }

  companion object {
    private const val CHANNEL_ID = "miniphone_voice_call"
    private const val NOTIFICATION_ID = 41

    fun start(context: Context) {
      val intent = Intent(context, VoiceCallForegroundService::class.java)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // From API 26 this service must call startForeground shortly after it starts, which
        // onStartCommand does right away.
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, VoiceCallForegroundService::class.java))
    }
  }
}
