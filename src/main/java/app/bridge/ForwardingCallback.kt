/*
 * Forwards callbacks from the platform, plugins and a push library, and runs stored-event
 * maintenance. Which job runs depends on the interface method called and, for some methods, on
 * kind, with target cast to the type that job needs. run() covers three transactional store jobs,
 * a pass that re-dispatches pending contexts, and a default branch. send() posts a gzip-compressed
 * JSON batch over HTTP and turns the outcome into a SendResponse. The remaining methods handle a
 * single photo-picker result, open a database helper, insert IME content, apply window insets, or
 * delegate to a plugin's static handler.
 */
package app.bridge

import activityresult.ResultCallback
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.y0_2
import androidx.lifecycle.c1_2
import backend.SendResponse
import backend.TransportBackend
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin
import com.capacitorjs.plugins.statusbar.StatusBar
import com.capacitorjs.plugins.statusbar.StatusBarInfo
import com.capacitorjs.plugins.statusbar.StatusBarPlugin
import com.getcapacitor.plugin.SystemBars
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.encoders.EncodingException
import com.hihonor.push.sdk.BaseExtensionService
import com.hihonor.push.sdk.RemoteNotificationContent
import com.briridor.miniphone.AppReviewPlugin
import com.briridor.miniphone.ReviewLaunchState
import com.briridor.miniphone.ReviewRequestState
import content.PlatformContentBuilder
import contentinfo.ContentInfoImpl
import guard.GuardedWork
import helper.DatabaseOpenHelper
import holder.ValueHolder
import input.InputContentInfo
import io.ionic.libs.ioncameralib.view.IONCAMRImageEditorActivity
import io.ionic.libs.ioncameralib.view.IONCAMRImageEditorView
import io.ionic.libs.ioncameralib.view.IONCAMROpenPhotoPickerActivity
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.HashMap
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import logging.Logs
import metrics.ClientMetrics
import metrics.DropReason
import payload.BatchRequest
import payload.ResponseParser
import persistence.EventStore
import persistence.HealthMetricsStore
import persistence.SqliteEventStore
import reader.CursorReader
import sqlite.OpenHelper
import sqlite.OpenHelperConfiguration
import sqlite.OpenHelperFactory
import transport.EventContext
import widget.InputView

/**
 * kind is read only by run(), onApplyWindowInsets and onSuccess. Every other method ignores it and
 * relies on target alone.
 */
