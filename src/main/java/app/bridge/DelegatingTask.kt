/*
 * Handles several unrelated callbacks through one class, and the entry point that is called
 * decides which job runs. onActivityResult returns the photo-picker selection to the picker
 * activity. apply loads stored events for one backend across all priorities and attaches their
 * metadata rows. run either deletes events by id or records dropped-event counts. attachCompleter
 * submits a callback to an executor and links it to the completer's cancellation. Every method
 * casts receiver and argument to the types its job needs.
 */
package app.bridge

import activityresult.ResultCallback
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Log
import androidx.concurrent.futures.CallbackToFutureAdapter
import concurrent.DirectExecutor
import concurrent.FlagRunnable
import guard.GuardedWork
import io.ionic.libs.ioncameralib.view.IONCAMROpenPhotoPickerActivity
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import metrics.DropReason
import model.Priority
import persistence.DatabaseFunction
import persistence.MetadataEntry
import persistence.PersistedEvent
import persistence.SqliteEventStore
import transport.EventContext

/**
 * kind only selects the branch inside run(). The other entry points ignore kind and cast receiver
 * and argument directly, so each instance must be built with the pair that matches the method that
 * will be called on it, or a ClassCastException follows.
 */
class DelegatingTask(
  val kind: Int,
  val receiver: Any?,
  val argument: Any?,
) : GuardedWork, CallbackToFutureAdapter.Resolver<Any?>, DatabaseFunction, ResultCallback {
  /**
   * Sets kind 2 with the executor as receiver and the callback as argument, which is the pair that
   * attachCompleter casts.
   */
  constructor(executor: Executor, callback: () -> Any?) : this(2, executor, callback)

  override fun onActivityResult(result: Any?) {
    val maxItems = receiver as Ref.IntRef
    val activity = argument as IONCAMROpenPhotoPickerActivity
    val uris = result as List<Uri>

    if (uris.isNotEmpty()) {
      // The limit applies only when it is positive. For example, a limit of 2 with 5 URIs keeps
      // the first two, and a limit of 0 keeps all five.
      val finalUris = if (maxItems.element > 0) uris.take(maxItems.element) else uris
      Log.d("PhotoPicker", "Selected URIs: $finalUris")

      val resultIntent = Intent()

      if (finalUris.size > 1) {
        // Multiple selection
        val clipData = ClipData.newUri(activity.contentResolver, "Selected Media", finalUris[0])
        activity.f(finalUris[0])
        for (i in 1 until finalUris.size) {
          clipData.addItem(ClipData.Item(finalUris[i]))
          activity.f(finalUris[i])
        }
        resultIntent.clipData = clipData
      } else {
        // Single selection
        resultIntent.data = finalUris[0]
        activity.f(finalUris[0])
      }

      // Grants the receiving activity read access to the returned content URIs.
      resultIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

      activity.setResult(Activity.RESULT_OK, resultIntent)
      activity.finish()
    } else {
      Log.d("PhotoPicker", "No media selected")
      // An empty selection finishes the activity with RESULT_CANCELED and no data.
      activity.setResult(Activity.RESULT_CANCELED)
      activity.finish()
    }
  }

  override fun apply(database: Any?): Any? {
    val store = receiver as SqliteEventStore
    val priorityEvent = argument as EventContext
    // Events of the requested priority are loaded first and take precedence, up to the full
    // maxLoadCount.
    var rows = store.loadEvents(database as SQLiteDatabase, priorityEvent, store.config.maxLoadCount)

    // Fill the remaining room with events of the other priorities
    for (priority in Priority.values()) {
      if (priority == priorityEvent.priority) { continue }

      // For example, with maxLoadCount 200 and 150 rows already loaded, the next priority is asked
      // for 50 rows. The loop stops once no room is left.
      val remaining = store.config.maxLoadCount - rows.size

      if (remaining <= 0) {
        break
      }

      // The query context keeps the backend name and extras and changes only the priority.
      val builder = EventContext.builder()
      builder.B(priorityEvent.backendName)
      if (priority == null) {
        throw NullPointerException("Null priority")
      }
      builder.d = priority
      builder.c = priorityEvent.extras
      val batch = store.loadEvents(database, builder.g(), remaining)

      rows.addAll(batch)
    }

    // Maps each event id to its metadata. The set drops duplicate name/value pairs.
    val ids = HashMap<Long, HashSet<MetadataEntry>>()
    // Builds a comma-separated id list. For example, ids 3, 7 and 9 give "event_id IN (3,7,9)".
    val clause = StringBuilder("event_id IN (")
    var index = 0

    while (index < rows.size) {
      clause.append((rows[index] as PersistedEvent).id)

      if (index < rows.size - 1) {
        clause.append(',')
      }

      ++index
    }

    clause.append(')')

    val cursor = database.query("event_metadata", arrayOf("event_id", "name", "value"), clause.toString(), null, null, null, null)

    try {
      while (cursor.moveToNext()) {
        val eventId = cursor.getLong(0)
        var entries = ids[eventId]
        if (entries == null) {
          entries = HashSet()
          ids[eventId] = entries
        }

        entries.add(MetadataEntry(cursor.getString(1), cursor.getString(2)))
      }
    } finally {
      cursor.close()
    }

    // The list iterator replaces each event in place, so order is kept. Events with no metadata
    // rows stay unchanged.
    val iterator = rows.listIterator(0)

    while (iterator.hasNext()) {
      val current = iterator.next() as PersistedEvent
      val id = current.id

      if (!ids.containsKey(id)) {
        continue
      }

      val builder = current.event.toBuilder()

      for (entry in ids[id]!!) {
        builder.addMetadata(entry.name, entry.value)
      }

      iterator.set(PersistedEvent(id, current.context, builder.build()))
    }

    return rows
  }

  override fun run(): Any? {
    when (kind) {
      0 -> {
        val delegate = receiver as Uploader
        val eventIds = argument as Iterable<*>
        val store = delegate.eventStore as SqliteEventStore

        // The DELETE runs only when at least one id was given.
        if (eventIds.iterator().hasNext()) {
          store.getDatabase().compileStatement("DELETE FROM events WHERE _id in ${SqliteEventStore.toIdList(eventIds)}").execute()
        }

        return null
      }
      else -> {
        val delegate = receiver as Uploader
        val map = argument as HashMap<String, Int>

        // Each key is recorded with its count as dropped for an invalid payload.
        for (entry in map.entries) {
          val store = delegate.metricsStore as SqliteEventStore
          val key = entry.key

          store.recordDroppedEvent(entry.value.toLong(), DropReason.INVALID_PAYLOD, key)
        }

        return null
      }
    }
  }

  override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any {
    val executor = receiver as Executor
    val callback = argument as () -> Any?
    val watcher = AtomicBoolean(false)
    // The same watcher flag goes both to the cancellation listener and to the task submitted to
    // the executor, which is the state the two share. The listener is attached only when
    // completer.c is non-null.
    val listener = FlagRunnable(watcher, 1)
    val cancellation = completer.c

    if (cancellation != null) {
      cancellation.addListener(listener, DirectExecutor.INSTANCE)
    }

    executor.execute(androidx.fragment.app.d_2(watcher, completer, callback))

    // Unit is returned as the resolver's tag object.
    return Unit
  }
}
