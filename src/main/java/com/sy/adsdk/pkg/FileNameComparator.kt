/*
 * Orders files by name in descending natural order, treating each compared element as a File.
 */
package com.sy.adsdk.pkg

import java.io.File
import java.util.Comparator
import sorting.NaturalSort

/** Orders files by name, descending. */
class FileNameComparator<T> : Comparator<T> {
    /**
     * Passing b before a reverses NaturalSort's ascending order; any element that isn't a File
     * throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        NaturalSort.compare((b as File).name, (a as File).name)
}
