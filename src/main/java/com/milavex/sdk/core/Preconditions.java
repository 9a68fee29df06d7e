/*
 * Argument and null checks that either throw or log, depending on a flag. checkArgument and
 * checkNotNull return true when the check passes. On failure they format a message and throw
 * IllegalArgumentException or NullPointerException when the flag is true, or log the message and
 * return false.
 */
package com.milavex.sdk.core;

import java.util.IllegalFormatException;

public abstract class Preconditions {

    public static abstract class Checks {
        public static boolean argument(boolean z, String str) {
            // Both helpers pass true as the throw flag, so a failed check always throws instead of
            // returning false.
            return Preconditions.checkArgument(z, true, str, new Object[]{""});
        }

        public static boolean notNull(Object obj) {
            return Preconditions.checkNotNull(obj, true, null, new Object[]{""});
        }
    }

    private static String format(String str, Object... objArr) {
        String valueOf = String.valueOf(str);
        try {
            return String.format(valueOf, objArr);
        } catch (IllegalFormatException e) {
            AdLog.e("sdk preconditions had a format exception: " + e.getMessage());
            return valueOf;
        }
    }

    public static boolean checkArgument(boolean z, boolean z2, String str, Object[] objArr) {
        if (z) {
            return true;
        }
        String format = format(str, objArr);
        if (z2) {
            throw new IllegalArgumentException(format);
        }
        AdLog.e(format);
        return false;
    }

    public static boolean checkNotNull(Object obj, boolean z, String str, Object[] objArr) {
        if (obj != null) {
            return true;
        }
        String format = format(null, objArr);
        if (z) {
            throw new NullPointerException(format);
        }
        AdLog.e(format);
        return false;
    }
}
