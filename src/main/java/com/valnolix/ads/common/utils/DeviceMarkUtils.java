/*
 * Produces two device marks as strings: the kernel boot id, and the access time of /data/data
 * written as "seconds.nanoseconds". Each getter first uses a value the host gave when AdSettings
 * turns off reading. Otherwise it returns the cached volatile field, checks the ConfigHolder
 * enable flag and refuses to run on the main thread. Only then does it compute the value under the
 * class lock, checked twice, so one thread at a time does the file reads or shell commands. A
 * direct read comes first, and a shell command with a timeout is the fallback. The computed result
 * is cached for the life of the process, even when it is empty.
 */
package com.valnolix.ads.common.utils;

import android.os.Looper;

import com.valnolix.ads.core.AdSettings;
import com.valnolix.ads.core.modle.ConfigHolder;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DeviceMarkUtils {
    /**
     * Matches the "Access:" line of stat output. Group 1 is the date and time, group 2 an optional
     * fraction of up to nine digits after a dot, and group 3 an optional zone offset such as
     * +0800.
     */
    public static final Pattern statPattern = Pattern.compile("(?m)^Access:\\s*(\\d{4}-\\d{2}-\\d{2}\\s+\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d{1,9}))?\\s*([+-]\\d{4})?.*$");
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new DeviceMarkThreadFactory());
    /**
     * null means not computed yet. volatile lets the unlocked fast path see a value written inside
     * the synchronized block.
     */
    public static volatile String statTime;

    public static volatile String bootId;

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }

    public static String getBootId() {
        String id;
        // Uses the host-supplied mark, turning null into "" and trimming anything else. This value
        // is never cached.
        if (!AdSettings.canReadBootMark) {
            id = AdSettings.bootMark;
            if (id == null) {
                return "";
            }
            return id.trim();
        }
        id = bootId;
        if (id != null) {
            return id;
        }
        // The flag is checked here and again under the lock, so turning it off while a thread
        // waits for the lock stops the read.
        if (!ConfigHolder.getInstance().bootMarkEnabled) {
            return "";
        }
        try {
            Looper mainLooper = Looper.getMainLooper();
            // On the main thread this returns "" without caching, because the fallback may start a
            // shell and wait up to 300 ms. A later call from a worker thread still computes the
            // value.
            if (mainLooper != null && Looper.myLooper() == mainLooper) {
                return "";
            }
        } catch (Throwable ignored) {
        }

        synchronized (DeviceMarkUtils.class) {
            if (bootId == null) {
                if (!ConfigHolder.getInstance().bootMarkEnabled) {
                    return "";
                }
                String result = readBootId();
                if (result.length() == 0) {
                    // The shell fallback runs only when the direct file read gave nothing. Output
                    // includes stderr, so error texts like "permission denied" are filtered out as
                    // they are in readBootId.
                    String shellResult = runShellCommand("cat /proc/sys/kernel/random/boot_id", 300L);
                    String shellBootId = shellResult == null ? "" : shellResult.trim();
                    String lower = shellBootId.toLowerCase(Locale.US);
                    if (shellBootId.length() == 0 || lower.contains("kernel") || lower.contains("cannot")
                            || lower.contains("permission denied") || lower.contains("not found")) {
                        result = "";
                    } else {
                        result = shellBootId;
                    }
                }
                // Kept even when it is "", so a failed lookup is not tried again in this process.
                bootId = result;
            }
            return bootId;
        }
    }

    public static String getStatTime() {
        String time;
        // Same order as getBootId: the host value, then the cache, then the flag, the main-thread
        // refusal and the locked computation.
        if (!AdSettings.canReadUpdateMark) {
            time = AdSettings.updateMark;
            if (time == null) {
                return "";
            }
            return time.trim();
        }
        time = statTime;
        if (time != null) {
            return time;
        }
        if (!ConfigHolder.getInstance().updateMarkEnabled) {
            return "";
        }
        try {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null && Looper.myLooper() == mainLooper) {
                return "";
            }
        } catch (Throwable ignored) {
        }

        synchronized (DeviceMarkUtils.class) {
            if (statTime == null) {
                if (!ConfigHolder.getInstance().updateMarkEnabled) {
                    return "";
                }
                // The reflection stat call comes first. Parsing the shell stat command's output is
                // the fallback when that gives nothing.
                String result = readStatAccessTime();
                if (result.length() == 0) {
                    result = parseStatAccessTime();
                }
                statTime = result;
            }
            return statTime;
        }
    }

    public static String readBootId() {
        // 37 bytes hold a 36-character boot id UUID plus the trailing newline. Anything longer is
        // cut off.
        byte[] buffer = new byte[37];
        int offset = 0;
        try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream("/proc/sys/kernel/random/boot_id"))) {
            // read can return fewer bytes than asked for, so the loop goes on until the buffer is
            // full or read returns 0 or -1.
            while (offset < buffer.length) {
                int count = stream.read(buffer, offset, buffer.length - offset);
                if (count <= 0) {
                    break;
                }
                offset += count;
            }
        } catch (Throwable ignored) {
            return "";
        }

        if (offset <= 0) {
            return "";
        }
        String result;
        try {
            result = new String(buffer, 0, offset, "UTF-8");
        } catch (Throwable ignored) {
            result = new String(buffer, 0, offset);
        }
        String trimmed = result.trim();
        String lower = trimmed.toLowerCase(Locale.US);
        // Text that looks like an error message is rejected, as is empty text.
        if (trimmed.length() == 0 || lower.contains("kernel") || lower.contains("cannot")
                || lower.contains("permission denied") || lower.contains("not found")) {
            return "";
        }
        return trimmed;
    }

    public static String readStatAccessTime() {
        try {
            // Reflection avoids a compile-time link to android.system.Os, which exists from API
            // 21. On older systems the lookup throws and the method returns "".
            Class<?> osClass = Class.forName("android.system.Os");
            Object statResult = osClass.getMethod("stat", String.class).invoke(null, "/data/data");
            Object atim = statResult.getClass().getField("st_atim").get(statResult);
            long sec = ((Number) atim.getClass().getField("tv_sec").get(atim)).longValue();
            long nsec = ((Number) atim.getClass().getField("tv_nsec").get(atim)).longValue();
            // The nanoseconds are not zero-padded. sec 1000 and nsec 5 give "1000.5", which means
            // 5 ns, not half a second.
            if (sec > 0L && nsec >= 0L) {
                return sec + "." + nsec;
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    public static String parseStatAccessTime() {
        // This shell read waits up to 800 ms, which is longer than the boot id fallback.
        String output = runShellCommand("stat /data/data", 800L);
        if (output.length() != 0) {
            String lower = output.toLowerCase(Locale.US);
            // Merged stderr can hold a failure message instead of stat output. That case returns
            // "".
            if (lower.contains("cannot") || lower.contains("permission denied") || lower.contains("not found")) {
                return "";
            }

            try {
                Matcher matcher = statPattern.matcher(output);
                if (!matcher.find()) {
                    return "";
                }
                String timeText = matcher.group(1);
                String nanoText = matcher.group(2);
                String zoneText = matcher.group(3);

                // With no zone offset, SimpleDateFormat reads the time in the device's default
                // time zone.
                String pattern = zoneText == null ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm:ss Z";
                String parseText = zoneText == null ? timeText : timeText + " " + zoneText;
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                Date date = format.parse(parseText);
                if (date == null) {
                    return "";
                }

                // Makes the fraction nine digits long: "123" becomes "123000000". parseLong then
                // drops leading zeros, so "000000005" becomes "5", the same form the reflection
                // path gives.
                String nsec = "0";
                if (nanoText != null && nanoText.length() != 0) {
                    // pad or cut the fraction to nanoseconds
                    StringBuilder nsecText = new StringBuilder(nanoText);
                    while (nsecText.length() < 9) {
                        nsecText.append('0');
                    }
                    if (nsecText.length() > 9) {
                        nsecText.setLength(9);
                    }
                    try {
                        nsec = String.valueOf(Long.parseLong(nsecText.toString()));
                    } catch (Throwable ignored) {
                    }
                }
                // Integer division drops the milliseconds. The sub-second part comes only from the
                // nsec text.
                return date.getTime() / 1000L + "." + nsec;
            } catch (Throwable ignored) {
                return "";
            }
        }
        return "";
    }

    /**
     * Runs the command through sh -c with stderr merged into stdout. It returns the trimmed
     * output, or "" on timeout or any failure.
     */
    public static String runShellCommand(String command, long timeoutMs) {
        Process process = null;
        try {
            ProcessBuilder builder = new ProcessBuilder("sh", "-c", command);
            process = builder.redirectErrorStream(true).start();
            // A separate daemon thread drains the output, so a full pipe cannot keep the process
            // from exiting while this thread polls.
            ShellOutputReader reader = new ShellOutputReader(process.getInputStream());
            Thread readerThread = new Thread(reader, "valnolix-device-mark-shell-reader");
            readerThread.setDaemon(true);
            readerThread.start();

            boolean finished = false;
            long deadline = System.currentTimeMillis() + timeoutMs;
            // exitValue throws IllegalThreadStateException while the process is still running. The
            // loop polls it every 20 ms until the process exits or the deadline passes.
            while (true) {
                try {
                    process.exitValue();
                    finished = true;
                    break;
                } catch (IllegalThreadStateException ignored) {
                    if (System.currentTimeMillis() >= deadline) {
                        break;
                    }
                    Thread.sleep(20L);
                }
            }

            if (!finished) {
                // On timeout the process is killed and its stream closed so the reader can stop.
                // After a short join, "" is returned and any partial output is dropped.
                process.destroy();
                closeQuietly(process.getInputStream());
                readerThread.join(100L);
                return "";
            }

            // Gives the reader up to 100 ms to take in the last bytes. If it is still running
            // after that, only what it has collected so far is returned.
            readerThread.join(100L);
            // Locks reader.output while copying it, so the copy does not overlap a write that
            // locks the same object.
            synchronized (reader.output) {
                byte[] bytes = reader.output.toByteArray();
                String utf8;
                try {
                    utf8 = new String(bytes, "UTF-8");
                } catch (Throwable ignored) {
                    utf8 = new String(bytes);
                }
                return utf8.trim();
            }
        } catch (Throwable ignored) {
            return "";
        } finally {
            // Runs on every path, including success. The streams are closed and the process is
            // destroyed even after it has exited.
            if (process != null) {
                closeQuietly(process.getInputStream());
                closeQuietly(process.getErrorStream());
                closeQuietly(process.getOutputStream());
                process.destroy();
            }
        }
    }
}
