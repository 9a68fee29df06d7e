/*
 * Orders File objects by last-modified time, oldest first, returning -1, 0 or 1. The private
 * constructor allows instances to be made only inside this class.
 */
package com.evvolin.ssp.ad;

import java.io.File;
import java.util.Comparator;

public final class FileModifiedComparator implements Comparator {
    private FileModifiedComparator() {
    }

    @Override
    public int compare(Object obj, Object obj2) {
        File file = (File) obj;
        File file2 = (File) obj2;
        long lastModified = file.lastModified();
        long lastModified2 = file2.lastModified();
        if (lastModified < lastModified2) {
            return -1;
        }
        return lastModified == lastModified2 ? 0 : 1;
    }
}
