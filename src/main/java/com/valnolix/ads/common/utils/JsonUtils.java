/*
 * Lenient JSON helpers: a null-or-"NULL" string test used across the SDK, and conversion of a flat
 * JSON object into a HashMap whose values are turned into one requested boxed type. Errors are
 * printed and swallowed, so callers get an empty map or missing entries instead of exceptions.
 */
package com.valnolix.ads.common.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public final class JsonUtils {
    public static boolean isNullString(String str) {
        // The match ignores case, so "null", "Null" and "NULL" all count. A string of spaces does
        // not.
        return str == null || "".equals(str) || "NULL".equalsIgnoreCase(str);
    }

    public static HashMap parseJsonMap(String json, Class clazz) {
        if (TextUtils.isEmpty(json)) {
            return new HashMap();
        } else {
            try {
                HashMap map = new HashMap();

                JSONObject obj = new JSONObject(json);
                Iterator itor = obj.keys();
                while (itor.hasNext()) {
                    String key = (String) itor.next();
                    Object value = obj.opt(key);
                    // JSON null values are skipped, so their keys never reach the map.
                    if (value == null || value == JSONObject.NULL) {
                        continue;
                    }

                    // A value that cannot be converted comes back null and is left out.
                    // {"a":1,"b":"x"} with Integer.class gives {a=1}.
                    Object convertValue = convertValue(value, clazz);
                    if (convertValue != null) {
                        map.put(key, convertValue);
                    }
                }

                return map;
            } catch (Exception ex) {
                ex.printStackTrace();
                return new HashMap();
            }
        }
    }

    /**
     * Returns null for JSONObject.NULL, for a class not listed below, and when parsing throws.
     */
    public static Object convertValue(Object value, Class clazz) {
        if (value == JSONObject.NULL) {
            return null;
        }

        try {
            if (clazz == String.class) {
                return String.valueOf(value);
            } else if (clazz == Integer.class) {
                // Numbers are narrowed, so 3.9 becomes 3. Strings are parsed strictly, so "3.9"
                // throws here and the result is null.
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                }
                return Integer.valueOf(String.valueOf(value));
            } else if (clazz == Long.class) {
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                return Long.valueOf(String.valueOf(value));
            } else if (clazz == Double.class) {
                if (value instanceof Number) {
                    return ((Number) value).doubleValue();
                }
                return Double.valueOf(String.valueOf(value));
            } else if (clazz == Float.class) {
                if (value instanceof Number) {
                    return ((Number) value).floatValue();
                }
                return Float.valueOf(String.valueOf(value));
            } else if (clazz == Boolean.class) {
                if (value instanceof Boolean) {
                    return value;
                }
                // Boolean.valueOf gives true only for "true" in any case. Any other value, such as
                // "yes" or 1, becomes false rather than null.
                return Boolean.valueOf(String.valueOf(value));
            } else if (clazz == Object.class) {
                // With Object.class the value is passed through as it is, including nested
                // JSONObject or JSONArray values.
                return value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
