package com.sy.adsdk.pkg

import android.content.Context
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONObject

/**
 * Write-ahead log of events, one JSON object per line, stored in the file
 * resolved by [WalFileLocator].
 *
 * All file access is guarded by a [ReentrantLock].
 */
class EventWal(context: Context) {

    /** WAL file for persisting events to disk */
    private val file = WalFileLocator.locate(context)

    /** Mutex for file operations */
    private val lock = ReentrantLock()

    /* Append stream and writer, opened lazily on the first write */
    private var stream: FileOutputStream? = null
    private var writer: BufferedWriter? = null
    private var writesSinceSync = 0

    /**
     * Appends a single [WalEvent] to the file as a newline-terminated JSON string and flushes
     * the writer; every fifth write also syncs the file descriptor to disk.
     */
    fun append(event: WalEvent) {
        lock.lock()
        try {
            // Opened lazily in append mode, so earlier lines survive; after clear() nulls the
            // writer, the next append recreates the file.
            if (writer == null) {
                stream = FileOutputStream(file, true)
                // The raw stream is kept because the writer does not expose the descriptor needed
                // for sync().
                writer = BufferedWriter(stream!!.writer(StandardCharsets.UTF_8), 8 * 1024)
            }
            writer?.apply {
                write(event.toJson().toString())
                newLine()
                // Flushing each event hands the line to the OS; only every fifth write forces it
                // to disk, so up to four lines may still be unsynced.
                flush()
                writesSinceSync += 1
                if (writesSinceSync >= 5) {
                    stream?.fd?.sync()
                    writesSinceSync = 0
                }
            }
        } catch (t: Throwable) {
            // Failures are only logged; the event is dropped and the caller is not told.
            Logs.main.log("Failed to write event to WAL", t)
        } finally {
            lock.unlock()
        }
    }

    /**
     * Reads all non-blank lines from [file], decodes each to a JSONObject, and maps the fields to a
     * [WalEvent]. Skips invalid lines and returns all successfully parsed events.
     */
    fun readAll(): List<WalEvent> {
        if (!file.exists()) return emptyList()
        val out = mutableListOf<WalEvent>()
        try {
            lock.lock()
            file.inputStream().use { fis ->
                fis.bufferedReader(StandardCharsets.UTF_8).use { reader ->
                    reader.forEachLine { line ->
                        if (line.isBlank()) return@forEachLine
                        // Each line is parsed on its own, so a torn or malformed line skips only
                        // itself.
                        try {
                            val obj = JSONObject(line)
                            out += WalEvent().apply {
                                // opt getters give 0 or "" for missing fields, so partial objects
                                // still yield an event.
                                id = obj.optLong("id")
                                eventId = obj.optString("eventId")
                                eventInfo = obj.optString("eventInfo")
                                timestamp = obj.optLong("timestamp")
                                retry = obj.optInt("retry")
                                version = obj.optString("version")
                            }
                        } catch (t: Throwable) {
                            Logs.main.record(t)
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            Logs.main.log("Failed to recover events from WAL", t)
        } finally {
            lock.unlock()
        }
        // If reading fails midway, the events parsed so far are still returned.
        return out
    }

    /**
     * Closes the current stream/writer and deletes the WAL file when present.
     */
    fun clear() {
        lock.lock()
        try {
            stream?.writer()
        } catch (_: Throwable) {
        }
        try {
            stream = null
            try {
                // Closing the BufferedWriter also closes the wrapped FileOutputStream.
                writer?.close()
            } catch (_: Throwable) {
            }
            writer = null
            if (file.exists()) {
                file.delete()
            }
        } catch (t: Throwable) {
            Logs.main.log("Failed to clear WAL", t)
        } finally {
            lock.unlock()
        }
    }
}
