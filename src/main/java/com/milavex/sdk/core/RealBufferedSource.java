/*
 * Buffered reader over a Source. Every read first makes sure enough bytes sit in the internal
 * Buffer, pulling at most 8192 bytes per source read, then serves them from that buffer. After
 * close, reads and skips throw.
 */
package com.milavex.sdk.core;

import java.io.EOFException;
import java.io.IOException;

final class RealBufferedSource implements BufferedSource {
    public final Buffer buffer = new Buffer();

    boolean closed;

    public final Source source;

    public RealBufferedSource(Source source) {
        this.source = source;
    }

    /**
     * The buffer reads big-endian, so the bytes are reversed to get a little-endian int.
     */
    public int readIntLe() throws IOException {
        require(4);
        return ByteUtils.reverseBytesInt(this.buffer.readInt());
    }

    public long readLongLe() throws IOException {
        require(8);
        return this.buffer.readLongLe();
    }

    public boolean exhausted() throws IOException {
        if (this.closed)
            throw new IllegalStateException("closed");
        // True only when the buffer is empty and one more source read of up to 8192 bytes returns
        // -1.
        return (this.buffer.exhausted() && this.source.read(this.buffer, 8192L) == -1L);
    }

    public void close() throws IOException {
        if (this.closed)
            return;
        // closed is set before the source is closed, so a second close returns at once even if the
        // first one threw.
        this.closed = true;
        this.source.close();
        // drop whatever is still buffered
        try {
            // Discards any bytes still buffered after the source is closed.
            this.buffer.skip(this.buffer.size);
        } catch (EOFException e) {
            throw new AssertionError(e);
        }
    }

    public UnknownFieldSet readByteString(long byteCount) throws IOException {
        require(byteCount);
        return new UnknownFieldSet(this.buffer.readByteArray(byteCount));
    }

    public byte readByte() throws IOException {
        require(1L);
        return this.buffer.readByte();
    }

    public long read(Buffer sink, long byteCount) throws IOException {
        if (sink == null)
            throw new IllegalArgumentException("sink == null");
        if (byteCount < 0L)
            throw new IllegalArgumentException("byteCount < 0: " + byteCount);
        if (this.closed)
            throw new IllegalStateException("closed");
        // Refills only when the buffer is empty, and returns at most what is buffered, so the
        // result can be smaller than byteCount.
        if (this.buffer.size == 0L && this.source.read(this.buffer, 8192L) == -1L)
            return -1L;
        long toRead = Math.min(byteCount, this.buffer.size);
        return this.buffer.read(sink, toRead);
    }

    public void require(long byteCount) throws IOException {
        if (byteCount < 0L)
            throw new IllegalArgumentException("byteCount < 0: " + byteCount);
        if (this.closed)
            throw new IllegalStateException("closed");
        // Reads until at least byteCount bytes are buffered; if the source ends first,
        // EOFException is thrown. A byteCount of 0 returns at once.
        while (this.buffer.size < byteCount) {
            if (this.source.read(this.buffer, 8192L) == -1L)
                throw new EOFException();
        }
    }

    public void skip(long byteCount) throws IOException {
        if (this.closed)
            throw new IllegalStateException("closed");
        // Skips across refills, throwing EOFException if the source ends before byteCount bytes
        // are consumed.
        while (byteCount > 0L) {
            if (this.buffer.size == 0L && this.source.read(this.buffer, 8192L) == -1L)
                throw new EOFException();
            long toSkip = Math.min(byteCount, this.buffer.size);
            this.buffer.skip(toSkip);
            byteCount -= toSkip;
        }
    }

    public String readUtf8(long byteCount) throws IOException {
        require(byteCount);
        return this.buffer.readUtf8(byteCount);
    }

    public String toString() {
        return "buffer(" + this.source + ")";
    }
}
