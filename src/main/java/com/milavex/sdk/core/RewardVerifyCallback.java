/*
 * A java.util.logging Handler that writes each loggable record to Android logcat under the tag
 * "-adgainsdk". Logging levels are mapped to Android log priorities, and any attached throwable's
 * stack trace is appended to the message. Flush and close do nothing, since nothing is buffered.
 */
package com.milavex.sdk.core;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

final class RewardVerifyCallback extends Handler {
    private static final Map<Level, Integer> levelMap = new HashMap(7);

    static {
        // Values are android.util.Log priorities: 2 VERBOSE, 3 DEBUG, 5 WARN, 6 ERROR. So INFO and
        // CONFIG both appear as DEBUG.
        levelMap.put(Level.FINEST, Integer.valueOf(2));
        levelMap.put(Level.FINER, Integer.valueOf(2));
        levelMap.put(Level.FINE, Integer.valueOf(2));
        levelMap.put(Level.CONFIG, Integer.valueOf(3));
        levelMap.put(Level.INFO, Integer.valueOf(3));
        levelMap.put(Level.WARNING, Integer.valueOf(5));
        levelMap.put(Level.SEVERE, Integer.valueOf(6));
    }

    private RewardVerifyCallback() {
    }

    public RewardVerifyCallback(LogHandlerAccess access) {
        this();
    }

    public void publish(LogRecord record) {
        if (isLoggable(record)) {
            // Levels missing from the map, such as custom levels, fall back to VERBOSE.
            int level = 2;
            if (levelMap.containsKey(record.getLevel())) {
                level = ((Integer) levelMap.get(record.getLevel())).intValue();
            }
            // The raw message is used without parameter formatting. A null message prints as
            // "null".
            String string = record.getMessage() + '\n';
            Throwable throwable = record.getThrown();
            if (throwable != null) {
                string = string + Log.getStackTraceString(throwable);
            }
            Log.println(level, "-adgainsdk", string);
        }
    }

    public void flush() {
    }

    public void close() {
    }
}
