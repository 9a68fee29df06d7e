package com.briridor.miniphone

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Ongoing "delivery in progress" notification: a tracking bar from the shop to
 * the customer with a rider icon moving along it.
 *
 * The phase is computed locally from the order's payment time, and one-shot
 * AlarmManager alarms are armed for the phase boundaries.
 */
object MengtaoDeliveryProgress {
  private const val CHANNEL_ID = "mengtao_delivery_progress"
  private const val PREFS = "mengtao_delivery_progress"
  private const val ENDED_IDS = "ended_ids"

  const val EXTRA_ORDER_ID = "mengtao_order_id"
  private const val EXTRA_SHOP = "shop"
  private const val EXTRA_PAID_AT = "paid_at"
  private const val EXTRA_ACCEPT = "accept"
  private const val EXTRA_PREP = "prep"
  private const val EXTRA_RIDE = "ride"
  private const val EXTRA_PREPARING = "preparing"
  private const val EXTRA_PAID_SUB = "paid_sub"
  private const val EXTRA_ACCEPTED_SUB = "accepted_sub"
  private const val EXTRA_DELIVERING_SUB = "delivering_sub"
  private const val EXTRA_DELIVERED_TITLE = "delivered_title"
  private const val EXTRA_DELIVERED_SUB = "delivered_sub"
  private const val EXTRA_SLOT = "slot"

  // When the user taps a delivery notification we stash its order id here so the
  // WebView can pick it up via consume(). "" means nothing pending.
  private var pendingOrderId: String = ""

  /** Reads the order id off an incoming (tap) intent and stashes it for the WebView. */
  @JvmStatic
  fun capture(intent: Intent?) {
    // Blank or missing ids are ignored, so a plain launch intent never clears an id that is still
    // waiting for consume().
    val id = intent?.getStringExtra(EXTRA_ORDER_ID)?.trim().orEmpty()
    if (id.isNotEmpty()) pendingOrderId = id
  }

  /** Hands the stashed order id to the WebView exactly once, then forgets it. */
  fun consume(): String {
    val id = pendingOrderId
    pendingOrderId = ""
    return id
  }

  /** Rebuilds a delivery card from an alarm intent; null without an order id or payment time. */
  fun readCard(intent: Intent): MengtaoDeliveryCard? {
    val orderId = intent.getStringExtra(EXTRA_ORDER_ID)?.trim().orEmpty()
    val paidAtMs = intent.getLongExtra(EXTRA_PAID_AT, 0L)
    // getLongExtra returns 0 when the extra is absent, so an intent without a payment time yields
    // no card.
    if (orderId.isEmpty() || paidAtMs <= 0L) return null
    return MengtaoDeliveryCard(
      orderId = orderId,
      shopName = intent.getStringExtra(EXTRA_SHOP).orEmpty(),
      paidAtMs = paidAtMs,
      acceptSeconds = intent.getIntExtra(EXTRA_ACCEPT, 0),
      prepSeconds = intent.getIntExtra(EXTRA_PREP, 0),
      rideSeconds = intent.getIntExtra(EXTRA_RIDE, 0),
      preparingTitle = intent.getStringExtra(EXTRA_PREPARING).orEmpty(),
      paidSubtitle = intent.getStringExtra(EXTRA_PAID_SUB).orEmpty(),
      acceptedSubtitle = intent.getStringExtra(EXTRA_ACCEPTED_SUB).orEmpty(),
      deliveringSubtitle = intent.getStringExtra(EXTRA_DELIVERING_SUB).orEmpty(),
      deliveredTitle = intent.getStringExtra(EXTRA_DELIVERED_TITLE).orEmpty(),
      deliveredSubtitle = intent.getStringExtra(EXTRA_DELIVERED_SUB).orEmpty(),
    )
  }

