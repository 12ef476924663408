/*
 * Wraps android.util.Log so that callers pass message pieces as varargs instead of building
 * strings; all five levels share join.
 */
package com.brivaro.icvss.utils;

import android.util.Log;

/**
 * Logging through android.util.Log; the parts of a message are joined without separators.
 */
public class ELog {

    public static void v(String tag, Object... parts) {
        Log.v(tag, join(parts));
    }

    public static void d(String tag, Object... parts) {
        Log.d(tag, join(parts));
    }

    public static void i(String tag, Object... parts) {
        Log.i(tag, join(parts));
    }

    public static void w(String tag, Object... parts) {
        Log.w(tag, join(parts));
    }

    public static void e(String tag, Object... parts) {
        Log.e(tag, join(parts));
    }

    /**
     * Appends each part through StringBuilder.append, so null becomes "null" and ("id=", 7) gives
     * "id=7".
     */
    private static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
