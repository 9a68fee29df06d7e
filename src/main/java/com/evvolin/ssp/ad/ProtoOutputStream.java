package com.evvolin.ssp.ad;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ReadOnlyBufferException;

/**
 * Encodes protocol buffer wire format into a little-endian {@link ByteBuffer}.
 */
public final class ProtoOutputStream {

    /**
     * The space in which to encode.
     */
    public final ByteBuffer buffer;

    /**
     * Create a new encoder with the given buffer as output.
     */
    private ProtoOutputStream(final ByteBuffer buffer) {
        this.buffer = buffer;
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Create new encoder with the given array as output.
     *
     * @param buffer The space in which to put output.
     * @param offset Offset of {@code buffer} at which to begin writing output.
     * @param length The maximum size of the byte string.
     */
    private ProtoOutputStream(final byte[] buffer, final int offset, final int length) {
        this(ByteBuffer.wrap(buffer, offset, length));
    }

    public static ProtoOutputStream newInstance(final byte[] buffer, final int length) {
        return new ProtoOutputStream(buffer, 0, length);
    }

    /**
     * Compute the number of bytes that would be needed to encode a varint.
     */
    public static int computeUInt32SizeNoTag(final int value) {
        if ((value & (~0x7F)) == 0) {
            return 1;
        }
        if ((value & (~0x3FFF)) == 0) {
            return 2;
        }
        if ((value & (~0x1FFFFF)) == 0) {
            return 3;
        }
        if ((value & (~0xFFFFFFF)) == 0) {
            return 4;
        }
        return 5;
    }

    /**
     * Compute the number of bytes that would be needed to encode a tag.
     */
    public static int computeTagSize(final int fieldNumber) {
        return computeUInt32SizeNoTag(fieldNumber << 3);
    }

    /**
     * Write a single byte.
     */
    public final void writeRawByte(final int value) throws OutOfSpaceException {
        final byte b = (byte) value;
        if (!buffer.hasRemaining()) {
            throw new OutOfSpaceException(buffer.position(), buffer.limit());
        }
        buffer.put(b);
    }

    /**
     * Write an unsigned 32-bit varint without tag.
     */
    public final void writeUInt32NoTag(int value) throws OutOfSpaceException {
        while (true) {
            if ((value & ~0x7F) == 0) {
                writeRawByte(value);
                return;
            }
            else {
                // Encode next 7 bits + continuation bit
                writeRawByte((value & 0x7F) | 0x80);
                // drop the written bits
                value >>>= 7;
            }
        }
    }

    /**
     * Compute the number of bytes that would be needed to encode an int32 field,
     * including tag.
     */
    public static int computeInt32Size(final int fieldNumber, final int value) {
        return computeTagSize(fieldNumber) + (value >= 0 ? computeUInt32SizeNoTag(value) : 10);
    }

    /**
     * Compute the number of bytes that would be needed to encode a uint32 field.
     */
    public static int computeUInt32Size(final int fieldNumber, final int value) {
        return computeTagSize(fieldNumber) + computeUInt32SizeNoTag(value);
    }

    /**
     * Write an int32 field to the stream.
     */
    public final void writeInt32(final int fieldNumber, final int value) throws OutOfSpaceException {
        writeTag(fieldNumber, 0);
        if (value >= 0) {
            writeUInt32NoTag(value);
        }
        else {
            // Must sign-extend.
            writeUInt64NoTag(value);
        }
    }

    /**
     * Compute the number of bytes that would be needed to encode an embedded message field,
     * including tag, and cache the message size.
     */
    public static int computeMessageSize(final int fieldNumber, final ProtoMessage value) {
        final int tagSize = computeTagSize(fieldNumber);
        final int messageSize = value.computeSerializedSize();
        value.cachedSize = messageSize;
        return computeUInt32SizeNoTag(messageSize) + messageSize + tagSize;
    }

    /**
     * Write an embedded message field to the stream.
     */
    public final void writeMessage(final int fieldNumber, final ProtoMessage value) throws OutOfSpaceException {
        writeTag(fieldNumber, 2);
        if (value.cachedSize < 0) {
            value.cachedSize = value.computeSerializedSize();
        }
        writeUInt32NoTag(value.cachedSize);
        value.writeTo(this);
    }

    /**
     * Write an tag to the stream.
     */
    public final void writeTag(final int fieldNumber, final int wireType) throws OutOfSpaceException {
        writeUInt32NoTag(fieldNumber << 3 | wireType);
    }

    /**
     * Compute the number of bytes that would be needed to encode an int64 field,
     * including tag.
     */
    public static int computeInt64Size(final int fieldNumber, final long value) {
        return computeTagSize(fieldNumber) + computeUInt64SizeNoTag(value);
    }

    /**
     * Write an int64 field to the stream.
     */
    public final void writeInt64(final int fieldNumber, final long value) throws OutOfSpaceException {
        writeTag(fieldNumber, 0);
        writeUInt64NoTag(value);
    }

    /**
     * Compute the number of bytes that would be needed to encode a 64-bit integer.
     */
    public static int computeUInt64SizeNoTag(long value) {
        // Handle the one-byte and negative cases first ...
        if ((value & (~0L << 7)) == 0L) {
            return 1;
        }
        if (value < 0L) {
            return 10;
        }
        // ... leaving us with 8 remaining, which we can divide and conquer
        int n = 2;
        if ((value & (~0L << 35)) != 0L) {
            n += 4;
            value >>>= 28;
        }
        if ((value & (~0L << 21)) != 0L) {
            n += 2;
            value >>>= 14;
        }
        if ((value & (~0L << 14)) != 0L) {
            n += 1;
        }
        return n;
    }


    public final void writeString(final String value, final int fieldNumber) {
        try {
            writeTag(fieldNumber, 2);
            // UTF-8 byte length of the string is at least its UTF-16 code unit length (value.length()),
            // and at most 3 times of it. We take advantage of this in both branches below.
            try {
                final int startPosition = buffer.position();
                final int maxEncodedSize = value.length() * 3;

                final int maxLengthVarIntSize = computeUInt32SizeNoTag(maxEncodedSize);
                final int minLengthVarIntSize = computeUInt32SizeNoTag(value.length());

                if (maxLengthVarIntSize == minLengthVarIntSize) {
                    final int minLengthVarIntSizePosition = startPosition + minLengthVarIntSize;
                    if (buffer.remaining() < minLengthVarIntSize) {
                        throw new OutOfSpaceException(startPosition + maxLengthVarIntSize, buffer.limit());
                    }
                    ((Buffer) buffer).position(minLengthVarIntSizePosition);
                    encodeUtf8(value, buffer);
                    final int endPosition = buffer.position();

                    ((Buffer) buffer).position(startPosition);
                    writeUInt32NoTag(endPosition - minLengthVarIntSizePosition);

                    ((Buffer) buffer).position(endPosition);
                } else {
                    writeUInt32NoTag(computeUtf8LengthNoTag(value));
                    encodeUtf8(value, buffer);
                }
            } catch (BufferOverflowException e) {
                final OutOfSpaceException outOfSpaceException =
                        new OutOfSpaceException(buffer.position(), buffer.limit());
                outOfSpaceException.initCause(e);
                throw outOfSpaceException;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Compute the number of bytes needed to encode {@code sequence} as UTF-8, without tag.
     */
    public static int computeUtf8LengthNoTag(String sequence) {
        int utf16Length = sequence.length();
        int utf8Length = utf16Length;
        int i = 0;

        // This loop optimizes for pure ASCII.
        while (i < utf16Length && sequence.charAt(i) < 0x80) {
            i++;
        }

        // This loop optimizes for chars less than 0x800.
        for (; i < utf16Length; i++) {
            char c = sequence.charAt(i);
            if (c < 0x800) {
                utf8Length += ((0x7f - c) >>> 31);  // branch free!
            } else {
                // Remaining chars, checking surrogate pairs.
                int generalLength = 0;
                int length = sequence.length();
                for (; i < length; i++) {
                    char c2 = sequence.charAt(i);
                    if (c2 < 0x800) {
                        generalLength += ((0x7f - c2) >>> 31);
                    } else {
                        generalLength += 2;
                        if (Character.MIN_SURROGATE <= c2 && c2 <= Character.MAX_SURROGATE) {
                            // Check that we have a well-formed surrogate pair.
                            if (Character.codePointAt(sequence, i) < (1 << 16)) {
                                throw new IllegalArgumentException("Unpaired surrogate at index " + i);
                            }
                            i++;
                        }
                    }
                }
                utf8Length += generalLength;
                break;
            }
        }

        if (utf8Length < utf16Length) {
            // Necessary and sufficient condition for overflow because of maximum 3x expansion
            throw new IllegalArgumentException(
                    "UTF-8 length does not fit in int: " + (utf8Length + (1L << 32)));
        }
        return utf8Length;
    }

    /**
     * Compute the number of bytes required to encode a {@code string} field, including tag.
     */
    public static int computeStringSize(String sequence, int fieldNumber) {
        final int stringLength = computeUtf8LengthNoTag(sequence);
        return computeTagSize(fieldNumber) + computeUInt32SizeNoTag(stringLength) + stringLength;
    }

    /**
     * Compute the number of bytes required to encode a {@code string} field given as an object,
     * including tag.
     */
    public static int computeStringObjectSize(final int fieldNumber, final Object value) {
        final String stringValue = (String) value;
        final int stringLength = computeUtf8LengthNoTag(stringValue);
        return computeTagSize(fieldNumber) + computeUInt32SizeNoTag(stringLength) + stringLength;
    }

        /**
         * Encodes {@code in} as UTF-8 into {@code out} starting at {@code offset}, writing at most
         * {@code length} bytes.
         *
         * @return the new offset in {@code out} following the last written byte
         */
        public static int encodeUtf8Into(String in, byte[] out, int offset, int length) {
            int utf16Length = in.length();
            int limit = offset + length;
            int inI = 0;
            char c;

            // Optimize for 100% ASCII.
            // This simple loop stops when we encounter a char >= 0x80 (i.e. non-ASCII).
            while (inI < utf16Length && inI + offset < limit && (c = in.charAt(inI)) < 0x80) {
                out[offset + inI] = (byte) c;
                inI++;
            }
            if (inI == utf16Length) {
                // We took care of the common case.
                return offset + utf16Length;
            }

            int outI = offset + inI;
            // Non-ASCII char included, so we need to loop.
            for (; inI < utf16Length; inI++) {
                c = in.charAt(inI);
                if (c < 0x80 && outI < limit) {
                    out[outI++] = (byte) c;
                } else if (c < 0x800 && outI <= limit - 2) { //  11 bits, two UTF-8 bytes
                    out[outI++] = (byte) ((0xF << 6) | (c >>> 6));
                    out[outI++] = (byte) (0x80 | (0x3F & c));
                } else if ((c < Character.MIN_SURROGATE || Character.MAX_SURROGATE < c) && outI <= limit - 3) {
                    // Maximum single-char code point is 0xFFFF, 16 bits, three UTF-8 bytes
                    out[outI++] = (byte) ((0xF << 5) | (c >>> 12));
                    out[outI++] = (byte) (0x80 | (0x3F & (c >>> 6)));
                    out[outI++] = (byte) (0x80 | (0x3F & c));
                } else if (outI <= limit - 4) {
                    // There should be a surrogate pair.
                    char low;
                    if (inI + 1 == in.length()
                            || !Character.isSurrogatePair(c, (low = in.charAt(++inI)))) {
                        throw new IllegalArgumentException("Unpaired surrogate at index " + (inI - 1));
                    }
                    int codePoint = Character.toCodePoint(c, low);
                    out[outI++] = (byte) ((0xF << 4) | (codePoint >>> 18));
                    out[outI++] = (byte) (0x80 | (0x3F & (codePoint >>> 12)));
                    out[outI++] = (byte) (0x80 | (0x3F & (codePoint >>> 6)));
                    out[outI++] = (byte) (0x80 | (0x3F & codePoint));
                } else {
                    throw new ArrayIndexOutOfBoundsException("Failed writing " + c + " at index " + outI);
                }
            }
            return outI;
        }

        public static void encodeUtf8(String in, ByteBuffer out) {
            if (out.isReadOnly()) {
                throw new ReadOnlyBufferException();
            }
            if (out.hasArray()) {
                try {
                    int outIx = out.arrayOffset() + out.position();
                    int limit = encodeUtf8Into(in, out.array(), outIx, out.remaining());
                    ((Buffer) out).position(limit - out.arrayOffset());
                    return;
                } catch (ArrayIndexOutOfBoundsException e) {
                    final BufferOverflowException overflow = new BufferOverflowException();
                    overflow.initCause(e);
                    throw overflow;
                }
            }
            // No backing array: write byte by byte.
            final int inLength = in.length();
            int inIx = 0;
            for (int c; inIx < inLength; ++inIx) {
                if ((c = in.charAt(inIx)) < 0x80) {
                    out.put((byte) c);
                } else if (c < 0x800) {
                    // 2 bytes
                    out.put((byte) (0xC0 | (c >>> 6)));
                    out.put((byte) (0x80 | (0x3F & c)));
                } else if (c < Character.MIN_SURROGATE || Character.MAX_SURROGATE < c) {
                    // 3 bytes
                    out.put((byte) (0xE0 | (c >>> 12)));
                    out.put((byte) (0x80 | (0x3F & (c >>> 6))));
                    out.put((byte) (0x80 | (0x3F & c)));
                } else {
                    // Minimum code point represented by a surrogate pair is 0x10000, 17 bits,
                    // four UTF-8 bytes
                    final char low;
                    if (inIx + 1 == in.length() || !Character.isSurrogatePair((char) c, (low = in.charAt(++inIx)))) {
                        throw new IllegalArgumentException("Unpaired surrogate at index " + (inIx - 1));
                    }
                    int codePoint = Character.toCodePoint((char) c, low);
                    out.put((byte) ((0xF << 4) | (codePoint >>> 18)));
                    out.put((byte) (0x80 | (0x3F & (codePoint >>> 12))));
                    out.put((byte) (0x80 | (0x3F & (codePoint >>> 6))));
                    out.put((byte) (0x80 | (0x3F & codePoint)));
                }
            }
        }
    /**
     * Write a float field to the stream.
     */
    public final void writeFloat(final int fieldNumber, final float value) throws OutOfSpaceException {
        writeTag(fieldNumber, 5);
        final int intBits = Float.floatToIntBits(value);
        if (buffer.remaining() < 4) {
            throw new OutOfSpaceException(buffer.position(), buffer.limit());
        }
        buffer.putInt(intBits);
    }

    /**
     * Write a boolean field to the stream.
     */
    public final void writeBool(final int fieldNumber, final boolean value) throws OutOfSpaceException {
        writeTag(fieldNumber, 0);
        writeRawByte(value ? 1 : 0);
    }

    /**
     * Write an uint32 field to the stream.
     */
    public final void writeUInt32(final int fieldNumber, final int value) throws OutOfSpaceException {
        writeTag(fieldNumber, 0);
        writeUInt32NoTag(value);
    }

    /**
     * Write a 64-bit varint without tag.
     */
    public final void writeUInt64NoTag(long value) throws OutOfSpaceException {
        while (true) {
            if ((value & ~0x7FL) == 0) {
                writeRawByte((int) value);
                return;
            }
            else {
                writeRawByte(((int) value & 0x7F) | 0x80);
                value >>>= 7;
            }
        }
    }

    /**
     * Rethrows {@code thrown} without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
