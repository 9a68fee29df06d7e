/*
 * Adapts an OutputStream to a Sink. write drains the given byte count from a Buffer's segment
 * chain into the stream, checks the timeout before each chunk, and returns emptied segments to the
 * pool.
 */
package com.milavex.sdk.core;

import java.io.IOException;
import java.io.OutputStream;

class OutputStreamSink implements Sink {
        final OutputStream out;
        final Timeout timeout;

        public OutputStreamSink(Timeout timeout, OutputStream out) {
            this.timeout = timeout;
            this.out = out;
        }

        @Override public void write(Buffer source, long byteCount) {
            try {
                IoUtils.checkOffsetAndCount(source.size, 0, byteCount);
                // Copies one segment at a time. With byteCount 10 and a head holding 6 bytes, the
                // first pass writes 6 and recycles the head, and the second writes 4 from the next
                // segment.
                while (byteCount > 0) {
                    timeout.throwIfReached();
                    Segment head = source.head;
                    int toCopy = (int) Math.min(byteCount, head.limit - head.pos);
                    out.write(head.data, head.pos, toCopy);

                    head.pos += toCopy;
                    byteCount -= toCopy;
                    // Buffer size is reduced chunk by chunk, so it still matches the segments if a
                    // later chunk or the timeout throws.
                    source.size -= toCopy;

                    if (head.pos == head.limit) {
                        source.head = head.next();
                        SegmentPool.recycle(head);
                    }
                }
            } catch (Throwable t) {
                // Rethrown unchanged, so an IOException from the stream reaches the caller
                // unwrapped even though write declares none.
                throw rethrow(t);
            }
        }

        @Override public void flush() throws IOException {
            out.flush();
        }

        @Override public void close() {
            try {
                out.close();
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        @Override public String toString() {
            return ("sink(" + out + ")");
        }

        // Rethrows any throwable, checked or not, without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
