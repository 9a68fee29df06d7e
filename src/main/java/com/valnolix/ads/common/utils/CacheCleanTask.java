/*
 * Trims the loader's cache directory down to at most 50 files, deleting from the front of the list
 * after it is sorted with FileTimeComparator, so that comparator's order decides which files go.
 * Errors are swallowed or printed, so a failed clean leaves the directory untouched or only partly
 * trimmed.
 */
package com.valnolix.ads.common.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CacheCleanTask implements Runnable {
    public final ImageLoader dirProvider;

    public CacheCleanTask(ImageLoader imageLoader) {
        this.dirProvider = imageLoader;
    }

    @Override // java.lang.Runnable
    public final void run() {
        File[] files = null;
        try {
            String absolutePath = this.dirProvider.getDirectory().getAbsolutePath();
            int defaultFlag = VideoFileUtils.DEFAULT_FLAG;
            try {
                File[] listFiles = new File(absolutePath).listFiles();
                // listFiles gives null when the path is not a readable directory; files then stays
                // null and the method returns below.
                if (listFiles != null) {
                    Arrays.sort(listFiles, new FileTimeComparator());
                    files = listFiles;
                }
            } catch (Throwable ignored) {
            }
            if (files == null || files.length == 0) {
                return;
            }
            try {
                List asList = Arrays.asList(files);
                ArrayList arrayList = new ArrayList(asList);
                // Delete files until at most 50 remain
                for (int i = 0; i < arrayList.size(); i++) {
                    File file = (File) arrayList.get(i);
                    // Example: with 53 files, index 0 is deleted three times (i is stepped back
                    // after each removal so the next file shifts into it), and then a size of 50
                    // ends the loop.
                    if (arrayList.size() > 50) {
                        // A file that no longer exists is neither deleted nor removed from the
                        // list, so it still counts toward the 50 and the loop moves past it.
                        if (file.exists()) {
                            file.delete();
                            arrayList.remove(file);
                            i--;
                        }
                    } else {
                        return;
                    }
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
