/*
 * Drives the launcher icon badge by posting, or cancelling, one silent summary notification whose
 * number is the unread count. ensureChannels sets up a business channel that shows no badge and a
 * quiet badge channel that does; setBadgeCount calls it first, then passes the count to
 * HuaweiHonorLauncherBadge before touching notifications. The fixed tag and ID mean every post
 * replaces the earlier summary and a clear cancels exactly that one. Outcomes come back as
 * UpdateResult values rather than thrown errors.
 */
package com.briridor.miniphone

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Android 端应用图标角标映射。
 *
 * 通知权限缺失时返回未支持状态，而不是报错。
 */
object AndroidAppBadge {
    /**
     * Tag and ID together name the single summary notification; notify with the same pair updates
     * it in place and cancel removes only it.
     */
    const val SUMMARY_TAG = "miniphone_unread_summary"
    const val SUMMARY_NOTIFICATION_ID = 0
    const val BUSINESS_CHANNEL_ID = "miniphone_business_push"
    const val BADGE_CHANNEL_ID = "miniphone_unread_badge"

    /**
     * supported says whether a badge can currently show; configurationStatus is a fixed code
     * naming the path setBadgeCount took.
     */
    data class UpdateResult(
        val supported: Boolean,
        val configurationStatus: String,
    )

    @JvmStatic
    fun ensureChannels(context: Context) {
        /**
         * Notification channels exist only from API 26, so older versions have nothing to create.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannels(listOf(
            NotificationChannel(
                BUSINESS_CHANNEL_ID,
                context.getString(R.string.notification_channel_business_name),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = context.getString(R.string.notification_channel_business_description)
                // Notifications on the business channel therefore do not add to the icon badge.
                setShowBadge(false)
            },
            NotificationChannel(
                BADGE_CHANNEL_ID,
                context.getString(R.string.notification_channel_badge_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = context.getString(R.string.notification_channel_badge_description)
                setShowBadge(true)
                enableVibration(false)
                setSound(null, null)
            },
        ))
    }

    @JvmStatic
    fun setBadgeCount(context: Context, count: Int): UpdateResult {
        ensureChannels(context)
        HuaweiHonorLauncherBadge.apply(context, count)
        val manager = NotificationManagerCompat.from(context)
        // Zero or negative always clears, even with notifications off; supported then just mirrors
        // whether they are enabled, e.g. count 0 with notifications disabled gives (false,
        // android_notification_badge_cleared).
        if (count <= 0) {
            manager.cancel(SUMMARY_TAG, SUMMARY_NOTIFICATION_ID)
            return UpdateResult(manager.areNotificationsEnabled(), "android_notification_badge_cleared")
        }
        if (!manager.areNotificationsEnabled()) {
            return UpdateResult(false, "android_notifications_disabled")
        }

        val contentIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across updates; an
        // explicit mutability flag is required on API 31 and later.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // setNumber carries the badge count, while silent, alert-once and no auto-cancel keep
        // repeated updates from making noise or being dismissed by a tap.
        val notification = NotificationCompat.Builder(context, BADGE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.app_badge_unread_summary, count))
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setAutoCancel(false)
            .setNumber(count)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .build()
        manager.notify(SUMMARY_TAG, SUMMARY_NOTIFICATION_ID, notification)
        return UpdateResult(true, "android_notification_badge_posted")
    }
}
