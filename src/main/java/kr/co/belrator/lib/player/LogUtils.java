/*
 * Thin wrappers over android.util.Log at four levels that build the message from any number of
 * values.
 */
package kr.co.belrator.lib.player;

import android.util.Log;

/**
 * Logs a tag with any number of values, joined by spaces.
 */
public class LogUtils {

    public static void d(String tag, Object... values) {
        Log.d(tag, join(values));
    }

    public static void i(String tag, Object... values) {
        Log.i(tag, join(values));
    }

    public static void w(String tag, Object... values) {
        Log.w(tag, join(values));
    }

    public static void e(String tag, Object... values) {
        Log.e(tag, join(values));
    }

    /**
     * Each value goes through StringBuilder.append, so null prints as "null": ("a", 1, null) gives
     * "a 1 null". A leading value that prints as empty text adds no space before the next one.
     */
    private static String join(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(value);
        }
        return sb.toString();
    }
}