class ForwardingCallback(
  val kind: Int,
  val target: Any?,
) : GuardedWork, OnCompleteListener<Any?>, OnApplyWindowInsetsListener, OnSuccessListener<Any?>, OpenHelperFactory, BaseExtensionService.IExtensionCallback, ResultCallback, StatusBar.ChangeListener {

  override fun onActivityResult(result: Any?) {
    val activity = target as IONCAMROpenPhotoPickerActivity
    // A null URI means nothing was picked, and the activity finishes as canceled.
    val uri = result as Uri?
    if (uri != null) {
      Log.d("PhotoPicker", "Selected URI: $uri")

      val resultIntent = Intent().apply {
        data = uri
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
      }
      activity.f(uri)
      activity.setResult(Activity.RESULT_OK, resultIntent)
      activity.finish()
    } else {
      Log.d("PhotoPicker", "No media selected")
      activity.setResult(Activity.RESULT_CANCELED)
      activity.finish()
    }
  }

  override fun run(): Any? {
    when (kind) {
      0 -> {
        // Drop counts are read inside a transaction. CursorReader fills droppedCounts and the
        // holder and yields the metrics. The transaction is marked successful only if the read
        // returns, and endTransaction in finally rolls it back otherwise.
        val store = target as HealthMetricsStore as SqliteEventStore
        val builder = ValueHolder()
        builder.first = null
        builder.second = ArrayList<Any?>()
        builder.third = null
        builder.label = ""
        val droppedCounts = HashMap<Any?, Any?>()
        val database = store.getDatabase()

        database.beginTransaction()

        return try {
          val metrics = SqliteEventStore.withCursor(
            database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", arrayOf<String>()),
            CursorReader(store, droppedCounts, builder, 5),
          ) as ClientMetrics

          database.setTransactionSuccessful()
          metrics
        } finally {
          database.endTransaction()
        }
      }
      1 -> {
        val store = target as EventStore as SqliteEventStore
        // For example, with a clock of 10,000 ms and a max age of 3,000 ms, events stamped before
        // 7,000 count as expired.
        val cutoff = store.clock.getTime() - store.config.maxEventAgeMs
        val database = store.getDatabase()

        database.beginTransaction()

        return try {
          val args = arrayOf(cutoff.toString())
          // Grouping by transport name gives each transport its own drop record with its own
          // count.
          val cursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", args)

          // Events past the maximum age are counted as dropped before they are deleted
          try {
            while (cursor.moveToNext()) {
              val count = cursor.getInt(0)
              val transportName = cursor.getString(1)

              store.recordDroppedEvent(count.toLong(), DropReason.MESSAGE_TOO_OLD, transportName)
            }
          } finally {
            cursor.close()
          }

          // The same cutoff argument is reused, so the rows deleted inside this transaction match
          // the rows just counted. The deleted count is returned.
          val deleted = database.delete("events", "timestamp_ms < ?", args)

          database.setTransactionSuccessful()
          deleted
        } finally {
          database.endTransaction()
        }
      }
      2 -> {
        val container = target as Uploader
        val store = container.metricsStore as SqliteEventStore
        val database = store.getDatabase()

        database.beginTransaction()

        try {
          // Clearing the drop table and stamping the upload time share one transaction, so either
          // both are committed or neither is.
          database.compileStatement("DELETE FROM log_event_dropped").execute()

          val timeStmt = "UPDATE global_log_event_state SET last_metrics_upload_ms=${store.clock.getTime()}"

          database.compileStatement(timeStmt).execute()

          database.setTransactionSuccessful()
        } finally {
          database.endTransaction()
        }

        return null
      }
    }

    // Any other kind expects a ValueHolder. Each context returned from the store in second is
    // passed to third's z with 1 and false.
    val payload = target as ValueHolder

    for (context in (payload.second as EventStore as SqliteEventStore).runQuery(androidx.core.view.h_2(9)) as Iterable<EventContext>) {
      (payload.third as c1_2).z(context, 1, false)
    }

    return null
  }

    override fun openHelper(configuration: OpenHelperConfiguration): OpenHelper {
        val context = target as Context
        val name = configuration.name
        val callback = configuration.callback
        // A null or empty name is rejected before the helper is built.
        if (name == null || name.length == 0) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }
        return DatabaseOpenHelper(
            context,
            name,
            callback,
            true,
            true,
        )
    }

  @Throws(IOException::class)
  fun send(request: c1_2): SendResponse {
    val transport = target as TransportBackend
    val url = request.b as URL

    val tag = Logs.tag("CctTransportBackend")
    if (Log.isLoggable(tag, 4)) {
      Log.i(tag, String.format("Making request to: %s", url))
    }

    var connection = url.openConnection() as HttpURLConnection

    // Redirects are not followed, so 301, 302 and 307 reach the status check below with their
    // Location header intact.
    connection.connectTimeout = 30000
    connection.readTimeout = transport.readTimeout
    connection.doOutput = true
    connection.instanceFollowRedirects = false
    connection.requestMethod = "POST"
    connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")

    connection.setRequestProperty("Content-Encoding", "gzip")
    connection.setRequestProperty("Content-Type", "application/json")
    connection.setRequestProperty("Accept-Encoding", "gzip")

    // The API key header is added only when request.d is non-null.
    val key = request.d as String?

    if (key != null) {
      connection.setRequestProperty("X-Goog-Api-Key", key)
    }

    try {
      connection.outputStream.use { stream ->
        GZIPOutputStream(stream).use { gzip ->
          transport.encoder.encode(request.c as BatchRequest, BufferedWriter(OutputStreamWriter(gzip)))
        }
      }
    } catch (e: ConnectException) {
      Logs.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
      return SendResponse(500, null, 0L)
    } catch (e: UnknownHostException) {
      Logs.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
      return SendResponse(500, null, 0L)
    } catch (e: EncodingException) {
      Logs.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
      return SendResponse(400, null, 0L)
    } catch (e: IOException) {
      Logs.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
      return SendResponse(400, null, 0L)
    }

    val status = connection.responseCode

    val statusTag = Logs.tag("CctTransportBackend")
    if (Log.isLoggable(statusTag, 4)) {
      Log.i(statusTag, String.format("Status Code: %d", status))
    }

    Logs.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
    Logs.debug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))

    if (status == 302 || status == 301 || status == 307) {
      // A redirect returns the Location URL with zero wait so the caller can retry there.
      return  SendResponse(status, URL(connection.getHeaderField("Location")), 0L)
    }

    if (status != 200) {
      // Any other non-200 status is returned with no URL and zero wait.
      return SendResponse(status, null, 0L)
    }

    return connection.inputStream.use { input ->
      val stream = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
        GZIPInputStream(input)
      } else {
        input
      }

      val parsed = stream.use { ResponseParser.parse(BufferedReader(InputStreamReader(it))) }

      SendResponse(status, null, parsed.waitMillis)
    }
  }

  fun onCommitContent(
      inputContentInfo: InputContentInfo,
      flags: Int,
      opts: Bundle?
  ): Boolean {
      val view = target as InputView
      var opts = opts
      // On API 25 and above, when bit 1 of flags is set, read permission is requested first. If
      // that fails, the content is rejected by returning false.
      if (Build.VERSION.SDK_INT >= 25 && (flags and 1) != 0) {
          try {
              (inputContentInfo.impl as ContentInfoImpl).requestPermission()
          } catch (e: Exception) {
              Log.w(
                  "InputConnectionCompat",
                  "Can't insert content from IME; requestPermission() failed",
                  e
              )
              return false
          }
          val callback = (inputContentInfo.impl as ContentInfoImpl).unwrap() as Parcelable
          // A missing bundle is replaced by a new one, and a given bundle is copied, so the
          // caller's bundle is never modified.
          if (opts == null) {
              opts = Bundle()
          } else {
              opts = Bundle(opts)
          }
          opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", callback)
      }

      val impl = inputContentInfo.impl as ContentInfoImpl
      val clip = ClipData(impl.description, ClipData.Item(impl.getContentUri()))

      // API 31 and above use the platform builder. Older versions use the compat builder, and both
      // are given the same clip and source value 2.
      val builder: androidx.core.view.d_2 = if (Build.VERSION.SDK_INT >= 31) {
          PlatformContentBuilder(clip, 2)
      } else {
          val compat = androidx.core.view.e_2()
          compat.b = clip
          compat.c = 2
          compat
      }
      builder.q(impl.getLinkUri())
      builder.setExtras(opts)

      // Returns true only when y0_2.i returns null for the built content.
      return y0_2.i(view, builder.build()) == null
  }

    override fun onApplyWindowInsets(
        view: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        when (kind) {
            // Kind 5 hands the insets to SystemBars. Every other kind pads the image editor view.
            5 -> {
                return SystemBars.g(target as SystemBars, view, insets)
            }
        }

        val activity = target as IONCAMRImageEditorActivity
        val systemBars = insets.a.f(647)
        val editor = activity.a.value as IONCAMRImageEditorView

        // setPadding takes left, top, right, bottom, filled from a, b, c and d in that order. The
        // insets are returned unconsumed.
        editor.setPadding(systemBars.a, systemBars.b, systemBars.c, systemBars.d)

        return insets
    }

  override fun onChange(style: String?, info: StatusBarInfo?) {
    // Forwards style changes to the status bar plugin's static handler.
    StatusBarPlugin.h(target as StatusBarPlugin, style, info)
  }

  override fun onComplete(task: Task<Any?>) {
    // Forwards push task completion to the push notifications plugin.
    PushNotificationsPlugin.c(target as PushNotificationsPlugin, task)
  }

  override fun onFinish(remoteNotificationContent: RemoteNotificationContent?) {
    // Forwards the notification content to the target's static handler.
    com.hihonor.push.sdk.c_2.a(target as com.hihonor.push.sdk.c_2, remoteNotificationContent)
  }

  override fun onSuccess(result: Any?) {
    when (kind) {
      // Kind 6 reports a finished review request. Any other kind reports a finished review launch.
      6 -> {
        AppReviewPlugin.onReviewRequested(target as ReviewRequestState, result)
      }
      else -> {
        AppReviewPlugin.onReviewLaunched(target as ReviewLaunchState, result)
      }
    }
  }
}