  private fun ensureChannel(context: Context) {
    // Notification channels exist only from API 26. On older versions the channel id passed to the
    // builder has no effect.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = context.getSystemService(NotificationManager::class.java)
    val channel = NotificationChannel(
      CHANNEL_ID,
      "梦淘外卖",
      NotificationManager.IMPORTANCE_DEFAULT,
    ).apply {
      setShowBadge(false)
      description = "外卖配送进度"
    }
    // Re-creating a channel that already exists keeps the importance the user chose, so this can
    // run before every render.
    manager.createNotificationChannel(channel)
  }

  private fun endedIds(context: Context): MutableList<String> {
    val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(ENDED_IDS, "").orEmpty()
    // Ids are stored newline-joined. Dropping empty entries turns the "" default into an empty
    // list.
    return raw.split('\n').filter { it.isNotEmpty() }.toMutableList()
  }

  private fun writeEnded(context: Context, ids: List<String>) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString(ENDED_IDS, ids.joinToString("\n")).commit()
  }

  /** True for the alarm armed at the order's delivered time. */
  fun isDoneAlarm(intent: Intent): Boolean {
    return intent.getIntExtra(EXTRA_SLOT, 0) == SLOT_DELIVERED
  }

  private fun isEnded(context: Context, orderId: String): Boolean {
    return endedIds(context).contains(orderId)
  }

  private fun forgetEnded(context: Context, orderId: String) {
    val ids = endedIds(context)
    if (ids.remove(orderId)) writeEnded(context, ids)
  }

  /**
   * True once an order is (within [ARRIVAL_SLACK_MS]) past its delivered time.
   * Orders without any phase durations never count as delivered.
   */
  private fun isDelivered(card: MengtaoDeliveryCard): Boolean {
    // Example: 60 + 300 + 600 s gives 960000 ms, so an order paid at T counts as delivered from T
    // + 958500 ms.
    val totalMs = (card.acceptSeconds + card.prepSeconds + card.rideSeconds) * 1000L
    if (totalMs <= 0L) return false
    // The slack makes a check at or just before the delivered time count as delivered. This covers
    // the alarm armed for that moment.
    return System.currentTimeMillis() + ARRIVAL_SLACK_MS >= card.paidAtMs + totalMs
  }

  private fun rememberEnded(context: Context, orderId: String) {
    val ids = endedIds(context)
    // Removing before adding moves a repeated id to the newest end. The oldest ids are dropped
    // once the list exceeds MAX_ENDED.
    ids.remove(orderId)
    ids.add(orderId)
    while (ids.size > MAX_ENDED) ids.removeAt(0)
    writeEnded(context, ids)
  }

  /**
   * Boundaries are cumulative. With 60/300/600 s the phase is paid below 60 s, accepted from 60,
   * delivering from 360 and delivered from 960. All-zero durations give "delivered" at once.
   */
  private fun phase(elapsedSec: Int, card: MengtaoDeliveryCard): String {
    val acceptEnd = card.acceptSeconds
    val prepEnd = acceptEnd + card.prepSeconds
    return when {
      elapsedSec >= prepEnd + card.rideSeconds -> "delivered"
      elapsedSec >= prepEnd -> "delivering"
      elapsedSec >= acceptEnd -> "accepted"
      else -> "paid"
    }
  }

  /** Estimated arrival time as "HH:mm" in China time. */
  private fun arrivalClock(card: MengtaoDeliveryCard): String {
    val totalMs = (card.acceptSeconds + card.prepSeconds + card.rideSeconds) * 1000L
    // Locale.US keeps the digits ASCII. The zone is fixed, so the device's own time zone never
    // changes the shown time.
    val fmt = SimpleDateFormat("HH:mm", Locale.US)
    fmt.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
    return fmt.format(Date(card.paidAtMs + totalMs))
  }

  private fun notificationId(orderId: String): Int {
    var hash = 0
    // Masking after every step keeps the hash non-negative, and 0 is mapped to 1. Example: "a"
    // gives 97.
    for (c in orderId) hash = (hash * 31 + c.code) and 0x7fffffff
    return if (hash == 0) 1 else hash
  }

  private fun requestCode(orderId: String, slot: Int): Int {
    // A distinct request code per (order, slot).
    var hash = slot
    // Seeding with the slot separates the slots of one order. Example: "a" gives 128 for slot 1
    // and 159 for slot 2.
    for (c in orderId) hash = (hash * 31 + c.code) and 0x7fffffff
    return if (hash == 0) slot else hash
  }

  private fun render(context: Context, card: MengtaoDeliveryCard) {
    val nm = NotificationManagerCompat.from(context)
    // Disabled notifications are reported to the caller as a SecurityException.
    if (!nm.areNotificationsEnabled()) throw SecurityException("notifications_disabled")

    // Clamped at zero, so a payment time in the future shows the paid phase with an empty track.
    val elapsedSec = ((System.currentTimeMillis() - card.paidAtMs) / 1000).toInt().coerceAtLeast(0)
    val phase = phase(elapsedSec, card)

    val launch = Intent(context, MainActivity::class.java).apply {
      // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and hands it this intent through
      // onNewIntent instead of creating a new one.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      putExtra(EXTRA_ORDER_ID, card.orderId)
    }
    // The request code comes from the order id, so each order keeps its own tap intent.
    // FLAG_UPDATE_CURRENT refreshes its extras.
    val contentIntent = PendingIntent.getActivity(
      context,
      notificationId(card.orderId),
      launch,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val title = "预计 ${arrivalClock(card)} 送达"
    val subtitle = subtitle(phase, card)
    val fraction = trackFraction(elapsedSec, card)
    // decodeResource may return null. The track is then drawn without a rider.
    val rider: Bitmap? = BitmapFactory.decodeResource(context.resources, R.drawable.mengtao_rider)

    var compactTrack: Bitmap? = null
    var bigTrack: Bitmap? = null
    try {
      // The track is a pre-rendered bitmap, since RemoteViews can't draw it themselves.
      compactTrack = trackBitmap(context, fraction, 20f, rider)
      bigTrack = trackBitmap(context, fraction, 26f, rider)

      val collapsedViews = RemoteViews(context.packageName, R.layout.mengtao_delivery_compact).apply {
        setTextViewText(R.id.mengtao_title, title)
        setImageViewBitmap(R.id.mengtao_track, compactTrack)
      }
      val expandedViews = RemoteViews(context.packageName, R.layout.mengtao_delivery).apply {
        setTextViewText(R.id.mengtao_title, title)
        setTextViewText(R.id.mengtao_subtitle, subtitle)
        setImageViewBitmap(R.id.mengtao_track, bigTrack)
      }

      // Every phase update reuses the same notification id. setOnlyAlertOnce keeps those updates
      // silent after the first alert.
      val note = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_mengtao_live)
        .setContentTitle(title)
        .setContentText(subtitle)
        .setStyle(NotificationCompat.DecoratedCustomViewStyle())
        .setCustomContentView(collapsedViews)
        .setCustomBigContentView(expandedViews)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(contentIntent)
        .setAutoCancel(false)
        .build()

      nm.notify(notificationId(card.orderId), note)
    } finally {
      rider?.recycle()
      compactTrack?.recycle()
      bigTrack?.recycle()
    }
  }

  /**
   * Progress track rendered into a bitmap about as wide as the screen: a gray
   * line with the covered part in yellow, a yellow dot at the start, a dark dot
   * at the end and the rider drawn at the current position. [riderDp] is the
   * rider's height in dp.
   */
  private fun trackBitmap(
    context: Context,
    fraction: Float,
    riderDp: Float,
    rider: Bitmap?,
  ): Bitmap {
    val metrics = context.resources.displayMetrics
    val density = metrics.density
    // The 3 dp below the rider hold the lower half of the end dots, whose radius is 3 dp.
    val heightPx = ((riderDp + 3f) * density).toInt().coerceAtLeast(1)
    // Scale down so the ARGB_8888 bitmap stays within 160000 bytes.
    val naturalWidth = (metrics.widthPixels - (32f * density).toInt()).coerceAtLeast(heightPx)
    val bytes = naturalWidth.toLong() * heightPx * 4
    // Both sides are scaled by the square root, which keeps the aspect ratio. Example: 1048 × 72
    // px is 301824 bytes, so sc ≈ 0.728 and the bitmap becomes 763 × 52 px, or 158704 bytes.
    val sc = if (bytes <= 160000) 1.0 else kotlin.math.sqrt(160000.0 / bytes)
    val widthPx = (naturalWidth * sc).toInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(
      widthPx,
      (heightPx * sc).toInt().coerceAtLeast(1),
      Bitmap.Config.ARGB_8888,
    )
    bitmap.density = metrics.densityDpi
    val canvas = Canvas(bitmap)
    val progress = fraction.coerceIn(0f, 1f)

    val stroke = (density * 2f * sc).toFloat().coerceAtLeast(1f)
    val f = sc.toFloat()
    val cy = density * riderDp * f
    // end is both the horizontal inset and the dot radius, so the dots stay inside the bitmap.
    val end = 6f * density * f / 2f
    val right = widthPx.toFloat() - end
    // Maps progress 0..1 onto the span between the two dot centres.
    val headX = (right - end) * progress + end

    val grayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E6E6E6") }
    val yellowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FEE500") }
    val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1C1C1C") }

    // Line and progress segment first, then the endpoint dots and the rider on top.
    canvas.drawRoundRect(RectF(end, cy - stroke / 2f, right, cy + stroke / 2f), stroke / 2f, stroke / 2f, grayPaint)
    // At zero progress no zero-width yellow segment is drawn.
    if (headX > end) {
      canvas.drawRoundRect(RectF(end, cy - stroke / 2f, headX, cy + stroke / 2f), stroke / 2f, stroke / 2f, yellowPaint)
    }

    canvas.drawCircle(end, cy, end, yellowPaint) // start: yellow dot
    canvas.drawCircle(right, cy, end, dotPaint) // end: dark dot

    rider?.let {
      if (it.height > 0) {
        // The rider is scaled to height cy with its aspect ratio kept, so its bottom rests on the
        // line's centre.
        val riderSize = it.width * cy / it.height
        // Centred on the head but clamped so it never crosses either edge of the bitmap.
        val left = (headX - riderSize / 2f).coerceIn(0f, (widthPx - riderSize).coerceAtLeast(0f))
        canvas.drawBitmap(
          it,
          null,
          RectF(left, 0f, left + riderSize, cy),
          Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
      }
    }
    return bitmap
  }

  private fun subtitle(key: String, card: MengtaoDeliveryCard): String {
    return when (key) {
      "delivered" -> card.deliveredSubtitle
      "delivering" -> card.deliveringSubtitle
      "accepted" -> card.acceptedSubtitle
      else -> card.paidSubtitle
    }
  }

  private fun trackFraction(elapsedSec: Int, card: MengtaoDeliveryCard): Float {
    val totalEnd = card.acceptSeconds + card.prepSeconds + card.rideSeconds
    // With no durations the track stays empty instead of dividing by zero.
    if (totalEnd <= 0) return 0f
    return (elapsedSec.toFloat() / totalEnd).coerceIn(0f, 1f)
  }

  /** Updates the notification unless the order has ended; a delivered order is torn down. */
  fun show(context: Context, card: MengtaoDeliveryCard) {
    val appCtx = context.applicationContext
    // An order marked ended is ignored, so a late call cannot bring back its notification.
    if (isEnded(appCtx, card.orderId)) return
    if (isDelivered(card)) {
      end(appCtx, card.orderId)
      return
    }
    ensureChannel(appCtx)
    try {
      render(appCtx, card)
    } catch (e: SecurityException) {
    }
  }

  /** Shows/updates the notification and schedules the remaining phase alarms. */
  fun start(context: Context, card: MengtaoDeliveryCard) {
    val appCtx = context.applicationContext
    // A returning order is no longer ended.
    forgetEnded(appCtx, card.orderId)
    // Already finished: clear instead of raising the notification again.
    if (isDelivered(card)) {
      end(appCtx, card.orderId)
      return
    }
    ensureChannel(appCtx)
    render(appCtx, card)
    // Alarms from an earlier start of the same order are cleared. Only the boundaries still in the
    // future are armed again.
    cancelAlarms(appCtx, card.orderId)

    val now = System.currentTimeMillis()
    // t1 is where delivering begins and t2 is the delivered time. No alarm is armed for the accept
    // boundary.
    val t1 = card.paidAtMs + (card.acceptSeconds + card.prepSeconds) * 1000L
    val t2 = t1 + card.rideSeconds * 1000L
    if (t1 > now) arm(appCtx, card, t1, SLOT_DELIVERING)
    if (t2 > now) arm(appCtx, card, t2, SLOT_DELIVERED)
  }

  private fun arm(context: Context, card: MengtaoDeliveryCard, atMs: Long, slot: Int) {
    val alarm = context.getSystemService(AlarmManager::class.java) ?: return
    val pi = alarmIntent(context, slot, card)
    // setAndAllowWhileIdle also fires in Doze, but the system may defer it, so it is not exact.
    alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
  }

  private fun cancelAlarms(context: Context, orderId: String) {
    val alarm = context.getSystemService(AlarmManager::class.java) ?: return
    for (slot in SLOT_DELIVERING..SLOT_DELIVERED) {
      // PendingIntent matching ignores extras, so a bare intent to the same receiver with the same
      // request code finds the armed alarm. FLAG_NO_CREATE returns null when no such alarm exists.
      val pi = PendingIntent.getBroadcast(
        context,
        requestCode(orderId, slot),
        Intent(context, MengtaoDeliveryAlarm::class.java),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
      ) ?: continue
      alarm.cancel(pi)
    }
  }

  /** Marks an order ended and cancels its alarms and notification. */
  fun end(context: Context, orderId: String) {
    val appCtx = context.applicationContext
    // The order is marked ended first, so later show() calls for it do nothing.
    rememberEnded(appCtx, orderId)
    cancelAlarms(appCtx, orderId)
    NotificationManagerCompat.from(appCtx).cancel(notificationId(orderId))
  }

  private fun alarmIntent(context: Context, slot: Int, card: MengtaoDeliveryCard): PendingIntent {
    val intent = Intent(context, MengtaoDeliveryAlarm::class.java).apply {
      putExtra(EXTRA_ORDER_ID, card.orderId)
      putExtra(EXTRA_SHOP, card.shopName)
      putExtra(EXTRA_PAID_AT, card.paidAtMs)
      putExtra(EXTRA_ACCEPT, card.acceptSeconds)
      putExtra(EXTRA_PREP, card.prepSeconds)
      putExtra(EXTRA_RIDE, card.rideSeconds)
      putExtra(EXTRA_PREPARING, card.preparingTitle)
      putExtra(EXTRA_PAID_SUB, card.paidSubtitle)
      putExtra(EXTRA_ACCEPTED_SUB, card.acceptedSubtitle)
      putExtra(EXTRA_DELIVERING_SUB, card.deliveringSubtitle)
      putExtra(EXTRA_DELIVERED_TITLE, card.deliveredTitle)
      putExtra(EXTRA_DELIVERED_SUB, card.deliveredSubtitle)
      putExtra(EXTRA_SLOT, slot)
    }
    // For the same order and slot, FLAG_UPDATE_CURRENT replaces the stored extras with this card's
    // values.
    return PendingIntent.getBroadcast(
      context,
      requestCode(card.orderId, slot),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  private const val SLOT_DELIVERING = 1
  private const val SLOT_DELIVERED = 2

  private const val MAX_ENDED = 40

  /** Slack when reasoning about an order that has already arrived. */
  private const val ARRIVAL_SLACK_MS = 1_500L
}
