/*
 * Orders byte arrays by length, shortest first. Lengths are never negative, so subtracting them
 * cannot overflow.
 */
package com.milavex.sdk.core;

import java.util.Comparator;

/**
 * 按长度排序，小的在前
 */
class ByteArrayLengthComparator implements Comparator<byte[]> {

    @Override
    public int compare(byte[] cfg1, byte[] cfg2) {
        return cfg1.length - cfg2.length;
    }

    public ByteArrayLengthComparator() {}

}
