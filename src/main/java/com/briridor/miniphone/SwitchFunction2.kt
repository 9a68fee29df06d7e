/*
 * Dispatches two-argument callbacks by selector over one captured target. Two branches search text
 * from a start index and return the match position and length, or null when nothing matches. The
 * last branch checks an element against the value collector.b.k gives for its key and returns an
 * updated count.
 */
package com.briridor.miniphone

class SwitchFunction2 : Function2<Any?, Any?, Any?> {
  val selector: Int
  val target: Any
  constructor(selector: Int, target: Any) {
    this.selector = selector; this.target = target
  }

  override fun invoke(p0: Any?, p1: Any?): Any? {
    when (selector) {
      0 ->
        return NativeGatewayPlugin.emitClose(target as NativeGatewayPlugin, p0 as Int, p1 as String)
      1 -> {
        val chars = target as CharArray
        val text = p0 as CharSequence
        val startIndex = p1 as Int
        // The search is case-sensitive and matches one char, so the length is always 1: chars
        // ['-'], text "a-b", start 0 gives Pair(1, 1).
        val index = text.indexOfAny(chars, startIndex, false)
        return if (index < 0) null else Pair(index, 1)
      }
      2 -> {
        val strings = target as List<String>
        val text = p0 as CharSequence
        val startIndex = p1 as Int
        val found = text.findAnyOf(strings, startIndex, false)
        // The length comes from the matched string: strings ["ab"], text "xab", start 0 gives
        // Pair(1, 2).
        return if (found == null) null else Pair(found.first, found.second.length)
      }
      else -> {
        val collector = target as q6.o_2
        var index = p0 as Int
        val element = p1 as t5.f_2
        val context = element.key
        val collected = collector.b.k(context)
        // For this key, climb parents from the element while each is an r6.q_2. If the climb stops
        // anywhere other than the collected value, it throws. The count grows only when that value
        // is non-null.
        if (context == m6.t_2.b) {
          val job = collected as m6.r0_2?
          var currentJob: m6.r0_2? = element as m6.r0_2
          // Walk up through scope coroutines until the collecting job is reached
          while (currentJob != null) {
            if (currentJob === job || currentJob !is r6.q_2) break
            val handle = m6.z0_2.b.get(currentJob) as m6.k_2?
            if (handle == null) {
              currentJob = null
              break
            }
            currentJob = handle.parent
          }
          if (currentJob !== job)
            error("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of $currentJob, expected child of $job.\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'")
          if (job != null) index++
        } else if (element !== collected) {
          // Int.MIN_VALUE marks that the element is not the value collector.b.k returned for its
          // key.
          index = Int.MIN_VALUE
        } else {
          index++
        }
        return index
      }
    }
  }
}
