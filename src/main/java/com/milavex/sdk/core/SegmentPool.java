/*
 * Keeps a synchronized free list of Logger segments for reuse, capped at 65536 bytes, which is
 * eight 8192-byte segments. take pops the head or allocates a new segment. recycle pushes an
 * unlinked segment back with pos and limit reset.
 */
package com.milavex.sdk.core;

abstract class SegmentPool {
  static Logger next;
  
  static long byteCount;
  
  public static Logger take() {
    synchronized (SegmentPool.class) {
      if (next != null) {
        Logger result = next;
        next = result.next;
        result.next = null;
        byteCount -= 8192L;
        return result;
      } 
    } 
    return new Logger();
  }
  
  public static void recycle(Logger segment) {
    // Only a segment unlinked from any list may be recycled; shared segments are never pooled, and
    // a full pool simply drops the segment.
    if (segment.next != null || segment.prev != null)
      throw new IllegalArgumentException(); 
    if (segment.shared)
      return; 
    synchronized (SegmentPool.class) {
      if (byteCount + 8192L > 65536L)
        return; 
      byteCount += 8192L;
      segment.next = next;
      segment.limit = 0;
      segment.pos = 0;
      next = segment;
    } 
  }
}
