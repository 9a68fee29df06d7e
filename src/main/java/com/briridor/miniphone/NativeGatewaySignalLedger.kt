/*
 * Tracks outgoing signal frames until they are acknowledged, keyed by id and deduplicated by
 * clientEventId. admit either registers a new entry, attaches the waiter to a pending entry with
 * the same fingerprint, or reports a conflict. settle and expire remove entries and invoke every
 * waiter they collected. disconnected clears send marks so pendingIds and frame can drive a
 * resend.
 */
package com.briridor.miniphone

/**
 * The injected clock; its readings are compared against the *_MS constants.
 */
class NativeGatewaySignalLedger(
  private val now: () -> Long,
) {
  companion object {
    const val MAX_WAIT_MS = 120_000L
    const val RESUBMIT_SPACING_MS = 120L
    const val SUBMIT_TIMEOUT_MS = 25_000L
  }

  data class Result(val acked: Boolean, val frameText: String?, val reason: String?)

  enum class Admit { SEND, JOINED, CONFLICT }

  class Entry(
    val clientEventId: String,
    val fingerprint: String,
    val frame: String,
    val enqueuedAt: Long,
  ) {
    /**
     * Stays null until markSent runs, and is reset to null by disconnected. While it is null, only
     * MAX_WAIT_MS can expire the entry.
     */
    var sentAt: Long? = null
    val waiters: MutableList<(Result) -> Unit> = ArrayList()
  }

  /**
   * Insertion order makes pendingIds return ids in admission order.
   */
  private val entries = LinkedHashMap<String, Entry>()
  private val idByClientEventId = HashMap<String, String>()

  @Synchronized
  fun admit(
    id: String,
    clientEventId: String,
    fingerprint: String,
    frame: String,
    waiter: (Result) -> Unit,
  ): Admit {
    val existingId = idByClientEventId[clientEventId]
    val existing = existingId?.let { entries[it] }
    if (existing != null) {
      // A different fingerprint returns CONFLICT without registering the waiter, so that waiter is
      // never called.
      if (existing.fingerprint != fingerprint) return Admit.CONFLICT
      existing.waiters.add(waiter)
      return Admit.JOINED
    }
    val entry = Entry(clientEventId, fingerprint, frame, now())
    entry.waiters.add(waiter)
    entries[id] = entry
    idByClientEventId[clientEventId] = id
    return Admit.SEND
  }

  @Synchronized
  fun disconnected() {
    // Clear send marks so every pending entry can be sent again.
    for (entry in entries.values) entry.sentAt = null
  }

  @Synchronized
  fun markSent(id: String) {
    entries[id]?.sentAt = now()
  }

  @Synchronized
  fun pendingIds(): List<String> = entries.keys.toList()

  @Synchronized
  fun frame(id: String): String? = entries[id]?.frame

  @Synchronized
  fun isEmpty(): Boolean = entries.isEmpty()

  @Synchronized
  private fun remove(id: String): Entry? {
    val entry = entries.remove(id) ?: return null
    idByClientEventId.remove(entry.clientEventId)
    return entry
  }

  /**
   * Returns false when the id is already settled or expired, so a late ack is ignored. Waiters run
   * after the synchronized removal has released the lock.
   */
  fun settle(id: String, acked: Boolean, frameText: String): Boolean {
    val entry = remove(id) ?: return false
    val result = Result(acked, frameText, if (acked) null else "signal_error")
    for (waiter in entry.waiters) waiter(result)
    return true
  }

  fun expire() {
    val expired = mutableListOf<Pair<Entry, String>>()
    synchronized(this) {
      val current = now()
      val iterator = entries.iterator()
      while (iterator.hasNext()) {
        val entry = iterator.next().value
        val sentAt = entry.sentAt
        // The submit timeout is tested first. For example, with enqueuedAt 0, sentAt 90_000 and
        // now 115_000, the gap is 25_000, giving signal_submit_timeout. With sentAt 100_000 and
        // now 120_000, the gap is only 20_000, so the overall wait of 120_000 gives
        // signal_submit_max_wait.
        val reason = when {
          sentAt != null && current - sentAt >= SUBMIT_TIMEOUT_MS -> "signal_submit_timeout"
          current - entry.enqueuedAt >= MAX_WAIT_MS -> "signal_submit_max_wait"
          else -> null
        }
        if (reason != null) {
          iterator.remove()
          idByClientEventId.remove(entry.clientEventId)
          expired.add(entry to reason)
        }
      }
    }
    for ((entry, reason) in expired) {
      // Notify waiters outside the ledger lock.
      val result = Result(false, null, reason)
      for (waiter in entry.waiters) waiter(result)
    }
  }
}
